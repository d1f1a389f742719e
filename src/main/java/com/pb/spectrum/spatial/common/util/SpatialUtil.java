package com.pb.spectrum.spatial.common.util;

import com.google.common.collect.ListMultimap;
import com.mapinfo.midev.coordsys.CodeSet;
import com.mapinfo.midev.coordsys.CoordSys;
import com.mapinfo.midev.util.Code;
import com.mapinfo.midev.xml.mws.INamedResourceWriter;
import com.mapinfo.midev.xml.write.IXmlWriter;
import com.mapinfo.midev.xml.write.XmlWriterImpl;
import com.pb.spectrum.spatial.Property;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.exception.NestableException;
import org.slf4j.Logger;

public final class SpatialUtil {

    private SpatialUtil() {
    }

    /**
     * Returns a list of type {@link List<Property>} loaded from the given {@link Properties}.
     * 
     * @param properties the given {@link Properties}
     * @return the properties as a list of {@code Property}
     */
    public static List<Property> toPropertyList(final Properties properties) {
        // Every key must be a String or the cast throws. The order follows the Properties hash
        // order, not the order of the file.
        List<Property> newProperties = new ArrayList<>(properties.size());
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            newProperties.add(new Property((String) entry.getKey(), String.valueOf(entry.getValue())));
        }

        return newProperties;
    }

    /**
     * Returns a list of type {@link List<Property>} copied from the given {@link ListMultimap}.
     * 
     * @param properties the given {@link ListMultimap}
     * @return the properties as a list of {@link Property}
     */
    public static List<Property> toPropertyList(final ListMultimap<String, String> properties) {

        // size() counts every key-value pair, so the capacity fits all of them. Each value becomes
        // its own Property, so repeated keys are kept and grouped by key.
        List<Property> newProperties = new ArrayList<>(properties.size());
        Set<String> keys = properties.keySet();
        for (String key : keys) {
            List<String> values = properties.get(key);
            for (String value : values) {
                newProperties.add(new Property(key, value));
            }
        }

        return newProperties;
    }

    /**
     * Returns a {@link Properties} copied from the given {@link List<Property>}.
     * 
     * @param properties the given {@link List<Property>}
     * @return the properties as a {@link Properties}
     */
    public static Properties toJavaProperties(final List<Property> properties) {

        Properties javaProperties = new Properties();

        // A null or empty list gives an empty Properties. When a key repeats, the last value wins.
        if (properties != null && !properties.isEmpty()) {
            for (Property property : properties) {
                String key = property.getKey();
                String value = property.getValue();
                javaProperties.setProperty(key, value);
            }
        }

        return javaProperties;
    }

    /**
     * Returns the content of the given {@link INamedResourceWriter} as an array of {@code bytes}.
     * 
     * @param resourceWriter the given {@code INamedResourceWriter}
     * @param resource the given resource
     * @param <T> the resource type
     * @return the content as an array of {@code bytes}
     */
    public static <T> byte[] getContent(final INamedResourceWriter<T> resourceWriter, final T resource) {
        // The bytes are read only after the writer is closed, so everything written has reached
        // the stream.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IXmlWriter xmlWriter = new XmlWriterImpl(out);
        try {
            xmlWriter.writeStartDocument();
            resourceWriter.write(resource, xmlWriter);
            xmlWriter.writeEndDocument();
        }
        finally {
            xmlWriter.close();
        }
        return out.toByteArray();
    }

    /**
     * Returns the srsName definition as a {@link String} mapped to the given {@link CoordSys}.
     * 
     * @param coordsys the given system coordsys
     * @return the coordinate system as a {@code string} OR {@code null} if no EPSG or MapInfo code is found
     */
    public static String getSRSName(final CoordSys coordsys) {
        // An EPSG code takes priority over a MapInfo code. If the coordinate system has neither,
        // the result is null.
        Code code;

        CodeSet codes = coordsys.getCodes();

        // try EPSG first
        code = codes.getFirstCode("epsg");

        if (code != null) {
            return code.toString();
        }

        // try MapInfo code
        code = codes.getFirstCode("mapinfo");
        if (code != null) {
            return code.toString();
        }

        return null;
    }

    /**
     * Merges the backup copy of cacheProFile into the module's copy and saves it. If the backup
     * file is missing, the method logs this and returns without changing anything. allowAdd
     * controls whether keys found only in the backup are added.
     */
    public static void upgradePropertyFile(String backUpDir, String spatialModuleDir, String cacheProFile, Logger logger, boolean allowAdd)
            throws NestableException {
        logger.info("==================== Upgrading Property File: " + cacheProFile + " ====================");
        logger.info("Spatial Backup Directory: " + backUpDir);
        logger.info("Spatial Module Directory: " + spatialModuleDir);
        File oldPropFile = new File(backUpDir, cacheProFile);
        if (!oldPropFile.exists()) {
            logger.info("Backup property file not found, skipped - " + oldPropFile.getAbsolutePath());
            return;
        }
        PropertiesConfiguration oldConfig = new PropertiesConfiguration(oldPropFile);
        PropertiesConfiguration newConfig = new PropertiesConfiguration(new File(spatialModuleDir, cacheProFile));
        oldConfig.setDelimiterParsingDisabled(true);
        newConfig.setDelimiterParsingDisabled(true);
        // The constructors loaded the files with lists split at commas; load them again unsplit.
        oldConfig.refresh();
        newConfig.refresh();

        // The merge changes only newConfig in memory, and save() then writes it back to the module
        // file.
        mergeProperties(oldConfig, newConfig, logger, allowAdd);
        newConfig.save();
    }

    /**
     * Override the new properties with the old property values
     * 
     * @param oldProp
     * @param newProp
     */
    private static void mergeProperties(PropertiesConfiguration oldProp, PropertiesConfiguration newProp, Logger logger, boolean allowAdd) {
        // Every key in the old file is logged with its outcome. Old values are trimmed before they
        // are compared, and new values are not. Keys found only in the new file are left
        // untouched.
        Iterator<String> iter = oldProp.getKeys();
        while (iter.hasNext()) {
            String oldKey = iter.next();
            String oldVal = oldProp.getString(oldKey).trim();
            if (newProp.containsKey(oldKey)) {
                // Check for change of property value
                String newVal = newProp.getString(oldKey);
                if (!newVal.equals(oldVal)) {
                    newProp.setProperty(oldKey, oldVal);
                    logger.info("Processing Property: " + oldKey + '=' + oldVal + " Changed from " + newVal + " to " + oldVal);
                }
                else {
                    logger.info("Processing Property: " + oldKey + '=' + oldVal + " No change in property value.");
                }
            }
            else {
                if (allowAdd) {
                    newProp.setProperty(oldKey, oldVal);
                    logger.info("Processing Property: " + oldKey + '=' + oldVal + " Not found in new property file, Adding with value: " + oldVal);
                }
                else {
                    logger.info("Processing Property: " + oldKey + '=' + oldVal + " Not found in new property file.");
                }
            }
        }
    }

}
