package ib.frame.daemon;

import ib.frame.exception.IBException;
import ib.frame.exception.SysException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts a daemon in this process, or stops the one running from the same working folder.
 * <p>
 * startDaemon() listens on a loopback port and writes that port to the control file
 * <SimpleName>.ctl in the working folder. shutdownDaemon(), run from another process, reads the file
 * and sends a STOP line; the daemon then calls shutdown() once, removes the file and exits. A JVM
 * shutdown hook also calls shutdown() once.
 */
public class IBDaemonManager {
	static final Logger logger = LoggerFactory.getLogger(IBDaemonManager.class);

	private static final String STOP = "STOP";

	private static final Map<Class<? extends IBDaemon>, IBDaemonManager> managers = new HashMap<Class<? extends IBDaemon>, IBDaemonManager>();

	private final Class<? extends IBDaemon> daemonClass;
	/**
	 * Relative path, so the control file lives in the working folder, one per daemon class simple
	 * name.
	 */
	private final File ctlFile;
	private IBDaemon daemon = null;
	/**
	 * Guarded by the manager lock in shutdownOnce().
	 */
	private boolean stopped = false;

	private IBDaemonManager(Class<? extends IBDaemon> daemonClass) {
		this.daemonClass = daemonClass;
		this.ctlFile = new File(daemonClass.getSimpleName() + ".ctl");
	}

	public static synchronized IBDaemonManager getInstance(Class<? extends IBDaemon> daemonClass) {
		IBDaemonManager manager = managers.get(daemonClass);
		if (manager == null) {
			manager = new IBDaemonManager(daemonClass);
			managers.put(daemonClass, manager);
		}
		return manager;
	}

	/**
	 * Creates the daemon, opens the control port, then starts it, so that a stop also reaches a
	 * daemon whose start() is still running; returns once start() is done.
	 */
	public void startDaemon() throws IBException {
		try {
			// The daemon class needs a public no-argument constructor.
			daemon = daemonClass.newInstance();
		} catch (InstantiationException e) {
			throw new IBException(e.getMessage(), e);
		} catch (IllegalAccessException e) {
			throw new IBException(e.getMessage(), e);
		}

		// Registered before start(), so a JVM exit at any later point still runs shutdown() once.
		Runtime.getRuntime().addShutdownHook(new Thread("IBDaemonShutdownHook") {
			@Override
			public void run() {
				shutdownOnce();
			}
		});

		final ServerSocket server;
		try {
			// Port 0 picks a free port. The socket is loopback only, with a backlog of 1.
			server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
			FileWriter out = new FileWriter(ctlFile);
			try {
				out.write(server.getLocalPort() + "\n");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new SysException("daemon control port open fail: " + ctlFile.getPath(), e);
		}

		// Listening before start() lets a STOP arrive while start() runs.
		new Thread("IBDaemonListener") {
			@Override
			public void run() {
				listen(server);
			}
		}.start();

		boolean started = false;
		try {
			if (!daemon.start()) {
				throw new IBException("daemon start failed: " + daemonClass.getName());
			}
			started = true;
		} finally {
			// On a failed start, closing the socket ends the listener's loop, and the file is
			// removed so shutdownDaemon() finds no daemon.
			if (!started) {
				try {
					server.close();
				} catch (IOException e) {
				}
				ctlFile.delete();
			}
		}
		logger.info("daemon {} started, control port {}", daemonClass.getName(), server.getLocalPort());
	}

	/**
	 * Asks the daemon running from this working folder to stop, and waits until it has shut down.
	 */
	public void shutdownDaemon() throws SysException {
		int port;
		try {
			BufferedReader in = new BufferedReader(new FileReader(ctlFile));
			try {
				// An empty file gives a null line, which also reports no running daemon.
				port = Integer.parseInt(in.readLine().trim());
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new SysException("no running daemon: " + ctlFile.getPath() + " not readable", e);
		}

		Socket sock;
		try {
			sock = new Socket(InetAddress.getByName("127.0.0.1"), port);
		} catch (IOException e) {
			throw new SysException("no running daemon on port " + port, e);
		}
		try {
			OutputStream out = sock.getOutputStream();
			out.write((STOP + "\n").getBytes("US-ASCII"));
			out.flush();
			// the daemon closes the connection once shutdown() has returned
			InputStream in = sock.getInputStream();
			while (in.read() != -1) {
			}
		} catch (IOException e) {
			logger.debug("control connection closed: {}", e.getMessage());
		} finally {
			try {
				sock.close();
			} catch (IOException e) {
			}
		}
	}

	private void listen(ServerSocket server) {
		while (!server.isClosed()) {
			Socket sock = null;
			try {
				sock = server.accept();
				// a connection that sends nothing must not block the next one
				sock.setSoTimeout(5000);
				BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), "US-ASCII"));
				// Any other line, or a timeout, only closes this connection.
				if (STOP.equals(in.readLine())) {
					logger.info("stop request received for daemon {}", daemonClass.getName());
					shutdownOnce();
					// Closing here ends the client's wait in shutdownDaemon().
					sock.close();
					server.close();
					// The shutdown hook then runs, but shutdownOnce() returns at once.
					System.exit(0);
				}
			} catch (IOException e) {
				logger.error("daemon control connection fail", e);
			} finally {
				try {
					if (sock != null) sock.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private synchronized void shutdownOnce() {
		// A second caller, the hook after STOP or STOP after the hook, does nothing.
		if (stopped) {
			return;
		}
		stopped = true;
		daemon.shutdown();
		ctlFile.delete();
	}
}
