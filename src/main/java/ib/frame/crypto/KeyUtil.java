package ib.frame.crypto;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import ib.frame.exception.SysException;

public class KeyUtil {

	/**
	 * Reads a whole DER key file.
	 */
	public static byte[] loadKeyFromDer(String path) throws SysException {
		try {
			// A missing or unreadable file becomes a SysException naming the path.
			return Files.readAllBytes(new File(path).toPath());
		} catch (IOException e) {
			throw new SysException("key file read fail: " + path, e);
		}
	}

	/**
	 * Writes buf to path, creating the parent folder when absent.
	 */
	public static void saveBuf(String path, byte[] buf) throws SysException {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null) {
			// The result is not checked; a folder that cannot be made fails the write below.
			parent.mkdirs();
		}
		try {
			// Replaces an existing file.
			Files.write(file.toPath(), buf);
		} catch (IOException e) {
			throw new SysException("key file write fail: " + path, e);
		}
	}
}
