/*
 * Checks that CommonUtil and RemoteJavaProperties take their settings from files under the folder
 * named by Constants.PROP_MODULE_DIR. setUp gives each test a fresh server/modules/spatial tree,
 * points that property at its parent, and clears the repository's default URL so one test's URL is
 * not seen by the next. Several tests call a method, change the file and call it again, expecting
 * each call to see the file as it is now.
 */
package com.pb.spectrum.spatial.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mapinfo.midev.repository.Repository;
import com.mapinfo.midev.repository.Session;
import com.mapinfo.midev.repository.XMLResourceFactory;
import com.mapinfo.midev.security.SecurityContext;
import com.mapinfo.midev.security.SecurityContextHolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CommonUtil and RemoteJavaProperties on a module folder named by g1.server.modules.dir.
 */
public class CommonUtilTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File spatial;

    @Before
    public void setUp() throws IOException {
        // Creates the nested path server/modules/spatial in one call; the rule deletes it after
        // each test.
        spatial = temp.newFolder("server", "modules", "spatial");
        System.setProperty(Constants.PROP_MODULE_DIR, spatial.getParent());
        Repository.setDefaultURL(null);
    }

    /**
     * mkdirs is needed for wrapper.conf, whose server/bin/wrapper folder setUp does not create;
     * ISO-8859-1 matches how Properties.load reads a stream.
     */
    private void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void flagsComeFromSpatialProperties() throws IOException {
        // Without spatial.properties every flag is false.
        assertFalse(CommonUtil.isAclDisabled() || CommonUtil.isAclCheckDisabled() || CommonUtil.isWFSFilterEnabled()
                || CommonUtil.isWMSFilterEnabled());
        // FALSE still disables the ACL and a spaced, mixed-case True still enables the WFS filter,
        // while yes does not enable the WMS filter.
        write(new File(spatial, "spatial.properties"),
                "spatial.security.acl.enable=FALSE\nspatial.security.acl.check=true\nwfs.filterResponse= True \nwms.filterResponse=yes\n");
        assertTrue(CommonUtil.isAclDisabled());
        assertFalse(CommonUtil.isAclCheckDisabled());
        assertTrue(CommonUtil.isWFSFilterEnabled());
        assertFalse(CommonUtil.isWMSFilterEnabled());
    }

    @Test
    public void defaultPrecisionComesFromWrapperConf() throws IOException {
        // System properties outlive a test, so the flag is cleared first to make the null check
        // below meaningful.
        System.clearProperty("com.pb.midev.service.output.geometry.useprecision");
        write(new File(temp.getRoot(), "server/bin/wrapper/wrapper.conf"),
                "wrapper.java.additional.3=-Dcom.pb.midev.service.output.geometry.useprecision=false\n");
        CommonUtil.setupDefaultPrecision();
        // A false value leaves the property unset instead of setting it to false.
        assertNull(System.getProperty("com.pb.midev.service.output.geometry.useprecision"));
        write(new File(temp.getRoot(), "server/bin/wrapper/wrapper.conf"),
                "wrapper.java.additional.3=-Dcom.pb.midev.service.output.geometry.useprecision=true\n");
        CommonUtil.setupDefaultPrecision();
        assertEquals("true", System.getProperty("com.pb.midev.service.output.geometry.useprecision"));
    }

    @Test
    public void remoteJavaPropertiesStripThePrefixes() {
        System.setProperty("repository.cache.capacity", "200");
        System.setProperty("pool.file.maxTotal", "30");
        System.setProperty("pool.database.maxActive", "15");
        RemoteJavaProperties properties = RemoteJavaProperties.getInstance();
        // The bootstrap is given as a path, /bootstrap.properties, not as file contents.
        assertEquals("/bootstrap.properties", properties.getRepositoryBootstrap());
        assertEquals("200", properties.getRepositoryCacheConfig().getProperty("capacity"));
        assertEquals("30", properties.getFileHandlerPoolConfig().getProperty("maxTotal"));
        Properties database = properties.getDatabaseConnectionPoolConfig();
        assertEquals("15", database.getProperty("maxActive"));
        // Only stripped pool.database keys appear here; the file pool's maxTotal does not leak in.
        assertFalse(database.containsKey("pool.database.maxActive") || database.containsKey("maxTotal"));
        assertEquals("/Configuration/WMTSConfiguration", RemoteJavaProperties.getWMTSConfigFile());
        assertEquals("wfs.enabled", SpatialServiceType.WFS.createProperty("enabled"));
    }

    @Test
    public void remoteRepositoryUrlComesFromTheRmiSettings() throws IOException {
        File bootstrap = new File(spatial, "bootstrap.properties");
        write(bootstrap, "rmi.enabled=false\nrmi.port=2099\n");
        CommonUtil.configureRemoteRepository();
        // With rmi.enabled=false no default URL is set.
        assertNull(Repository.getDefaultUrl());
        write(bootstrap, "rmi.enabled=true\nrepository.name=repo\nrmi.port=70000\n");
        CommonUtil.configureRemoteRepository();
        // Port 70000 is outside the TCP range, so the default 1099 is used. With no rmi.name,
        // repository.name supplies the name.
        assertEquals("rmi://localhost:1099/repo", Repository.getDefaultUrl());
        write(bootstrap, "rmi.enabled=true\nrmi.name=spatial\nrmi.port=2099\n");
        CommonUtil.configureRemoteRepository();
        // rmi.name and a valid rmi.port are used as given.
        assertEquals("rmi://localhost:2099/spatial", Repository.getDefaultUrl());
        // Configuring the remote repository also turns off user creation through this system
        // property.
        assertEquals("false", System.getProperty("com.pb.midev.repository.jackrabbit.enable.user.creation"));
    }

    @Test
    public void localRepositoryOpensFromTheBootstrap() throws Exception {
        write(new File(spatial, "bootstrap.properties"), "repository.home=data/repository\n");
        CommonUtil.configureLocalRepository();
        SecurityContextHolder.getSecurityContexts().add(new SecurityContext("admin", "admin".getBytes(StandardCharsets.UTF_8)));
        // Login succeeds only because the admin context was pushed first.
        Session session = Repository.login();
        try {
            session.addResource("/Maps", XMLResourceFactory.newResource("<Map/>", "World"));
            session.save();
            assertEquals("admin", session.getJCRSession().getUserID());
        } finally {
            Repository.logout(session);
            // Shutting down before the second login makes it reopen the repository from disk, so
            // the check below shows the save persisted.
            Repository.shutdown();
        }
        session = Repository.login();
        try {
            assertTrue(session.pathExists("/Maps/World"));
        } finally {
            Repository.logout(session);
            Repository.shutdown();
        }
        // The relative home data/repository is resolved against the spatial folder.
        assertTrue(new File(spatial, "data/repository/repository.xml").isFile());
    }
}
