package ib.frame.util;

/**
 * Attachment key of a bridged message: "&lt;subpath&gt;@&lt;file name&gt;", '?' standing for '/' in the
 * sub path, as for the local keys; without '@' the whole key is the file name.
 */
public class BridgeFileKey {

	private final String subpath;
	private final String savingFileName;

	public BridgeFileKey(String fileKey) {
		int at = fileKey.lastIndexOf('@');
		subpath = at < 0 ? "" : fileKey.substring(0, at).replace('?', '/');
		savingFileName = fileKey.substring(at + 1);
	}

	public String getSubpath() {
		return subpath;
	}

	public String getSavingFileName() {
		return savingFileName;
	}
}
