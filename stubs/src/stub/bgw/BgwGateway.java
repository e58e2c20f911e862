/*
 * Stand-in for the remote BGW gateway, for tests and local runs only; not part of the agent.
 * Start: java -cp "target/classes:target/test-classes:target/lib/*" stub.bgw.BgwGateway [key=value ...]
 */
package stub.bgw;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;

import org.bouncycastle.util.encoders.Base64;

import com.sun.net.httpserver.HttpServer;

import ib.frame.crypto.IBKeyPairGenerator;
import ib.frame.crypto.KeyUtil;
import ib.frame.exception.SysException;

/**
 * The gateway: its settings, its RSA key pair, the three TCP listeners (auth, message, report),
 * the HTTP upload server and the reports waiting for each bsid's report connection.
 */
public class BgwGateway {

	final Properties conf = new Properties();
	final String advertiseIp;
	/** gateway public key, X.509 DER, sent in 1010 */
	final byte[] publicKey;
	private final PrivateKey privateKey;
	private final AtomicLong rsIdSeq = new AtomicLong();
	private final Map<String, LinkedBlockingDeque<BgwReportPort.Report>> reports = new ConcurrentHashMap<String, LinkedBlockingDeque<BgwReportPort.Report>>();

	private ServerSocket authServer;
	ServerSocket msgServer;
	ServerSocket reportServer;
	private HttpServer uploadServer;
	private volatile boolean running = true;

	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		for (String arg : args) {
			int i = arg.indexOf('=');
			if (i > 0) {
				p.setProperty(arg.substring(0, i).trim(), arg.substring(i + 1).trim());
			}
		}
		new BgwGateway(p).start();
	}

	/**
	 * Settings (defaults in brackets): bind.host [127.0.0.1], advertise.ip [127.0.0.1], auth.port [17001],
	 * msg.port [17002], report.port [17003], upload.port [14415], key.dir [target/bgw-stub],
	 * upload.dir [target/bgw-stub/uploads]. Port 0 picks a free port.
	 */
	public BgwGateway(Properties settings) throws SysException, GeneralSecurityException {
		conf.setProperty("bind.host", "127.0.0.1");
		conf.setProperty("advertise.ip", "127.0.0.1");
		conf.setProperty("auth.port", "17001");
		conf.setProperty("msg.port", "17002");
		conf.setProperty("report.port", "17003");
		conf.setProperty("upload.port", "14415");
		conf.setProperty("key.dir", "target/bgw-stub");
		conf.setProperty("upload.dir", "target/bgw-stub/uploads");
		conf.putAll(settings);
		advertiseIp = conf.getProperty("advertise.ip");

		// the key pair is kept: the agent authenticates once and re-sends the same encSK on every reconnect
		File pri = new File(conf.getProperty("key.dir"), "gw_pri.der");
		File pub = new File(conf.getProperty("key.dir"), "gw_pub.der");
		if (!pri.exists() || !pub.exists()) {
			IBKeyPairGenerator gen = new IBKeyPairGenerator();
			gen.generateKeyPair();
			KeyUtil.saveBuf(pri.getPath(), gen.getPrivate());
			KeyUtil.saveBuf(pub.getPath(), gen.getPublic());
		}
		publicKey = KeyUtil.loadKeyFromDer(pub.getPath());
		privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(KeyUtil.loadKeyFromDer(pri.getPath())));
	}

	public void start() throws IOException {
		InetAddress bind = InetAddress.getByName(conf.getProperty("bind.host"));
		authServer = listen(bind, "auth.port", "auth");
		msgServer = listen(bind, "msg.port", "msg");
		reportServer = listen(bind, "report.port", "report");
		uploadServer = HttpServer.create(new InetSocketAddress(bind, Integer.parseInt(conf.getProperty("upload.port"))), 0);
		BgwUpload upload = new BgwUpload(new File(conf.getProperty("upload.dir")));
		uploadServer.createContext("/uploads", upload);
		uploadServer.createContext("/rcsUploads", upload);
		uploadServer.start();
		log("listening on " + bind.getHostAddress() + ": auth " + authServer.getLocalPort() + ", msg " + msgServer.getLocalPort()
				+ ", report " + reportServer.getLocalPort() + ", upload " + uploadServer.getAddress().getPort());
	}

	public void stop() {
		running = false;
		for (ServerSocket s : new ServerSocket[] { authServer, msgServer, reportServer }) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
		uploadServer.stop(0);
	}

	public int getAuthPort() {
		return authServer.getLocalPort();
	}

	public int getUploadPort() {
		return uploadServer.getAddress().getPort();
	}

	private ServerSocket listen(InetAddress bind, String portKey, final String kind) throws IOException {
		final ServerSocket server = new ServerSocket(Integer.parseInt(conf.getProperty(portKey)), 50, bind);
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (running) {
					try {
						final Socket s = server.accept();
						Thread session = new Thread(new Runnable() {
							public void run() {
								serve(kind, s);
							}
						}, kind + "-" + s.getPort());
						session.setDaemon(true);
						session.start();
					} catch (IOException e) {
						if (running) {
							log(kind + " accept fail: " + e);
						}
					}
				}
			}
		}, kind + "-listener");
		t.start();
		return server;
	}

	private void serve(String kind, Socket s) {
		BgwConn c = null;
		try {
			c = new BgwConn(s);
			if (kind.equals("auth")) {
				new BgwAuthPort(this, c).run();
			} else if (kind.equals("msg")) {
				new BgwMsgPort(this, c).run();
			} else {
				new BgwReportPort(this, c).run();
			}
		} catch (Exception e) {
			log(kind + " connection " + s.getPort() + " ends: " + e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Recovers the session key from symKey "Base64(RSA(gateway public key, SK))|keySize".
	 */
	byte[] recoverSK(String symKey) throws GeneralSecurityException {
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, privateKey);
		return rsa.doFinal(Base64.decode(symKey.substring(0, symKey.lastIndexOf('|'))));
	}

	String nextRsId() {
		return String.format("R%012d", rsIdSeq.incrementAndGet());
	}

	/** reports waiting for a report connection of this bsid */
	LinkedBlockingDeque<BgwReportPort.Report> reportsOf(String bsid) {
		String key = String.valueOf(bsid);
		reports.putIfAbsent(key, new LinkedBlockingDeque<BgwReportPort.Report>());
		return reports.get(key);
	}

	static void log(String text) {
		System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " [bgw " + Thread.currentThread().getName() + "] " + text);
	}
}
