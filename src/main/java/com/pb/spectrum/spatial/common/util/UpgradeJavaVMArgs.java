package com.pb.spectrum.spatial.common.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class upgrade java vm arguments to new java vm arguments.
 */
public final class UpgradeJavaVMArgs {
    private static final List<String> VM_ARGS = loadArguments();
    /**
     * These VM args get removed if absent from the new default vm args string.
     */
    private static final List<String> REMOVE_VM_ARGS = Arrays.asList(
            "-Dcom.mapinfo.raster.ecw.native.dir",
            "-Dcom.mapinfo.raster.mrsid.native.dir",
            "-Dcom.mapinfo.midev.dp.fdo.native.dir",
            "-Djava.io.tmpdir");
    /**
     * A token is either a run of non-spaces ending in a quoted part that may contain spaces, or a
     * plain run of non-spaces. For example, -Dx="a b" stays one token.
     */
    private static final Pattern SPACE_PATTERN = Pattern.compile("(\\S+\"[^\"]+\")|\\S+");
    private static final Pattern NEWLINE_PATTERN = Pattern.compile("\r?\n");
    private static final String VMARGS_DEFAULT = "-Dspatial -Dcom.pb.midev.dp.fgdb.native.dir=../modules/spatial/lib/native/fgdb" +
            " -Dcom.pb.midev.raster.mrr.native.dir=../modules/spatial/lib" +
            " -Dcom.pb.midev.dp.jfal.native.dir=../modules/spatial/lib/native/efal" +
            " -Dcom.pb.midev.dp.gpkg.native.dir=../modules/spatial/lib" +
            " -DpoolingDataSourceFactoryClass=com.pb.spectrum.spatial.component.remote.PoolingDataSourceFactory" +
            " -Djava.rmi.server.useCodebaseOnly=true";

    private static final Logger LOG = LoggerFactory.getLogger(UpgradeJavaVMArgs.class);

    /**
     * Upgrade the java vm arguments from the old java vm arguments to new java vm arguments.
     * If non-default old java vm arguments found, it will be merged with default java vm arguments.
     * @param args backup spatial module directory, new spatial module directory
     */
    public static void main(String[] args) {
        if (args.length < 2) {
            printError("Usage: java UpgradeJavaVMArgs <backupSpatialModuleDir> <spatialModuleDir>");
            return;
        }
        String backupSpatialModuleDir = args[0];
        String currentSpatialModuleDir = args[1];
        printInfo("Spatial Module Back Up Directory: " + backupSpatialModuleDir);
        printInfo("Spatial Module Directory: " + currentSpatialModuleDir);
        File oldVMArgsFile = new File(backupSpatialModuleDir, "java.vmargs");
        if (oldVMArgsFile.exists()) {
            try {
				// read old java vm arguments from old java.vmargs
                String oldVMArgs = FileUtils.readFileToString(oldVMArgsFile, StandardCharsets.UTF_8);
                printInfo("Installed java.vmargs content: " + oldVMArgs);
				
				// the new java vm arguments are the defaults of the new installation
				String newVMArgs = VMARGS_DEFAULT;
                printInfo("New java.vmargs content: " + newVMArgs);
				
				// merge to java virtual machine arguments
                Map<String, String> mergedVMArgs = mergeVMArgs(oldVMArgs, newVMArgs);
				// convert the merged vm arguments to string
                newVMArgs = convertToString(mergedVMArgs);
                printInfo("Upgraded java.vmargs content: " + newVMArgs);
				
				// write the upgraded java vm arguments to new java vm arguments file
				File newVMArgsFile = new File(currentSpatialModuleDir, "java.vmargs");
				FileUtils.writeStringToFile(newVMArgsFile, newVMArgs, StandardCharsets.UTF_8);
				printInfo("Upgrade of java.vmargs successful.");
            } catch (Exception e) {
                printError("Upgrade of java.vmargs failed: " + e.getMessage());
            }
        } else {
            printInfo("java.vmargs not found");
        }
    }

    /**
     * Merge the old java vm arguments.
     */
    private static Map<String, String> mergeVMArgs(String oldVMArgs, String newVMArgs) {
		// Arguments in REMOVE_VM_ARGS are dropped from the old set unless the new defaults contain
		// them. VMARGS_DEFAULT contains none of them, so they are always dropped.
		Map<String, String> oldVMArgMap = createVMArgsMap(oldVMArgs);
		Map<String, String> newVMArgMap = createVMArgsMap(newVMArgs);
		// remove the old java arguments which are relevant only to old spatial server
        for (String vmArg : REMOVE_VM_ARGS) {
            if (!newVMArgMap.containsKey(vmArg)) {
				oldVMArgMap.remove(vmArg);
			}
		}
		// Old values win for any argument present in both sets.
		newVMArgMap.putAll(oldVMArgMap);
		return newVMArgMap;
	}

    /**
     * Create map of java vm arguments map with their values in string.
     */
    private static Map<String, String> createVMArgsMap(String vmArgs) {
		Map<String, String> vmArgMap = new HashMap<>();
		// One Scanner per line, so a token never spans lines. The pattern accepts both \n and \r\n
		// endings.
		String[] lines = NEWLINE_PATTERN.split(vmArgs);
        for (String line : lines) {
            Scanner scanner = new Scanner(line);
            try {
				String token;
                while ((token = scanner.findInLine(SPACE_PATTERN)) != null) {
					addVMArg(vmArgMap, token);
				}
            } finally {
                	scanner.close();
            }
		}
		return vmArgMap;
	}

    /**
     * Convert java vm arguments from key value pairs to string.
     */
    private static String convertToString(Map<String, String> vmArgMap) {
		StringBuilder sb = new StringBuilder();
        // HashMap iteration order is not fixed, so arguments come out in no set order, on one line
        // separated by single spaces.
        for (Map.Entry<String, String> entry : vmArgMap.entrySet()) {
			sb.append(entry.getKey());
            if (entry.getValue() != null) {
				sb.append(entry.getValue());
			}
			sb.append(' ');
		}
		return sb.toString().trim();
	}

    /**
     * Add the vm arguments to the java vm argument map.
     * map consists of vm argument name with their value in string.
     */
    private static void addVMArg(Map<String, String> vmargMap, String vmarg) {
		String token = vmarg.trim();
        if (token.length() == 0) {
        	return;
		}
		// The value keeps its '=' so key plus value rebuilds the token. For example, -Dspatial.x=1
		// gives key "-Dspatial.x" and value "=1".
		int index = token.indexOf('=');
        if (index != -1) {
			vmargMap.put(token.substring(0, index), token.substring(index));
        } else {
            // -Xmx4g gives key -Xmx and value 4g, so an old -Xmx replaces the default of any size.
            // Any other token without '=' is stored whole with a null value and printed as a bare
            // flag. For repeated keys, the last one wins.
            for (String arg : VM_ARGS) {
                if (token.startsWith(arg)) {
					vmargMap.put(arg, token.substring(arg.length()));
					return;
				}
			}
			vmargMap.put(token, null);
		}
	}

    /**
     * Print error message.
     */
    private static void printError(String message) {
        LOG.error(message);
    }

    /**
     * Print information message.
     */
    private static void printInfo(String message) {
        LOG.info(message);
    }

    /**
     * @return prefixes of java virtual machine arguments whose value follows without '='.
     */
    private static List<String> loadArguments() {
		// Only these prefixes are split without '='. Options such as -XX:+UseG1GC stay whole as
		// keys.
		List<String> arguments = new ArrayList<>();
		arguments.add("-Xms");
		arguments.add("-Xmx");
		arguments.add("-Xss");
		return arguments;
	}
}
