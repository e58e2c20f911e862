/*
 * Stand-in for the remote auth server and relay server (RS), for tests and local runs only; not part
 * of the agent.
 * Start: java -cp "target/classes:target/test-classes:target/lib/*" stub.rs.RsServer [key=value ...]
 */
package stub.rs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;

import ib.frame.crypto.IBKeyPairGenerator;
import ib.frame.crypto.KeyUtil;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.pdu.emma.IBPduMtReportReq;
import ib.pdu.emma.IBPduPublicKeyRes;

/**
 * Both servers in one process: the auth server (public key, run info, key registration, block
 * info) and one relay server (MT send sessions "MTS", report sessions "MTR"). They share the
 * server key pair, the registered client public keys (key.dir/&lt;id&gt;_pub.der) and the reports
 * waiting for a report session.
 */
public class RsServer {

	/** result codes of the agent's auth and login replies */
	static final int OK = 1000;
	static final int NO_ID = 1001;
	static final int AUTH_FAIL = 1002;
	static final int PASSWORD_NOT_MATCH = 1004;

	private static final SecureRandom RANDOM = new SecureRandom();

	final Properties conf = new Properties();
	private final byte[] publicKey;
	private final PrivateKey privateKey;
	private final AtomicLong rsIdSeq = new AtomicLong();
	/** reports of the requests answered, for any report session to push */
	final LinkedBlockingDeque<IBPduMtReportReq> reports = new LinkedBlockingDeque<IBPduMtReportReq>();

	private ServerSocket authServer;
	private ServerSocket rsServer;
	private volatile boolean running = true;

	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		for (String arg : args) {
			int i = arg.indexOf('=');
			if (i > 0) {
				p.setProperty(arg.substring(0, i).trim(), arg.substring(i + 1).trim());
			}
		}
		new RsServer(p).start();
	}

	/**
	 * Settings (defaults in brackets): bind.host [127.0.0.1], advertise.ip [127.0.0.1] (the RS host
	 * in run info), auth.port [17101], rs.port [17102], client.id [ataclient], client.password
	 * [ataclient], key.dir [target/rs-stub], ban.file [stubs/rs/ataclient.block.20260101] (sent
	 * in every run info; empty sends none), session.mt [2], session.report [2], crypto.method
	 * [1000], crypto.keysize [16], report.code [1000]. Port 0 picks a free port.
	 */
	public RsServer(Properties settings) throws SysException, GeneralSecurityException {
		conf.setProperty("bind.host", "127.0.0.1");
		conf.setProperty("advertise.ip", "127.0.0.1");
		conf.setProperty("auth.port", "17101");
		conf.setProperty("rs.port", "17102");
		conf.setProperty("client.id", "ataclient");
		conf.setProperty("client.password", "ataclient");
		conf.setProperty("key.dir", "target/rs-stub");
		conf.setProperty("ban.file", "stubs/rs/ataclient.block.20260101");
		conf.setProperty("session.mt", "2");
		conf.setProperty("session.report", "2");
		conf.setProperty("crypto.method", "1000");
		conf.setProperty("crypto.keysize", "16");
		conf.setProperty("report.code", "1000");
		conf.putAll(settings);

		File pri = new File(conf.getProperty("key.dir"), "rs_pri.der");
		File pub = new File(conf.getProperty("key.dir"), "rs_pub.der");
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
		authServer = listen(new ServerSocket(Integer.parseInt(conf.getProperty("auth.port")), 50, bind), true);
		rsServer = listen(new ServerSocket(Integer.parseInt(conf.getProperty("rs.port")), 50, bind), false);
		log("listening on " + bind.getHostAddress() + ": auth " + getAuthPort() + ", rs " + getRsPort());
	}

	public void stop() {
		running = false;
		for (ServerSocket s : new ServerSocket[] { authServer, rsServer }) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	public int getAuthPort() {
		return authServer.getLocalPort();
	}

	public int getRsPort() {
		return rsServer.getLocalPort();
	}

	private ServerSocket listen(final ServerSocket server, final boolean auth) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (running) {
					try {
						final Socket s = server.accept();
						Thread session = new Thread(new Runnable() {
							public void run() {
								serve(auth, s);
							}
						}, (auth ? "auth-" : "rs-") + s.getPort());
						session.setDaemon(true);
						session.start();
					} catch (IOException e) {
						if (running) {
							log("accept fail: " + e);
						}
					}
				}
			}
		}, auth ? "auth-listener" : "rs-listener");
		t.start();
		return server;
	}

	private void serve(boolean auth, Socket s) {
		RsConn c = null;
		try {
			c = new RsConn(s);
			if (auth) {
				new AuthSession(this, c).run();
			} else {
				new RelaySession(this, c).run();
			}
		} catch (Exception e) {
			log("connection " + s.getPort() + " ends: " + e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/** The public key reply; the challenge it carries is kept on c. */
	IBPduPublicKeyRes publicKeyRes(RsConn c) {
		c.randomValue = RANDOM.nextInt(Integer.MAX_VALUE);
		c.serverTime = (int) (System.currentTimeMillis() / 1000);
		IBPduPublicKeyRes res = new IBPduPublicKeyRes();
		res.setPublicKey(publicKey);
		res.setRandomValue(c.randomValue);
		res.setServerTime(c.serverTime);
		return res;
	}

	/** Unwraps the session key encSK with the server private key and keys c with it. */
	void takeSK(RsConn c, byte[] encSK) throws IBException {
		try {
			c.setSK(rsa(Cipher.DECRYPT_MODE, privateKey, encSK));
		} catch (GeneralSecurityException e) {
			throw new SysException("session key unwrap fail: " + e, e);
		}
	}

	/**
	 * Checks the signed "id_random_time" against the challenge of c with the client public key
	 * (X.509 DER): OK, or AUTH_FAIL.
	 */
	int checkSignature(RsConn c, String clientId, byte[] signed, byte[] clientKey) {
		String expected = clientId + "_" + c.randomValue + "_" + c.serverTime;
		try {
			Key key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(clientKey));
			return Arrays.equals(expected.getBytes("UTF-8"), rsa(Cipher.DECRYPT_MODE, key, signed)) ? OK : AUTH_FAIL;
		} catch (Exception e) {
			return AUTH_FAIL;
		}
	}

	/** Checks the signature of a login or run info request with the key registered for the id. */
	int checkRegistered(RsConn c, String clientId, byte[] signed) {
		File key = registeredKey(clientId);
		if (!key.exists()) {
			return NO_ID;
		}
		try {
			return checkSignature(c, clientId, signed, KeyUtil.loadKeyFromDer(key.getPath()));
		} catch (SysException e) {
			return AUTH_FAIL;
		}
	}

	File registeredKey(String clientId) {
		return new File(conf.getProperty("key.dir"), clientId + "_pub.der");
	}

	private static byte[] rsa(int mode, Key key, byte[] in) throws GeneralSecurityException {
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(mode, key);
		return rsa.doFinal(in);
	}

	String nextRsId() {
		return String.format("RS%012d", rsIdSeq.incrementAndGet());
	}

	int getInt(String key) {
		return Integer.parseInt(conf.getProperty(key).trim());
	}

	static void log(String text) {
		System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " [rs " + Thread.currentThread().getName() + "] " + text);
	}
}
