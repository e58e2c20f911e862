package biz.elberio.callback;

import ib.frame.collection.IBRefObject;

/**
 * The Interface IBMTTCallback. 전송테이블 TRANSFORM 콜백
 */
public interface BIZMTTCallback {

    /**
     * Each method takes the row reference for its own table type and returns a boolean outcome.
     */
    public boolean doSmtTransform(IBRefObject ref);

    public boolean doMmtTransform(IBRefObject ref);

}
