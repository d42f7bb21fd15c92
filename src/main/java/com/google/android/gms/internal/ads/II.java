/*
 * Holds one fixed set of parts copied from a GI, with a shared instance h built from a new GI.
 * Plain getters hand back each part, c and d look up entries by name in the two maps and return
 * null for an unknown name, h lists the names in f, and i reports which parts are present.
 */
package com.google.android.gms.internal.ads;

import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;

public final class II {
    public static final II h;
    private final ug a;
    private final rg b;
    private final Hg c;
    private final SimpleArrayMap f;
    private final SimpleArrayMap g;
    private final Eg d;
    private final Xi e;

    static {
        h = new II(new GI());
    }

    public final rg a() {
        return this.b;
    }

    public final ug b() {
        return this.a;
    }

    public final xg c(String name) {
        return (xg) this.g.get(name);
    }

    public final Ag d(String name) {
        return (Ag) this.f.get(name);
    }

    public final Eg e() {
        return this.d;
    }

    public final Hg f() {
        return this.c;
    }

    public final Xi g() {
        return this.e;
    }

    /**
     * Names come out in f's index order, with capacity preset to f's size.
     */
    public final ArrayList h() {
        ArrayList list = new ArrayList(this.f.size());
        for (int i = 0; i < this.f.size(); i++) {
            list.add((String) this.f.keyAt(i));
        }
        return list;
    }

    /**
     * Appends codes in the fixed order 6, 1, 2, 3, 7 for c, a, b, a non-empty f, and e; with only
     * a and e set, the result is ["1", "7"].
     */
    public final ArrayList i() {
        ArrayList list = new ArrayList();
        if (this.c != null) {
            list.add(Integer.toString(6));
        }
        if (this.a != null) {
            list.add(Integer.toString(1));
        }
        if (this.b != null) {
            list.add(Integer.toString(2));
        }
        if (!this.f.isEmpty()) {
            list.add(Integer.toString(3));
        }
        if (this.e != null) {
            list.add(Integer.toString(7));
        }
        return list;
    }

    /**
     * f and g are wrapped in new SimpleArrayMap instances built from the GI maps; the other parts are
     * taken as given.
     */
    II(GI gi) {
        this.a = gi.a;
        this.b = gi.b;
        this.c = gi.c;
        this.f = new SimpleArrayMap(gi.f);
        this.g = new SimpleArrayMap(gi.g);
        this.d = gi.d;
        this.e = gi.e;
    }
}
