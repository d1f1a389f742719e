package com.mapinfo.midev.repository;

import java.io.IOException;
import java.io.StringReader;

import javax.jcr.RepositoryException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Stand-in for the vendor's factory of XML resources. Content that does not parse as XML is refused.
 */
public final class XMLResourceFactory {

    private XMLResourceFactory() {
    }

    public static IXMLResource newResource(final String xml, final String name) throws RepositoryException {
        try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new RepositoryException("Resource " + name + " is not XML: " + e.getMessage(), e);
        }
        return new IXMLResource() {

            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getXml() {
                return xml;
            }
        };
    }
}
