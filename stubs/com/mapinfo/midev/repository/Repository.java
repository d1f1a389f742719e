package com.mapinfo.midev.repository;

import com.mapinfo.midev.security.SecurityContext;
import com.mapinfo.midev.security.SecurityContextHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import javax.jcr.LoginException;
import javax.jcr.RepositoryException;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.commons.cnd.ParseException;
import org.apache.jackrabbit.core.TransientRepository;

/**
 * Stand-in for the vendor's repository entry point, handing on to Apache Jackrabbit. With a default
 * URL (rmi://host:port/name or http://host:port/RepositoryService/rmi) a login reaches a running
 * repository server through Jackrabbit's RMI client; without one it opens a local repository, from
 * the bootstrap file given to setConfigLocation, else from the folder named by the system property
 * org.apache.jackrabbit.repository.home. Logins use the first context of SecurityContextHolder.
 */
public final class Repository {

    private static final String REPOSITORY_HOME = "org.apache.jackrabbit.repository.home";

    /**
     * The node types of folders, resources and metadata resources.
     */
    private static final String NODE_TYPES = "<mi = 'urn:mi:repository'>\n"
            + "[mi:category]\n - * (undefined)\n - * (undefined) multiple\n + * (nt:base) = mi:category version\n"
            + "[mi:resource]\n - * (undefined)\n - * (undefined) multiple\n + * (nt:base) = nt:unstructured version\n"
            + "[mi:NamedResourceMetadata] > mi:resource\n";

    private static File configLocation;
    private static String defaultUrl;
    private static TransientRepository localRepository;

    private Repository() {
    }

    public static void setConfigLocation(File bootstrapFile) {
        configLocation = bootstrapFile;
    }

    public static void setDefaultURL(String url) {
        defaultUrl = url;
    }

    public static String getDefaultUrl() {
        return defaultUrl;
    }

    public static synchronized Session login() throws RepositoryException {
        List<SecurityContext> contexts = SecurityContextHolder.getSecurityContexts();
        if (contexts.isEmpty()) {
            throw new LoginException("No security context to log in with");
        }
        SecurityContext context = contexts.get(0);
        SimpleCredentials credentials = new SimpleCredentials(context.getUser(),
                new String(context.getPassword(), StandardCharsets.UTF_8).toCharArray());
        if (defaultUrl != null) {
            return new Session(JcrUtils.getRepository(defaultUrl).login(credentials));
        }
        if (localRepository != null) {
            return new Session(localRepository.login(credentials));
        }
        localRepository = openLocal();
        javax.jcr.Session session = localRepository.login(credentials);
        registerNodeTypes(session);
        return new Session(session);
    }

    /**
     * Logs the session out; a null session, left by a failed login, is skipped.
     */
    public static void logout(Session session) {
        if (session != null) {
            session.getJCRSession().logout();
        }
    }

    /**
     * Shuts a local repository down; a remote one is left to its server.
     */
    public static synchronized void shutdown() {
        if (localRepository != null) {
            localRepository.shutdown();
            localRepository = null;
        }
    }

    private static TransientRepository openLocal() throws RepositoryException {
        if (configLocation != null) {
            return open(configLocation, loadBootstrap(configLocation));
        }
        String home = System.getProperty(REPOSITORY_HOME);
        if (home == null) {
            throw new RepositoryException("No repository configured: no bootstrap file and no " + REPOSITORY_HOME);
        }
        return new TransientRepository(new File(home, "repository.xml"), new File(home));
    }

    static Properties loadBootstrap(File bootstrapFile) throws RepositoryException {
        Properties bootstrap = new Properties();
        try (InputStream in = new FileInputStream(bootstrapFile)) {
            bootstrap.load(in);
        } catch (IOException e) {
            throw new RepositoryException("Cannot read " + bootstrapFile, e);
        }
        return bootstrap;
    }

    /**
     * Opens the repository of a bootstrap file: repository.home (default "repository") and
     * repository.config (default repository.xml in the home) are relative to the file's folder. A
     * missing repository.xml is created with Jackrabbit's defaults.
     */
    static TransientRepository open(File bootstrapFile, Properties bootstrap) {
        Path dir = bootstrapFile.getAbsoluteFile().getParentFile().toPath();
        File home = dir.resolve(bootstrap.getProperty("repository.home", "repository")).toFile();
        String config = bootstrap.getProperty("repository.config");
        return new TransientRepository(config == null ? new File(home, "repository.xml") : dir.resolve(config).toFile(), home);
    }

    /**
     * Registers the node types that are not registered yet; this needs a session of the
     * repository's own process.
     */
    static void registerNodeTypes(javax.jcr.Session session) throws RepositoryException {
        try {
            CndImporter.registerNodeTypes(new StringReader(NODE_TYPES), session);
        } catch (ParseException | IOException e) {
            throw new RepositoryException(e);
        }
    }
}
