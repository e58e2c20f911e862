/*
 * Maps queue names to IBFlexNIOQue objects: the public getters build a name from a kind and the DB
 * index, and getQue creates the queue on its first request and calls open() on each later one, all
 * under the class lock so two threads never build two objects for one file.
 */
package ib.frame.collection.factory;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.exception.SysException;

import java.util.HashMap;
import java.util.Map;

/**
 * One queue per kind and DB index, shared by every caller in the process. The files are
 * ./que/<kind>_<dbIndex>.que; a queue that was closed is opened again when it is fetched.
 */
public class AtaQueFactory {

	static final String QUE_DIR = "./que";

	/**
	 * Keyed by the full queue name, e.g. mms_mt_fast_2; entries are never removed.
	 */
	private static final Map<String, IBFlexNIOQue> queMap = new HashMap<String, IBFlexNIOQue>();

	static synchronized IBFlexNIOQue getQue(String queName) throws SysException {
		IBFlexNIOQue que = queMap.get(queName);
		if (que == null) {
			// The constructor opens the file; if it throws, nothing is stored and the next call
			// tries again.
			que = new IBFlexNIOQue(QUE_DIR, queName);
			queMap.put(queName, que);
		} else {
			que.open();
		}
		return que;
	}

	public static IBFlexNIOQue getMtRptQueInstance(int dbIndex) throws SysException {
		return getQue("mt_rpt_" + dbIndex);
	}

	public static IBFlexNIOQue getSmsMtSlowQueInstance(int dbIndex) throws SysException {
		return getQue("sms_mt_slow_" + dbIndex);
	}

	public static IBFlexNIOQue getSmsMtFastQueInstance(int dbIndex) throws SysException {
		return getQue("sms_mt_fast_" + dbIndex);
	}

	public static IBFlexNIOQue getSmsMtRealQueInstance(int dbIndex) throws SysException {
		return getQue("sms_mt_real_" + dbIndex);
	}

	public static IBFlexNIOQue getMmsMtSlowQueInstance(int dbIndex) throws SysException {
		return getQue("mms_mt_slow_" + dbIndex);
	}

	public static IBFlexNIOQue getMmsMtFastQueInstance(int dbIndex) throws SysException {
		return getQue("mms_mt_fast_" + dbIndex);
	}

	public static IBFlexNIOQue getMmsMtRealQueInstance(int dbIndex) throws SysException {
		return getQue("mms_mt_real_" + dbIndex);
	}
}
