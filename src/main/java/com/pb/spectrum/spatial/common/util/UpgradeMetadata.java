/*
 * Command-line tool that reads the mi:keywords and mi:description properties on each repository
 * resource's content node. It either writes them to a tab-separated backup file or moves them into
 * a separate named metadata resource. main validates the options, opens the output file for a
 * backup, registers credentials and logs in, then hands the session to handleMetadata, which walks
 * every mi:resource node. For an upgrade, shouldUpgrade decides which resources change, their old
 * properties are removed, and a new NamedResourceMetadata is added at a free path found by
 * getUniquePath. backupMetadata and upgradeMetadata run the same walk for callers that already
 * hold a session.
 */
package com.pb.spectrum.spatial.common.util;

import com.mapinfo.midev.metadata.MetadataRecord;
import com.mapinfo.midev.metadata.ResourceMetadata;
import com.mapinfo.midev.metadata.resource.NamedResourceMetadata;
import com.mapinfo.midev.repository.JCRUtilities;
import com.mapinfo.midev.repository.Repository;
import com.mapinfo.midev.repository.Session;
import com.mapinfo.midev.security.SecurityContext;
import com.mapinfo.midev.security.SecurityContextHolder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to handle metadata when jackrabbit is upgraded.
 *
 */
public class UpgradeMetadata {

    public static final String PROPERTY_KEYWORDS_SHORT = "mi:keywords";
    public static final String PROPERTY_DESCRIPTION_SHORT = "mi:description";

    public static final String NAMEDRESOURCE_METADATA_TYPE = "mi:NamedResourceMetadata";
    public static final String NAMEDRESOURCE_TYPE = "mi:resource";

    private static final Logger LOG = LoggerFactory.getLogger(UpgradeMetadata.class);

    public static void main(String... args) throws Exception {
        CommandLineParser parser = new BasicParser();
        CommandLine cmd = parser.parse(getOptions(), args);

        boolean displayHelp = false;

        if (cmd.hasOption("h")) {
            displayHelp = true;
        } else if (cmd.hasOption("b")) {
            // if backup then we need a file
            if (!cmd.hasOption("f")) {
                System.out.println("Missing option -f.");
                displayHelp = true;
            }
        } else if (!cmd.hasOption("U")) {
            // if not backup then we need to upgrade
            System.out.println("Missing option [U|b].");
            displayHelp = true;
        }

        if (displayHelp) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("UpgradeMetadata", getOptions());
            return;
        }

        // Used when -u is absent.
        String url = "http://localhost:8080/RepositoryService/rmi";
        if (cmd.hasOption("u")) {
            url = cmd.getOptionValue("u");
        }

        boolean doingBackup = cmd.hasOption("b");

        FileOutputStream fileOutputStream = null;
        Writer outputStreamWriter = null;
        if (doingBackup) {
            try {
                String file = cmd.getOptionValue("f");
                fileOutputStream = new FileOutputStream(new File(file), false);  // true for append, false for overwrite
                // The writer buffers its output; text reaches the file only when the writer is
                // closed in the finally block below.
                outputStreamWriter = new OutputStreamWriter(new BufferedOutputStream(fileOutputStream), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                // A file that cannot be opened ends the run before any repository connection is
                // attempted.
                return;
            }
        }

        LOG.info("============== Metadata handling starting ====================");
        Session session = null;

        try {
            Repository.setDefaultURL(url);
            // The account can be given at run time with -Drepository.user and -Drepository.password.
            SecurityContext sc = new SecurityContext(System.getProperty("repository.user", "admin"), System.getProperty("repository.password", "admin").getBytes());
            // The context is appended to a shared list, and the finally block removes index 0,
            // which is this entry only when the list started out empty.
            SecurityContextHolder.getSecurityContexts().add(sc);
            LOG.info("Connect to repository " + Repository.getDefaultUrl());
            session = Repository.login();
            handleMetadata(session, doingBackup, outputStreamWriter);
            LOG.info("%nDone.%n");
        } catch (Exception ex) {
            LOG.error("Error occurred while processing metadata", ex);
            // Rethrown after logging so the failure reaches the caller of main; the finally block
            // still logs out, shuts down and closes the file.
            throw ex;
        } finally {
            Repository.logout(session);
            SecurityContextHolder.getSecurityContexts().remove(0);
            Repository.shutdown();
            try {
                if (outputStreamWriter != null) {
                    outputStreamWriter.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LOG.info("============== Metadata handling done ====================");
    }

    public static List<String> findMetadataRecords(Session session, String resourcePath) {
        // single quotes are doubled so the path stays inside the XPath string literal
        return JCRUtilities.searchNodeNames(session.getJCRSession(),
                "//element(*, " + NAMEDRESOURCE_METADATA_TYPE + ")[jcr:content/mi:references='"
                        + resourcePath.replace("'", "''") + "']");
    }

    /**
     * Scans the JackRabbit repository for metadata to back up or upgrade, depending on the
     * isBackup parameter.<br/>
     * For backup, writes the metadata to the writer as a string
     *
     * @param isBackup whether we should back up or upgrade the metadata
     * @param writer provided when backing up
     * @throws Exception the possible exceptions that can occur
     */
    public static void handleMetadata(Session session, final boolean isBackup,
            Writer writer) throws Exception {
        // find resources with metadata
        List<String> list = session.searchResourceName("//element(*, " + NAMEDRESOURCE_TYPE + ")");

        // Each path from the mi:resource search is handled on its own, and a path whose node
        // lookup returns null is skipped.
        for (String source : list) {
            Node node = session.getNode(source);
            if (node == null) {
                continue;
            }
            // Metadata nodes and resources that already have a record keep their properties.
            boolean upgrade = !isBackup && shouldUpgrade(source, node, session);

            List<String> keywords = new ArrayList<String>();
            // Keywords are a multi-valued property on the jcr:content child; the relative path
            // lets hasProperty test it without fetching the child node first.
            if (node.hasProperty(Node.JCR_CONTENT + "/" + PROPERTY_KEYWORDS_SHORT)) {
                Value[] values = node.getProperty(Node.JCR_CONTENT + "/" + PROPERTY_KEYWORDS_SHORT).getValues();
                for (int i = 0; i < values.length; i++) {
                    keywords.add(values[i].getString());
                }
                // if upgrading this resource, then clear the property
                if (upgrade) {
                    Node content = node.getNode(Node.JCR_CONTENT);
                    // Setting a JCR property to null removes it; the values were already copied
                    // into keywords, so they survive for the new record.
                    content.setProperty(PROPERTY_KEYWORDS_SHORT, (String[]) null);
                }
            }
            // An empty string means no description, so a stored empty description counts the same
            // as a missing one.
            String description = "";
            if (node.hasProperty(Node.JCR_CONTENT + "/" + PROPERTY_DESCRIPTION_SHORT)) {
                Value value = node.getProperty(Node.JCR_CONTENT + "/" + PROPERTY_DESCRIPTION_SHORT).getValue();
                description = value.getString();
                // if upgrading this resource, then clear the property
                if (upgrade) {
                    Node content = node.getNode(Node.JCR_CONTENT);
                    content.setProperty(PROPERTY_DESCRIPTION_SHORT, (String) null);
                }
            }

            // Resources with no keywords and no non-empty description are left alone and trigger
            // no save.
            if (keywords.size() > 0 || description.length() > 0) {
                if (isBackup) {
                    writeToFile(writer, source, description, keywords);
                } else if (upgrade) {
                    ResourceMetadata resourceMetadata = new ResourceMetadata(source, new MetadataRecord(description, keywords));
                    // Example: source /maps/roads asks for /maps/roadsMetadata; the record is then
                    // added under /maps with that last segment as its name.
                    String metadataPath = getUniquePath(source + "Metadata", session);
                    session.addResource(JCRUtilities.getParentPath(metadataPath),
                            new NamedResourceMetadata(resourceMetadata, JCRUtilities.getName(metadataPath)));
                }
                // One save per resource commits the property removals together with the new
                // metadata node; an exception thrown before this point leaves that resource
                // unsaved.
                session.save();
            }
        }
    }

    /**
     * True only for an ordinary resource that no metadata record references yet; each call runs
     * one repository query.
     */
    private static boolean shouldUpgrade(String source, Node node, Session session) throws RepositoryException {
        if (node.isNodeType(NAMEDRESOURCE_METADATA_TYPE)) {
            return false;
        }

        if (!findMetadataRecords(session, source).isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Appends an increasing counter until a free path is found. If /a/rMetadata and /a/rMetadata1
     * both exist, it returns /a/rMetadata2.
     */
    private static String getUniquePath(String requestedPath, Session session) throws RepositoryException {
        String metadataPath = requestedPath;
        int index = 0;
        while (session.pathExists(metadataPath)) {
            metadataPath = requestedPath + ++index;
        }
        return metadataPath;
    }

    /**
     * Exceptions are printed and rethrown, so callers can tell if the backup failed. The writer is
     * not closed here.
     */
    static void backupMetadata(Session session, Writer writer) throws Exception {
        try {
            handleMetadata(session, true, writer);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Exceptions are printed and rethrown, like backupMetadata.
     */
    static void upgradeMetadata(Session session) throws Exception {
        try {
            // A null writer is acceptable because handleMetadata calls writeToFile only in backup
            // mode.
            handleMetadata(session, false, null);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Writes one CRLF-terminated line: the path, a tab, the description, a tab, then the keywords
     * joined by semicolons, with the literal null for an empty field. Example: /maps/roads with no
     * description and keywords [a, b] gives '/maps/roads<TAB>null<TAB>a;b'.
     */
    private static void writeToFile(Writer writer, String source, String description, List<String> keywords) throws Exception {
        writer.append(source + "\t");
        if (description.length() > 0) {
            writer.append(description);
        } else {
            writer.append("null");
        }
        writer.append("\t");
        if (keywords.size() > 0) {
            // first suppresses the separator before the first keyword.
            boolean first = true;
            for (String keyword : keywords) {
                if (!first) {
                    writer.append(";");
                }
                writer.append(keyword);
                first = false;
            }
        } else {
            writer.append("null");
        }
        writer.append("\r\n");
    }

    /**
     * A new Options object is built on each call; main calls this once to parse and again to print
     * help.
     */
    private static Options getOptions() {
        Options options = new Options();
        options.addOption("h", "help", false, "print this message");
        options.addOption("u", "url", true, "repository URL");
        options.addOption("f", "file", true, "file to right metadata to");
        options.addOption("b", "backup", false, "back up metadata found in repository");
        options.addOption("U", "upgrade", false, "upgrade resources containing metadata in repository");
        return options;
    }
}
