package biz.elberio.callback;

import ib.frame.collection.IBRefObjectMO;

/**
 * The Interface IBMOTCallback.
 */
public interface BIZMOTCallback {

    /**
     * @param mo
     */
    public boolean doSmoTransform(IBRefObjectMO mo);

    /**
     * @param mo
     */
    public boolean doMmoTransform(IBRefObjectMO mo);

}
