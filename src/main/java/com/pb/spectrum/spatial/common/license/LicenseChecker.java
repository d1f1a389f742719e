package com.pb.spectrum.spatial.common.license;

import com.g1.dcg.license.License;
import com.g1.dcg.license.LicenseException;
import com.g1.dcg.license.LicenseFactory;

/**
 * Static helper that confirms the license includes the LIM module before the module is used.
 */
public class LicenseChecker {

    private LicenseChecker() {
    }

    private static final String MSG_NO_LICENSE = "LicenseException: The Spatial and Routing Module is not included in the license.";

    /**
     * Throws a RuntimeException if the current license does not support the Spatial and Routing Module
     * 
     * @param licenseFactory the factory used to create the license
     */
    public static void checkLicense(LicenseFactory licenseFactory) {

        // Check if Spatial Module is in the product license
        License license = null;
        // The license is closed in every path; it stays null when newLicense throws, so only a
        // created license is closed.
        try {
            license = licenseFactory.newLicense("LIM");
            license.check("LIM");
            license.increment("LIM");
        } catch (LicenseException e) {
            String msg = e.getMessage();
            // A missing module is recognised only by this message text and reported with the fixed
            // MSG_NO_LICENSE text; any other license failure is wrapped with its cause.
            if (msg.contains("Module LIM does not exist in license")) {
                throw new RuntimeException(MSG_NO_LICENSE);
            } else {
                throw new RuntimeException(e);
            }
        } finally {
            if (license != null) {
                license.close();
            }
        }
    }
}
