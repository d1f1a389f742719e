package com.mapinfo.midev.repository;

/**
 * Stand-in for the vendor's XML resource: a named XML document kept in the repository.
 */
public interface IXMLResource {

    String getName();

    String getXml();
}
