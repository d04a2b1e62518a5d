package com.mathworks.installbundle;

import com.mathworks.instutil.Platform;
import com.mathworks.instutil.PlatformImpl;

import java.io.File;
import java.util.Arrays;

/**
 * This Utility class contains constants that will be used for writing
 * additional files/xmls for app uninstaller support
 * */
final class AppUninstallerFilesUtility {
    static final String APPDATA = "appdata";
    private static final String COMMON = "common";
    private static final String PLATFORM = "platform";
    private static final String PRODUCTS_FOLDER = "products";
    private static final String COMPONENTS_FOLDER = "components";
    private static final String XML_EXTENSION = ".xml";
    static final String SPACE = " ";
    private static final String UNDERSCORE = "_";
    private static final Platform platformObj = new PlatformImpl();
    private static final String[] archArray = {"glnxa64", "maci64", "win32", "win64"};

    /**
     * Creates the products common file name for filesToUninstall collection.
     * constants: Appdata Folder/Products Folder/AppName Version common.xml
     * Example: appdata/products/MATLAB R2015b Compiler common.xml
     */
    static String getAppXMLFileNameCommon(String appName, String appVersion) {
        // The path is relative to the working directory and uses the platform separator, with
        // single spaces around the version. For example, "MyApp" and "1.0" give
        // appdata/products/MyApp 1.0 common.xml.
        return (APPDATA + File.separator +
                PRODUCTS_FOLDER + File.separator + appName + SPACE + appVersion +
                SPACE + COMMON + XML_EXTENSION);
    }
    /**
     * Creates the products platform file name for filesToUninstall collection.
     * constants: Appdata Folder/Products Folder/AppName Version platform.xml
     * Example: appdata/products/MATLAB R2015b Compiler platform.xml
     */
    static String getAppXMLFileNamePlatform(String appName, String appVersion) {
        return (APPDATA + File.separator +
                PRODUCTS_FOLDER + File.separator + appName + SPACE + appVersion +
                SPACE + PLATFORM + XML_EXTENSION);
    }

    /**
     * Creates the components common file name for filesToUninstall collection.
     * Example: appdata/components/MATLAB_R2015b_Compiler common.xml
     * constants: Appdata Folder/Components Folder/CompName Version common.xml
     */
    static String getCompXMLFileNameCommon(String compName, String compVersion) {
        // The component name is used exactly as given. Both builders pass it through removeSpaces
        // first, so "My Comp" with "2.0" becomes appdata/components/My_Comp 2.0 common.xml.
        return (APPDATA + File.separator +
                COMPONENTS_FOLDER + File.separator + compName + SPACE + compVersion +
                SPACE + COMMON + XML_EXTENSION);
    }
    /**
     * Creates the components platform file name for filesToUninstall collection.
     * Example: appdata/components/MATLAB_R2015b_Compiler platform.xml
     * constants: Appdata Folder/Components Folder/CompName Version platform.xml
     */
    static String getCompXMLFileNamePlatform(String compName, String compVersion) {
        return (APPDATA + File.separator +
                COMPONENTS_FOLDER + File.separator + compName + SPACE + compVersion +
                SPACE + PLATFORM + XML_EXTENSION);
    }

    /**
     * Every single space becomes an underscore, so "My Comp Lib" becomes "My_Comp_Lib". Tabs and
     * other whitespace are kept. A null name throws NullPointerException.
     */
    static String removeSpaces(String name) {
        return name.replaceAll(SPACE, UNDERSCORE);
    }

    static String getArchString() {
        return platformObj.getArchString();
    }

    /**
     * A copy is returned so callers cannot change the shared architecture list behind every
     * platform list.
     */
    static String[] getAllArch() {
        return Arrays.copyOf(archArray, archArray.length);
    }
}
