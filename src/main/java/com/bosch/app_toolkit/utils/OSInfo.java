/*
 * Reads the Android release string from Build.VERSION.RELEASE, splits it on dots, and parses the
 * first and second parts as the major and minor version numbers.
 */
package com.bosch.app_toolkit.utils;

import android.os.Build;

public class OSInfo {

    public static int getMajorVersion() throws Exception {
        String[] versions = Build.VERSION.RELEASE.split("\\.");
        if (versions.length > 0) {
            return Integer.parseInt(versions[0]);
        }
        throw new Exception("Failed to read the major version");
    }

    /**
     * A release of "12.1" yields 1, while a plain "13" has one part and yields 0; a part that is
     * not a number makes parseInt throw NumberFormatException.
     */
    public static int getMinorVersion() throws Exception {
        String[] versions = Build.VERSION.RELEASE.split("\\.");
        if (versions.length > 1) {
            return Integer.parseInt(versions[1]);
        } else if (versions.length == 1) { // only major Android version number is defined
            return 0;
        }
        throw new Exception("Failed to read the minor version");
    }
}
