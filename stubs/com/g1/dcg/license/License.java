package com.g1.dcg.license;

/**
 * Stand-in for the vendor's licence. It comes from a licence server that grants nothing, so every
 * check and increment of a module is refused.
 */
public final class License {

    License() {
    }

    public void check(String module) throws LicenseException {
        throw new LicenseException("Module " + module + " does not exist in license");
    }

    public void increment(String module) throws LicenseException {
        check(module);
    }

    public void close() {
    }
}
