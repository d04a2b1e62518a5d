// Stand-in for the instutil library's resource keys, which can't be had here: only the keys that
// this project reads, with their texts in InstutilResources.properties beside this file.
package com.mathworks.instutil;

import java.util.ResourceBundle;

/**
 * Keys of the installer's resource texts.
 */
public enum InstutilResourceKeys {
    RELEASE("release"),
    RELEASE_DESCRIPTION("release.description");

    private static final String BUNDLE_NAME = "com.mathworks.instutil.InstutilResources";

    private final String key;

    InstutilResourceKeys(String key) {
        this.key = key;
    }

    /**
     * @return the text stored under this key in the resource bundle
     */
    public String getString() {
        return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
    }
}
