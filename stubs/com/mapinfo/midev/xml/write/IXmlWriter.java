package com.mapinfo.midev.xml.write;

/**
 * Stand-in for the vendor's XML writer. Failures are thrown unchecked.
 */
public interface IXmlWriter {

    void writeStartDocument();

    void writeEndDocument();

    void writeStartElement(String localName);

    void writeCharacters(String text);

    void writeEndElement();

    /**
     * Flushes what was written to the stream and releases the writer; the stream stays open.
     */
    void close();
}
