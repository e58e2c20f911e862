/*
 * Runs the ATA controller as a daemon: start() creates an AtaController, initializes it and starts
 * it unless it is already alive; shutdown() expects start() to have run, and raises ATA.isShutdown
 * before stopping the controller.
 */
package biz.elberio.daemon;

import biz.elberio.controller.AtaController;
import biz.elberio.main.ATA;

import ib.frame.daemon.IBDaemon;
import ib.frame.exception.IBException;
import ib.frame.util.ThreadUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtaDaemon implements IBDaemon {
	static final Logger logger = LoggerFactory.getLogger(AtaDaemon.class);
	
	private AtaController ataMain = null;
	
	public AtaDaemon()
	{
	}
	@Override public boolean start() throws IBException
	{
		ataMain = new AtaController();
		
		ataMain.init(null);
		if (!ataMain.isAlive()) ataMain.start();
		
		logger.info("ATA daemon started.");
		
		return true;
	}
	
	@Override public boolean shutdown() {
		logger.error("ATA daemon will be terminated immediately. please wait...");
		
		ATA.isShutdown = true;
		// The one-second pause lets code that polls the flag stop before the controller is
		// interrupted.
		ThreadUtil.sleep(1000L);
		ataMain.interrupt();
		ataMain.shutdown();

		logger.error("ATA daemon is normally terminated.");
		
		return true;
	}
}
