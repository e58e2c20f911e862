/*
 * Checks that AtaQueFactory hands back the same IBFlexNIOQue object after it was closed, and that
 * the reopened object still yields the entry put before the close.
 */
package ib.frame.collection.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import ib.frame.collection.IBFlexNIOQue;

import java.io.File;

import org.junit.Test;

public class AtaQueFactoryTest {

	@Test
	public void closedQueueIsReopenedAsSameInstance() throws Exception {
		IBFlexNIOQue que = AtaQueFactory.getMtRptQueInstance(9999);
		File file = new File(AtaQueFactory.QUE_DIR, que.getQueName() + ".que");
		try {
			que.putToTail("a".getBytes(), 1);
			que.close();
			IBFlexNIOQue again = AtaQueFactory.getMtRptQueInstance(9999);
			assertSame(que, again);
			assertEquals("a", new String(que.getFromHead(0)));
			que.close();
		} finally {
			// Deleting the directory succeeds only if it is empty.
			file.delete();
			file.getParentFile().delete();
		}
	}
}
