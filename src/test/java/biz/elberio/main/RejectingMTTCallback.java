package biz.elberio.main;

import biz.elberio.callback.BIZMTTCallback;

import ib.frame.collection.IBRefObject;

/**
 * A customer's transform callback, for RsPathJobsTest: it refuses a message whose content is
 * "rejected" and passes every other one unchanged.
 */
public class RejectingMTTCallback implements BIZMTTCallback {

	public boolean doSmtTransform(IBRefObject ref) {
		// Returning false refuses the message. A null content is passed.
		return !"rejected".equals(ref.getContent());
	}

	public boolean doMmtTransform(IBRefObject ref) {
		return true;
	}
}
