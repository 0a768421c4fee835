/*
 * Resolves file names against one folder, named by the app_name string, under the public Pictures
 * directory, and opens output streams on them. The constructor creates the folder, and writeFile
 * goes through returnFile, so both methods name the same path.
 */
package com.cyririx.helpers;

import android.content.Context;
import android.os.Environment;

import com.cyririx.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// files in the folder the photos are saved to: Pictures/<app_name> on external storage
public class AndroidFileIO implements FileIO {

	private final File folder;

	public AndroidFileIO(Context context) {
		folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name));
		folder.mkdirs();
	}

	@Override
	public OutputStream writeFile(String fileName) throws IOException {
		return new FileOutputStream(returnFile(fileName));
	}

	@Override
	public File returnFile(String fileName) {
		return new File(folder, fileName);
	}
}
