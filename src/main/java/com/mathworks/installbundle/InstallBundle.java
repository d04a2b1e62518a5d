package com.mathworks.installbundle;

import java.io.File;
import java.io.IOException;

/**
 * Main entry point for writing Install Bundle content
 *
 */
public interface InstallBundle {
		  
	/**
	 * Write the install bundle as a zip file
	 * @param zipFile the zip file to write
	 * @exception IllegalStateException an invalid state has occurred
	 * @exception IOException the bundle files could not be created or written
	 */
	public void write(File zipFile)
		throws IllegalStateException, IOException;
	
}
