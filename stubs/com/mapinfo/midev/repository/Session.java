package com.mapinfo.midev.repository;

import com.mapinfo.midev.metadata.MetadataRecord;
import com.mapinfo.midev.metadata.resource.NamedResourceMetadata;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.ItemExistsException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

/**
 * Stand-in for the vendor's repository session, handing on to a JCR session. A folder is a node of
 * type mi:category; a resource is a node of type mi:resource whose child jcr:content holds its
 * content. Changes are kept until save().
 */
public class Session {

    private static final String CATEGORY_TYPE = "mi:category";
    private static final String RESOURCE_TYPE = "mi:resource";
    private static final String METADATA_TYPE = "mi:NamedResourceMetadata";
    private static final String CONTENT = "jcr:content";
    private static final String XML = "mi:xml";

    private final javax.jcr.Session jcrSession;

    Session(javax.jcr.Session jcrSession) {
        this.jcrSession = jcrSession;
    }

    public javax.jcr.Session getJCRSession() {
        return jcrSession;
    }

    /**
     * @return the paths of the nodes that the XPath query finds.
     */
    public List<String> searchResourceName(String xpath) {
        return JCRUtilities.searchNodeNames(jcrSession, xpath);
    }

    /**
     * @return the node at the path, or null if there is none.
     */
    public Node getNode(String path) throws RepositoryException {
        return jcrSession.nodeExists(path) ? jcrSession.getNode(path) : null;
    }

    public void save() throws RepositoryException {
        jcrSession.save();
    }

    /**
     * Adds the XML resource under the parent path; missing folders on the way are created.
     */
    public void addResource(String parentPath, IXMLResource resource) throws RepositoryException {
        addResourceNode(parentPath, resource.getName(), RESOURCE_TYPE).setProperty(XML, resource.getXml());
    }

    /**
     * Adds a metadata resource that references the resource it describes through mi:references.
     */
    public void addResource(String parentPath, NamedResourceMetadata resource) throws RepositoryException {
        Node content = addResourceNode(parentPath, resource.getName(), METADATA_TYPE);
        MetadataRecord record = resource.getMetadata().getRecord();
        content.setProperty("mi:references", resource.getMetadata().getResourcePath());
        content.setProperty("mi:recordDescription", record.getDescription());
        content.setProperty("mi:recordKeywords", record.getKeywords().toArray(new String[0]));
    }

    public void updateResource(String path, IXMLResource resource) throws RepositoryException {
        jcrSession.getNode(path).getNode(CONTENT).setProperty(XML, resource.getXml());
    }

    public void removeResource(String path) throws RepositoryException {
        jcrSession.removeItem(path);
    }

    public boolean pathExists(String path) throws RepositoryException {
        return jcrSession.nodeExists(path);
    }

    /**
     * @return the paths of the nodes of the type under the folder; with recursive, also those in its
     * sub-folders.
     */
    public List<String> listResource(String path, String nodeType, boolean recursive) throws RepositoryException {
        List<String> paths = new ArrayList<>();
        listNodes(jcrSession.getNode(path), nodeType, recursive, paths);
        return paths;
    }

    /**
     * Creates the folder and any missing folders above it.
     */
    public void addCategory(String path) throws RepositoryException {
        getOrAddCategory(path);
    }

    /**
     * @return the paths of the folders directly under the path.
     */
    public List<String> listCategory(String path) throws RepositoryException {
        return listResource(path, CATEGORY_TYPE, false);
    }

    public void removeCategory(String path) throws RepositoryException {
        jcrSession.removeItem(path);
    }

    private Node addResourceNode(String parentPath, String name, String type) throws RepositoryException {
        Node parent = getOrAddCategory(parentPath);
        if (parent.hasNode(name)) {
            throw new ItemExistsException("Resource exists: " + parent.getNode(name).getPath());
        }
        return parent.addNode(name, type).addNode(CONTENT, "nt:unstructured");
    }

    private Node getOrAddCategory(String path) throws RepositoryException {
        Node node = jcrSession.getRootNode();
        for (String name : path.split("/")) {
            if (!name.isEmpty()) {
                node = node.hasNode(name) ? node.getNode(name) : node.addNode(name, CATEGORY_TYPE);
            }
        }
        return node;
    }

    private static void listNodes(Node folder, String nodeType, boolean recursive, List<String> paths) throws RepositoryException {
        NodeIterator children = folder.getNodes();
        while (children.hasNext()) {
            Node child = children.nextNode();
            if (child.isNodeType(nodeType)) {
                paths.add(child.getPath());
            }
            if (recursive && child.isNodeType(CATEGORY_TYPE)) {
                listNodes(child, nodeType, recursive, paths);
            }
        }
    }
}
