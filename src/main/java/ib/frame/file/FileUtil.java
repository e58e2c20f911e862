package ib.frame.file;

import ib.frame.exception.SysException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class FileUtil {

	/** Name of the last file of dir in name order (the newest of dated names); "" when there is none. */
	public static String getSortedFile(String dir) {
		String[] names = new File(dir).list();
		if (names != null) {
			Arrays.sort(names);
			for (int i = names.length - 1; i >= 0; i--) {
				if (new File(dir, names[i]).isFile()) {
					return names[i];
				}
			}
		}
		return "";
	}

	/** Deletes dir + name; a missing file is no error. */
	public static void deleteFile(String dir, String name) {
		// dir is joined to name without a separator, so dir must end with one. delete's result is
		// ignored.
		new File(dir + name).delete();
	}

	/**
	 * Writes content to dir + name and replaces any existing file. dir must end with a separator.
	 */
	public static void saveFile(String dir, String name, byte[] content) throws SysException {
		// Creates missing directories first; if that fails, the open below fails and throws.
		new File(dir).mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(dir + name);
			out.write(content);
		} catch (IOException e) {
			throw new SysException("file save fail: " + dir + name, e);
		} finally {
			try {
				if (out != null) out.close();
			} catch (IOException ignore) {
			}
		}
	}

	public static byte[] fileToBytes(String path) throws SysException {
		RandomAccessFile in = null;
		try {
			in = new RandomAccessFile(path, "r");
			byte[] buf = new byte[(int) in.length()];
			in.readFully(buf);
			return buf;
		} catch (IOException e) {
			throw new SysException("file read fail: " + path, e);
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException ignore) {
			}
		}
	}

	/** Deletes the files of dir last modified more than days days ago. */
	public static void deletePastFile(String dir, int days) {
		File[] files = new File(dir).listFiles();
		// 24L keeps the product in long arithmetic; in int, days of 25 or more would overflow. For
		// example, days 3 puts the limit 259,200,000 ms back.
		long limit = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
		if (files != null) {
			for (File f : files) {
				// Only plain files are removed; subdirectories and their contents are left alone.
				if (f.isFile() && f.lastModified() < limit) {
					f.delete();
				}
			}
		}
	}
}
