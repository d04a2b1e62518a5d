package com.mathworks.installbundle;

import java.io.File;
import java.io.IOException;

/**
 * Main entry point for writing Install Bundle content
 *
 */
public interface InstallBundle {
		  
	/**
	 * Generate an install bundle for the input directory
	 * @param workingDirectory the input directory
	 * @exception IllegalStateException an invalid state has occurred
	 * @exception IOException the bundle files could not be created or written
	 */
	public void write(File workingDirectory)
		throws IllegalStateException, IOException;
	
}
