/*
 * Lists the spatial services, each with a lowercase key that serves as its service name and as the
 * prefix for its property names.
 */
package com.pb.spectrum.spatial.common;

/**
 * Defines the spatial services and their individual property prefixes.
 */
public enum SpatialServiceType
{

	FEATURE("feature"),
	MAPPING("mapping"),
	MAPTILING("maptiling"),
	NAMED_RESOURCE("namedresource"),
    WFS("wfs"),
	WMS("wms"),
    WMTS("wmts"),
    MIPRO_ADDIN("miproaddin"),
    PROJECT("project");

	private String serviceKey;

	private SpatialServiceType(String key)
	{
		this.serviceKey = key;
	}

	/**
	 * Joins the key and the property name with a dot; for example, `WMS.createProperty("timeout")`
	 * returns "wms.timeout".
	 */
	public String createProperty(String property)
	{
		return serviceKey + '.' + property;
	}
	
	public String getServiceName()
	{
		return serviceKey;
	}
}
