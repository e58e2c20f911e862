/*
 * DelayQueue of Delayed items, used for the fault queue; adds nothing.
 */
package ib.frame.collection;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;

public class IBDelayQueue<E extends Delayed> extends DelayQueue<E> {
}
