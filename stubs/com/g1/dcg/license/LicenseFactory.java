package com.g1.dcg.license;

/**
 * Stand-in for the vendor's licence factory. It stands for a licence server that grants nothing:
 * every licence it hands out refuses every module.
 */
public final class LicenseFactory {

    public License newLicense(String module) throws LicenseException {
        return new License();
    }
}
