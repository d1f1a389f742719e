/*
 * Reads configuration for the spatial module from files under the directory named by the
 * `g1.server.modules.dir` system property. It applies the results to JVM system properties or to
 * the `Repository` class. `loadProperties` parses a properties-format file into a map with trimmed
 * values. The ACL and response-filter checks each reread `spatial.properties` on every call and
 * return false on any error. `configureRepository` first sets the user-creation default, then
 * resolves the bootstrap file. For local access it passes that file to `Repository`; for remote
 * access it builds an RMI URL from the file's contents.
 */
package com.pb.spectrum.spatial.common;

import com.mapinfo.midev.repository.Repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collection of static utility methods for the WebApp components.
 */
public final class CommonUtil
{
    private static final Logger LOGGER = LoggerFactory.getLogger(CommonUtil.class);

    /**
     * `setupDefaultPrecision` sets this system property to "true" when `wrapper.conf` contains the
     * matching `-D` option.
     */
    private static final String KEY_PRECISION_SETTINGS = "com.pb.midev.service.output.geometry.useprecision";
    /**
     * This system property defaults to "false" unless it is already set.
     */
    private static final String KEY_ENABLE_USER_CREATION = "com.pb.midev.repository.jackrabbit.enable.user.creation";

    private CommonUtil()
    {

    }

    /**
     * Only values are trimmed, not keys. A missing or unreadable file raises an `IOException`,
     * which is rethrown unchecked, so callers such as `isAclDisabled` must catch it.
     */
    static Map<String, String> loadProperties(final File propertyFile)
    {
        try (final InputStream in = new FileInputStream(propertyFile))
        {
            final Properties properties = new Properties();
            properties.load(in);

            return properties.entrySet().stream()
                    .collect(Collectors.toMap(entry -> entry.getKey().toString(), entry -> entry.getValue().toString().trim()));
        } catch (IOException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Sets the Repository configuration file to use the local bootstrap.
     */
    public static void configureLocalRepository()
    {
        configureRepository(true);
    }

    /**
     * Sets the Repository configuration file to use the remote bootstrap.
     */
    public static void configureRemoteRepository()
    {
        configureRepository(false);
    }

    /**
     * The user-creation property is set before the repository is configured, in both local and
     * remote modes.
     */
    private static void configureRepository(boolean isLocalAccess)
    {
        final RemoteJavaProperties properties = RemoteJavaProperties.getInstance();

        // Configure the repository property
        configureRepositoryProperties();

        String configFile = properties.getRepositoryBootstrap();
        if (configFile != null)
        {
            try
            {
                // `File(parent, child)` resolves a leading-slash child under the parent. For
                // example, with module dir "/opt/mod" and the default "/bootstrap.properties", the
                // result is "/opt/mod/spatial/bootstrap.properties", then made canonical.
                File resolvedFile = new File(getSpatialModuleDir(), configFile).getCanonicalFile();
                if (isLocalAccess)
                {
                    Repository.setConfigLocation(resolvedFile);
                }
                else
                {
                    Properties bootstrapProperties = new Properties();
                    try (final InputStream in = new FileInputStream(resolvedFile))
                    {
                        bootstrapProperties.load(in);
                    }

                    // `parseBoolean` is true only for "true" ignoring case, so a missing or other
                    // value logs an error and leaves the default URL unset.
                    boolean isEnabled = Boolean.parseBoolean(bootstrapProperties.getProperty("rmi.enabled"));
                    if (isEnabled)
                    {
                        // The name falls back from `rmi.name` to `repository.name` and then to
                        // "jackrabbit.repository".
                        String rmiName = bootstrapProperties.getProperty("rmi.name", bootstrapProperties.getProperty("repository.name", "jackrabbit.repository"));
                        int rmiPort = 1099;
                        if (bootstrapProperties.containsKey("rmi.port"))
                        {
                            int tempPort = Integer.parseInt(bootstrapProperties.getProperty("rmi.port"));
                            if (tempPort > 0 && tempPort < 65535)
                            {
                                rmiPort = tempPort;
                            }
                        }

                        Repository.setDefaultURL("rmi://localhost:" + rmiPort + "/" + rmiName);
                        LOGGER.info("Repository RMI: " + Repository.getDefaultUrl());
                    }
                    else
                    {
                        LOGGER.error("Unable to initialze repository: RMI not enabled in " + resolvedFile.getAbsolutePath());
                    }
                }
            } catch (Exception ex)
            {
                LOGGER.error("Unable to initialize repository", ex);
            }
        }
        else
        {
            LOGGER.error("Unable to initialize repository - bootstrap not found [" + configFile + "].");
        }
    }

    public static void configureRepositoryProperties()
    {
        // Setting the value only when absent lets a value given at JVM startup take precedence.
        if (!System.getProperties().containsKey(KEY_ENABLE_USER_CREATION))
        {
            System.setProperty(KEY_ENABLE_USER_CREATION, Boolean.FALSE.toString());
        }
    }

    public static void setupDefaultPrecision()
    {
        // The path climbs out of the module directory. For example, "/opt/mod" gives
        // "/opt/mod/../bin/wrapper/wrapper.conf".
        File confFile = new File(getModuleDir(), "/../bin/wrapper/wrapper.conf");
        if (confFile.exists())
        {
            Map<String, String> properties = loadProperties(confFile);
            // The match is on property values, not keys, and is exact and case-sensitive after
            // trimming. This method only ever sets the property to true and never clears it.
            if (properties.containsValue("-D" + KEY_PRECISION_SETTINGS + "=" + Boolean.TRUE.toString()))
            {
                System.setProperty(KEY_PRECISION_SETTINGS, Boolean.TRUE.toString());
            }
        }
    }

    /**
     * @return the spatial module directory.
     */
    public static String getSpatialModuleDir()
    {
        return getModuleDir() + "/spatial";
    }

    /**
     * @return false if ACL is enabled; true otherwise
     */
    public static boolean isAclDisabled()
    {
        try
        {
            File javaPropertyFile = new File(getSpatialModuleDir(), "spatial.properties"); // spatial.security.acl.enable
            Map<String, String> javaProperties = loadProperties(javaPropertyFile);
            // Only the literal "false", ignoring case, disables ACL. A missing key or any other
            // value leaves ACL enabled.
            boolean isAclDisabled = "false".equalsIgnoreCase(javaProperties.get("spatial.security.acl.enable"));
            if (isAclDisabled)
                LOGGER.info("spatial.security.acl.enable = " + !isAclDisabled);
            return isAclDisabled;
        }
        catch (Exception exp)
        {
            // Any failure, including a missing file, is logged as a warning and treated as ACL
            // enabled.
            LOGGER.warn(exp.getMessage());
            return false;
        }
    }

    /**
     * @return false if ACL check is enabled; true otherwise
     */
    public static boolean isAclCheckDisabled()
    {
        try
        {
            File javaPropertyFile = new File(getSpatialModuleDir(), "spatial.properties");
            Map<String, String> javaProperties = loadProperties(javaPropertyFile);
            // This follows the same rule: only "false" disables the check.
            boolean isAclCheckDisabled = "false".equalsIgnoreCase(javaProperties.get("spatial.security.acl.check"));
            if (isAclCheckDisabled)
                LOGGER.info("spatial.security.acl.check = " + !isAclCheckDisabled);
            return isAclCheckDisabled;
        }
        catch (Exception exp)
        {
            LOGGER.warn(exp.getMessage());
            return false;
        }
    }

    /**
     * @return true to filter the WFS response; false otherwise
     */
    public static boolean isWFSFilterEnabled()
    {
        try
        {
            File javaPropertyFile = new File(getSpatialModuleDir(), "spatial.properties");
            Map<String, String> javaProperties = loadProperties(javaPropertyFile);
            // Only "true", ignoring case, enables filtering; a missing key gives false. The WMS
            // check below uses its own key with the same rule.
            boolean isFilterEnabled = "true".equalsIgnoreCase(javaProperties.get("wfs.filterResponse"));
            if (isFilterEnabled)
                LOGGER.info("wfs.filterResponse = " + isFilterEnabled);
            return isFilterEnabled;
        }
        catch (Exception exp)
        {
            LOGGER.warn(exp.getMessage());
            return false;
        }
    }

    /**
     * @return true to filter the WMS response; false otherwise
     */
    public static boolean isWMSFilterEnabled()
    {
        try
        {
            File javaPropertyFile = new File(getSpatialModuleDir(), "spatial.properties");
            Map<String, String> javaProperties = loadProperties(javaPropertyFile);
            boolean isFilterEnabled = "true".equalsIgnoreCase(javaProperties.get("wms.filterResponse"));
            if (isFilterEnabled)
                LOGGER.info("wms.filterResponse = " + isFilterEnabled);
            return isFilterEnabled;
        }
        catch (Exception exp)
        {
            LOGGER.warn(exp.getMessage());
            return false;
        }
    }

    private static String getModuleDir()
    {
        String moduleDir = System.getProperty(Constants.PROP_MODULE_DIR);
        if (moduleDir == null)
        {
            LOGGER.error("g1.server.modules.dir property not set");
            // Returning an empty string makes derived paths start at the root; for example,
            // `getSpatialModuleDir` then yields "/spatial".
            return "";
        } else
        {
            return moduleDir;
        }
    }
}
