package com.mapinfo.midev.repository;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;

/**
 * Stand-in for the vendor's JCR helpers: XPath search and repository path handling.
 */
public final class JCRUtilities {

    private JCRUtilities() {
    }

    /**
     * @return the paths of the nodes that the XPath query finds; a failed query is thrown unchecked.
     */
    @SuppressWarnings("deprecation")
    public static List<String> searchNodeNames(javax.jcr.Session session, String xpath) {
        try {
            List<String> paths = new ArrayList<>();
            NodeIterator nodes = session.getWorkspace().getQueryManager().createQuery(xpath, Query.XPATH).execute().getNodes();
            while (nodes.hasNext()) {
                paths.add(nodes.nextNode().getPath());
            }
            return paths;
        } catch (RepositoryException e) {
            throw new IllegalStateException("Query failed: " + xpath, e);
        }
    }

    /**
     * @return the path of the parent, e.g. /Maps for /Maps/World and / for /World.
     */
    public static String getParentPath(String path) {
        int index = path.lastIndexOf('/');
        return index <= 0 ? "/" : path.substring(0, index);
    }

    /**
     * @return the last segment of the path, e.g. World for /Maps/World.
     */
    public static String getName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
