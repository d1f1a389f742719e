/*
 * Command-line tool that backs up or restores repository folders through BackupManager, one folder
 * at a time. main checks -a, -u and -d, logs in with credentials taken from system properties, and
 * makes sure the backup directory exists. It then builds the folder list: the single tenant folder
 * when -t is given, otherwise every top-level category for a backup or every entry of the backup
 * directory for a restore. Because the work is done per folder, a backup first moves resources
 * lying directly under / into /ResourcesInRootFolder. A restore moves them back to the root
 * afterwards, replacing any node already at the same path.
 */
package com.pb.spectrum.spatial.common.util;

import com.mapinfo.midev.repository.Repository;
import com.mapinfo.midev.repository.Session;
import com.mapinfo.midev.repository.utils.BackupManager;
import com.mapinfo.midev.security.SecurityContext;
import com.mapinfo.midev.security.SecurityContextHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Backup/Restore the repository.
 *
 */
public final class UpgradeNamedResource {

    private UpgradeNamedResource() {
    }

    public static void main(String[] args) {
        // Help appears only when -h is the first argument; an -h anywhere else is ignored.
        if (args.length == 0 || "-h".equals(args[0])) {
            System.out.println("Usage: -u url -a [backup | restore] -d dir");
            System.out.println("\t -a\t action [backup | restore]");
            System.out.println("\t -u\t url of the repository");
            System.out.println("\t -d\t backup storage folder");
            System.out.println("\t -t\t the tenant ID to be backup, optional");
            System.out.println("\nExample: BackupManager -u http://localhost:8080/RepositoryService/rmi -a backup -d ./backup -t M213297c2f765l");
            System.out.println("\n");
            return;
        }

        Session session = null;
        try {
            String action = getOption("-a", args);

            // The action is matched without regard to case, so BACKUP and Restore are both
            // accepted.
            if (action == null || !("backup".equalsIgnoreCase(action) || "restore".equalsIgnoreCase(action))) {
                System.out.println("missing -a, use '-h' for details.");
                return;
            }

            if (getOption("-u", args) == null) {
                System.out.println("missing -u, use '-h' for details.");
                return;
            }

            if (getOption("-d", args) == null) {
                System.out.println("missing -d, use '-h' for details.");
                return;
            }

            System.out.print("Connecting to repository " + getOption("-u", args) + " ...");
            Repository.setDefaultURL(getOption("-u", args));

            // The account can be given at run time with -Drepository.user and -Drepository.password.
            SecurityContext sc = new SecurityContext(System.getProperty("repository.user", "admin"), System.getProperty("repository.password", "admin").getBytes());
            SecurityContextHolder.getSecurityContexts().add(sc);

            session = Repository.login();
            final String dir = getOption("-d", args);

            System.out.print("Verify backup folder " + dir + " ...");
            File backupDirectory = new File(dir);
            if (backupDirectory.exists()) {
                System.out.println("Backup folder exists: " + backupDirectory.getAbsolutePath());
            } else {
                // mkdirs also creates missing parent folders.
                backupDirectory.mkdirs();
                System.out.println("Created backup directory: " + backupDirectory.getAbsolutePath());
            }

            List<String> folders = null;
            String tenantId = getOption("-t", args);

            if ("backup".equalsIgnoreCase(action)) {
                System.out.println("Backing up the repository  ...");

                if (tenantId != null) {
                    // tenant folder
                    folders = Collections.singletonList("/" + tenantId);
                } else {
                    // The backup shall include the /. We need to move all node of type mi:resource in root level to a certain folder.
                    List<String> names = session.listResource("/", "mi:resource", false);
                    if (!names.isEmpty()) {
                        session.addCategory("/ResourcesInRootFolder");
                        for (String name : names) {
                            // Each name is an absolute root path such as /roads, so its target
                            // becomes /ResourcesInRootFolder/roads.
                            session.getJCRSession().move(name, "/ResourcesInRootFolder" + name);
                        }
                        session.save();
                    }
                    // The categories are listed after the move, so /ResourcesInRootFolder is among
                    // the folders that get backed up.
                    folders = session.listCategory("/");
                }
            } else {
                System.out.println("Restoring the repository ...");
                if (tenantId != null) {
                    // tenant folder
                    folders = Collections.singletonList(new File(dir, tenantId).getAbsolutePath());
                } else {
                    folders = new ArrayList<String>();
                    for (String folder : Arrays.asList(new File(dir).list())) {
                        folders.add(new File(dir, folder).getAbsolutePath());
                    }
                }
            }

            for (String folder : folders) {
                if ("backup".equalsIgnoreCase(action)) {
                    // A leading slash is ensured; new File(dir, folder) then nests the output
                    // under dir, so dir ./backup and folder /Samples give ./backup/Samples.
                    if (!folder.startsWith("/")) {
                        folder = "/" + folder;
                    }
                    System.out.print("\t" + folder + " ...");
                    BackupManager.backup(folder, new File(dir, folder).getAbsolutePath(), session, new Date().toString());
                    System.out.println("done");
                } else {
                    System.out.print("\t" + folder + " ...");
                    BackupManager.restore(folder, session);
                    System.out.println("done");
                }
            }

            // During backup we moved resource in root folder to '/ResourcesInRootFolder'. We should move them back.
            if ("restore".equalsIgnoreCase(action)) {
                if (session.getJCRSession().itemExists("/ResourcesInRootFolder")) {
                    List<String> names = session.listResource("/ResourcesInRootFolder", "mi:resource", false);
                    for (String name : names) {
                        // Strips the holding prefix, so /ResourcesInRootFolder/roads becomes
                        // /roads.
                        String resourcePath = name.substring("/ResourcesInRootFolder".length());
                        if (session.getJCRSession().nodeExists(resourcePath)) {
                            // An existing node at the root path is removed first so the move does
                            // not collide, and the restored copy takes its place.
                            session.removeResource(resourcePath);
                        }
                        session.getJCRSession().move(name, resourcePath);
                    }
                    // The holding category is removed only after every resource has been moved
                    // out, and all of it is saved in one step.
                    session.removeCategory("/ResourcesInRootFolder");
                    session.save();
                }

                // Remove the FileNamedConnection sample resource if present.
                if (session.getJCRSession().itemExists("/Samples/NamedConnections/FileNamedConnection")) {
                    session.removeResource("/Samples/NamedConnections/FileNamedConnection");
                    session.save();
                }
            }

            System.out.println("Done upgrading named resources");
        } catch (Exception ex) {
            // Errors are only printed and main returns normally, while the finally block still
            // logs out and shuts the repository down.
            ex.printStackTrace();
        } finally {
            Repository.logout(session);
            Repository.shutdown();
        }
    }

    /**
     * Returns the trimmed argument that follows the first exact match of opt. It returns null when
     * opt is absent or is the last argument; for example, {-a, backup, -d} asked for -d gives
     * null.
     */
    private static String getOption(String opt, String[] opts) {
        String optValue = null;
        for (int i = 0; i < opts.length; i++) {
            if (opts[i].equals(opt) && i + 1 < opts.length) {
                optValue = opts[i + 1].trim();
                break;
            }
        }

        return optValue;
    }

}
