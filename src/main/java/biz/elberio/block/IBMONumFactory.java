/*
 * Creates an IBMONumHashMap on first call and returns the stored one afterwards.
 */
package biz.elberio.block;

import ib.frame.exception.SysException;

public class IBMONumFactory {

	private static IBMONumHashMap moNum = null;
	
	public static IBMONumHashMap getInstance() throws SysException {
		if(moNum == null) {
			synchronized (IBMONumHashMap.class) {
				moNum = new IBMONumHashMap();
			}
		}
		
		return moNum;
	}
}
