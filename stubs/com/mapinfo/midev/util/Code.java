package com.mapinfo.midev.util;

/**
 * Stand-in for the vendor's code: a value given by an authority, such as epsg:4326.
 */
public final class Code {

    private final String authority;
    private final String value;

    public Code(String authority, String value) {
        this.authority = authority;
        this.value = value;
    }

    public String getAuthority() {
        return authority;
    }

    @Override
    public String toString() {
        return authority + ":" + value;
    }
}
