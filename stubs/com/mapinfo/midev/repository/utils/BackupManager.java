package com.mapinfo.midev.repository.utils;

import com.mapinfo.midev.repository.JCRUtilities;
import com.mapinfo.midev.repository.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.jcr.ImportUUIDBehavior;
import javax.jcr.RepositoryException;

/**
 * Stand-in for the vendor's backup manager. A backup folder holds the subtree in JCR system view
 * (content.xml) and its repository path and label (backup.properties).
 */
public final class BackupManager {

    private static final String CONTENT_FILE = "content.xml";
    private static final String INFO_FILE = "backup.properties";

    private BackupManager() {
    }

    /**
     * Writes the subtree at repositoryPath into the folder targetDir, which is created if missing.
     */
    public static void backup(String repositoryPath, String targetDir, Session session, String label)
            throws IOException, RepositoryException {
        File dir = new File(targetDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        try (OutputStream out = new FileOutputStream(new File(dir, CONTENT_FILE))) {
            session.getJCRSession().exportSystemView(repositoryPath, out, false, false);
        }
        Properties info = new Properties();
        info.setProperty("path", repositoryPath);
        info.setProperty("label", label);
        try (OutputStream out = new FileOutputStream(new File(dir, INFO_FILE))) {
            info.store(out, "Repository backup");
        }
    }

    /**
     * Puts the backed-up subtree back at the path it came from, replacing what stands there, and
     * saves.
     */
    public static void restore(String backupDir, Session session) throws IOException, RepositoryException {
        Properties info = new Properties();
        try (InputStream in = new FileInputStream(new File(backupDir, INFO_FILE))) {
            info.load(in);
        }
        String path = info.getProperty("path");
        javax.jcr.Session jcrSession = session.getJCRSession();
        if (jcrSession.nodeExists(path)) {
            jcrSession.removeItem(path);
        }
        try (InputStream in = new FileInputStream(new File(backupDir, CONTENT_FILE))) {
            jcrSession.importXML(JCRUtilities.getParentPath(path), in, ImportUUIDBehavior.IMPORT_UUID_COLLISION_REPLACE_EXISTING);
        }
        jcrSession.save();
    }
}
