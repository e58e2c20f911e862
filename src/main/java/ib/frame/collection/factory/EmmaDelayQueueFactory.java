/*
 * One fault queue is built at class load and every getInstance call returns it, so all threads
 * share it.
 */
package ib.frame.collection.factory;

import ib.frame.collection.FaultDelayed;
import ib.frame.collection.IBDelayQueue;

/**
 * The process-wide fault queue.
 */
public class EmmaDelayQueueFactory {

	private static final IBDelayQueue<FaultDelayed> instance = new IBDelayQueue<FaultDelayed>();

	public static IBDelayQueue<FaultDelayed> getInstance() {
		return instance;
	}
}
