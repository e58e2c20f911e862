/*
 * Owns at most one HAServer. runHAServer creates the server and starts its worker, checkHAServer
 * starts the server when none exists or otherwise returns checkHAWorker's answer, and
 * shutdownHAServer stops the worker.
 */
package biz.elberio.threadfacade;

import biz.elberio.ha.HAServer;

import ib.frame.exception.IBException;

public class HAServerThreadFacade {
	private HAServer haServerInstance = null;
	
	
	public boolean runHAServer() throws IBException {
		
		if(haServerInstance == null) { 
			try {
				haServerInstance	= new HAServer();
				
				haServerInstance.startHAWorker();
			} catch (Exception e) {
				// Clearing the reference after a failed start lets a later run or check call try
				// again.
				haServerInstance = null;
				throw new IBException(e.getMessage(), e);
			}
		}
		
		return true;
	}
	
	public boolean checkHAServer() throws IBException { 
		if(haServerInstance == null) 
			return runHAServer();
		
		return haServerInstance.checkHAWorker();
	}
	
	/**
	 * The reference is kept after shutdown, so a later checkHAServer asks the stopped instance
	 * instead of creating a new one.
	 */
	public void shutdownHAServer() { 
		if (haServerInstance != null) { 
			haServerInstance.showdownHAWorker();
		}
	}
}
