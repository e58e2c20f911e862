/*
 * Hands out one cached JDBC connection per numeric database index and builds it lazily from db.cf
 * settings. getConnection first looks in connList, and only when the slot is missing, null or
 * closed does it build a new connection. It reads db<N>.driver, url, user, password and type, can
 * decrypt the credentials with a key derived from an id in ata.cf, and lets a registered DBS
 * callback replace the password. It then opens the connection through DriverManager. The driver,
 * url, user, password, type and encryption flags are shared statics that are overwritten each time
 * a connection is built. close shuts a cached connection but leaves it in its slot, so the next
 * getConnection sees it closed and rebuilds it.
 */
package biz.elberio.db;

import biz.elberio.callback.BIZCallbackManager;
import biz.elberio.callback.BIZDBSCallback;

import ib.frame.conf.BIZConfiguration;
import ib.frame.conf.ConfigurationException;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.exception.DBException;
import ib.frame.exception.SysException;
import ib.frame.util.ConvertUtil;
import ib.frame.util.StringUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.naming.Context;
import javax.sql.DataSource;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GDBConnector
{
	final static transient Logger logger = LoggerFactory.getLogger(GDBConnector.class);
	// multiple connection
	private static BIZConfiguration dbConf = null;
	/**
	 * Slot i holds the connection for db index i. Gaps left below a higher index hold null, and
	 * getConnection treats them as empty slots.
	 */
	private static ArrayList<Connection> connList = new ArrayList<Connection>();
	
	private static String driver	= new String();
	private static String url 	= new String();
	private static String user 	= new String();
	private static String password 	= new String();
	/**
	 * Holds the type of whichever index was connected most recently, and 1 until the first
	 * connection is built, so getType reports that value rather than a per-index one.
	 */
	private static int type = 1;

	private static boolean encrypted = false;
	private static boolean authEncrypted = false;
	
	// get Database Type
	public static int getType()
	{
		return type;
	}
	
	Context ic		= null;
	DataSource ds	= null;
	
	public static synchronized Connection getConnection(int dbIndex) throws SQLException, DBException
	{
		Connection conn = null;
		// Held together with the class lock taken by the synchronized method. close takes the same
		// Connection.class lock around conn.close().
		synchronized(Connection.class)
		{
			try
			{
				// An index past the end of the list throws here, and the catch turns that into an
				// empty slot.
				conn = connList.get(dbIndex);
			}
			catch (Exception e)
			{
				conn = null;
			}
			if (conn == null || conn.isClosed())
			{
				try
				{
									
					dbConf = BIZConfiguration.getInstance("db.cf");
					driver		= dbConf.get("db" + dbIndex + ".driver");
					url 		= dbConf.get("db" + dbIndex + ".url");
					user 		= dbConf.get("db" + dbIndex + ".user");
					password 	= dbConf.get("db" + dbIndex + ".password");
					type		= dbConf.getInt("db" + dbIndex + ".type");
				
					BIZConfiguration ataConf = BIZConfiguration.getInstance("ata.cf");
					
					// check ata.cf (auth.id)
					String authId = ataConf.get("auth.id");
					
					// Only the exact value "1" turns on auth id decryption. Any other value, or a
					// missing key, leaves authId as read.
					authEncrypted  = ataConf.get("auth.encrypted", "0").equals("1");
					
					// decryption
					if (authEncrypted)
					{
						String sk = "BIZTALK";
						sk = StringUtil.fillChar(sk, 32, 0, '0');
						IBSymmAESCipher aesCipher = new IBSymmAESCipher();	
						aesCipher.init(false, sk.getBytes());
						// authId
						byte[] unbase64AuthId = Base64.decode(authId);
						try {
							byte[] byteAuthId = aesCipher.doFinal(unbase64AuthId,0);
							// trim removes padding left in the decrypted bytes.
							authId = new String(byteAuthId).trim();
						}
						catch(SysException se) {
							// On failure the error is only printed, and authId keeps its Base64
							// text, which then feeds the credential key below.
							System.out.println("Exception occurred when encryping ata.cf, " + se.getMessage());
						}
					}
						
					// check db.cf (encryption)
					// (authId + "_" + sk)
					String temp = StringUtil.nvl(dbConf.get("db.encrypted", "0"));
					encrypted = ConvertUtil.toBoolean(temp);					
					
					// decryption DB
					if (encrypted)
					{
						// key (authId + "_" + sk)
						String sk = authId + "_" + "BIZTALK";
						// The user and password key depends on the decrypted auth id, so this
						// block has to run after the ata.cf step.
						sk = StringUtil.fillChar(sk, 32, 0, '0');
						IBSymmAESCipher aesCipher = new IBSymmAESCipher();	
						aesCipher.init(false, sk.getBytes());
						// user
						byte[] unbase64User = Base64.decode(user);
						byte[] byteUser = aesCipher.doFinal(unbase64User,0);
						user = new String(byteUser).trim(); 
						// password
						byte[] unbase64Pwd = Base64.decode(password);
						byte[] bytePwd = aesCipher.doFinal(unbase64Pwd,0);
						password = new String(bytePwd).trim();
					}
				}
				catch (ConfigurationException e)
				{
					// Configuration and cipher failures both leave as DBException, and no
					// connection is attempted.
					throw new DBException(e.getMessage(), e);
				}
				catch (SysException e) {
					throw new DBException(e.getMessage(), e);
				}
				
				try {
	            	BIZCallbackManager callbackManager = BIZCallbackManager.getInstance();
	            	BIZDBSCallback dbsCallback = callbackManager.getDbsCallbackInstance();
	            	if (callbackManager.getUseDbsCallback()) {
	            		// A non-null password from the callback overrides the configured or
	            		// decrypted one. Any callback error is only logged, and the connection is
	            		// still attempted with the earlier password.
	            		String password2 = dbsCallback.getDBPassword(dbIndex, driver, url, user);
	            		if (password2 != null) {
	            			password = password2; 
	            		}
	            	}
	            } catch(Exception e) {
	            	logger.error("Exception occurred when processing DBSCallback getDBPassword()", e);
	            }
				
				try
				{
					// Every failure while loading the driver or connecting is rethrown as
					// DBException with the original as its cause.
					Class.forName(driver);
					conn = DriverManager.getConnection(url, user, password);
				}catch (ClassNotFoundException e)
				{
					throw new DBException(e.getMessage(), e);
				}catch (SQLException e){
					throw new DBException(e.getMessage(), e);
				}
				catch (Exception e) {
					throw new DBException(e.getMessage(), e);
				}
				if (conn == null || conn.isClosed())
				{
					throw new DBException("DB Connection is not available!!!");
				}

				logger.info("getConnection() New database connection is created, OK");
				
				// replace a closed connection at its index instead of appending a new entry
				if (dbIndex >= 0 && dbIndex < connList.size())
				{
					// A slot that is closed or null is replaced in place, so indexes keep their
					// positions.
					connList.set(dbIndex, conn);
				}
				else
				{
					// Example: with size 1 and dbIndex 3, the loop adds two nulls to reach size 3,
					// and the append then lands the connection at index 3.
					while (connList.size() < dbIndex)
					{
						connList.add(null);
					}
					connList.add(conn);
				}
			}
		}
		
		return conn;
	}
	
	public static synchronized void close(int dbIndex)
	{
		try
		{
			// A missing or negative index throws inside the try and is only logged. A closed
			// connection stays in the list until getConnection replaces it.
			Connection conn = connList.get(dbIndex);
			if (conn == null || conn.isClosed())
			{
				return;
			}
			else
			{
				synchronized(Connection.class)
				{
					conn.close();	
				}
			}
		}catch(Exception ex){
			logger.error("Exception occurred when closing database connection", ex);
		}
	}

}

// end of class
