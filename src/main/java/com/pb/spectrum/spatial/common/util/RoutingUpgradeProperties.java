package com.pb.spectrum.spatial.common.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command-line tool that restores routing configuration files from a backup module directory into
 * the current module directory.
 */
public class RoutingUpgradeProperties {

    private static final Logger LOG = LoggerFactory.getLogger(RoutingUpgradeProperties.class);

    /**
     * Upgrades the given property file. The file of the current routing module is replaced by the backup one, and a
     * commented routeOptimizationFactor entry is appended to its footer.
     * 
     * @param backupRoutingDir backup routing module directory path
     * @param currentRoutingDir current routing module directory path
     * @param propFileName property file name
     * @throws Exception any exception during this process
     */
    public static void upgradeJavaProperties(String backupRoutingDir, String currentRoutingDir, String propFileName) throws Exception {
        try {
            // The copy runs first so the footer is appended to the restored file. Blank
            // directories throw IllegalArgumentException; a missing backup file leaves the current
            // file as it is.
            replaceFile(backupRoutingDir, currentRoutingDir, propFileName);
            // add footer of route optimizaton factor
            String currentPropertyFile = currentRoutingDir + File.separator + propFileName;
            // The file is loaded when the configuration is built, and save() writes back to the
            // same path.
            @SuppressWarnings("deprecation")
            PropertiesConfiguration config = new PropertiesConfiguration(currentPropertyFile);
            // The leading blank lines keep the entry apart from any existing footer. The entry is
            // commented out, so it changes no setting. Nothing checks for an earlier copy, so each
            // call appends the text again.
            String routeOptimizationFactorProp = "\n\n#(Valid values 1 to 3) \n#routeOptimizationFactor=1";
            // A file without a footer returns null here, and calling concat on it would throw.
            if (config.getFooter() == null) {
                config.setFooter(routeOptimizationFactorProp);
            }
            else {
                config.setFooter(config.getFooter().concat(routeOptimizationFactorProp));
            }

            config.save();
        }
        catch (NoSuchFileException e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Adds every old property missing from the new configuration and overwrites the existing values with the old
     * values.
     * 
     * @param oldProp the property configuration of the older installed file
     * @param newProp the property configuration of the new installed file
     */
    public static void mergeJavaProperties(PropertiesConfiguration oldProp, PropertiesConfiguration newProp) {
        // Old values are trimmed before they are compared and new values are not, so an old "a"
        // against a new "a " counts as a change and is written back trimmed. Keys found only in
        // the new file are kept.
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
                newProp.setProperty(oldKey, oldVal);
            }
        }
    }

    /**
     * Merges the java VMargs file
     * 
     * @param backUpDir backup routing module directory path
     * @param routingModuleDir current routing module directory path
     * @param vmargsFile java vmargs file name
     * @throws Exception any exception during this process
     */
    private static void mergeJavaVMargs(String backUpDir, String routingModuleDir, String vmargsFile) throws Exception {

        // Unlike replaceFile, blank directories are skipped here without an error.
        if (StringUtils.isNotBlank(backUpDir) && StringUtils.isNotBlank(routingModuleDir)) {
            File currentRoutingVMargs = new File(routingModuleDir + File.separator + vmargsFile);
            File backupRoutingVMargs = new File(backUpDir + File.separator + vmargsFile);
            mergeJavaVMargs(backupRoutingVMargs, currentRoutingVMargs);

            LOG.info("Removing backup of new java.vmargs");

        }
    }

    /**
     * Merges the java VMargs files
     * 
     * @param backupRoutingVMargs backup JavaVMargs File
     * @param currentRoutingVMargs current JavaVMargs File
     * @throws Exception
     */
    public static void mergeJavaVMargs(File backupRoutingVMargs, File currentRoutingVMargs) throws Exception {
        // The backup file replaces the current file's contents entirely. The backup is opened
        // first, so a missing backup fails before the current file is opened and truncated.
        BufferedWriter currentDirectoryWriter = null;
        BufferedReader backupDirectoryReader = null;
        try {
            backupDirectoryReader = new BufferedReader(new InputStreamReader(new FileInputStream(backupRoutingVMargs)));
            currentDirectoryWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentRoutingVMargs)));
            currentDirectoryWriter.write("");
            String line;
            while ((line = backupDirectoryReader.readLine()) != null) {
                // Every line ends with "\n", whatever line separator the backup file used.
                currentDirectoryWriter.append(line + "\n");
            }

        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        }
        finally {
            // The writer is closed first so its buffered output is flushed to the current file.
            if (currentDirectoryWriter != null) {
                currentDirectoryWriter.close();
            }
            if (backupDirectoryReader != null) {
                backupDirectoryReader.close();
            }

        }

    }

    public static void main(String[] args) {
        // Five arguments are required, and any further ones are ignored.
        if (args.length < 5) {
            System.out
                    .println("Please specify back up directory first, routing module directory as a second argument, rjs properties file name as third argument, java vmargs file name as fourth argument and  getCapabilities file name as fifth argument");
            LOG.info("Please specify back up directory first, routing module directory as a second argument, rjs properties file name as third argument, java vmargs file name as fourth argument and  getCapabilities file name as fifth argument");
            LOG.error("Upgrade of property files failed.");
            return;
        }

        String backupRoutingModuleDir = args[0];
        String currentRoutingModuleDir = args[1];
        String propFileName = args[2];
        String vmargsFileName = args[3];
        String getCapabilitiesFileName = args[4];

        LOG.info("Back Up Directory: " + backupRoutingModuleDir);
        LOG.info("Current Routing Module Directory: " + currentRoutingModuleDir);
        LOG.info("rjs properties file name: " + propFileName);
        LOG.info("GetCapabilities config file name: " + getCapabilitiesFileName);

        try {

            // The steps run in order: properties, then VM args, then capabilities. An exception
            // skips the remaining steps.
            upgradeJavaProperties(backupRoutingModuleDir, currentRoutingModuleDir, propFileName);
            LOG.info("Upgrade of rjs.properties file successful.");
            mergeJavaVMargs(backupRoutingModuleDir, currentRoutingModuleDir, vmargsFileName);
            LOG.info("Upgrade of java vmargs file successful.");
            replaceFile(backupRoutingModuleDir, currentRoutingModuleDir, getCapabilitiesFileName);
            LOG.info("Upgrade of getCapability.json file successful.");
        }
        catch (Exception e) {
            LOG.error("Upgrade of property files failed." + "Reason : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * replaces the given file from old routing module to new routing module
     * 
     * @param backupRoutingDir old routing module File path
     * @param currentRoutingDir newly installed routing module path
     * @param fileName file name
     * @throws IOException
     */
    private static void replaceFile(String backupRoutingDir, String currentRoutingDir, String fileName) throws IOException {
        // Only the directories are checked for blanks; fileName is used as given.
        if (StringUtils.isNotBlank(backupRoutingDir) && StringUtils.isNotBlank(currentRoutingDir)) {
            File backupPropertyFile = new File(backupRoutingDir + File.separator + fileName);
            if (backupPropertyFile.exists()) {
                File currentPropertyFile = new File(currentRoutingDir + File.separator + fileName);
                Path backupPropertyFilePath = Paths.get(backupPropertyFile.toURI());
                Path currentPropertyFilePath = Paths.get(currentPropertyFile.toURI());
                // REPLACE_EXISTING lets the backup copy overwrite the file installed in the
                // current directory.
                Files.copy(backupPropertyFilePath, currentPropertyFilePath, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        else {
            throw new IllegalArgumentException("Invalid Directory path provided");
        }
    }
}
