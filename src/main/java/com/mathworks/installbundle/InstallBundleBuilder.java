package com.mathworks.installbundle;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * A builder used for constructing an installation bundle. To use this builder,
 * construct one by calling the constructor with the application's parameters.
 * 
 * You can use {@link #setInstallationNotes(String)} and
 * {@link #setApplicationSummary(String)} to configure additional content for
 * the installer panels.
 * 
 * To retrieve the {@link InstallBundle}, call the {@link #build()} method when
 * the target set of application files is set.
 */
public final class InstallBundleBuilder {
    
    private final List<File> applicationFiles;
    private final List<File> nonApplicationFiles;
    private final ManifestBuilder manifestBuilder;
    private final String appName;
    private final String version;
    private final String guid;

    /**
     * Constructor for the builder, which has all the necessary
     * information needed to construct an {@link InstallBundle}. The
     * {@link #setApplicationFiles(File[])},
     * {@link #setInstallationNotes(String)}, and
     * {@link #setApplicationSummary(String)} methods can be used to set the
     * remaining installer display information and packages contents ahead of
     * zipping the bundle.
     * 
     * @param appName
     * 				The name of the application.
     * @param executableName
     * 				The name of the executable file of the application.
     * @param guid
     * 				The globally unique identifier for this application.
     * @param installDirectory
     * 				The default installation directory.
     * @param iconPath
     * 				The application icon path.
     * @param logoPath
     * 				The logo path.
     * @param version
     * 				The version of the bundle.
     * @param mcrExternalProductIdentifiers
     *              A list of MCR product identifiers used by the application.
     */
    public InstallBundleBuilder(String appName, String executableName, String guid, String installDirectory, String iconPath, String logoPath, String version, List<Integer> mcrExternalProductIdentifiers) {
    	this.appName = appName;
    	this.version = version;
    	this.guid = guid;
    	
    	File iconFile = new File(iconPath);
    	File logoFile = new File(logoPath);
    	
    	// Assume executable name is a relative path within the download folder, unless
    	// path begins with the OS file-separator
        String userExecName;
        if (!executableName.startsWith(File.separator)) {
            userExecName = InstallBundleUtil.USER_APP_FOLDER + executableName;
        } else {
            // A leading separator makes the executable path absolute within the application
            // folder, so the trailing separator of USER_APP_FOLDER is dropped to avoid doubling
            // it. On Unix, "bin/app" and "/bin/app" both become "application/bin/app".
            userExecName = InstallBundleUtil.USER_APP_FOLDER.substring(0, InstallBundleUtil.USER_APP_FOLDER.length() - 1) + executableName;
        }
    	
        // Only the bare icon and logo file names go into the manifest. write() stores
        // non-application files at the archive root under those names.
        this.manifestBuilder = new ManifestBuilder(appName, userExecName, guid, installDirectory, iconFile.getName(), logoFile.getName(), version, mcrExternalProductIdentifiers);
    	
    	this.applicationFiles = new ArrayList<File>();
    	this.nonApplicationFiles = new ArrayList<File>();
    	
    	// Add the icon and logo file to the non-applicationFiles list
    	this.nonApplicationFiles.add(iconFile);
    	// The icon and logo are zipped at the archive root, outside the application folder.
    	// build() zips them with the generated manifests.
    	this.nonApplicationFiles.add(logoFile);
    }

    /**
     * Adds the files needed by your application to be packaged up in the
     * installation bundle to any content already set via this method.
     * 
     * @param applicationFiles
     *        Files and directories needed by the application.
     * 
     * @return The builder object.
     * 
     */
    public synchronized InstallBundleBuilder setApplicationFiles(File[] applicationFiles) {
        // Each call appends to earlier calls; duplicates are kept.
        this.applicationFiles.addAll(Arrays.asList(applicationFiles));
        
        return this;
    }

    /**
     * Sets the text that is displayed in the software agreement panel of the
     * installer.
     * 
     * @param installationNotes
     *        Text describing the installation.
     * 
     * @return The builder object.
     * 
     */
    public synchronized InstallBundleBuilder setInstallationNotes(String installationNotes) {
        manifestBuilder.setInstallationNotes(installationNotes);
        return this;
    }
    
    /**
	 * Sets the text that is displayed in the author organization panel of the installer.
	 * 
	 * @param authorOrganization  
	 *     Text describing the organization.
	 *     
	 * @return The builder object.
	 * 
	 */
	public synchronized InstallBundleBuilder setAuthorOrganization(String authorOrganization) {
		manifestBuilder.setAuthorOrganization(authorOrganization);
        return this;
    }
	
	/**
	 * Sets the text that is displayed in the summary panel of the installer.
	 * 
	 * @param applicationSummary  
	 *     Text describing the summary.
	 *     
	 * @return The builder object.
	 * 
	 */
	public synchronized InstallBundleBuilder setApplicationSummary(String applicationSummary) {
		manifestBuilder.setApplicationSummary(applicationSummary);
        return this;
    }
	
	/**
	 * Sets the text that is displayed in the welcome panel of the installer.
	 * 
	 * @param text  
	 *     Text describing the welcome panel content.
	 *     
	 * @return The builder object.
	 * 
	 */
	public synchronized InstallBundleBuilder setWelcomePanelText(String text) {
		manifestBuilder.setWelcomePanelText(text);
        return this;
    }
	
	/**
	 * Sets the add remove program icon used during Uninstallation of the application.
	 * 
	 * @param iconFilePath  
	 *     Icon for the add remove program feature.
	 *     
	 * @return The builder object.
	 * 
	 */
	public synchronized InstallBundleBuilder setAddRemoveProgramIcon(String iconFilePath) {
		File iconFile = new File(iconFilePath);
		// Only the file name is kept, placed under USER_APP_FOLDER. On Windows, "C:\icons\app.ico"
		// becomes "application\app.ico". No file is added to the bundle here, so that path exists
		// only if the icon is a top-level application file.
		manifestBuilder.setAddRemoveProgramIcon(InstallBundleUtil.USER_APP_FOLDER + iconFile.getName());
        return this;
    }

    /**
     * Builds the bundle based on the values you have set on this builder.
     * 
     * @return An InstallBundle, which is zipped.
     *  
     * @throws Exception
     * 
     */
    public synchronized InstallBundle build() throws Exception {
    	// Create a temp directory
    	File workingDir = Files.createTempDirectory(InstallBundleUtil.TEMP_WORKING_DIR_SUFFIX).toFile();
    	
    	// Write ApplicationInstallerManifest file to the working directory
        FileUtils.write(new File(workingDir, InstallBundleUtil.MANIFEST_FILE_NAME), manifestBuilder.build(), StandardCharsets.UTF_8);
        
        // Create AppUninstallerManifest.xml in the working directory
        List<String> listOfFiles = new ArrayList<String>();
        InstallBundleUtil installBundleUtil = new InstallBundleUtil();
        for (File appFile : applicationFiles) {
        	// Each entry's parent is the root, so a directory keeps its own name. On Unix, the
        	// directory "/work/lib" holding "a.jar" gives "application/lib" and
        	// "application/lib/a.jar". InstallBundleZipImpl.write uses the same roots, so these
        	// paths match the zip entries.
        	archiveFileName(listOfFiles, appFile, appFile.getParentFile(), installBundleUtil);
        }
        
        // Reverse list
        Collections.reverse(listOfFiles);
        
        
        AppUninstallerManifestBuilder appUninstallerManifestBuilder 
        										= new AppUninstallerManifestBuilder(workingDir, listOfFiles, appName, version, appName, version);
        AppUninstallerXMLBuilder appUninstallerXMLBuilder = new AppUninstallerXMLBuilder(workingDir, appName, version, guid, appName, version);
        appUninstallerXMLBuilder.buildXMLs();
        appUninstallerManifestBuilder.build();
        
        // Add files in the working directory to zip
        List<File> bundleFiles = new ArrayList<File>(nonApplicationFiles);
        for (File file : workingDir.listFiles()) {
        	// listFiles is not recursive. Everything written into workingDir, including the
        	// installer manifest, is zipped at the archive root.
        	bundleFiles.add(file);
        }
        
        // The bundle holds this builder's list of application files and reads the files only
        // when written, so later changes to that list show up in it.
        return new InstallBundleZipImpl(applicationFiles, bundleFiles);
    }
    
    /**
     * Appends the install path of a file, or of a directory and everything below it, each prefixed
     * with USER_APP_FOLDER. Unlike the zip, this list includes the directories themselves.
     */
    private void archiveFileName(List<String> listOfFilePaths, File file, File root, InstallBundleUtil installBundleUtil) throws IOException {
        if (file.isDirectory()) {
        	Files.walkFileTree(file.toPath(), new SimpleFileVisitor<Path>(){
		        	@Override
		            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
		        		listOfFilePaths.add(installBundleUtil.getPathRelativeToParentIfNecessary(file.toFile(), root, InstallBundleUtil.USER_APP_FOLDER));
		                return FileVisitResult.CONTINUE;
		            }
		        	@Override
		            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
		        		// The walk's start directory also passes through here, so the top
		        		// directory gets its own entry.
		        		listOfFilePaths.add(installBundleUtil.getPathRelativeToParentIfNecessary(dir.toFile(), root, InstallBundleUtil.USER_APP_FOLDER));
		                return FileVisitResult.CONTINUE;
		            }
		        });
        } else {
        	listOfFilePaths.add(installBundleUtil.getPathRelativeToParentIfNecessary(file, root, InstallBundleUtil.USER_APP_FOLDER));
        }
    }
}
