/*
 * Base for handlers that run the statistics and log-archiving stored procedures, with a factory
 * that picks a vendor subclass from db.cf. getDBHander reads db<N>.type, builds the matching
 * subclass and calls init. init runs the parent init and then loads the procedure names into the
 * cfSp fields. The abstract methods are the operations each vendor subclass supplies on top of
 * those names.
 */
package biz.elberio.db;

import biz.elberio.db.db2.DB2JSCDBHandler;
import biz.elberio.db.mariadb.MariaDBJSCDBHandler;
import biz.elberio.db.mssql.MSSQLJSCDBHandler;
import biz.elberio.db.mysql.MySQLJSCDBHandler;
import biz.elberio.db.oracle.OracleJSCDBHandler;
import biz.elberio.db.postgresql.PostgreSQLJSCDBHandler;
import biz.elberio.db.sybase.SYBASEJSCDBHandler;
import biz.elberio.db.tibero.TiberoJSCDBHandler;

import ib.frame.conf.BIZConfiguration;
import ib.frame.exception.IBException;

/**
 * DBHandler for table read and write 
 *
 */
public abstract class JSCDBHandler extends DBHandler {

	// db.cf configurations
	protected String cfSpStatCreate = null;
	protected String cfSpStatExecute = null;
	protected String cfSpSmtTranLogMovePast = null;
	protected String cfSpSmtClientLogMovePast = null;
	protected String cfSpMmtTranLogMovePast = null;
	protected String cfSpMmtClientLogMovePast = null;
	protected String cfSpHybridMtTranLogMovePast = null;
	protected String cfSpHybridMtBroadcastLogMovePast = null;
	protected String cfSpHybridMtRsltDeletePast = null;
	protected String cfSpRCSTranLogMovePast = null;
	
	public JSCDBHandler(){ }
	
	public JSCDBHandler(int dbIndex){
		super(dbIndex);
	}
	
	public static JSCDBHandler getDBHander(int _dbIndex) throws IBException {
		JSCDBHandler dbHandler = null;
		
		// dbConf is static and shared. Loading it here, before init, gives readDBMSCF a loaded
		// db.cf to read from.
		dbConf = BIZConfiguration.getInstance("db.cf");
		// A missing type key defaults to 1, the Oracle handler. Type 4 and any unknown value fall
		// to the MySQL handler. Example: db2.type=7 yields a TiberoJSCDBHandler for index 2.
		int dbType = dbConf.getInt("db"+_dbIndex+".type", 1);
		
		switch(dbType){
			case 1:
				dbHandler = new OracleJSCDBHandler(_dbIndex);
				dbHandler.init();
				break;
			case 2:
				dbHandler = new MSSQLJSCDBHandler(_dbIndex);
				dbHandler.init();
				break;
			case 3:
				dbHandler = new MySQLJSCDBHandler(_dbIndex);
				dbHandler.init();
				break;
			case 5:
				dbHandler = new PostgreSQLJSCDBHandler(_dbIndex);
				dbHandler.init();
				break;
			case 6:
				dbHandler = new DB2JSCDBHandler(_dbIndex);
				dbHandler.init();
				break;
      case 7:
        dbHandler = new TiberoJSCDBHandler(_dbIndex);
        dbHandler.init();
        break;
			case 8:
        dbHandler = new MariaDBJSCDBHandler(_dbIndex);
        dbHandler.init();
        break;
			case 9:
        dbHandler = new SYBASEJSCDBHandler(_dbIndex);
        dbHandler.init();
        break;
			default:
				dbHandler = new MySQLJSCDBHandler(_dbIndex);
				dbHandler.init();
				break;
		}
		
		return dbHandler;
	}
	
	@Override
	public void init() throws IBException{
		// The parent init must finish before the procedure names are read.
		super.init();
		
		readDBMSCF();
	}
	
	/** 
	 * Read stored procedure names from db.cf file.
	 * @throws IBException
	 */
	private void readDBMSCF() throws IBException{
		
		// SMS
		cfSpSmtTranLogMovePast = dbConf.get("spname.smt_tran_log_move_past", "sp_em_smt_tran_log_move_past");
		cfSpSmtClientLogMovePast = dbConf.get("spname.smt_client_log_move_past", "sp_em_smt_client_log_move_past");
		
		// MMS
		cfSpMmtTranLogMovePast = dbConf.get("spname.mmt_tran_log_move_past", "");
		// The SMS and statistics procedures fall back to built-in names. The MMS, hybrid and RCS
		// entries default to an empty string when not configured, and only the hybrid and RCS
		// values are trimmed.
		cfSpMmtClientLogMovePast = dbConf.get("spname.mmt_client_log_move_past", "");
		
		cfSpStatCreate = dbConf.get("spname.stat_create", "sp_em_stat_create");
		cfSpStatExecute = dbConf.get("spname.stat_execute", "sp_em_stat_execute");
		
		// for HYBRID
		cfSpHybridMtTranLogMovePast = dbConf.get("spname.hybrid_mt_tran_log_move_past", "").trim();
		cfSpHybridMtBroadcastLogMovePast = dbConf.get("spname.hybrid_mt_broadcast_log_move_past", "").trim();
		cfSpHybridMtRsltDeletePast = dbConf.get("spname.hybrid_mt_tran_rslt_delete_past", "").trim();
	
		// for RCS
		cfSpRCSTranLogMovePast = dbConf.get("spname.rcs_tran_log_move_past", "").trim();
	}	
	
	////////////////////////////////////////////////////////////////////////////
	// abstract methods
	////////////////////////////////////////////////////////////////////////////
	
	public abstract boolean createStatisticsTable() throws IBException;
	
	/**
	 * Takes one boolean per message kind named in its parameters, and how each flag is applied is
	 * left to the subclass.
	 */
	public abstract boolean executeStatistics(boolean isSmt, boolean isMmt, boolean isHybridMt, boolean isHybridBroadcast, boolean isRcs) throws IBException;
	
	public abstract int moveSmtToLogPast() throws IBException;
	
	public abstract int moveMmtToLogPast() throws IBException;
}
