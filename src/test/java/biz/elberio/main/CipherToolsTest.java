package biz.elberio.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.elberio.AgentRun;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AuthCipher and DBCipher run as a user runs them, in a folder holding a copy of conf/: the first
 * run encrypts and changes nothing else, the second one changes nothing.
 */
public class CipherToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs tool twice in a copy of conf/: the first run sets flag to 1 and, for each pair of
	 * keyAndPrinted (a key, a pattern of the line printed for it), gives the key the printed value,
	 * leaving every other line of file as it was; the second run changes nothing.
	 */
	private void encryptsOnce(String tool, String file, String flag, String done, String... keyAndPrinted) throws Exception {
		AgentRun dir = new AgentRun(tmp.newFolder("ata"));
		File conf = new File(dir.dir, "conf/" + file);
		// waitFor returns false if the tool has not ended within 60 s.
		assertTrue(dir.java(tool).waitFor(60, TimeUnit.SECONDS));
		String out = dir.output();
		assertTrue(out, out.contains(done));
		Properties after = dir.conf(file);
		assertEquals("1", after.getProperty(flag));
		// The flag is expected to change along with the encrypted keys.
		List<String> changed = new ArrayList<String>(Arrays.asList(flag));
		for (int i = 0; i < keyAndPrinted.length; i += 2) {
			Matcher m = Pattern.compile(keyAndPrinted[i + 1]).matcher(out);
			assertTrue(keyAndPrinted[i + 1], m.find());
			assertEquals(m.group(1), after.getProperty(keyAndPrinted[i]));
			changed.add(keyAndPrinted[i]);
		}
		// The baseline is the project's conf file, from which AgentRun copied the folder's file.
		List<String> before = Files.readAllLines(new File("conf", file).toPath(), StandardCharsets.UTF_8);
		List<String> lines = Files.readAllLines(conf.toPath(), StandardCharsets.UTF_8);
		// Lines are compared by position, so the tool may neither add nor remove lines.
		assertEquals(before.size(), lines.size());
		for (int i = 0; i < before.size(); i++) {
			// The key is the text before the first "=". A comment or blank line yields a key that
			// is not in changed, so that line must stay as it was.
			String key = before.get(i).split("=")[0].trim();
			assertEquals(before.get(i), changed.contains(key), !before.get(i).equals(lines.get(i)));
		}

		byte[] encrypted = Files.readAllBytes(conf.toPath());
		assertTrue(dir.java(tool).waitFor(60, TimeUnit.SECONDS));
		// ata.out is appended to, so this takes only the second run's output.
		assertEquals("Already Encrypted.", dir.output().substring(out.length()).trim());
		assertArrayEquals(encrypted, Files.readAllBytes(conf.toPath()));
	}

	@Test
	public void authCipherEncryptsTheIdAndPasswordOnce() throws Exception {
		encryptsOnce("biz.elberio.main.AuthCipher", "ata.cf", "auth.encrypted", "Authentication information has been successfully encrypted",
				"auth.id", "Authentication id has encrypted to (\\S+)", "auth.password", "Authentication password has encrypted to (\\S+)");
	}

	@Test
	public void dbCipherEncryptsTheDatabaseUserAndPasswordOnce() throws Exception {
		encryptsOnce("biz.elberio.main.DBCipher", "db.cf", "db.encrypted", "Database information has been successfully encrypted",
				"db0.user", "db0.user has encrypted to db0.user = (\\S+)", "db0.password", "db0.password has encrypted to db0.password = (\\S+)");
	}
}
