/*
 * Turns a path into a File object, throwing unless the path names an existing regular file.
 */
package biz.elberio.worker.fileuploader;

import java.io.File;

public class FileSeeker {

	public File readFile(String filePath, String fileName) throws Exception {
		File file = new File(filePath);
		// Directories and missing paths both fail this check, so callers get an exception instead
		// of a File.
		if(!file.isFile()){
			throw new Exception("This is not file. Check your file path.");
		}
		return file;
	}

	@SuppressWarnings("unused")
	private String getReadFilePath(String filePath) {
		if(filePath == null || filePath.trim().equals("")){
			filePath = "./";
		} else if(!filePath.endsWith(File.separator)){
			filePath = filePath + File.separator;
		}
		return filePath;
	}
}
