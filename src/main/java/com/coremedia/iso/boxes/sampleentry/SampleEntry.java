/*
 * Declares the contract for an ISO media sample entry: a box that is also a container of child
 * boxes. It restates the parsing, writing, size, parent and child-lookup methods it inherits, and
 * adds a data reference index with getter and setter. It also declares getOffset and setBoxes
 * without @Override.
 */
package com.coremedia.iso.boxes.sampleentry;

import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.DataSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.List;

import com.coremedia.iso.BoxParser;

public interface SampleEntry extends Box, Container {
    /**
     * Read back through this getter after setDataReferenceIndex stores it; the interface sets no
     * range on the value.
     */
    int getDataReferenceIndex();

    @Override
    void parse(DataSource dataSource, ByteBuffer header, long contentSize, BoxParser boxParser) throws IOException;

    @Override
    void getBox(WritableByteChannel writableByteChannel) throws IOException;

    void setDataReferenceIndex(int dataReferenceIndex);

    @Override
    String getType();

    @Override
    Container getParent();

    @Override
    void setParent(Container parent);

    @Override
    long getSize();

    long getOffset();

    @Override
    List getBoxes();

    @Override
    List getBoxes(Class cls);

    @Override
    List getBoxes(Class cls, boolean recursive);

    void setBoxes(List list);

    @Override
    ByteBuffer getByteBuffer(long start, long size) throws IOException;

    @Override
    void writeContainer(WritableByteChannel writableByteChannel) throws IOException;
}
