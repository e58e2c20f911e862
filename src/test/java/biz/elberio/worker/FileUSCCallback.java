package biz.elberio.worker;

import biz.elberio.callback.BIZUSCCallback;

import java.io.FileWriter;
import java.io.IOException;

/**
 * A customer's user scheduler callback, for SchedulerJobsTest: each call adds a line
 * "dbIndex dbCount time-in-ms" to usc-calls.txt in the working folder.
 */
public class FileUSCCallback implements BIZUSCCallback {

	public void run(int nUscProcessedCnt, int nRemainUscCnt) {
		try {
			// Opened in append mode on each call, so lines from every call collect in one file,
			// relative to the working folder.
			FileWriter out = new FileWriter("usc-calls.txt", true);
			out.write(nUscProcessedCnt + " " + nRemainUscCnt + " " + System.currentTimeMillis() + "\n");
			out.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
