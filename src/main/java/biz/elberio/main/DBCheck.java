/*
 * Command-line check of one configured database connection. The index comes from the first
 * argument and defaults to 0, including when the argument is not a number. connect() opens the
 * connection through GDBConnector and prints driver and server versions. It also records the
 * database type, which checkPrivileges() uses to pick call syntax for the configured
 * privilege-check procedure. connect() must therefore run before checkPrivileges(), and main
 * always disconnects in finally.
 */
package biz.elberio.main;

import biz.elberio.db.GDBConnector;

import ib.frame.conf.BIZConfiguration;
import ib.frame.conf.ConfigurationException;
import ib.frame.exception.DBException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class DBCheck {
	
	private boolean verbose = true;
	
	private BIZConfiguration dbConf = null;
	private Connection conn = null;
	private DatabaseMetaData dbmd = null;
	private String strQuery = null;
	private String spPrefix = null;
	/**
	 * This default is overwritten by GDBConnector.getType() in connect().
	 */
	private int dbType = 1; // 1: oracle, 2: mssql, 3: mysql
	private int dbIndex = 0;
	private String cfPkgCom = null;
	private String cfSpCommonCheckPriv = null;
	
	/**
	 * An empty spname.common_checkprivilege, which is the default, makes checkPrivileges() do
	 * nothing.
	 */
	public DBCheck(int dbIndex) throws ConfigurationException {
		this.dbIndex = dbIndex;
		this.dbConf = BIZConfiguration.getInstance("db.cf");
		this.spPrefix = dbConf.get("db.spprefix", "");
		this.cfPkgCom = dbConf.get("pkgname.com", "ata_pkg_com");
		this.cfSpCommonCheckPriv = dbConf.get("spname.common_checkprivilege", "");
	}

	public void connect() throws DBException, SQLException {
		
		this.conn = GDBConnector.getConnection(dbIndex);
		this.dbmd = conn.getMetaData();
		
		if(verbose) System.out.println("Console 한글 테스트");
		
		if(verbose) System.out.println("Driver Version: " + dbmd.getDriverVersion());
		
		if(verbose) System.out.println("Server Version: " + dbmd.getDatabaseProductVersion());
		
		if(verbose) System.out.println("DB connection check is completed.");
		
		this.dbType = GDBConnector.getType();
	}
	
	public void disconnect() {
		GDBConnector.close(dbIndex);
	}
	
	public void checkPrivileges() {
		
		if(this.cfSpCommonCheckPriv == null || this.cfSpCommonCheckPriv.length() <= 0 ) return;
		
		CallableStatement cstmt = null;
		try {
			// Oracle runs the procedure inside its package as an anonymous block. For example, an
			// empty prefix, package "ata_pkg_com" and procedure "chk" give " begin
			// ata_pkg_com.chk; \n  end; \n ".
			if(this.dbType == 1) {	// Oracle
				this.strQuery = " begin "
							  + spPrefix + cfPkgCom + "." + cfSpCommonCheckPriv + "; \n "
							  + " end; \n ";
				cstmt = conn.prepareCall(this.strQuery);
				cstmt.executeUpdate();
				
			} else if(this.dbType == 2) {	// MSSql
				// MSSQL uses the JDBC call escape with no package name.
				this.strQuery = " { call "
							  + spPrefix + cfSpCommonCheckPriv + "() } ";
				cstmt = conn.prepareCall(this.strQuery);
				cstmt.executeUpdate();
			} else if(this.dbType == 3) {	// MySql
				// For a dbType other than 1, 2 or 3, no statement runs, yet the completion message
				// below still prints.
				this.strQuery = " call "
							  + spPrefix + cfSpCommonCheckPriv + "(); ";
				cstmt = conn.prepareCall(this.strQuery);
				cstmt.executeUpdate();
			}
			
			if(verbose) System.out.println("DB privileges check is completed.");
			
		} catch (SQLException e) {
			System.err.println("checkPrivileges() SQLException: " + e.getMessage());
		} catch (Exception e) {
			System.err.println("checkPrivileges() Exception: " + e.getMessage());
		} finally {
			try {
				if (cstmt != null) {
					cstmt.close();
				}				
			} catch (Exception ignore) {
				;
			}
		}
	}
	
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * Reads the key for this index, e.g. "db0.url" for index 0.
	 */
	public String getUrl() throws ConfigurationException {
		return dbConf.get("db" + dbIndex + ".url");
	}
	
	public static void main(String[] args) {
				
		int dbIndex = 0;
		DBCheck dbCheck = null;
		if(args.length > 0) {
			try {
				dbIndex = Integer.parseInt(args[0]);
			} catch (NumberFormatException ignore) {
				// ignore
				dbIndex = 0;
			}									
		}
		
		try {
			dbCheck = new DBCheck(dbIndex);
			dbCheck.connect();			
			dbCheck.checkPrivileges();
			
		} catch (ConfigurationException e) {
			e.printStackTrace();
		} catch (DBException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// dbCheck is null only when the constructor failed, in which case there is no
			// connection to close.
			if (dbCheck != null) {
				dbCheck.disconnect();
			}
		}		
	}
}
