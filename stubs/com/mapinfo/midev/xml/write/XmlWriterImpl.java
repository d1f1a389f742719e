package com.mapinfo.midev.xml.write;

import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Stand-in for the vendor's XML writer, handing on to the JDK's StAX writer in UTF-8.
 */
public class XmlWriterImpl implements IXmlWriter {

    private interface Step {
        void run() throws XMLStreamException;
    }

    private final XMLStreamWriter writer;

    public XmlWriterImpl(OutputStream out) {
        try {
            writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
        } catch (XMLStreamException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void call(Step step) {
        try {
            step.run();
        } catch (XMLStreamException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void writeStartDocument() {
        call(() -> writer.writeStartDocument("UTF-8", "1.0"));
    }

    @Override
    public void writeEndDocument() {
        call(writer::writeEndDocument);
    }

    @Override
    public void writeStartElement(String localName) {
        call(() -> writer.writeStartElement(localName));
    }

    @Override
    public void writeCharacters(String text) {
        call(() -> writer.writeCharacters(text));
    }

    @Override
    public void writeEndElement() {
        call(writer::writeEndElement);
    }

    @Override
    public void close() {
        call(() -> {
            writer.flush();
            writer.close();
        });
    }
}
