/*
 * Writes an install bundle as one zip archive: application files go under the application folder
 * prefix and all other files (icon, logo, generated manifests) at the archive root. write opens a
 * single output stream and routes each listed entry either to archiveDirectory, which walks a
 * directory and names each file by its path relative to that directory's parent, or straight to
 * archiveFile, which sets a Unix mode and copies the bytes into one entry. Both file lists are
 * read only when write runs.
 */
package com.mathworks.installbundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Collection;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

class InstallBundleZipImpl implements InstallBundle {

    private final List<File> applicationFiles;
    private final List<File> nonApplicationFiles;
    private final InstallBundleUtil installBundleUtil;
    
    InstallBundleZipImpl(final List<File> applicationFiles, final List<File> nonApplicationFiles) {
        this.applicationFiles = applicationFiles;
        this.nonApplicationFiles = nonApplicationFiles;
        this.installBundleUtil = new InstallBundleUtil();
    }
    
    @Override
    public void write(File zipFile) throws IllegalStateException, IOException {
    	ZipArchiveOutputStream zipOutputStream = null;
    	
        try {
            zipOutputStream = new ZipArchiveOutputStream(zipFile);

            // Copy application folder
            for (File appFile : applicationFiles) {
            	if (appFile.isDirectory()) {
            		// The parent is the root, so the directory's own name stays in each entry
            		// path; for example, /tmp/app/lib/a.jar under directory /tmp/app becomes
            		// application/app/lib/a.jar.
            		archiveDirectory(appFile, appFile.getParentFile(), InstallBundleUtil.USER_APP_FOLDER, zipOutputStream);
            	} else {
            		// A plain file keeps only its name under the prefix, so the folders above it
            		// are dropped.
            		archiveFile(appFile, InstallBundleUtil.USER_APP_FOLDER + appFile.getName(), zipOutputStream);
            	}
            }
            
            // Copy non application files (e.g., icon, logo and manifest files)
            for (File file : nonApplicationFiles) {
            	if (file.isDirectory()) {
            		// With an empty prefix, a directory lands at the archive root under its own
            		// name.
            		archiveDirectory(file, file.getParentFile(), "", zipOutputStream);
            	} else {
            		archiveFile(file, file.getName(), zipOutputStream);
            	}
            }
            // finish() writes the zip's central directory before close.
            zipOutputStream.finish();
         } finally {
             // When an earlier step threw, closeQuietly still releases the file.
             IOUtils.closeQuietly(zipOutputStream);
        }
    }
    
    private void archiveDirectory(File directory, File root, String defaultPrefix, ZipArchiveOutputStream zipOutputStream) throws IOException {       
        // Both filters accept everything, so this lists files in all subdirectories; an empty
        // directory adds no entry.
        Collection<File> files = FileUtils.listFiles(directory, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
        for (File appFile : files) {
        	if (appFile.isDirectory()) {
        		archiveDirectory(appFile, root, defaultPrefix, zipOutputStream);
        	} else {
        		// Root stays the top directory's parent, so entry names keep the full subfolder
        		// path.
        		archiveFile(appFile, installBundleUtil.getPathRelativeToParentIfNecessary(appFile, root, defaultPrefix), zipOutputStream);
        	}
        }
    }
    
    private void archiveFile(File srcFile, String path, ZipArchiveOutputStream zipOutputStream) throws IOException {
       
    	ZipArchiveEntry zipArchiveEntry = new ZipArchiveEntry(srcFile, path);
        
        // Make the entry executable if the source file is executable by its owner
        try {
        	if (Files.getPosixFilePermissions(srcFile.toPath()).contains(PosixFilePermission.OWNER_EXECUTE)) {
        		// Both modes are octal and carry no write bit: 0555 gives read and execute to all,
        		// 0444 read only.
        		zipArchiveEntry.setUnixMode(0555); // Execute Permission
        	} else {
        		zipArchiveEntry.setUnixMode(0444);
        	}
        } catch (UnsupportedOperationException e) {
        	//set execute permission as default
        	zipArchiveEntry.setUnixMode(0555);
        }
        
        FileInputStream fileInputStream = null;
        try {
        	zipOutputStream.putArchiveEntry(zipArchiveEntry);
            fileInputStream = new FileInputStream(srcFile);
            IOUtils.copy(fileInputStream, zipOutputStream);
        } finally {
            IOUtils.closeQuietly(fileInputStream);
            // Each entry is closed even when the copy fails.
            zipOutputStream.closeArchiveEntry();
        }
	}
}
