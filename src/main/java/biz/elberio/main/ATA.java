/*
 * Entry point for the ATA daemon process. main first requires a file named log4j.properties in
 * ./conf and configures log4j from it, exiting with status 1 if it is absent. It then acts on the
 * first argument: "-stop" shuts the daemon down, "-version" prints the version banner, and
 * anything else (or no argument) registers the security provider and starts the daemon. The daemon
 * is driven through the IBDaemonManager obtained for StartupDaemon. The public static flags are
 * process-wide switches for other code to read and set.
 */
package biz.elberio.main;

import biz.elberio.daemon.StartupDaemon;

import ib.frame.crypto.ProviderUtil;
import ib.frame.daemon.IBDaemonManager;
import ib.frame.exception.SysException;

import java.io.File;
import java.util.regex.Pattern;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ATA {
	
	static final Logger logger = LoggerFactory.getLogger(ATA.class);	
	
	// ATA DAEMON을 동작하게 하는 값.
	static public boolean isShutdown = false;
	
	// ATA WORK 의 일시정지를 위한 값 
	static public boolean doWork = false;
	
	// BIZGW 정보전송 서비스가 동작할 때 true
	static public boolean BGMS_GW_WORK = false;
	
	// ATA DAEMON MANAGER 
	private IBDaemonManager daemonManager = null;
	
	/**
	 * Any exception during start-up is logged, isShutdown is set, and the process exits with
	 * status -1, so callers see a failed start.
	 */
	public void startupDaemon() {
		
		logger.debug("ATA daemon started.");

		try {
			
			// security provider
			ProviderUtil.addProvider();			

			// Daemon 객체 생성
			daemonManager = IBDaemonManager
					.getInstance(StartupDaemon.class);

			// daemon 구동
			daemonManager.startDaemon();

		} catch (Exception ex) {

			logger.error("Exception occurred when ATA starting...", ex);
			ATA.isShutdown = true;
			System.exit(-1);
		}
	}
	
	/**
	 * The manager is looked up again rather than reusing the field, because a "-stop" run creates
	 * a fresh ATA whose daemonManager is still null. Failures are only logged.
	 */
	public void shutdownDaemon() {
	
		// Daemon 객체 생성
		try {
			daemonManager = IBDaemonManager
					.getInstance(StartupDaemon.class);
			// Daemon shutdown
			daemonManager.shutdownDaemon();
			
		} catch (SysException ignore) {
			logger.error("SysException occurred when ATA shutdown calling...", ignore);
		} catch (Exception ex) {
			logger.error("Exception occurred when ATA shutdown calling...", ex);
		}
	}

	public void version() {
		System.out.println("  ATA Version 3.3.2 (built Mon. JUL 17 12:00:00 KST 2023) ");
		System.out.println("  ExampleCo Corporation. ");
	}
	
	public static void main(String[] args) {
	
		ATA emma = new ATA();
		File dir = new File ("./conf");
		File[] files = dir.listFiles();
		Pattern pattern = Pattern.compile("log4j.properties");
		boolean isPropertiesFile = false;
		// listFiles returns null when ./conf is missing or not a directory; isPropertiesFile then
		// stays false and the process exits with status 1.
		if (files != null) {
			for (File file : files) {
			    // matches() requires the whole file name to match the pattern, not just contain
			    // it.
			    if (pattern.matcher(file.getName()).matches()) {
			        isPropertiesFile = true;
			    }
			}
		}
		
		if (isPropertiesFile) {
            PropertyConfigurator.configure("conf/log4j.properties");
		} else {
            System.out.println("log4j.properties is not exist ... retry.");
            System.exit(1);
		}
		
		if (args.length > 0 && args[0].equals("-stop")) {
			emma.shutdownDaemon();
		} else if (args.length > 0 && args[0].equals("-version")) {
			emma.version();
		}else {
			ProviderUtil.addProvider();
			
			emma.startupDaemon();
		}
	}
	
}
