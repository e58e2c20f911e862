/*
 * Decides whether this node should work by probing the primary's listening socket over TCP.
 * Callers call startHAWorker first, because checkHAWorker dereferences the worker it creates. On
 * the primary, startHAWorker binds the listening socket once, then starts a daemon thread that
 * accepts and drops connections. On the standby, that thread connects on each interval and flips
 * the shared ATA.doWork flag. checkHAWorker restarts a dead thread unless showdownHAWorker has set
 * isShutdown, which also stops both loops.
 */
package biz.elberio.ha;

import biz.elberio.main.ATA;

import ib.frame.conf.BIZConfiguration;
import ib.frame.conf.ConfigurationException;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Active-standby between two nodes (ha.mode = active-standby). Both nodes name the primary's
 * address in ha.address = host:port. The primary (ha.status = primary) listens there and keeps
 * working. The standby tries to connect every retry.interval and works (ATA.doWork) only while the
 * primary can't be reached.
 */
public class HAServer {
	static final Logger logger = LoggerFactory.getLogger(HAServer.class);

	private final boolean isPrimary;
	private final String host;
	private final int port;
	private final int checkInterval;		// ms

	private ServerSocket server = null;
	private Thread worker = null;
	private volatile boolean isShutdown = false;

	public HAServer() throws IBException {
		// A missing ha.status counts as primary; retry.interval is in seconds, so the default 10
		// gives a 10000 ms check interval.
		this(getAtaConf().get("ha.status", "primary").trim().equalsIgnoreCase("primary")
				, getAtaConf().get("ha.address"), getAtaConf().getInt("retry.interval", 10) * 1000);
	}

	HAServer(boolean isPrimary, String address, int checkInterval) throws IBException {
		// Without a colon the address cannot be split, so it fails as a configuration error; a
		// non-numeric port still throws NumberFormatException from parseInt.
		if (address == null || address.lastIndexOf(':') < 0) {
			throw new ConfigurationException("ha.address = host:port is needed in ata.cf for ha.mode = active-standby", null);
		}
		this.isPrimary = isPrimary;
		this.host = address.substring(0, address.lastIndexOf(':')).trim();
		this.port = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1).trim());
		this.checkInterval = checkInterval;
	}

	private static BIZConfiguration getAtaConf() throws ConfigurationException {
		return BIZConfiguration.getInstance("ata.cf");
	}

	public void startHAWorker() throws IBException {
		// The null check lets a restart from checkHAWorker reuse the bound socket instead of
		// binding the port a second time.
		if (isPrimary && server == null) {
			try {
				server = new ServerSocket(port, 50, InetAddress.getByName(host));
			} catch (IOException e) {
				throw new NetException("HA primary can not listen on " + host + ":" + port + ", " + e.getMessage());
			}
			logger.info("HA primary listens on {}:{}", host, port);
		}
		worker = new Thread("HAServer") {
			@Override
			public void run() {
				if (isPrimary) {
					answerStandby();
				} else {
					watchPrimary();
				}
			}
		};
		worker.setDaemon(true);
		worker.start();
	}

	/** Starts the worker again if it has stopped; true while it runs. */
	public boolean checkHAWorker() throws IBException {
		if (!isShutdown && !worker.isAlive()) {
			logger.error("HAServer is not alived, now recreate");
			startHAWorker();
		}
		return worker.isAlive();
	}

	public void showdownHAWorker() {
		isShutdown = true;
		if (worker != null) worker.interrupt();
		try {
			// Closing the socket makes a blocked accept throw, so answerStandby leaves its loop;
			// its error log is skipped because isShutdown is already set.
			if (server != null) server.close();
		} catch (IOException e) {
		}
		logger.info("showdown is ok.");
	}

	// primary: every connection only shows that the primary is up
	private void answerStandby() {
		while (!isShutdown) {
			try {
				server.accept().close();
			} catch (IOException e) {
				if (!isShutdown) logger.error("IOException occurred when accepting the standby.", e);
			}
		}
	}

	// standby: work while the primary does not answer
	private void watchPrimary() {
		while (!isShutdown) {
			boolean primaryAlive = isPrimaryAlive();
			// Only a change is acted on: alive=true with doWork=true sets doWork false and logs
			// once; later equal probes change nothing.
			if (ATA.doWork == primaryAlive) {
				ATA.doWork = !primaryAlive;
				logger.info(primaryAlive ? "HA primary {}:{} is alive, this standby stops working."
						: "HA primary {}:{} does not answer, this standby works.", host, port);
			}
			try {
				Thread.sleep(checkInterval);
			} catch (InterruptedException e) {
				// The interrupt from showdownHAWorker ends the wait at once instead of after a
				// full interval.
				break;
			}
		}
	}

	private boolean isPrimaryAlive() {
		Socket sock = new Socket();
		try {
			// The connect timeout equals the interval, so a primary that does not answer can
			// stretch one cycle to about twice checkInterval.
			sock.connect(new InetSocketAddress(host, port), checkInterval);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				sock.close();
			} catch (IOException e) {
			}
		}
	}
}
