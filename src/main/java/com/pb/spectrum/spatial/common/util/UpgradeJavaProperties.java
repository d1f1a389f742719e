package com.pb.spectrum.spatial.common.util;

import com.pb.spectrum.spatial.common.SpatialServiceType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.exception.NestableException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command-line step that carries old Java property values into the newly installed file and then
 * runs the VM args upgrade.
 */
public final class UpgradeJavaProperties {
    private final static Logger LOG = LoggerFactory.getLogger(UpgradeJavaProperties.class);

    /**
     * Built once when the class loads.
     */
    private final static List<String> KEYS_REMOVED = getRemovedProperties();

    /**
     * Upgrades the given property file. This basically replaces the value in the new property file with old value. Even
     * if it is empty.
     * 
     * @param backUpDir backup directory path
     * @param spatialModuleDir spatial module directory path
     * @param javaProFile java property file name
     * @throws NestableException any exception during this process
     */
    private static void upgradeJavaProperties(String backUpDir, String spatialModuleDir, String javaProFile) throws NestableException {
        printInfo("Spatial Backup Directory: " + backUpDir);
        printInfo("Spatial Module Directory: " + spatialModuleDir);
        printInfo("Property File Name: " + javaProFile);

        // Unlike SpatialUtil.upgradePropertyFile, this does not check whether the backup file
        // exists first.
        PropertiesConfiguration oldConfig = new PropertiesConfiguration(new File(backUpDir, javaProFile));
        PropertiesConfiguration newConfig = new PropertiesConfiguration(new File(spatialModuleDir, javaProFile));
        oldConfig.setDelimiterParsingDisabled(true);
        newConfig.setDelimiterParsingDisabled(true);
        // The constructors loaded the files with lists split at commas; load them again unsplit.
        oldConfig.refresh();
        newConfig.refresh();

        mergeJavaProperties(oldConfig, newConfig);
        newConfig.save();
    }

    /**
     * Adds every old property missing from the new configuration, unless it is a removed property, and overwrites the
     * existing values with the old values.
     * 
     * @param oldProp the property configuration of the older installed file
     * @param newProp the property configuration of the new installed file
     */
    public static void mergeJavaProperties(PropertiesConfiguration oldProp, PropertiesConfiguration newProp) {
        // Keys in KEYS_REMOVED are never re-added when the new file lacks them. If the new file
        // already contains such a key, its value is still overwritten with the old value.
        Iterator<String> iter = oldProp.getKeys();
        while (iter.hasNext()) {
            String oldKey = iter.next();
            String oldVal = oldProp.getString(oldKey).trim();

            if (newProp.containsKey(oldKey)) {
                // Changed Property
                String newVal = newProp.getString(oldKey);
                if (!newVal.equals(oldVal)) {
                    newProp.setProperty(oldKey, oldVal);
                }
            }
            else {
                // Removed property
                if (!KEYS_REMOVED.contains(oldKey)) {
                    newProp.setProperty(oldKey, oldVal);
                }
            }
        }
    }

    /**
     * The VM args upgrade runs with the same arguments whether or not the properties merge threw.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            printInfo("Please specify back up directory first, spatial modules directory as a second argument and java properties file name as third argument");
            printError("Upgrade of java properties failed.");
            return;
        }

        try {
            upgradeJavaProperties(args[0], args[1], args[2]);
            printInfo("Upgrade of java properties is successful.");
        }
        catch (Exception e) {
            printError("Exception Caught.Reason : " + e.getMessage());
        }

        UpgradeJavaVMArgs.main(args);
    }

    /**
     * Old keys that must not be carried into the new property file.
     */
    private static List<String> getRemovedProperties() {
        List<String> removedProperties = new ArrayList<String>(Arrays.asList(new String[] {
                "csw.configurationFiles", "namedresource.configurationFiles", "usermanagement.configurationFiles", "timeout.mapping.value",
                "timeout.feature.value", "repository.cache.config.mapping", "repository.cache.config.feature" }));

        for (SpatialServiceType type : SpatialServiceType.values()) {
        }

        return removedProperties;
    }

    private static void printError(String message) {
        LOG.error(message);
    }

    private static void printInfo(String message) {
        LOG.info(message);
    }
}
