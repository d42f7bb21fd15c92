/*
 * Calls three ads-SDK internals from their own package, which is what lets the tests fill GI's
 * package-private fields and read P00's. The first test fills a GI and checks what II returns, and
 * the second reads O00's future. The third feeds hand-built parcels through transact, which writes
 * the interface token first, rewinds, then reads the reply's exception header or requires an empty
 * reply.
 */
package com.google.android.gms.internal.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.BadParcelableException;
import android.os.Binder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import client.CallbackParcel;

/** The three classes from inside the ads SDK that the first commit holds. */
@RunWith(RobolectricTestRunner.class)
public class SdkInternalsTest {

    @Test
    public void registryListsItsTemplatesAndPartsAndLooksListenersUp() {
        assertEquals(List.of(), II.h.i());
        assertEquals(List.of(), II.h.h());

        GI gi = new GI();
        Ag first = new Ag() { };
        xg custom = new xg() { };
        gi.f.put("first", first);
        gi.f.put("second", new Ag() { });
        gi.g.put("custom", custom);
        gi.e = new Xi() { };
        gi.c = new Hg() { };
        gi.a = new ug() { };
        II registry = new II(gi);

        assertEquals(List.of("6", "1", "3", "7"), registry.i());
        // SimpleArrayMap orders its keys by hash code, not by insertion, so the expected order is
        // read back with keyAt rather than written out.
        assertEquals(List.of(gi.f.keyAt(0), gi.f.keyAt(1)), registry.h());
        assertSame(first, registry.d("first"));
        assertSame(custom, registry.c("custom"));
        assertEquals(null, registry.c("first"));
    }

    @Test
    public void taskGivesItsStringsAsACompletedFuture() throws Exception {
        O00 task = new O00("one", "two");
        assertEquals(31, task.a());
        P00 value = (P00) task.b().get();
        assertEquals("one", value.a);
        assertEquals("two", value.b);
    }

    @Test
    public void callbackHandsEachTransactionToItsHandler() throws Exception {
        List<Object> calls = new ArrayList<>();
        ll callback = new ll() {
            @Override public void a3(Kk kk) { calls.add(kk); }
            @Override public void s(String message) { calls.add(message); }
            @Override public void u(CallbackParcel value) { calls.add(value); }
        };
        Binder other = new Binder();

        assertTrue(transact(callback, 1, data -> data.writeStrongBinder(other)));
        assertSame(other, ((Kk) calls.get(0)).asBinder());
        assertTrue(transact(callback, 2, data -> data.writeString("failed")));
        assertEquals("failed", calls.get(1));
        // The leading 1 is the presence flag of a typed parcelable, as la.a reads it.
        // CallbackParcel writes nothing, so the parcel ends right after the flag.
        assertTrue(transact(callback, 3, data -> { data.writeInt(1); new CallbackParcel().writeToParcel(data, 0); }));
        assertTrue(calls.get(2) instanceof CallbackParcel);

        // Code 4 is not handled, and the helper then requires an untouched reply.
        assertFalse(transact(callback, 4, data -> data.writeString("x")));
        // The extra int leaves 4 bytes unread after the string. The test expects
        // BadParcelableException and, by the size check below, no fourth call recorded.
        assertThrows(BadParcelableException.class, () -> transact(callback, 2, data -> { data.writeString("a"); data.writeInt(5); }));
        assertEquals(3, calls.size());
    }

    private static boolean transact(ll callback, int code, java.util.function.Consumer<Parcel> arguments) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The token goes before the arguments because a receiver that enforces its interface reads
        // and checks it first, as ka.onTransact does.
        data.writeInterfaceToken("com.google.android.gms.ads.internal.mediation.client.rtb.INativeCallback");
        arguments.accept(data);
        // Rewinds so the receiver reads from the token, not from where writing stopped.
        data.setDataPosition(0);
        boolean handled = callback.transact(code, data, reply, 0);
        if (handled) {
            reply.setDataPosition(0);
            // Rethrows any exception the handler wrote into the reply; a header of 0 means none.
            reply.readException();
        } else {
            assertEquals(0, reply.dataSize());
        }
        return handled;
    }
}
