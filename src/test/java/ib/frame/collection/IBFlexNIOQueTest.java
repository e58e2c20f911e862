/*
 * Exercises IBFlexNIOQue on a file in a temporary folder: FIFO order across a close and reopen,
 * the file going back to its empty length once drained, and recovery from a record left
 * half-written.
 */
package ib.frame.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IBFlexNIOQueTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void keepsFifoOrderAcrossReopen() throws Exception {
		String dir = tmp.getRoot().getPath();
		IBFlexNIOQue que = new IBFlexNIOQue(dir, "q");
		que.putToTail("a".getBytes(), 1);
		// Only the first 2 of the 3 bytes are stored, which is why "bb" comes back after the
		// reopen.
		que.putToTail("bbx".getBytes(), 2);
		que.putToTail("ccc".getBytes(), 3);
		assertEquals("a", new String(que.getFromHead(0)));
		que.close();

		que = new IBFlexNIOQue(dir, "q");
		// The entry taken before close stays taken; two remain after the reopen.
		assertEquals(2, que.getSizeByAsync());
		assertEquals("bb", new String(que.getFromHead(0)));
		assertEquals("ccc", new String(que.getFromHead(0)));
		assertNull(que.getFromHead(0));
		que.close();
	}

	@Test
	public void fileShrinksOnceDrained() throws Exception {
		IBFlexNIOQue que = new IBFlexNIOQue(tmp.getRoot().getPath(), "q");
		// The length of a fresh, empty queue file is the target that draining must return to.
		long empty = que.getFileLength();
		for (int i = 0; i < 100; i++) {
			que.putToTail(new byte[100], 100);
		}
		// A hundred 100-byte entries take more than 10000 bytes.
		assertTrue(que.getFileLength() > 10000);
		while (que.getFromHead(0) != null) {
		}
		assertEquals(empty, que.getFileLength());
		que.close();
	}

	@Test
	public void putCutOffByCrashIsDroppedOnReopen() throws Exception {
		String dir = tmp.getRoot().getPath();
		IBFlexNIOQue que = new IBFlexNIOQue(dir, "q");
		que.putToTail("a".getBytes(), 1);
		que.close();
		// a length with only part of its data, as left by a crash in the middle of putToTail
		FileOutputStream out = new FileOutputStream(new File(dir, "q.que"), true);
		out.write(new byte[] { 0, 0, 0, 9, 'x' });
		out.close();

		que = new IBFlexNIOQue(dir, "q");
		// A put after the reopen must land right after "a", with nothing in between.
		que.putToTail("b".getBytes(), 1);
		assertEquals("a", new String(que.getFromHead(0)));
		assertEquals("b", new String(que.getFromHead(0)));
		assertNull(que.getFromHead(0));
		que.close();
	}
}
