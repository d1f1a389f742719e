/*
 * Holds shared constants: system property names for the module directory and a system token,
 * license keys, and a REST timeout value.
 */
package com.pb.spectrum.spatial.common;

/**
 * Constants used within the Base classes.
 */
public final class Constants
{
	public static final String PROP_MODULE_DIR = "g1.server.modules.dir";
	public static final String PROP_HTTP_SYSTEM_TOKEN = "spectrum.systemToken";
    
    public static final String LICENSE_MODULE_KEY="LIM";
    
    public static final String LICENSE_FEATURE_KEY="LIM";
    
    public static final long REST_SERVICE_TIMEOUT = 300000;
}
