package ib.frame.collection.factory;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.exception.SysException;

/**
 * One report queue per bridge id, file ./que/bridge_rpt_<bridgeId>.que.
 */
public class BridgeQueFactory {

	public static IBFlexNIOQue getBridgeReportQueInstance(String bridgeId) throws SysException {
		// E.g. bridge id B1 gives ./que/bridge_rpt_B1.que, kept in AtaQueFactory's shared map.
		return AtaQueFactory.getQue("bridge_rpt_" + bridgeId);
	}
}
