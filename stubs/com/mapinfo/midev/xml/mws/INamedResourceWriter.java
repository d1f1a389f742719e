package com.mapinfo.midev.xml.mws;

import com.mapinfo.midev.xml.write.IXmlWriter;

/**
 * Stand-in for the vendor's writer of a named resource as XML.
 */
public interface INamedResourceWriter<T> {

    void write(T resource, IXmlWriter writer);
}
