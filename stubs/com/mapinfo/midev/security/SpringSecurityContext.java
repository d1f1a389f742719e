package com.mapinfo.midev.security;

import java.nio.charset.StandardCharsets;

import org.springframework.security.core.Authentication;

/**
 * Stand-in for the vendor's security context whose user and password are those of Spring
 * Security's current Authentication, read each time they are asked for.
 */
public class SpringSecurityContext extends SecurityContext {

    public SpringSecurityContext() {
        super(null, null);
    }

    private static Authentication authentication() {
        return org.springframework.security.core.context.SecurityContextHolder.getContext().getAuthentication();
    }

    @Override
    public String getUser() {
        return authentication().getName();
    }

    @Override
    public byte[] getPassword() {
        return String.valueOf(authentication().getCredentials()).getBytes(StandardCharsets.UTF_8);
    }
}
