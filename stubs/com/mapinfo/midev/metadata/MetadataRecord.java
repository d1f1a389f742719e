package com.mapinfo.midev.metadata;

import java.util.List;

/**
 * Stand-in for the vendor's metadata record: a description and keywords.
 */
public class MetadataRecord {

    private final String description;
    private final List<String> keywords;

    public MetadataRecord(String description, List<String> keywords) {
        this.description = description;
        this.keywords = keywords;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getKeywords() {
        return keywords;
    }
}
