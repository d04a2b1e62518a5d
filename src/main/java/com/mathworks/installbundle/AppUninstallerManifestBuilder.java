/*
 * Writes the serialized manifests that let an app uninstaller find which XML descriptors and which
 * installed files belong to one product and one component. build joins the working directory with
 * the names of the four descriptor files (product and component, each common and platform) and
 * groups their absolute paths under a product key and a component key. generateManifestBinFiles
 * then creates appdata and has writeContentsTo make each path relative to the working directory
 * before serializing each map. The list of files to remove goes to appdata/files. The component
 * name has its spaces changed to underscores once, in the constructor, and that form is used both
 * as a map key and in file names.
 */
package com.mathworks.installbundle;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.IOUtils;

/**
 * This class builds the serialized manifest .bin files used by the app uninstaller
 * */
final class AppUninstallerManifestBuilder {
    /**
     * Names of the serialized outputs: the two contents files sit directly in appdata, and the
     * per-component file lists sit in appdata/files.
     */
    private static final String PRODUCT_CONTENTS_NAME = "prodcontents.bin";
    private static final String COMPONENT_CONTENTS_NAME = "compcontents.bin";
    private static final String FILES_FOLDER = "files";
    private final File workingDirectory;
    private final List<String> filesToUninstall;
    private final String productName;
    private final String componentName;
    private final String componentVersion;
    private final String productVersion;

    AppUninstallerManifestBuilder(final File workingDirectory, final List<String> filesToUninstall,
                                  final String productName, final String productVersion, final String componentName, final String componentVersion) {
        this.workingDirectory = workingDirectory;
        this.productName = productName;
        this.componentVersion = componentVersion;
        this.productVersion = productVersion;
        // Copies the caller's list, so later changes to it do not alter what build serializes.
        this.filesToUninstall = new ArrayList<>(filesToUninstall);
        // Each space becomes an underscore, e.g. "My App Comp" becomes "My_App_Comp";
        // AppUninstallerXMLBuilder does the same, so the component descriptor names built here
        // match the files it writes.
        this.componentName = AppUninstallerFilesUtility.removeSpaces(componentName);
    }

    void build() throws TransformerException, IOException, ParserConfigurationException {
        // LinkedHashSet drops duplicate paths but keeps first-seen order, and this set is
        // serialized as the file list.
        Set<String> componentFileList = new LinkedHashSet<>(filesToUninstall);
        Map<String, List<String>> productMap = Collections.synchronizedMap(new HashMap<String, List<String>>());
        Map<String, List<String>> componentMap = Collections.synchronizedMap(new HashMap<String, List<String>>());
        List<String> productManifest = new ArrayList<>();
        List<String> componentManifest = new ArrayList<>();
        final String prodXMLCommonName = AppUninstallerFilesUtility.getAppXMLFileNameCommon(productName, productVersion);
        final String prodXMLPlatformName = AppUninstallerFilesUtility.getAppXMLFileNamePlatform(productName, productVersion);
        final String compXMLCommonName = AppUninstallerFilesUtility.getCompXMLFileNameCommon(componentName, componentVersion);
        final String compXMLPlatformName = AppUninstallerFilesUtility.getCompXMLFileNamePlatform(componentName, componentVersion);
        // createFile only joins paths and creates nothing on disk; absolute paths are stored so
        // writeContentsTo can later strip the working-directory prefix.
        productManifest.add(createFile(workingDirectory, prodXMLCommonName).getAbsolutePath());
        productManifest.add(createFile(workingDirectory, prodXMLPlatformName).getAbsolutePath());
        componentManifest.add(createFile(workingDirectory, compXMLCommonName).getAbsolutePath());
        componentManifest.add(createFile(workingDirectory, compXMLPlatformName).getAbsolutePath());
        // Product key is name, version and current architecture joined by spaces, e.g. "App",
        // "1.0" and arch win64 give "App 1.0 win64".
        productMap.put(productName + AppUninstallerFilesUtility.SPACE + productVersion + AppUninstallerFilesUtility.SPACE +
                        AppUninstallerFilesUtility.getArchString(), productManifest);
        componentMap.put(componentName, componentManifest);
        generateManifestBinFiles(workingDirectory, componentFileList, componentName, productMap, componentMap);
    }

    private File createFile(final File workingDirectory, final String fileName) {
        return new File(workingDirectory, fileName);
    }

    private void generateManifestBinFiles(final File workingDirectory, final Set<String> componentFileList, String componentName,
                                          final Map<String, List<String>> productContentsMap,
                                          final Map<String, List<String>> componentContentsMap) throws IOException {
        // Holds a single entry, so the loop below writes exactly one manifest file.
        final Map<String, Set<String>> fileListBasedOnComponent = Collections.synchronizedMap(new HashMap<String, Set<String>>());
        fileListBasedOnComponent.put(componentName, componentFileList);
        final File appData = new File(workingDirectory, AppUninstallerFilesUtility.APPDATA);
        // Both checks are needed: mkdirs returns false for a folder that already exists, which
        // would otherwise throw. The IOException carries no message.
        if (!appData.exists()) {
            if (!appData.mkdirs()) {
                throw new IOException();
            }
        }
        writeContentsTo(appData, PRODUCT_CONTENTS_NAME, productContentsMap, workingDirectory.getAbsolutePath());
        writeContentsTo(appData, COMPONENT_CONTENTS_NAME, componentContentsMap, workingDirectory.getAbsolutePath());
        for (String compName : fileListBasedOnComponent.keySet()) {
            final File componentApp = getFileListFile(compName, workingDirectory);
            serializeData(componentApp, fileListBasedOnComponent.get(compName));
        }
    }

    private File getFileListFile(String componentName, final File workingDirectory) throws IOException {
        final File appDataDir = new File(workingDirectory, AppUninstallerFilesUtility.APPDATA);
        final File filesDir = new File(appDataDir, FILES_FOLDER);
        if (!filesDir.exists()) {
            if (!filesDir.mkdirs()) {
                throw new IOException();
            }
        }
        // E.g. component "My_App_Comp" gives appdata/files/My_App_Comp_manifest.bin.
        return new File(filesDir, componentName + "_manifest.bin");
    }

    private void writeContentsTo(final File appData, final String fileName, final Map<String, List<String>> contentsMap, final String workingDirectory) throws IOException {
        final File fileOutput = new File(appData, fileName);
        // An empty map writes no file at all, not even an empty one.
        if (!contentsMap.isEmpty()) {
            for (String name : contentsMap.keySet()) {
                final List<String> contentsData = new ArrayList<>();
                final List<String> files = contentsMap.get(name);
                for (String filePath : files) {
                    if (filePath.startsWith(workingDirectory)) {
                        contentsData.add(filePath.substring(workingDirectory.length(), filePath.length()));
                    } else {
                        contentsData.add(filePath);
                    }

                }
                // Replacing the value of an existing key changes no map structure, so iterating
                // keySet does not fail; the map passed in by the caller is rewritten in place.
                contentsMap.put(name, contentsData);
            }
            // The whole map is written as one Java-serialized object, so a reader must deserialize
            // it as a Map of String to List of String.
            serializeData(fileOutput, contentsMap);
        }
    }

    /**
     * An existing file is overwritten.
     */
    private void serializeData(final File fileOutput, Object data) throws IOException {
        ObjectOutputStream output = null;
        BufferedOutputStream buffer = null;
        FileOutputStream file = null;
        try {
            file = new FileOutputStream(fileOutput);
            buffer = new BufferedOutputStream(file);
            output = new ObjectOutputStream(buffer);
            output.writeObject(data);
            // Closing the outermost stream flushes buffered bytes into the file, so its errors are
            // thrown.
            output.close();
        } finally {
            // closeQuietly skips nulls and swallows close errors; these calls only matter when an
            // earlier step threw.
            IOUtils.closeQuietly(output);
            IOUtils.closeQuietly(buffer);
            IOUtils.closeQuietly(file);
        }
    }
}
