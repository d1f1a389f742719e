/*
 * Runs the repository backup, restore and metadata tools against one repository server started
 * once for the class on two free ports. The tools reach it over HTTP, and
 * configureRemoteRepository reaches it over RMI. Before each test, populate logs in as admin,
 * empties the root of categories and resources, and rebuilds the same fixture: a nested map, a
 * resource at the root, a tenant folder T1 and a sample named connection, some with keywords and
 * descriptions. Tools run through their main in this JVM and save through their own sessions, so
 * tests refresh the shared session before reading.
 */
package com.pb.spectrum.spatial.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mapinfo.midev.repository.Repository;
import com.mapinfo.midev.repository.RepositoryServer;
import com.mapinfo.midev.repository.Session;
import com.mapinfo.midev.repository.XMLResourceFactory;
import com.mapinfo.midev.security.SecurityContext;
import com.mapinfo.midev.security.SecurityContextHolder;
import com.pb.spectrum.spatial.common.CommonUtil;
import com.pb.spectrum.spatial.common.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * UpgradeNamedResource, UpgradeMetadata and CommonUtil.configureRemoteRepository against the
 * repository server stand-in, started here on free ports.
 */
public class RepositoryServerToolsTest {

    /**
     * Static, so the folder outlives every test; the server's repository home sits inside it.
     */
    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    private static String url;
    private static int rmiPort;

    private Session session;

    /**
     * Port 0 makes the system pick an unused port, which is read and released for the server to
     * bind.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        rmiPort = freePort();
        int httpPort = freePort();
        File bootstrap = new File(temp.newFolder("server"), "bootstrap.properties");
        // repository.home is relative to this bootstrap file's folder, and rmi.name and rmi.port
        // are the values the last test rebuilds into an RMI URL.
        write(bootstrap, "repository.home=repository\nrmi.port=" + rmiPort + "\nrmi.name=test.repository\nhttp.port=" + httpPort + "\n");
        RepositoryServer.main(new String[] {bootstrap.getPath()});
        // The tools take this HTTP endpoint with -u; the RMI port is kept for
        // configureRemoteRepository.
        url = "http://localhost:" + httpPort + "/RepositoryService/rmi";
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private Session login(String repositoryUrl) throws RepositoryException {
        Repository.setDefaultURL(repositoryUrl);
        // Inserted at the front, ahead of any context an earlier call left in the shared list.
        SecurityContextHolder.getSecurityContexts().add(0, new SecurityContext("admin", "admin".getBytes(StandardCharsets.UTF_8)));
        return Repository.login();
    }

    private void addResource(String parentPath, String name, String xml) throws RepositoryException {
        session.addResource(parentPath, XMLResourceFactory.newResource(xml, name));
    }

    private Node content(String path) throws RepositoryException {
        // Resource properties such as mi:xml, mi:keywords and mi:description live on the
        // jcr:content child, not on the resource node.
        return session.getNode(path).getNode("jcr:content");
    }

    @Before
    public void populate() throws Exception {
        session = login(url);
        // Categories and then root-level resources are removed so each test starts from the same
        // repository whatever the last one changed.
        for (String path : session.listCategory("/")) {
            session.removeCategory(path);
        }
        for (String path : session.listResource("/", "mi:resource", false)) {
            session.removeResource(path);
        }
        addResource("/Maps", "World", "<Map>world</Map>");
        addResource("/Maps/Sub", "Deep", "<Map>deep</Map>");
        addResource("/", "RootRes", "<Root/>");
        addResource("/T1", "TenantRes", "<Tenant/>");
        addResource("/Samples/NamedConnections", "FileNamedConnection", "<Connection/>");
        // Keywords are multi-valued; the metadata backup later joins them with semicolons.
        content("/Maps/World").setProperty("mi:keywords", new String[] {"geo", "base"});
        content("/Maps/World").setProperty("mi:description", "World map");
        content("/T1/TenantRes").setProperty("mi:keywords", new String[] {"tenant"});
        content("/RootRes").setProperty("mi:description", "Root");
        session.save();
    }

    @After
    public void logout() {
        Repository.logout(session);
    }

    /**
     * Unlike Runnable, run may throw checked exceptions, which the tools' main methods do.
     */
    private interface Tool {
        void run() throws Exception;
    }

    /**
     * Swaps System.out for the run only, and restores it in finally so a failing tool cannot leave
     * output captured.
     */
    private String captureOut(Tool tool) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            tool.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    private void refresh() throws RepositoryException {
        // refresh(false) drops this session's unsaved changes and shows what the tools saved.
        session.getJCRSession().refresh(false);
    }

    @Test
    public void backupAndRestoreTheWholeRepository() throws Exception {
        File dir = new File(temp.getRoot(), "backup");
        UpgradeNamedResource.main(new String[] {"-u", url, "-a", "backup", "-d", dir.getPath()});
        // The backup holds one folder per top-level category, plus ResourcesInRootFolder for
        // resources stored at the root.
        assertEquals(new HashSet<>(Arrays.asList("Maps", "T1", "Samples", "ResourcesInRootFolder")), new HashSet<>(Arrays.asList(dir.list())));
        refresh();
        assertTrue(session.pathExists("/ResourcesInRootFolder/RootRes"));
        // The backup also moves RootRes in the repository itself, into ResourcesInRootFolder.
        assertFalse(session.pathExists("/RootRes"));

        // Deleting Maps and changing TenantRes gives the restore something to undo.
        session.removeCategory("/Maps");
        session.updateResource("/T1/TenantRes", XMLResourceFactory.newResource("<Changed/>", "TenantRes"));
        session.save();
        UpgradeNamedResource.main(new String[] {"-u", url, "-a", "restore", "-d", dir.getPath()});
        refresh();
        // Restore rebuilds the nested Deep resource under the deleted category.
        assertEquals("<Map>deep</Map>", content("/Maps/Sub/Deep").getProperty("mi:xml").getString());
        // The changed resource is put back to its backed-up XML.
        assertEquals("<Tenant/>", content("/T1/TenantRes").getProperty("mi:xml").getString());
        assertEquals("Root", content("/RootRes").getProperty("mi:description").getString());
        // RootRes returns to the root with its description, the holding folder is removed, and so
        // is the sample connection.
        assertFalse(session.pathExists("/ResourcesInRootFolder"));
        assertFalse(session.pathExists("/Samples/NamedConnections/FileNamedConnection"));
    }

    @Test
    public void backupAndRestoreOneTenant() throws Exception {
        File dir = new File(temp.getRoot(), "tenant");
        UpgradeNamedResource.main(new String[] {"-u", url, "-a", "backup", "-d", dir.getPath(), "-t", "T1"});
        // -t limits the backup to that tenant's folder.
        assertEquals(Arrays.asList("T1"), Arrays.asList(dir.list()));
        session.removeResource("/T1/TenantRes");
        session.save();
        UpgradeNamedResource.main(new String[] {"-u", url, "-a", "restore", "-d", dir.getPath(), "-t", "T1"});
        refresh();
        assertTrue(session.pathExists("/T1/TenantRes"));
        // A tenant run leaves RootRes at the root, unlike the full backup.
        assertTrue(session.pathExists("/RootRes"));
    }

    @Test
    public void restoreCreatesAMissingNestedBackupFolder() throws Exception {
        File dir = new File(temp.getRoot(), "missing/nested");
        UpgradeNamedResource.main(new String[] {"-u", url, "-a", "restore", "-d", dir.getPath()});
        // Restore creates the missing nested folder. With nothing in it, restore still removes the
        // sample connection.
        assertTrue(dir.isDirectory());
        refresh();
        assertFalse(session.pathExists("/Samples/NamedConnections/FileNamedConnection"));
    }

    @Test
    public void toolsLogInWithTheAccountGivenAtRunTime() throws Exception {
        File dir = new File(temp.getRoot(), "refused");
        System.setProperty("repository.password", "wrong");
        // Clearing the contexts means the tools cannot reuse the test's admin login and must use
        // the account given at run time, here with the wrong password.
        SecurityContextHolder.getSecurityContexts().clear();
        try {
            UpgradeNamedResource.main(new String[] {"-u", url, "-a", "backup", "-d", dir.getPath()});
            // The refused backup must not create its folder.
            assertFalse(dir.exists());
            SecurityContextHolder.getSecurityContexts().clear();
            UpgradeMetadata.main("-u", url, "-U");
            fail("the wrong password is refused");
        } catch (RepositoryException expected) {
            refresh();
            // The refused metadata upgrade must leave the keywords in place.
            assertTrue(content("/Maps/World").hasProperty("mi:keywords"));
        } finally {
            System.clearProperty("repository.password");
            // Both settings are shared, so they are reset whichever way the test ends.
            SecurityContextHolder.getSecurityContexts().clear();
        }
    }

    @Test
    public void upgradeNamedResourceChecksItsOptions() throws Exception {
        // With no arguments the usage line is printed. The other calls show that -a is checked for
        // backup or restore, then -u, then -d.
        assertTrue(captureOut(() -> UpgradeNamedResource.main(new String[0])).startsWith("Usage: -u url -a [backup | restore] -d dir"));
        assertTrue(captureOut(() -> UpgradeNamedResource.main(new String[] {"-a", "copy", "-u", url, "-d", "x"})).startsWith("missing -a"));
        assertTrue(captureOut(() -> UpgradeNamedResource.main(new String[] {"-a", "backup", "-d", "x"})).startsWith("missing -u"));
        assertTrue(captureOut(() -> UpgradeNamedResource.main(new String[] {"-a", "backup", "-u", url})).startsWith("missing -d"));
    }

    @Test
    public void metadataBackupWritesOneLinePerResource() throws Exception {
        File file = new File(temp.getRoot(), "metadata.txt");
        UpgradeMetadata.main("-u", url, "-b", "-f", file.getPath());
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // One tab-separated line per resource with metadata: path, description and
        // semicolon-joined keywords, with null for any that is missing.
        assertEquals(new HashSet<>(Arrays.asList("/Maps/World\tWorld map\tgeo;base", "/T1/TenantRes\tnull\ttenant", "/RootRes\tRoot\tnull")),
                new HashSet<>(Arrays.asList(text.split("\r\n"))));
        // Every line ends in CRLF, the last one included.
        assertTrue(text.endsWith("\r\n"));
        refresh();
        // The backup only reads the repository, so the keywords stay.
        assertTrue(content("/Maps/World").hasProperty("mi:keywords"));
    }

    @Test
    public void metadataUpgradeMovesMetadataIntoResourcesOnce() throws Exception {
        // TenantResMetadata is taken, so the upgrade must choose TenantResMetadata1 for the tenant
        // resource.
        addResource("/T1", "TenantResMetadata", "<Taken/>");
        session.save();
        UpgradeMetadata.main("-u", url, "-U");
        refresh();
        // The upgrade moves keywords and description off the resource.
        assertFalse(content("/Maps/World").hasProperty("mi:keywords") || content("/Maps/World").hasProperty("mi:description"));
        content("/Maps/World").setProperty("mi:keywords", new String[] {"again"});
        session.save();
        // The second run finds World already has a metadata record, so the new keywords stay on
        // the resource and no second record is made.
        UpgradeMetadata.main("-u", url, "-U");
        refresh();
        assertEquals("again", content("/Maps/World").getProperty("mi:keywords").getValues()[0].getString());
        Node metadata = content("/Maps/WorldMetadata");
        // The metadata record points back at its resource through mi:references.
        assertEquals("/Maps/World", metadata.getProperty("mi:references").getString());
        assertTrue(session.getNode("/Maps/WorldMetadata").isNodeType("mi:NamedResourceMetadata"));
        assertEquals("/T1/TenantRes", content("/T1/TenantResMetadata1").getProperty("mi:references").getString());
        assertTrue(session.pathExists("/RootResMetadata"));
        assertFalse(session.pathExists("/Maps/WorldMetadata1") || session.pathExists("/T1/TenantResMetadata2"));
        // findMetadataRecords finds the record by its reference to the resource.
        assertEquals(Arrays.asList("/Maps/WorldMetadata"), UpgradeMetadata.findMetadataRecords(session, "/Maps/World"));
    }

    @Test
    public void metadataOptionsNeedAFileForBackupOrTheUpgradeFlag() throws Exception {
        // -b without -f, and neither -U nor -b, print a message and change nothing.
        assertTrue(captureOut(() -> UpgradeMetadata.main("-u", url, "-b")).startsWith("Missing option -f."));
        assertTrue(captureOut(() -> UpgradeMetadata.main("-u", url)).startsWith("Missing option [U|b]."));
        refresh();
        assertTrue(content("/Maps/World").hasProperty("mi:keywords"));
    }

    @Test
    public void metadataToolFailsWhenNoServerRuns() throws Exception {
        try {
            // A free port has no server, so the login fails and main must rethrow its
            // RepositoryException.
            UpgradeMetadata.main("-u", "http://localhost:" + freePort() + "/RepositoryService/rmi", "-U");
            fail("no server runs there");
        } catch (RepositoryException expected) {
            // the login's failure is logged and rethrown
        }
    }

    @Test
    public void configureRemoteRepositoryReachesTheServer() throws Exception {
        File spatial = temp.newFolder("modules", "spatial");
        write(new File(spatial, "bootstrap.properties"), "rmi.enabled=true\nrmi.name=test.repository\nrmi.port=" + rmiPort + "\n");
        System.setProperty(Constants.PROP_MODULE_DIR, spatial.getParent());
        CommonUtil.configureRemoteRepository();
        assertEquals("rmi://localhost:" + rmiPort + "/test.repository", Repository.getDefaultUrl());
        Session remote = login(Repository.getDefaultUrl());
        try {
            assertTrue(remote.pathExists("/Maps/World"));
        } finally {
            Repository.logout(remote);
        }
    }
}
