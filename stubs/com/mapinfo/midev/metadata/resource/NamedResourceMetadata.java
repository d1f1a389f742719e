package com.mapinfo.midev.metadata.resource;

import com.mapinfo.midev.metadata.ResourceMetadata;

/**
 * Stand-in for the vendor's named resource that holds the metadata of another resource.
 */
public class NamedResourceMetadata {

    private final ResourceMetadata metadata;
    private final String name;

    public NamedResourceMetadata(ResourceMetadata metadata, String name) {
        this.metadata = metadata;
        this.name = name;
    }

    public ResourceMetadata getMetadata() {
        return metadata;
    }

    public String getName() {
        return name;
    }
}
