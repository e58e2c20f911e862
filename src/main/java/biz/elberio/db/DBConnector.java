/*
 * Opens a JDBC connection for a numbered database entry of db.cf. getConnection reads the driver,
 * URL, user and password for that index, may decrypt an auth id from ata.cf and use it to decrypt
 * the user and password, lets a DBS callback supply a replacement password, then loads the driver
 * and connects. The newest connection is kept in a field, so close() releases only that one.
 */
package biz.elberio.db;

import biz.elberio.callback.BIZCallbackManager;
import biz.elberio.callback.BIZDBSCallback;

import ib.frame.conf.BIZConfiguration;
import ib.frame.conf.ConfigurationException;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.ConvertUtil;
import ib.frame.util.StringUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.naming.Context;
import javax.sql.DataSource;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBConnector {
	static final Logger logger = LoggerFactory.getLogger(DBConnector.class);
	// Class variables
	private static BIZConfiguration dbConf = null;

	private Connection      conn     ;
	private String          driver   ;
	private String          url      ;
	private String          user     ;
	private String          password ;
	private boolean         encrypted;

	Context                 ic       ;	
	DataSource              ds       ;

	private boolean authEncrypted;
	
	
	protected BIZCallbackManager callbackManager = null;
	protected BIZDBSCallback     dbsCallback   	 = null;

	public DBConnector() {
		conn           = null;
		driver         = new String();
		url            = new String();
		user           = new String();
		password       = new String();
		encrypted      = false       ;
		
		ic             = null        ;
		ds             = null        ;

		authEncrypted  = false       ;
		
		// If the DBS callback cannot be obtained, the error is only logged and dbsCallback stays
		// null.
		callbackManager = BIZCallbackManager.getInstance();
		try {
			dbsCallback    = callbackManager.getDbsCallbackInstance();
		} catch (IBException e) {
			logger.error("reflection error["+dbsCallback+"]", e);
		}		
	}

	/**
	 * Keys are built from the index, so dbIndex 0 reads db0.driver, db0.url, db0.user and
	 * db0.password; a configuration or cipher failure is rethrown as DBException.
	 */
	public Connection getConnection(int dbIndex) throws SQLException, DBException {
		try {
			dbConf = BIZConfiguration.getInstance("db.cf");
			driver   = dbConf.get("db" + dbIndex + ".driver");
			url      = dbConf.get("db" + dbIndex + ".url"   );
			user     = dbConf.get("db" + dbIndex + ".user"  );
			password = dbConf.get("db" + dbIndex + ".password" );
			
			/*
				메모리에 상주하는 authID는 항상 복호화된 상태를 유지해야 한다.
				복호화 확인은 ata.cf에 encrypted=1로 되어 있으면 된다.
			*/
			BIZConfiguration ataConf = BIZConfiguration.getInstance("ata.cf");
			String authId = ataConf.get("auth.id");
			authEncrypted =  ataConf.get("auth.encrypted", "0").equals("1");
			if (authEncrypted) {
				String sk = "BIZTALK";
				sk = StringUtil.fillChar(sk, 32, 0, '0');
				
				IBSymmAESCipher aesCipher = new IBSymmAESCipher();
				aesCipher.init(false, sk.getBytes());
				
				// The stored auth id is Base64-decoded, AES-decrypted with a fixed key and
				// trimmed; if decryption fails, the message is printed and authId keeps its stored
				// text, which then feeds the database key below.
				byte[] unbase64AuthId = Base64.decode(authId);
				
				try {
					byte[] byteAuthId = aesCipher.doFinal(unbase64AuthId, 0);
					authId = new String(byteAuthId).trim();
				} catch (SysException e) {
					System.out.println("Exception occurred when encryping ata.cf, " + e.getMessage());
				}
			}
			
			String temp = StringUtil.nvl(dbConf.get("db.encrypted", "0"));
			encrypted = ConvertUtil.toBoolean(temp);
			if (encrypted) {
				// The credential key is the plain auth id plus a suffix, passed through
				// StringUtil.fillChar with length 32 and fill char '0', so the db.cf user and
				// password must have been encrypted under the same auth id.
				String sk = "" + authId + "_BIZTALK";
				sk = StringUtil.fillChar(sk, 32, 0, '0');
				
				IBSymmAESCipher aesCipher = new IBSymmAESCipher();
				aesCipher.init(false, sk.getBytes());
				
				byte[] unbase64User = Base64.decode(user);
				byte[] byteUser = aesCipher.doFinal(unbase64User, 0);
				user = new String(byteUser).trim();
				
				byte[] unbase64Pwd = Base64.decode(password);
				byte[] bytePwd = aesCipher.doFinal(unbase64Pwd, 0);
				password = new String(bytePwd).trim();
			}
			
		} catch (ConfigurationException e) {
			throw new DBException(e.getMessage(), e);
		} catch (SysException e) {
			throw new DBException(e.getMessage(), e);
		}
		
		// Loading the driver class lets older JDBC drivers register with DriverManager before the
		// connect call.
		try {
			Class.forName(driver);
		} catch (ClassNotFoundException e) {
			throw new DBException(e.getMessage(), e);
		}
		try {
			// A non-null password from the callback replaces the configured one; any exception
			// here is only logged and the configured password is used.
			if(callbackManager.getUseDbsCallback()) {
				String password2 = dbsCallback.getDBPassword(dbIndex, driver, url, user);
				if(password2 != null) password = password2;
			}
		} catch (Exception e) {
			logger.error("Exception occurred when processing DBSCallback getDBPassword()", e);
		}
		conn = DriverManager.getConnection(url, user, password);
		logger.info("New database connection is created, OK");

		// A null or already closed connection is reported as DBException rather than returned.
		if(conn != null && !conn.isClosed()) {
			return conn;
		} else {
			throw new DBException("DB Connection is not available!!!");
		}
	}

	/**
	 * Closing errors are logged, not thrown.
	 */
	public void close() {
		try {
			if (conn != null && !conn.isClosed()) {
				conn.close();
				conn = null;
				logger.info("DB connection is closed!");
			}
		} catch (Exception ex) {
			logger.error("Exception occurred when closing database connection", ex);
		}
	}

	/**
	 * Manual check: opens connection 0, closes it, and closes it again only if it still reports
	 * open.
	 */
	public static void main(String[] args) {
		try
		{
			DBConnector dbc = new DBConnector();
			Connection conn = dbc.getConnection(0);
			conn.close();
			System.out.println("conn is closed1!");
			if (conn != null && !conn.isClosed()) {
				conn.close();
				System.out.println("conn is closed2!");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
