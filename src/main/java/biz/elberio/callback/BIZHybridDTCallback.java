package biz.elberio.callback;

import ib.frame.collection.IBRefObject;

/**
 * The Interface IBHybridDTCallback. MMT TRANSFORM 콜백
 */
public interface BIZHybridDTCallback {

    /**
     * Called with the MMT row reference; the boolean reports the outcome of the transform.
     */
    public boolean doMmtTransform(IBRefObject ref);

}
