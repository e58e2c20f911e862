/*
 * Base class for database access that loads shared settings and manages one JDBC connection.
 * init() reads ata.cf options, then db.cf options, then obtains the fault queue; the db.cf step
 * uses the static dbConf, so getDBType or a subclass factory must have loaded it first. connect()
 * either takes a connection from GDBConnector when db.share is on or opens its own through
 * DBConnector and reuses it; failures are queued as faults and rethrown. Helpers mask personal
 * data for logging.
 */
package biz.elberio.db;

import ib.frame.collection.FaultDelayed;
import ib.frame.collection.IBDelayQueue;
import ib.frame.collection.factory.EmmaDelayQueueFactory;
import ib.frame.conf.BIZConfiguration;
import ib.frame.conf.ConfigurationException;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.util.ConvertUtil;
import ib.frame.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBHandler {
	// Class variables
	protected static final Logger logger = LoggerFactory.getLogger(DBHandler.class);

	/**
	 * Static and shared by every handler, so whichever caller loaded db.cf last sets it.
	 */
	protected static BIZConfiguration dbConf        = null;
	protected        BIZConfiguration ataConf       = null;
	protected        BIZConfiguration log4jConf     = null;
	/**
	 * Used as the version field of queued faults and returned by getDbVersion.
	 */
	protected static String 		  dbVersion     = "unknown";

	protected int cfRetryInterval = 0;
	
	protected int	cfDbType     ;   // db.cf : db.type
	protected boolean	cfCheckPrivilege; // db.cf : db.checkprivilege
	protected int	cfTTL        ;   // db.cf : db.ttl
	protected long  cfDbPollingInterval; // db.cf : db.pollinginterval
	protected boolean	cfDbEncodingYn;
	protected String	cfDbCharset  ;   // db.cf.charset
	protected String	cfDbSpPrefix ;   // db.cf : db.spprefix

	protected boolean	cfDbShareYn  = true; // db.cf : db.share
	protected String	cfDbBanCheck = "Y" ; // db.cf : db.bancheck
	protected String cfDbQueryTimeoutCheck = "N" ; // db.cf : db.querytimeoutcheck
	protected int cfDbQueryTimeout = 10 ; // db.cf : db.querytimeout
	protected boolean	cfDbKeepAlive = true; // db.cf : db.keepalive
	protected boolean	cfDbUseFastMove = false;
	
	protected String cfEmmaId  = null;  // ata.cf : ha.ata.id
	protected boolean	cfTagStrip = false; // ata.cf : mmsmo.tagstrip
	protected String	mtFilePath ;
	protected String  moFilePath ;
	protected String  moFilePathUsingLogPath ;
	protected DBConnector dbConnector = null;
	protected Connection conn=null;
	
	protected IBDelayQueue<FaultDelayed> faultQue = null;
	
	/**
	 * Stays -1 unless the index constructor sets it; it selects per-database keys such as
	 * db0.charset.
	 */
	protected int     dbIndex     = -1;
	protected String  cfPkgCom    = null; 
	protected String  cfPkgSmt    = null; 
	protected String  cfPkgMmt    = null; 
	protected String  cfPkgSmo    = null; 
	protected String  cfPkgMmo    = null; 
	protected String  cfPkgMon    = null; 
	protected String  cfPkgSjs    = null; 

	protected boolean cfUseBridge;
	protected boolean cfUseHidePersonalInfo = false;
	
	protected boolean cfCheckTime = false;
	
	protected String cfOriginCid = null;
	
	public DBHandler(){

	}
	public DBHandler(int index){
		dbIndex = index;
	}
	/**
	 * Besides returning db<N>.type (default 1), this loads the static dbConf that readDBMSCF later
	 * relies on.
	 */
	public static int getDBType(int _dbIndex) throws ConfigurationException {
		dbConf = BIZConfiguration.getInstance("db.cf");
		return dbConf.getInt("db" + _dbIndex + ".type", 1);
	}
	public long getDbPollingInterval() {
		return cfDbPollingInterval;
	}
	// Start initialization
	protected void init() throws IBException {
		readATACF();
		readDBMSCF();

		faultQue     = EmmaDelayQueueFactory.getInstance();
	}

	// define as private so it is not overriden
	private void readATACF() throws IBException {
		String temp = null;
		try {
			ataConf = BIZConfiguration.getInstance("ata.cf");

			// A missing key defaults to one space, which trim turns into an empty string, so the
			// check below covers both missing and blank ids.
			cfEmmaId  = ataConf.get("ha.ata.id", " ").trim();
			// keep a single space when the id is blank
			if(cfEmmaId.equals("")) cfEmmaId = " ";

			temp = StringUtil.nvl(ataConf.get("mmsmo.tagstrip", "0"));
			cfTagStrip = ConvertUtil.toBoolean(temp);


			cfUseBridge = ataConf.get("service.bridge.use","0").equals("1");
			// Configured in seconds and stored in milliseconds: 10 becomes 10000.
			cfRetryInterval = ataConf.getInt("retry.interval",10) * 1000;

			cfUseHidePersonalInfo = ataConf.get("log.use.personalinfo.hide","0").equals("1");
			
			// time debugging
			cfCheckTime = ataConf.get("biztalk.debug.checktime", "0").equals("1");
			
			cfOriginCid = StringUtil.nvl(ataConf.get("callback.origincid", ""));
			
		} catch(Exception e) {
			throw new ConfigurationException(e.getMessage(), e);
		}
	}

	// define as private so it is not overriden
	private void readDBMSCF() throws IBException {
		
		String temp = null;
		
		try {
			// If the static dbConf is still null, the first read fails and the exception surfaces
			// as ConfigurationException.
			temp = StringUtil.nvl(dbConf.get("db.checkprivilege","1"));
			cfCheckPrivilege = ConvertUtil.toBoolean(temp);
	
			cfTTL            = dbConf.getInt("db.ttl", 1440);
	
			temp = StringUtil.nvl(dbConf.get("db.fastlogmove", "0"));
			cfDbUseFastMove = ConvertUtil.toBoolean(temp);
			
			// Seconds as a float are scaled to milliseconds and truncated: 2.5 gives 2500, while 0
			// or anything below 0.001 gives 0 and falls back to 2000.
			float tempDbPollingInterval = dbConf.getFloat("db.pollinginterval",2.0f) * 1000.0f;
			cfDbPollingInterval = (int)tempDbPollingInterval;
			if (cfDbPollingInterval == 0) {
				cfDbPollingInterval = 2000;
			}
	
			// The charset key depends on dbIndex, so a handler built with the no-argument
			// constructor reads db-1.charset and falls back to EUC-KR unless that key exists.
			cfDbCharset      = dbConf.get("db" + dbIndex + ".charset", "EUC-KR").trim(); // jdbc format: EUC-KR, ...
			cfDbEncodingYn   = false;
			cfDbSpPrefix     = StringUtil.nvl(dbConf.get("db.spprefix", ""));
	
			cfDbShareYn      = ConvertUtil.toBoolean(StringUtil.nvl(dbConf.get("db.share", "0")));
	
			// Only unshared mode needs a private DBConnector; with db.share on, connect() never
			// uses dbConnector.
			if (cfDbShareYn == false)
				dbConnector = new DBConnector();
			
			temp = StringUtil.nvl(dbConf.get("db.keepalive", "1"));
			cfDbKeepAlive = ConvertUtil.toBoolean(temp);
	
			temp = StringUtil.nvl(dbConf.get("db.bancheck", "1"));
			// Only "1" maps to "Y"; any other value, including "0", gives "N". The query-timeout
			// check below follows the same rule.
			cfDbBanCheck = temp.equals("1")? "Y":"N";
	
			temp = StringUtil.nvl(dbConf.get("db.querytimeoutcheck", "0"));
			cfDbQueryTimeoutCheck = temp.equals("1")? "Y":"N";
	
			temp = StringUtil.nvl(dbConf.get("db.querytimeout", "10"));
			// A non-numeric value throws NumberFormatException, which the catch turns into
			// ConfigurationException.
			cfDbQueryTimeout = Integer.parseInt(temp);
	
			// Package names fall back to the ata_pkg_* defaults when their keys are absent.
			cfPkgCom = StringUtil.nvl(dbConf.get("pkgname.com", "ata_pkg_com"));
			cfPkgSmt = StringUtil.nvl(dbConf.get("pkgname.smt", "ata_pkg_smt"));
			cfPkgMmt = StringUtil.nvl(dbConf.get("pkgname.mmt", "ata_pkg_mmt"));
			cfPkgSmo = StringUtil.nvl(dbConf.get("pkgname.smo", "ata_pkg_smo"));
			cfPkgMmo = StringUtil.nvl(dbConf.get("pkgname.mmo", "ata_pkg_mmo"));
			cfPkgMon = StringUtil.nvl(dbConf.get("pkgname.mon", "ata_pkg_mon"));
			cfPkgSjs = StringUtil.nvl(dbConf.get("pkgname.sjs", "ata_pkg_sjs"));
	
		} catch(Exception e) {
			throw new ConfigurationException(e.getMessage(), e);
		}
	}

	public void setDbType(int dbType) {
		cfDbType = dbType;
	}

	public int getDbType() {
		return cfDbType;
	}

	public void setCheckPrivilege(boolean checkPrivilege) {
		cfCheckPrivilege = checkPrivilege;
	}

	public boolean getCheckPrivilege() {
		return cfCheckPrivilege;
	}

	public void setMtFilePath(String mtFilePath){
		this.mtFilePath = mtFilePath;
	}

	public String getMtFilePath() {
		return mtFilePath;
	}

	public void setMoFilePath(String moFilePath){
		this.moFilePath = moFilePath;
	}

	public String getMoFilePath() {
		return moFilePath;
	}

	public String getMoFilePathUsingLogPath(){
		return moFilePathUsingLogPath;
	}

	public void setMoFilePathUsingLogPath(String moFilePathUsingLogPath){
		this.moFilePathUsingLogPath = moFilePathUsingLogPath;
	}

	public boolean getDbShareYn() {
		return cfDbShareYn;
	}

	public boolean getKeepAlive() {
		return cfDbKeepAlive;
	}

	public String getBanCheck() {
		return cfDbBanCheck;
	}

	/**
	 * Returns true only for an open connection. In shared mode a connection is fetched from
	 * GDBConnector on every call; otherwise the existing one is kept until it is null or closed.
	 */
	public boolean connect() throws DBException
	{
		try {
			if (cfDbShareYn) {
				conn = GDBConnector.getConnection(dbIndex);
			} else {
				if (conn == null || conn.isClosed()) {
					conn = dbConnector.getConnection(dbIndex);
				}
			}

			if (conn == null || conn.isClosed()) {
				return false;
			} else {
				return true;
			}		
		} catch (SQLException e) {
			// 로컬 DB에 장애가 발생하였을 때 EMMA 포맷으로 장애를 남긴다
			FaultDelayed fd = new FaultDelayed(10001, e.getErrorCode(), dbVersion);
			// The fault is queued with code 10001, the SQL error code and dbVersion before the
			// exception is rethrown, so callers still see the failure.
			faultQue.add(fd);
			throw new DBException(e);
		}
	}

	/**
	 * 현재 Connection 상태를 체크한다.
	 *
	 * @return boolean  현재 Connection 정상 여부
	 */
	public boolean isConnected(){
		boolean rtnvalue = false;
		// An SQLException from isClosed is logged and reported as not connected.
		try {
			if (conn == null || conn.isClosed()) {
				rtnvalue = false;
			} else {
				rtnvalue = true;
			}
			return rtnvalue;
		} catch (SQLException ex) {
			logger.error("DB connection Error", ex);
		}

		return rtnvalue;
	}

	public void close() {
		try {
			// conn is nulled after closing so connect() and isConnected treat the handler as
			// having no connection.
			if (conn != null && !conn.isClosed()) {
				conn.close();
				conn = null;
				logger.debug("DB connection is closed!");
			}
		} catch (SQLException ex) {
			logger.error("Exception occurred when closing database connection", ex);
		}
	}

	public void close(CallableStatement cstmt) throws Exception {
		try {
			// Errors from closing the statement are swallowed, so callers can use this in cleanup
			// without extra handling.
			if (cstmt != null) cstmt.close();
		} catch (Exception ex) {
		}
	}

	public String getDbVersion() {
		return dbVersion;
	}
	
	/*
		개인정보보호를 위해 로그남길때 빈값으로 전달한다.
	*/
	protected String hidePersonalInfo(String personalInfo) {
		return cfUseHidePersonalInfo?"":personalInfo;
	}
	
	protected String hidePersonalInfoWithStar(String personalInfo) {
		if(cfUseHidePersonalInfo) {
			if(personalInfo == null || "".equals(personalInfo)) return "";

			// Matches a phone-number-like tail: a prefix of 0 plus two or three digits, or 2, an
			// optional separator, a middle group of three or four digits, another optional
			// separator, and four final digits. For 010-1234-5678, group 3 is 1234 and the result
			// is 010-****-5678.
			String regex = "(0[013456789]{2,3}?|[2])(-?|//?)(\\d{3,4})(-?|//?)\\d{4}$";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(personalInfo);

			if(matcher.find()) {
				String replaceTarget = matcher.group(3);
				char [] c = new char[replaceTarget.length()];
				Arrays.fill(c,'*');
				// String.replace swaps every occurrence of the middle digits in the text, not just
				// the matched position.
				return personalInfo.replace(replaceTarget,String.valueOf(c));
			} else {
				return personalInfo;
			}
		} else {
			return personalInfo;
		}
	}
}
