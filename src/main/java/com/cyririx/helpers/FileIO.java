/*
 * Opens a named file as an output stream for writing, or returns it as a File.
 */
package com.cyririx.helpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public interface FileIO {

	OutputStream writeFile(String fileName) throws IOException;

	File returnFile(String fileName);
}
