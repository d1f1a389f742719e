/*
 * Runs UploadNamedResource against a modules folder and a repository folder, both under a
 * temporary folder made fresh for each test. setUp writes sample resources under
 * spatial/samples/resources and four configuration files under spatial/Configuration. Each test
 * uploads them through main or initializeJackrabbitResources, then reads the stored XML back
 * through a logged-in Session, and shuts the repository down in finally.
 */
package com.pb.spectrum.spatial.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mapinfo.midev.repository.Repository;
import com.mapinfo.midev.repository.Session;
import com.mapinfo.midev.security.SecurityContext;
import com.mapinfo.midev.security.SecurityContextHolder;
import com.pb.spectrum.spatial.common.Constants;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.jcr.RepositoryException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * UploadNamedResource on a local repository and a modules folder.
 */
public class UploadNamedResourceTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File modules;
    private File repository;

    @Before
    public void setUp() throws IOException {
        modules = temp.newFolder("modules");
        // Only named, not created, so mainNeedsTwoArguments can check that no repository folder
        // appeared.
        repository = new File(temp.getRoot(), "repository");
        write("samples/resources/Samples/NamedConnections/SampleData", "<Connection path=\"@INSTALLDIR@/data\"/>");
        write("samples/resources/Samples/Maps/World", "<Map>world</Map>");
        // A sibling of World with an .xml suffix, which the first test expects never to reach the
        // repository.
        write("samples/resources/Samples/Maps/World.xml", "<Map>skipped</Map>");
        write("samples/resources/RootResource", "<Root/>");
        for (String name : new String[] {"MappingConfiguration", "WFSConfiguration", "WMSConfiguration", "WMTSConfiguration"}) {
            write("Configuration/" + name, "<Configuration url=\"http://localhost:8080/\"/>");
        }
    }

    /**
     * Every path is relative to modules/spatial. Files.write replaces an existing file, which the
     * first test relies on to change content between its two runs.
     */
    private File write(String path, String text) throws IOException {
        File file = new File(modules, "spatial/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Reads the mi:xml property of the resource's jcr:content child; a missing path ends in an
     * exception rather than a failed assertion.
     */
    private String xml(Session session, String path) throws RepositoryException {
        return session.getNode(path).getNode("jcr:content").getProperty("mi:xml").getString();
    }

    private Session login() throws RepositoryException {
        // Each call appends a context, but Repository.login uses the first one, so admin/admin
        // stays in use across calls.
        SecurityContextHolder.getSecurityContexts().add(new SecurityContext("admin", "admin".getBytes(StandardCharsets.UTF_8)));
        return Repository.login();
    }

    @Test
    public void mainUploadsSamplesOverAndConfigurationBeside() throws Exception {
        // Two runs with edits between them show what a repeat upload overwrites: the sample World
        // takes the new text, while WFSConfiguration keeps its first-run text.
        UploadNamedResource.main(new String[] {repository.getPath(), modules.getPath()});
        write("samples/resources/Samples/Maps/World", "<Map>changed</Map>");
        write("Configuration/WFSConfiguration", "<Configuration>changed</Configuration>");
        UploadNamedResource.main(new String[] {repository.getPath(), modules.getPath()});

        Session session = login();
        try {
            assertEquals("<Map>changed</Map>", xml(session, "/Samples/Maps/World"));
            assertEquals("<Root/>", xml(session, "/RootResource"));
            assertEquals("<Configuration url=\"http://localhost:8080/\"/>", xml(session, "/Configuration/WFSConfiguration"));
            assertFalse(session.pathExists("/Samples/Maps/World.xml"));
            // Each folder on disk under Samples is expected to become a category under /Samples.
            assertEquals("[/Samples/Maps, /Samples/NamedConnections]", session.listCategory("/Samples").toString());
        } finally {
            Repository.logout(session);
            Repository.shutdown();
        }
    }

    @Test
    public void mainNeedsTwoArguments() throws Exception {
        // With only the repository path, main is expected to return without throwing and without
        // creating the repository folder.
        UploadNamedResource.main(new String[] {repository.getPath()});
        assertFalse(repository.exists());
    }

    @Test
    public void initializeReplacesTokensOnDiskAndUploads() throws Exception {
        // The modules folder is passed through Constants.PROP_MODULE_DIR, and the repository home
        // through the Jackrabbit property that Repository.login falls back on when no bootstrap
        // file is set.
        System.setProperty(Constants.PROP_MODULE_DIR, modules.getPath());
        System.setProperty("org.apache.jackrabbit.repository.home", repository.getPath());
        Session session = login();
        try {
            UploadNamedResource.initializeJackrabbitResources(session);
            // @INSTALLDIR@ is expected to become <modules>/spatial/samples, so @INSTALLDIR@/data
            // becomes <modules>/spatial/samples/data, both in the file on disk and in the uploaded
            // copy.
            String spatial = modules.getPath() + "/spatial";
            String sample = "<Connection path=\"" + spatial + "/samples/data\"/>";
            assertEquals(sample, new String(Files.readAllBytes(new File(spatial, "samples/resources/Samples/NamedConnections/SampleData").toPath()),
                    StandardCharsets.UTF_8));
            assertEquals(sample, xml(session, "/Samples/NamedConnections/SampleData"));
            // The configuration URL is expected with port 8084 in place of the 8080 written in
            // setUp.
            assertEquals("<Configuration url=\"http://localhost:8084/\"/>", xml(session, "/Configuration/WMTSConfiguration"));
            assertTrue(session.pathExists("/RootResource"));
        } finally {
            Repository.logout(session);
            Repository.shutdown();
        }
    }
}
