package ib.frame.conf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings file <code>./conf/&lt;name&gt;</code> of <code>key = value</code> lines. One instance per
 * name; the file is read again when it changed since the last read.
 */
public class BIZConfiguration {

	private static final String CONF_DIR = "conf";

	/**
	 * Guarded by the class lock of getInstance().
	 */
	private static final Map<String, BIZConfiguration> instances = new HashMap<String, BIZConfiguration>();

	private final File file;
	/**
	 * -1 never matches a real file, so the first load() always reads.
	 */
	private long lastModified = -1L;
	private long length = -1L;
	private Map<String, String> values = new HashMap<String, String>();

	private BIZConfiguration(File file) {
		this.file = file;
	}

	public static synchronized BIZConfiguration getInstance(String name) throws ConfigurationException {
		BIZConfiguration conf = instances.get(name);
		if (conf == null) {
			conf = new BIZConfiguration(new File(CONF_DIR, name));
			instances.put(name, conf);
		}
		conf.load();
		return conf;
	}

	private synchronized void load() throws ConfigurationException {
		// When the time and size are unchanged, the cached values are kept.
		if (file.lastModified() == lastModified && file.length() == length) {
			return;
		}
		Map<String, String> read = new HashMap<String, String>();
		BufferedReader in = null;
		try {
			// Taken before reading, so a change made during the read triggers another read next
			// time.
			long modified = file.lastModified();
			long size = file.length();
			in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				String trimmed = line.trim();
				// The index is taken in the untrimmed line, so the key is trimmed separately
				// below.
				int eq = line.indexOf('=');
				// Comment lines (# or !) and lines without '=' are skipped. A key may appear
				// again, and the last one wins.
				if (trimmed.length() == 0 || trimmed.startsWith("#") || trimmed.startsWith("!") || eq < 0) {
					continue;
				}
				// Split at the first '='; leading blanks of the value go, trailing ones stay.
				String value = line.substring(eq + 1);
				int start = 0;
				while (start < value.length() && Character.isWhitespace(value.charAt(start))) {
					start++;
				}
				read.put(line.substring(0, eq).trim(), value.substring(start));
			}
			// The values are swapped in whole only after a full read. A failed read keeps the
			// previous values, and keys removed from the file disappear.
			values = read;
			lastModified = modified;
			length = size;
		} catch (IOException e) {
			throw new ConfigurationException("can not read " + file.getPath() + " : " + e.getMessage(), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	/** Returns null when the key is missing. */
	public synchronized String get(String key) {
		// A key with nothing after '=' maps to "", not null.
		return values.get(key);
	}

	/** The default is given only when the key is missing; an empty value stays empty. */
	public String get(String key, String def) {
		String value = get(key);
		return value == null ? def : value;
	}

	/** A missing or non-numeric value throws NumberFormatException. */
	public int getInt(String key) {
		String value = get(key);
		if (value == null) {
			throw new NumberFormatException("missing key: " + key);
		}
		return Integer.parseInt(value.trim());
	}

	public int getInt(String key, int def) {
		String value = get(key);
		// An empty or non-numeric value throws NumberFormatException, since the default covers
		// only a missing key.
		return value == null ? def : Integer.parseInt(value.trim());
	}

	public float getFloat(String key, float def) {
		String value = get(key);
		// Same rule as getInt. "0.5" and "1" are both accepted.
		return value == null ? def : Float.parseFloat(value.trim());
	}
}
