package com.mapinfo.midev.security;

/**
 * Stand-in for the vendor's security context: the user and password that repository logins use.
 */
public class SecurityContext {

    private final String user;
    private final byte[] password;

    public SecurityContext(String user, byte[] password) {
        this.user = user;
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public byte[] getPassword() {
        return password;
    }
}
