package com.mapinfo.midev.security;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the vendor's holder of the process's security contexts; the first one is used to log in.
 */
public final class SecurityContextHolder {

    private static final List<SecurityContext> CONTEXTS = new CopyOnWriteArrayList<>();

    private SecurityContextHolder() {
    }

    public static List<SecurityContext> getSecurityContexts() {
        return CONTEXTS;
    }
}
