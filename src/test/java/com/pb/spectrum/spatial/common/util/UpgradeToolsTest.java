/*
 * Drives the install-upgrade tools through their main methods, one test per behaviour, on a fresh
 * pair of backup and install folders for each test. Files are written and read as ISO-8859-1 to
 * match Properties.load on a stream. Results are parsed with load, so checks do not depend on key
 * order or comments. Several tests give a wrong argument count or leave out a backup file and
 * check that nothing is written to the install folder. Others check that the property tools also
 * carry java.vmargs over.
 */
package com.pb.spectrum.spatial.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

/**
 * The file-upgrade tools through their main, on backup and install folders.
 */
public class UpgradeToolsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File backup;
    private File spatial;

    @Before
    public void setUp() throws IOException {
        backup = temp.newFolder("backup");
        spatial = temp.newFolder("spatial");
    }

    private void write(File dir, String name, String text) throws IOException {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private String read(File dir, String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.ISO_8859_1);
    }

    private Properties load(File dir, String name) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, name))) {
            properties.load(in);
        }
        return properties;
    }

    private Set<String> vmargs() throws IOException {
        // Splits on spaces into a set so checks ignore argument order; an argument containing a
        // quoted space is split apart, so it is checked on the raw text instead.
        return new HashSet<>(Arrays.asList(read(spatial, "java.vmargs").split(" ")));
    }

    @Test
    public void vmArgsMergeOldOverDefaultsAndDropRemovedOnes() throws IOException {
        // Mixes CRLF and a space as separators, a quoted value containing a space, a tmpdir option
        // and a bare -Dspatial=old.
        write(backup, "java.vmargs", "-Xmx4g -Xms512m -Djava.io.tmpdir=/old -Dspatial=old\r\n-XX:+UseG1GC -Dx=\"a b\"");
        UpgradeJavaVMArgs.main(new String[] {backup.getPath(), spatial.getPath()});
        Set<String> args = vmargs();
        // Old memory and GC settings survive, and default arguments such as useCodebaseOnly are
        // added.
        assertTrue(args.containsAll(Arrays.asList("-Xmx4g", "-Xms512m", "-Dspatial=old", "-XX:+UseG1GC", "-Djava.rmi.server.useCodebaseOnly=true")));
        assertTrue(read(spatial, "java.vmargs").contains("-Dx=\"a b\""));
        // The tmpdir option is dropped.
        assertFalse(read(spatial, "java.vmargs").contains("tmpdir"));
        // -Dspatial=old is kept whole, not split at the equals sign.
        assertFalse(args.contains("-Dspatial"));
    }

    @Test
    public void vmArgsNeedTwoArgumentsAndABackupFile() {
        // With one argument the tool does nothing.
        UpgradeJavaVMArgs.main(new String[] {backup.getPath()});
        UpgradeJavaVMArgs.main(new String[] {backup.getPath(), spatial.getPath()});
        // Two arguments but no backup java.vmargs also writes nothing.
        assertFalse(new File(spatial, "java.vmargs").exists());
    }

    @Test
    public void javaPropertiesCarryOldValuesButNotRemovedKeys() throws Exception {
        write(backup, "java.properties", "a=old\nlist=1,2,3\nextra=x\ntimeout.mapping.value=5\n");
        write(backup, "java.vmargs", "-Xmx2g");
        write(spatial, "java.properties", "# kept\na=new\nb=2\n");
        UpgradeJavaProperties.main(new String[] {backup.getPath(), spatial.getPath(), "java.properties"});
        Properties upgraded = load(spatial, "java.properties");
        // Old values override the new defaults: a goes from new to old.
        assertEquals("old", upgraded.getProperty("a"));
        assertEquals("1,2,3", upgraded.getProperty("list"));
        // A key only in the backup, extra, is kept.
        assertEquals("x", upgraded.getProperty("extra"));
        assertEquals("2", upgraded.getProperty("b"));
        // timeout.mapping.value is removed even though the backup has it.
        assertFalse(upgraded.containsKey("timeout.mapping.value"));
        // The install file's leading comment is kept.
        assertTrue(read(spatial, "java.properties").startsWith("# kept"));
        assertTrue(vmargs().contains("-Xmx2g"));
    }

    @Test
    public void javaPropertiesNeedThreeArguments() throws Exception {
        write(backup, "java.vmargs", "-Xmx2g");
        // Two arguments instead of three, so even java.vmargs is not copied.
        UpgradeJavaProperties.main(new String[] {backup.getPath(), spatial.getPath()});
        assertFalse(new File(spatial, "java.vmargs").exists());
    }

    @Test
    public void propertyFilesRewriteJavaAndSpatialProperties() throws IOException {
        write(backup, "java.properties", "timeout.feature.value=30\nwfs.filterResponse=true\nrepository.cache.config=my-cache.properties\nother=1\n");
        write(backup, "pooling-datasource-factory.properties", "maxActive=\"20\"\n");
        write(backup, "my-cache.properties", "repository.cache.capacity=900\n");
        write(backup, "pool-tab.properties", "tab.cache.enabled=false\n");
        write(backup, "pool-shape.properties", "shape.cache.enabled=true\n");
        write(backup, "shape-file-handle-pool.properties", "maxTotal=40\n");
        write(backup, "tab-file-handle-pool.properties", "maxTotal=50\n");
        write(backup, "java.vmargs", "-Xss2m");
        write(spatial, "spatial.properties", "kept=yes\n");
        UpgradeJavaPropertyFiles.main(new String[] {backup.getPath(), spatial.getPath()});

        Properties java = load(spatial, "java.properties");
        assertEquals("30", java.getProperty("timeout.feature.value"));
        assertEquals("-1", java.getProperty("timeout.mapping.value"));
        // The quotes in "20" are removed, and the key gains the pool.database prefix.
        assertEquals("20", java.getProperty("pool.database.maxActive"));
        // The cache file is found through repository.cache.config, and its key is already in the
        // repository.cache form.
        assertEquals("900", java.getProperty("repository.cache.capacity"));
        // With shape caching true and tab caching false the file pool ends enabled, and its
        // maxTotal is 50 from the tab pool, not 40 from the shape pool.
        assertEquals("true", java.getProperty("pool.file.enabled"));
        assertEquals("50", java.getProperty("pool.file.maxTotal"));
        // other is dropped, and wfs.filterResponse moves out of java.properties into
        // spatial.properties.
        assertFalse(java.containsKey("other") || java.containsKey("wfs.filterResponse"));
        Properties spatialProperties = load(spatial, "spatial.properties");
        assertEquals("true", spatialProperties.getProperty("wfs.filterResponse"));
        assertEquals("yes", spatialProperties.getProperty("kept"));
        assertTrue(vmargs().contains("-Xss2m"));
    }

    @Test
    public void propertyFilesTurnTheFilePoolOffWithoutCaching() throws IOException {
        write(backup, "java.properties", "a=1\n");
        UpgradeJavaPropertyFiles.main(new String[] {backup.getPath(), spatial.getPath()});
        // With no cache pool files in the backup the file pool is written as disabled.
        assertEquals("false", load(spatial, "java.properties").getProperty("pool.file.enabled"));
    }

    @Test
    public void propertyFilesWithoutJavaPropertiesMergeSpatialProperties() throws IOException {
        write(backup, "spatial.properties", "a=old\nc=3\n");
        write(spatial, "spatial.properties", "a=new\nb=2\n");
        UpgradeJavaPropertyFiles.main(new String[] {backup.getPath(), spatial.getPath()});
        Properties merged = load(spatial, "spatial.properties");
        assertEquals("old", merged.getProperty("a"));
        assertEquals("2", merged.getProperty("b"));
        assertEquals("3", merged.getProperty("c"));
        // Without a backup java.properties only spatial.properties is merged: old a wins, new b
        // stays, backup-only c is added, and no java.properties is created.
        assertFalse(new File(spatial, "java.properties").exists());
    }

    @Test
    public void propertyFilesReportAFailedUpgradeAsFailed() throws IOException {
        write(backup, "spatial.properties", "a=old\n");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            // The install folder has no spatial.properties to merge into, so the upgrade fails.
            UpgradeJavaPropertyFiles.main(new String[] {backup.getPath(), spatial.getPath()});
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("Exception caught"));
        // The failure is logged as caught, and the success line must not appear.
        assertFalse(log.toString().contains("Upgrade of java properties is successful."));
    }

    @Test
    public void routingCopiesFilesAndAppendsTheFooter() throws IOException {
        write(backup, "rjs.properties", "port=9000\n");
        write(spatial, "rjs.properties", "port=8000\n");
        write(backup, "java.vmargs", "-Xmx3g\r\n-Dold=1\r\n");
        write(spatial, "java.vmargs", "-Xmx1g\n");
        write(backup, "caps.json", "{}");
        RoutingUpgradeProperties.main(new String[] {backup.getPath(), spatial.getPath(), "rjs.properties", "java.vmargs", "caps.json"});
        assertEquals("9000", load(spatial, "rjs.properties").getProperty("port"));
        // Old values are copied in, and the fixed routing footer is appended at the end.
        assertTrue(read(spatial, "rjs.properties").endsWith("#(Valid values 1 to 3) \n#routeOptimizationFactor=1\n"));
        // java.vmargs is copied with CRLF turned into LF.
        assertEquals("-Xmx3g\n-Dold=1\n", read(spatial, "java.vmargs"));
        // caps.json, absent from the install folder, is copied as is.
        assertEquals("{}", read(spatial, "caps.json"));
    }

    @Test
    public void routingNeedsFiveArguments() throws IOException {
        write(backup, "rjs.properties", "port=9000\n");
        // Four arguments instead of five, so nothing is written.
        RoutingUpgradeProperties.main(new String[] {backup.getPath(), spatial.getPath(), "rjs.properties", "java.vmargs"});
        assertFalse(new File(spatial, "rjs.properties").exists());
    }

    @Test
    public void upgradePropertyFileAddsBackupOnlyKeysOnlyWhenAllowed() throws Exception {
        write(backup, "cache.properties", "capacity=900\nadded=yes\nlist=a,b\n");
        write(spatial, "cache.properties", "capacity=500\n");
        SpatialUtil.upgradePropertyFile(backup.getPath(), spatial.getPath(), "cache.properties", LoggerFactory.getLogger("test"), false);
        Properties kept = load(spatial, "cache.properties");
        assertEquals("900", kept.getProperty("capacity"));
        // With false, only keys the install file already has are updated, so added is left out.
        assertFalse(kept.containsKey("added"));
        SpatialUtil.upgradePropertyFile(backup.getPath(), spatial.getPath(), "cache.properties", LoggerFactory.getLogger("test"), true);
        assertEquals("yes", load(spatial, "cache.properties").getProperty("added"));
        // With true the backup-only key is added, and a comma list is kept as one value.
        assertEquals("a,b", load(spatial, "cache.properties").getProperty("list"));
        SpatialUtil.upgradePropertyFile(temp.getRoot().getPath(), spatial.getPath(), "missing.properties", LoggerFactory.getLogger("test"), true);
        // A missing backup file leaves the install folder without that file.
        assertFalse(new File(spatial, "missing.properties").exists());
    }
}
