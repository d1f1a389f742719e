package com.mapinfo.midev.metadata;

/**
 * Stand-in for the vendor's metadata of one repository resource, named by its path.
 */
public class ResourceMetadata {

    private final String resourcePath;
    private final MetadataRecord record;

    public ResourceMetadata(String resourcePath, MetadataRecord record) {
        this.resourcePath = resourcePath;
        this.record = record;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public MetadataRecord getRecord() {
        return record;
    }
}
