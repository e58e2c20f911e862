/*
 * Boots the ATA daemon: the constructor loads the ata.cf configuration, start() loads AtaDaemon by
 * class name, creates it through its no-argument constructor and starts it, and shutdown()
 * forwards to that instance.
 */
package biz.elberio.daemon;

import ib.frame.conf.BIZConfiguration;
import ib.frame.daemon.IBDaemon;
import ib.frame.exception.IBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartupDaemon implements IBDaemon {
		static final Logger logger = LoggerFactory.getLogger(StartupDaemon.class);
		
		private IBDaemon    ataInstance = null;
		private BIZConfiguration ataConf      = null;
		
		
		public StartupDaemon() throws IBException {
			init();
		}
		private void init() throws IBException {
			ataConf = BIZConfiguration.getInstance("ata.cf");
		}
		@Override public boolean start() throws IBException {
			startAta();
			return true;
		}
		@Override public boolean shutdown() {
			shutdownAta();
			return true;
		}
		private void startAta() throws IBException {
			Class<?> ataDaemonClass = null;
			
			try {
				ataDaemonClass = Class.forName("biz.elberio.daemon.AtaDaemon");

				// Class.newInstance needs an accessible no-argument constructor; each reflective
				// failure caught below is rethrown as IBException with its cause kept.
				ataInstance = (IBDaemon)ataDaemonClass.newInstance();
				ataInstance.start();

				return;
			} catch (ClassNotFoundException e) {
				throw new IBException(e.getMessage(), e);
			} catch (InstantiationException e) {
				throw new IBException(e.getMessage(), e);
			} catch (IllegalAccessException e) {
				throw new IBException(e.getMessage(), e);
			}
		}
		/**
		 * If start() never created an instance, shutdown does nothing.
		 */
		private void shutdownAta() {
			if (ataInstance != null)
				ataInstance.shutdown();
		}

	}
