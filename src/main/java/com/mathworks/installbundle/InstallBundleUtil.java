package com.mathworks.installbundle;

import java.io.File;

/**
 * Path helpers and constants for building install bundles.
 *
 */
final class InstallBundleUtil {

    static final String MANIFEST_FILE_NAME = "ApplicationInstallerManifest.xml";

    static final String USER_APP_FOLDER = "application" + File.separator;

    static final String TEMP_WORKING_DIR_SUFFIX = "bundle_generation";

    /**
     * Given a file and parent reference, returns the file's path relative to
     * the parent, or the file's full path if it is not below the parent.
     * <code>defaultPrefix</code> is always prepended as a prefix.
     * 
     * @param file
     *            the file whose path to obtain
     * @param parent
     *            the parent file
     * @param defaultPrefix
     *            a prefix to always prepend to the resulting path
     * 
     * @return the file path relative to the parent
     */
    String getPathRelativeToParentIfNecessary(File file, File parent, String defaultPrefix) {
        // The prefix is added in both branches, so a file outside the parent still gets it. With
        // prefix "application/", "/other/x" becomes "application//other/x".
        StringBuilder path = new StringBuilder(defaultPrefix);
        String filePath = file.getPath();

        String parentPath = parent.getPath();
        
        if (!parentPath.endsWith(File.separator)) {
            parentPath += File.separator;
        }

        // This is a plain string comparison, not on canonical paths. With parent "/a/b",
        // "/a/b/c/d.txt" gives prefix + "c/d.txt". Because of the appended separator,
        // "/a/bc/d.txt" does not match.
        if (filePath.startsWith(parentPath)) {
            path.append(filePath.substring(parentPath.length(),
                                           filePath.length()));
        } else {
            path.append(filePath);
        }

        return path.toString();
    }
}
