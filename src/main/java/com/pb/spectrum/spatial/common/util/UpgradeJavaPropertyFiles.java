/*
 * Migrates settings from a backed-up spatial module directory into a new installation by reading
 * the old properties files and rewriting java.properties and spatial.properties in the new
 * directory. When the backup holds java.properties, a fixed set of defaults is overlaid in turn by
 * three keys from the old java.properties, the prefixed pooling-datasource entries, the cache
 * properties, the pool-file enabled flag and the prefixed shape then tab handle-pool entries, so a
 * later source wins on a shared key. Five access and filter keys from the old java.properties are
 * routed into spatial.properties instead. Without the old java.properties, only old
 * spatial.properties entries are copied over the new ones. After an argument-count check, main
 * runs this upgrade and then passes the same arguments to UpgradeJavaVMArgs.
 */
package com.pb.spectrum.spatial.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrades the java properties (java.properties, spatial.properties, cache-feature.properties and
 * java vm args(java.vmargs) from installed spectrum spatial server to new installation of spectrum spatial server.
 */
public final class UpgradeJavaPropertyFiles {
    private static final Logger LOG = LoggerFactory.getLogger(UpgradeJavaProperties.class);
    private static final String PREFIX_POOL_DATABASE = "pool.database.";
    private static final String PREFIX_POOL_FILE = "pool.file.";
    private static final String PROPERTY_JAVA_FILE = "java.properties";
    private static final String PROPERTY_SPATIAL_FILE = "spatial.properties";
    private static final String PROPERTY_POOL_DATABASE_FILE = "pooling-datasource-factory.properties";

    /**
     * Upgrade old java properties on existing spatial server to new java properties.
     * @param backUpDir backup spatial module directory
     * @param spatialModuleDir new spatial module directory.
     */
    public static void upgradeJavaProperties(String backUpDir, String spatialModuleDir) throws IOException {
        // If the backup has no java.properties, only spatial.properties is merged. Every failure
        // is logged here and rethrown to the caller.
        printInfo("Spatial Backup Directory: " + backUpDir);
        printInfo("Spatial Module Directory: " + spatialModuleDir);
        try {
            printInfo("==================== Upgrading Property File: "+PROPERTY_JAVA_FILE+" ====================");
			File javaPropertyFile = new File(backUpDir, PROPERTY_JAVA_FILE);
            if (javaPropertyFile.exists()) {
				// The new java.properties starts from these defaults, not from the old file; apart
				// from the three keys copied in mergeJavaProperties, old java.properties values
				// are read only to locate the cache file.
				Properties newJavaProperties = getDefaultProperties();
				// upgrade properties from java.properties
				Properties oldJavaProperties = new Properties();
				loadProperties(oldJavaProperties, javaPropertyFile);
				Properties spatialProperties = new Properties();
				// loading spatial.properties from new spatial module directory
				File spatialPropertyFile = new File(spatialModuleDir, PROPERTY_SPATIAL_FILE);
                // If the new module has no spatial.properties, spatialProperties stays empty and
                // the write below creates a file holding only the keys migrated from the old
                // java.properties.
                if (spatialPropertyFile.exists()) {
					loadProperties(spatialProperties, spatialPropertyFile);
				}
				// Fills both newJavaProperties and spatialProperties as side effects; nothing is
				// written to disk until both have received every later overlay.
				mergeJavaProperties(oldJavaProperties, newJavaProperties, spatialProperties);
                printInfo("Upgrade of java.properties is successful.");

				printInfo("==================== Upgrading Property File: "+PROPERTY_POOL_DATABASE_FILE+" ====================");
				File poolingDatasourcePropertyFile = new File(backUpDir, PROPERTY_POOL_DATABASE_FILE);
                if (poolingDatasourcePropertyFile.exists()) {
					Properties poolingDatasourceProperties = new Properties();
					loadProperties(poolingDatasourceProperties, poolingDatasourcePropertyFile);
                    poolingDatasourceProperties.keySet().forEach(key -> {
                        String value = poolingDatasourceProperties.getProperty((String) key);
						// remove quotes
						value = value.replace("\"", "");
						// Each key gains the pool.database. prefix and loses its double quotes, so
						// maxActive="20" becomes pool.database.maxActive=20 and replaces the
						// default 10.
						newJavaProperties.put(PREFIX_POOL_DATABASE + key, value);
					});
                    printInfo("Upgrade of " + PROPERTY_POOL_DATABASE_FILE + " is successful.");
                } else {
                    printInfo(PROPERTY_POOL_DATABASE_FILE + " not found");
                }
				
				printInfo("==================== Upgrading Property File: cache-feature.properties ====================");
				// default property file name if repository.cache.config key not found from old java properties
				String cachePropertyFileName = "cache-feature.properties";
                if (oldJavaProperties.containsKey("repository.cache.config")) {
					// The name is resolved against the backup directory below, so the old setting
					// chooses which backed-up file is read.
					cachePropertyFileName = oldJavaProperties.getProperty("repository.cache.config");
				}
				File cachePropertyFile = new File(backUpDir, cachePropertyFileName);
                if (cachePropertyFile.exists()) {
					Properties cacheProperties = new Properties();
					loadProperties(cacheProperties, cachePropertyFile);
					// Keys are copied without a prefix, so a cache entry such as
					// repository.cache.capacity overrides its default, and any key shared with the
					// pooling entries above takes the cache value.
					newJavaProperties.putAll(cacheProperties);
                    printInfo("Upgrade of cache-feature.properties is successful.");
                } else {
                    printInfo(cachePropertyFileName + " not found");
                }
				
				printInfo("==================== Upgrading Property Files: pool-tab.properties, pool-shape.properties ====================");
				// Both pool files load into this one object, so after the shape file loads, a key
				// present in both holds the shape value.
				Properties poolProperties = new Properties();
				// casting old pool-tab.properties to new java properties
				File tabPoolPropertyFile = new File(backUpDir, "pool-tab.properties");
                boolean enabled = false;
                if (tabPoolPropertyFile.exists()) {
					loadProperties(poolProperties, tabPoolPropertyFile);
					// if tab.cache.enabled is true in pool-tab.properties or
					// shape.cache.enabled is true in pool-shape.properties, we set the enabled to true
					String oldEnabledString = poolProperties.getProperty("tab.cache.enabled");
					// Boolean.parseBoolean returns false for a missing key and is
					// case-insensitive, so TRUE and true both count as enabled.
					enabled = Boolean.parseBoolean(oldEnabledString);
                } else {
                    printInfo("pool-tab.properties not found");
                }

				// casting old pool-shape.properties to new java properties
				File shapePoolPropertyFile = new File(backUpDir, "pool-shape.properties");
                if (shapePoolPropertyFile.exists()) {
					loadProperties(poolProperties, shapePoolPropertyFile);
					// if shape.cache.enabled is true in pool-shape.properties, we set the enabled to true
					String oldEnabledString = poolProperties.getProperty("shape.cache.enabled");
					enabled = enabled || Boolean.parseBoolean(oldEnabledString);
                } else {
                    printInfo("pool-shape.properties not found");
                }
				
				// pool.file.enabled keeps its default true only if caching was enabled in pool-tab.properties or pool-shape.properties
                if (!enabled) {
					// When neither pool file exists, or neither flag is true, pool.file.enabled is
					// written as false; otherwise the default true from getDefaultProperties
					// stays.
					newJavaProperties.put(PREFIX_POOL_FILE + "enabled", Boolean.toString(enabled));
				}
				
                printInfo("Upgrade of pool-tab.properties, pool-shape.properties is successful.");

				printInfo("==================== Upgrading Property Files: tab-file-handle-pool.properties,shape-file-handle-pool.properties ====================");
                upgradePoolHandlePropertyFile(backUpDir, newJavaProperties, "shape-file-handle-pool.properties");
                // Tab runs after shape, so a key such as maxTotal set in both files ends up with
                // the tab value under pool.file.maxTotal.
                upgradePoolHandlePropertyFile(backUpDir, newJavaProperties, "tab-file-handle-pool.properties");
                printInfo("Upgrade of tab-file-handle-pool.properties, shape-file-handle-pool.properties is successful.");
				
                // Both targets are overwritten as a whole; Properties.store also writes the given
                // comment and a timestamp line at the top.
                try (FileWriter spatialWriter = new FileWriter(new File(spatialModuleDir, PROPERTY_SPATIAL_FILE))) {
					spatialProperties.store(spatialWriter, "Upgraded spatial.properties");
				}
                // Any java.properties already in the new module directory is replaced, not merged.
                try (FileWriter javaWriter = new FileWriter(new File(spatialModuleDir, PROPERTY_JAVA_FILE))) {
					newJavaProperties.store(javaWriter, "Upgraded java.properties");
				}
                printInfo("=========================================");
                printInfo("Upgrading changes are saved successfully.");
            } else {
                printInfo(PROPERTY_JAVA_FILE+" not found");
                printInfo("=============== Upgrading spatial.properties ==================");
				Properties oldSpatialProperties = new Properties();
				File oldSpatialPropertyFile = new File(backUpDir, PROPERTY_SPATIAL_FILE);
                if (oldSpatialPropertyFile.exists()) {
					loadProperties(oldSpatialProperties, oldSpatialPropertyFile);
					File newSpatialPropertyFile = new File(spatialModuleDir, PROPERTY_SPATIAL_FILE);
					Properties newSpatialProperties = new Properties();
					// Unlike the other loads, this one has no existence check: a missing new
					// spatial.properties raises FileNotFoundException, which the catch below logs
					// and rethrows.
					loadProperties(newSpatialProperties, newSpatialPropertyFile);
                    oldSpatialProperties.keySet()
                            .forEach(key -> newSpatialProperties.put(key, oldSpatialProperties.getProperty((String) key)));
                    try (FileWriter spatialWriter = new FileWriter(new File(spatialModuleDir, PROPERTY_SPATIAL_FILE))) {
						newSpatialProperties.store(spatialWriter, "Upgraded spatial.properties");
					}
                    printInfo("Upgrade of spatial.properties is successful.");
                } else {
                    printInfo(PROPERTY_SPATIAL_FILE+" not found");
                }
            }

        } catch (Exception ex) {
            printError("Exception caught. Reason : " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Properties.load adds to whatever the object already holds, replacing values of duplicate
     * keys; try-with-resources closes the stream even when loading fails.
     */
    private static void loadProperties(Properties properties, File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file)) {
			properties.load(input);
		}
	}

    /**
     * Adds every entry of the named backup file to newJavaProperties under the pool.file. prefix;
     * a missing file is logged at info level and leaves the properties unchanged.
     */
    private static void upgradePoolHandlePropertyFile(String backUpDir, Properties newJavaProperties, String poolHandlePropertyFileName) throws IOException {
        File poolFileHandlePropertyFile = new File(backUpDir, poolHandlePropertyFileName);
        if (poolFileHandlePropertyFile.exists()) {
			Properties poolingFileProperties = new Properties();
			loadProperties(poolingFileProperties, poolFileHandlePropertyFile);
            poolingFileProperties.keySet().forEach(key -> {
                String value = poolingFileProperties.getProperty((String) key);
				// remove quotes
				value = value.replace("\"", "");
				// For example maxWaitMillis="45000" becomes pool.file.maxWaitMillis=45000,
				// replacing the default 30000.
				newJavaProperties.put(PREFIX_POOL_FILE + key, value);
			});
        } else {
            printInfo(poolHandlePropertyFileName + " not found");
        }
	}

    /**
     * upgrading properties them from the old java properties to the new java properties.
     */
    private static void mergeJavaProperties(Properties oldProp, Properties newProp, Properties spatialProp) {
        // The map step copies three keys into newProp as a side effect; it runs for every old key
        // because the terminal forEachOrdered pulls each element through map before the filter.
        // Only the five filtered keys then reach spatialProp, and all other old keys are dropped.
        oldProp.keySet().stream()
                .map(key -> {
                    if ("maptiling.tilecache.class".equals(key) || "timeout.feature.value".equals(key)
							|| "timeout.mapping.value".equals(key)) {
                        newProp.put(key, oldProp.getProperty((String) key));
					}
					return key;
				})
                .filter(key -> "wfs.filterResponse".equals(key) || "wms.filterResponse".equals(key)
						|| "spatial.security.acl.enable".equals(key) || "spatial.security.acl.check".equals(key)
                        || "repository.accesscontrol.allows".equals(key))
                .forEachOrdered(key -> spatialProp.put(key, oldProp.getProperty((String) key)));
	}

    /**
     * @param args first argument is back up spatial module directory, second argument is new spatial module directory
     */
    public static void main(String[] args) {
        // Only the first two arguments are used; anything after them is passed unchanged to
        // UpgradeJavaVMArgs.main.
        if (args.length<2) {
            printInfo("Please specify back up directory first, spatial modules directory as a second argument and java properties file name as third argument");
            printError("Upgrade of java properties failed.");
            return;
        }
        try {
            upgradeJavaProperties(args[0],args[1]);
			printInfo("Upgrade of java properties is successful.");
        } catch (Exception e) {
			// The failure was already logged inside upgradeJavaProperties, so the reason appears
			// twice in the log.
			printError("Exception caught. Reason : " + e.getMessage());
		}

        // The vmargs upgrade runs even when the property upgrade failed.
        UpgradeJavaVMArgs.main(args);
	}

    private static void printError(String message) {
        LOG.error(message);	
	}
	
    private static void printInfo(String message) {
        LOG.info(message);
	}

    /**
     * @return default value if property not found on installed server, default properties.
     */
    private static Properties getDefaultProperties() {
		// All values are strings so that getProperty and store treat them as ordinary properties;
		// later overlays replace any of them.
		Properties configDefault = new Properties();
		configDefault.put("repository.cache.capacity", "500");
		configDefault.put("repository.cache.policy", "1");
		configDefault.put("repository.cache.expire", "1000");
		configDefault.put("timeout.feature.value", "-1");
		configDefault.put("timeout.mapping.value", "-1");

		// Stays true only when a pool file enabled caching; see the check in
		// upgradeJavaProperties.
		configDefault.put(PREFIX_POOL_FILE + "enabled", "true");
		configDefault.put(PREFIX_POOL_FILE + "maxTotal", "20");
		configDefault.put(PREFIX_POOL_FILE + "maxTotalPerKey", "10");
		configDefault.put(PREFIX_POOL_FILE + "minIdlePerKey", "-1");
		configDefault.put(PREFIX_POOL_FILE + "maxIdlePerKey", "-1");
		configDefault.put(PREFIX_POOL_FILE + "maxWaitMillis", "30000");
		configDefault.put(PREFIX_POOL_FILE + "minEvictableIdleTimeMillis", "60000");
		configDefault.put(PREFIX_POOL_FILE + "numTestsPerEvictionRun", "1");
		configDefault.put(PREFIX_POOL_FILE + "testOnBorrow", "false");
		configDefault.put(PREFIX_POOL_FILE + "testWhileIdle", "false");
		configDefault.put(PREFIX_POOL_FILE + "timeBetweenEvictionRunsMillis", "10000");
		configDefault.put(PREFIX_POOL_FILE + "blockWhenExhausted", "false");

		configDefault.put(PREFIX_POOL_DATABASE + "maxActive", "10");
		configDefault.put(PREFIX_POOL_DATABASE + "maxIdle", "10");
		configDefault.put(PREFIX_POOL_DATABASE + "minIdle", "5");
		configDefault.put(PREFIX_POOL_DATABASE + "initialSize", "5");
		configDefault.put(PREFIX_POOL_DATABASE + "testOnBorrow", "true");
		// Stored as one value; the semicolon-separated list is written exactly as given.
		configDefault.put(PREFIX_POOL_DATABASE + "jdbcInterceptors", "QueryTimeoutInterceptor(queryTimeout=-1);SlowQueryReport(threshold=1000)");
		configDefault.put(PREFIX_POOL_DATABASE + "autoRegisterMBean","false");

		configDefault.put("search.tab.case-insensitive", "false");
		return configDefault;
	}

}
