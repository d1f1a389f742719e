/*
 * Loads XML named-resource files from disk into the repository, using the directory layout to form
 * repository paths. uploadResource walks a file array recursively, turning directories into path
 * segments and passing each file to addNamedResource. That method builds an IXMLResource and
 * either adds it under its parent path or updates the existing one. getResources only picks up
 * entries without a dot in their name. initializeJackrabbitResources first rewrites placeholder
 * tokens in some sample and configuration files on disk, then uploads the samples to / and
 * Configuration to /Configuration with overwrite on; main uploads the same two trees against a
 * repository home given on the command line.
 */
package com.pb.spectrum.spatial.common.util;

import com.mapinfo.midev.repository.IXMLResource;
import com.mapinfo.midev.repository.JCRUtilities;
import com.mapinfo.midev.repository.Repository;
import com.mapinfo.midev.repository.Session;
import com.mapinfo.midev.repository.XMLResourceFactory;
import com.mapinfo.midev.security.SpringSecurityContext;
import com.pb.spectrum.spatial.common.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.RepositoryException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Upload NamedResource's default to the repository defined with the org.apache.jackrabbit.repository.home system property.
 */
public final class UploadNamedResource {

    private static final Logger LOG = LoggerFactory.getLogger(UploadNamedResource.class);

    /**
     * Adds the resources to the passed repository path. If <code>override</code> is true then an existing resource
     * is updated with the new content.
     *
     * @param session a JCR RMI session
     * @param repositoryPath path to the resource.
     * @param resources a list of files to create the resources from
     * @param override indicates whether updating or adding the resources.
     */
    public static void uploadResource(final Session session, String repositoryPath, final File[] resources, final boolean override) {
        // Example: repositoryPath / and a directory Samples that holds the file A give /Samples/A;
        // the root is treated separately to avoid a double slash.
        for (File resource : resources) {
            if (resource.isFile()) {
                uploadResource(session, repositoryPath, resource, override);
            } else {
                String newRepositoryPath;
                if (repositoryPath.equals("/")) {
                    newRepositoryPath = repositoryPath + resource.getName();
                } else {
                    newRepositoryPath = repositoryPath + "/" + resource.getName();
                }
                uploadResource(session, newRepositoryPath, getResources(resource), override);
            }
        }
    }

    /**
     * Adds the resources to the passed repositoryPath. If <code>override</code> is true then an existing resource
     * is updated with the new content.
     *
     * @param session a JCR RMI session
     * @param repositoryPath path to the resource.
     * @param resource the resource in the file system
     * @param override indicates whether to add the resources or update if they already exist.
     */
    public static void uploadResource(final Session session, String repositoryPath, final File resource, boolean override) {
        // A failure for one file is logged and swallowed, so the remaining files in the walk are
        // still uploaded.
        try {
            if (repositoryPath.equals("/")) {
                repositoryPath = repositoryPath + resource.getName();
            } else {
                repositoryPath = repositoryPath + "/" + resource.getName();
            }
            addResource(session, repositoryPath, resource, override);
        } catch (Exception ex) {
            System.err.println("Resource not added " + ex.getMessage());
            ex.printStackTrace();
            LOG.error("Resource not added " + repositoryPath, ex);
        }
    }

    public static void initializeJackrabbitResources(Session session) {
        try {
            String basedDirectory = CommonUtil.getSpatialModuleDir();

            // Each key is replaced as plain text wherever it occurs, so every 8080 in these files
            // becomes 8084, including inside longer strings.
            Map<String, String> tokenReplacement = new HashMap<>(3);
            tokenReplacement.put("8080", "8084");
            tokenReplacement.put("@IMAGES_DIR@", basedDirectory + "/images");
            tokenReplacement.put("@INSTALLDIR@", basedDirectory + "/samples");

            // The files are rewritten on disk before the upload, so the uploaded content carries
            // the replacements, and tokens already replaced are no longer found on a later run.
            replaceTokens(basedDirectory + "/samples/resources/Samples/NamedConnections/SampleData", tokenReplacement);
            replaceTokens(basedDirectory + "/Configuration/MappingConfiguration", tokenReplacement);
            replaceTokens(basedDirectory + "/Configuration/WFSConfiguration", tokenReplacement);
            replaceTokens(basedDirectory + "/Configuration/WMSConfiguration", tokenReplacement);
            replaceTokens(basedDirectory + "/Configuration/WMTSConfiguration", tokenReplacement);

            // Both uploads use override true, which replaces existing resources, and a single save
            // at the end commits them.
            uploadResource(session, "/", getResources(new File(basedDirectory, "samples/resources")), true);
            uploadResource(session, "/Configuration", getResources(new File(basedDirectory, "Configuration")), true);
            session.save();
        } catch (Exception ex) {
            // Any failure, such as a token file that cannot be read, is logged and the method
            // returns without saving.
            LOG.error("Failed to initialize resources in Jackrabbit - " + ex.getMessage(), ex);
        }
    }

    /**
     * Reads the whole file as UTF-8, applies each replacement in map iteration order, then
     * overwrites the file. The input stream is closed before the output stream truncates the file.
     */
    private static void replaceTokens(String filepath, Map<String, String> tokens) throws Exception {
        File file = new File(filepath);
        String buffer;

        try (InputStream inp = new FileInputStream(file)) {
            buffer = IOUtils.toString(inp, StandardCharsets.UTF_8);

            for (String key : tokens.keySet()) {
                buffer = buffer.replace(key, tokens.get(key));
            }
        }

        try (FileOutputStream outp = new FileOutputStream(file)) {
            IOUtils.write(buffer, outp, StandardCharsets.UTF_8);
        }
    }

    private static void addResource(final Session session, final String repositoryPath,
            final File resourceFile, final boolean override)
            throws RepositoryException {

        // itemExists is true for any node or property at that path.
        if (session.getJCRSession().itemExists(repositoryPath)) {
            if (override) {
                LOG.info("Updating Resource: " + repositoryPath);
                addNamedResource(session, repositoryPath, resourceFile, true);
            } else {
                // With override off, an existing resource is kept unchanged and only a log line is
                // written.
                LOG.info("Resource already exists " + repositoryPath);
            }
        } else {
            LOG.info("Adding Resource: " + repositoryPath);
            addNamedResource(session, repositoryPath, resourceFile, false);
        }
    }

    public static File[] getResources(File directory) {
        return directory.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                // A dot anywhere in the name excludes the entry, so readme.txt and a folder named
                // a.b are skipped, while extensionless resource files and plain folders are kept.
                return !name.contains(".");
            }
        });
    }

    private static void addNamedResource(final Session session, final String repositoryPath,
            final File resourceFile, final boolean override) {
        InputStream in = null;
        try {
            in = new FileInputStream(resourceFile);
            String xmlContent = IOUtils.toString(in, StandardCharsets.UTF_8);
            String name = JCRUtilities.getName(repositoryPath);
            // The resource name is the last path segment, for example Foo for /Samples/Foo; an add
            // targets the parent, /Samples.
            IXMLResource resource = XMLResourceFactory.newResource(xmlContent, name);
            if (override) {
                session.updateResource(repositoryPath, resource);
            } else {
                String path = JCRUtilities.getParentPath(repositoryPath);
                session.addResource(path, resource);
            }
        } catch (Exception ex) {
            // Wrapped in an unchecked exception, which the per-file uploadResource catches and
            // logs.
            throw new RuntimeException(ex);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("Please specify repository home as first and modules directory as a second argument.");
            return;
        }

        LOG.info("Repository Home: " + args[0]);
        LOG.info("Modules Directory: " + args[1]);

        File home = new File(args[0]);
        System.setProperty("org.apache.jackrabbit.repository.home", home.getAbsolutePath());
        // The account can be given at run time with -Drepository.user and -Drepository.password.
        Authentication auth = new UsernamePasswordAuthenticationToken(System.getProperty("repository.user", "admin"), System.getProperty("repository.password", "admin"));
        // Credentials are set through Spring Security, and a SpringSecurityContext is then
        // registered with the repository's own holder.
        SecurityContextHolder.getContext().setAuthentication(auth);
        com.mapinfo.midev.security.SecurityContextHolder.getSecurityContexts().add(new SpringSecurityContext());

        Session session = null;
        try {
            session = Repository.login();
            File modulesDir = new File(args[1]);
            File resources = new File(modulesDir, "spatial" + File.separator
                    + "samples" + File.separator + "resources");
            uploadResource(session, "/", getResources(resources), true);
            resources = new File(modulesDir, "spatial" + File.separator
                    + "Configuration");
            // Unlike initializeJackrabbitResources, configuration is uploaded here without
            // override, so existing configuration resources are kept, and no tokens are replaced.
            uploadResource(session, "/Configuration", getResources(resources), false);
            // One save commits every resource added or updated by both uploads.
            session.save();
        } finally {
            Repository.logout(session);
            Repository.shutdown();
        }
    }
}
