/*
 * Defines the shared base for database handlers that record message-report results. A static
 * factory reads the database type for a given index from "db.cf" and returns the matching
 * DBMS-specific subclass, already initialized. Initialization first runs the parent setup, then
 * loads stored-procedure names from the shared configuration, then caches callback instances from
 * the callback manager singleton. Subclasses implement the abstract table-creation, result-update,
 * failback and log-move operations using the protected procedure-name fields and callbacks filled
 * in here.
 */
package biz.elberio.db;

import biz.elberio.callback.BIZAlimCallback;
import biz.elberio.callback.BIZCallbackManager;
import biz.elberio.callback.BIZHybridCallback;
import biz.elberio.callback.BIZRCSCallback;
import biz.elberio.callback.BIZSMTCallback;
import biz.elberio.db.db2.DB2RPTDBHandler;
import biz.elberio.db.mariadb.MariaDBRPTDBHandler;
import biz.elberio.db.mssql.MSSQLRPTDBHandler;
import biz.elberio.db.mysql.MySQLRPTDBHandler;
import biz.elberio.db.oracle.OracleRPTDBHandler;
import biz.elberio.db.postgresql.PostgreSQLRPTDBHandler;
import biz.elberio.db.sybase.SYBASERPTDBHandler;
import biz.elberio.db.tibero.TiberoRPTDBHandler;

import ib.frame.conf.BIZConfiguration;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.pdu.emma.IBPduMtReportReq;

public abstract class RPTDBHandler extends DBHandler {

	
	//MT Report DB SP
		protected String cfSpCommonCreate = null;
		protected String cfSpCommonBanlist = null;
		protected String cfSpCommonCheckPriv = null;
		
		/**
		 * SMT procedure names; unlike the common and MMT entries, every one of them has a
		 * non-empty built-in default.
		 */
		protected String cfSpSmtCreate = null;
		protected String cfSpSmtLogCreate = null;
		protected String cfSpSmtTranRsltUpdate = null;
		protected String cfSpSmtClientRsltUpdate = null;
		protected String cfSpSmtTranLogMove = null;
		protected String cfSpSmtClientLogMove = null;
		protected String cfSpSmtTranLogMoveFast = null;
		protected String cfSpSmtClientLogMoveFast = null;
		protected String cfSpSmtTranRsltDelete = null;
		
		protected String cfSpMmtCreate = null;
		protected String cfSpMmtLogCreate = null;
		protected String cfSpMmtTranRsltUpdate = null;
		protected String cfSpMmtClientRsltUpdate = null;
		protected String cfSpMmtTranLogMove = null;
		protected String cfSpMmtClientLogMove = null;
		protected String cfSpMmtTranLogMoveFast = null;
		protected String cfSpMmtClientLogMoveFast = null;
		protected String cfSpMmtTranRsltDelete = null;
		protected String cfSpMmtCustomFailbackInsert = null;
		
		/**
		 * Hybrid and RCS procedure names default to empty strings and are trimmed when read.
		 */
		protected String cfSpHybridMtTranSelect      = null;      
		protected String cfSpHybridMtBroadcastSelect = null;      
		protected String cfSpHybridMtFileSelect      = null;   
		protected String cfSpHybridMtFileRsltUpdate  = null;       
		protected String cfSpHybridMtTranRsltUpdate  = null;       
		protected String cfSpHybridMtTranRsltDelete  = null;        
		protected String cfSpHybridMtBroadcastRsltUpdate = null;
		protected String cfSpHybridMtTranLogMove         = null;
		protected String cfSpHybridMtBroadcastLogMove    = null;
		
		protected String cfSpRCSTranSelect      = null;    
		protected String cfSpRCSTranRsltUpdate  = null;            
		protected String cfSpRCSTranLogMove     = null;     
		protected String cfSpRCSFailbackInsert  = null; 
		
		protected BIZRCSCallback rcsCallback = null;	//RCSCallback RCS성공실패에따른 처리부분
		
		/**
		 * Callback references are only filled by init(), so they stay null on an instance built
		 * but never initialized.
		 */
		protected BIZCallbackManager callbackManager = null;
		protected BIZSMTCallback smtCallback = null;
		protected BIZAlimCallback  mmtCallback = null;
		protected BIZHybridCallback hybridCallback = null;
		
	//MT Report DB SP END	
		
	public RPTDBHandler()
	{
	}

	/**
	 * The same index forms the configuration key prefix used by the factory, e.g. index 2 reads
	 * "db2.type".
	 */
	public RPTDBHandler(int dbIndex)
	{
		super(dbIndex);
	}

	/**
	 * Constructs the subclass for the configured DBMS type and calls init() on it, so the caller
	 * receives a fully configured handler or an IBException from initialization.
	 */
	public static RPTDBHandler getDBHander(int _dbIndex) throws IBException
	{
		RPTDBHandler dbHandler = null;
		// Loads the shared configuration before any handler is built, so the readDBMSCF() call
		// made during init() reads from this "db.cf" instance.
		dbConf = BIZConfiguration.getInstance("db.cf");
		
		// A missing type key yields 1, so an unconfigured index gets the Oracle handler.
		int dbType = dbConf.getInt("db"+_dbIndex+".type", 1);
		
		switch(dbType)
		{
			case 1:		dbHandler = new OracleRPTDBHandler (_dbIndex);		dbHandler.init();	break;
			case 2:		dbHandler = new MSSQLRPTDBHandler   (_dbIndex);		dbHandler.init();	break;
			case 3:		dbHandler = new MySQLRPTDBHandler   (_dbIndex);		dbHandler.init();	break;			
			case 7:		dbHandler = new TiberoRPTDBHandler (_dbIndex);		dbHandler.init();	break;
			case 6:		dbHandler = new DB2RPTDBHandler       (_dbIndex);		dbHandler.init();	break;
			case 9:		dbHandler = new SYBASERPTDBHandler (_dbIndex);		dbHandler.init();	break;
			case 8:		dbHandler = new MariaDBRPTDBHandler (_dbIndex);		dbHandler.init();	break;	
			case 5:		dbHandler = new PostgreSQLRPTDBHandler   (_dbIndex);		dbHandler.init();	break;	
			
			// Any code not listed, such as 4, silently falls back to the MySQL handler instead of
			// failing.
			default:	dbHandler = new MySQLRPTDBHandler   (_dbIndex);		dbHandler.init();	break;			
		}
		
		return dbHandler;
	}

	@Override
	public void init() throws IBException
	{
		// The parent setup runs first; only after it does this class read procedure names and
		// fetch callbacks.
		super.init();
		
		readDBMSCF();
		
		// Callbacks come from a shared manager instance, so handlers created for different indexes
		// receive what that manager returns rather than building their own.
		callbackManager = BIZCallbackManager.getInstance();
		
		smtCallback = callbackManager.getSmtCallbackInstance();
		mmtCallback = callbackManager.getMmtCallbackInstance();
		hybridCallback = callbackManager.getHybridCallbackInstance();
		
		rcsCallback = callbackManager.getRCSCallbackInstance(); //RCSCallback
	} 

	/**
	 * Fills every procedure-name field from the configuration, falling back to the given default
	 * when a key is absent.
	 */
	private void readDBMSCF() throws IBException
	{

		cfSpCommonCreate     = dbConf.get("spname.common_create",        "");
		cfSpCommonBanlist    = dbConf.get("spname.common_banlist",       "");
		cfSpCommonCheckPriv  = dbConf.get("spname.common_checkprivilege","");
		
		cfSpSmtCreate             = dbConf.get("spname.smt_create",               "sp_em_smt_create");
		cfSpSmtLogCreate          = dbConf.get("spname.smt_log_create",           "sp_em_smt_log_create");
		cfSpSmtTranRsltUpdate     = dbConf.get("spname.smt_tran_rslt_update",     "sp_em_smt_tran_rslt_update");
		cfSpSmtClientRsltUpdate   = dbConf.get("spname.smt_client_rslt_update",   "sp_em_smt_client_rslt_update");
		cfSpSmtTranLogMove        = dbConf.get("spname.smt_tran_log_move",        "sp_em_smt_tran_log_move");
		cfSpSmtClientLogMove      = dbConf.get("spname.smt_client_log_move",      "sp_em_smt_client_log_move");
		cfSpSmtTranLogMoveFast    = dbConf.get("spname.smt_tran_log_move_fast",   "sp_em_smt_tran_log_move_fast");
		cfSpSmtClientLogMoveFast  = dbConf.get("spname.smt_client_log_move_fast", "sp_em_smt_client_log_move_fast");
		cfSpSmtTranRsltDelete     = dbConf.get("spname.smt_tran_rslt_delete",     "sp_em_smt_tran_rslt_delete");
		
		// The MMT create and transaction log-move names default to empty, while the other MMT
		// entries have named defaults.
		cfSpMmtCreate             = dbConf.get("spname.mmt_create",               "");
		cfSpMmtLogCreate          = dbConf.get("spname.mmt_log_create",           "sp_em_mmt_log_create");
		cfSpMmtTranRsltUpdate     = dbConf.get("spname.mmt_tran_rslt_update",     "sp_em_mmt_tran_rslt_update");
		cfSpMmtClientRsltUpdate   = dbConf.get("spname.mmt_client_rslt_update",   "sp_em_mmt_client_rslt_update");
		cfSpMmtTranLogMove        = dbConf.get("spname.mmt_tran_log_move",        "");
		cfSpMmtTranLogMoveFast    = dbConf.get("spname.mmt_tran_log_move_fast",   "");
		cfSpMmtClientLogMoveFast  = dbConf.get("spname.mmt_client_log_move_fast", "sp_em_mmt_client_log_move_fast");
		cfSpMmtClientLogMove      = dbConf.get("spname.mmt_client_log_move",      "sp_em_mmt_client_log_move");
		cfSpMmtTranRsltDelete     = dbConf.get("spname.mmt_tran_rslt_delete",     "sp_em_mmt_tran_rslt_delete");
		// Among MMT names only this one is trimmed, so stray whitespace in the other entries is
		// kept as read.
		cfSpMmtCustomFailbackInsert = dbConf.get("spname.mmt_custom_failback_insert","sp_custom_failback_insert").trim();

		cfSpHybridMtTranSelect            = dbConf.get("spname.hybrid_mt_tran_select",           "").trim();      
		cfSpHybridMtBroadcastSelect       = dbConf.get("spname.hybrid_mt_broadcast_select",      "").trim();      
		cfSpHybridMtFileSelect            = dbConf.get("spname.hybrid_mt_file_select",           "").trim();   
		cfSpHybridMtFileRsltUpdate 	      = dbConf.get("spname.hybrid_mt_file_rslt_update",      "").trim();       
		cfSpHybridMtTranRsltUpdate        = dbConf.get("spname.hybrid_mt_tran_rslt_update",      "").trim();       
		cfSpHybridMtTranRsltDelete        = dbConf.get("spname.hybrid_mt_tran_rslt_delete",      "").trim();        
		cfSpHybridMtBroadcastRsltUpdate   = dbConf.get("spname.hybrid_mt_broadcast_rslt_update", "").trim();
		cfSpHybridMtTranLogMove           = dbConf.get("spname.hybrid_mt_tran_log_move",         "").trim();
		cfSpHybridMtBroadcastLogMove      = dbConf.get("spname.hybrid_mt_broadcast_log_move",    "").trim();

		
		// RCS entries supply procedure names for the RCS result-update, log-move and failback
		// operations in subclasses.
		cfSpRCSTranSelect                 = dbConf.get("spname.rcs_tran_select",          "").trim();      
		cfSpRCSTranRsltUpdate             = dbConf.get("spname.rcs_tran_rslt_update",     "").trim();  
		cfSpRCSTranLogMove                = dbConf.get("spname.rcs_tran_log_move",        "").trim(); 
		cfSpRCSFailbackInsert			  = dbConf.get("spname.rcs_failback_insert",      "").trim();
	}
	
	public abstract boolean createSmtTable() throws IBException;
	public abstract boolean createSmtLogTable(String toTime) throws IBException;
	
	public abstract boolean createMmtTable() throws IBException;
	public abstract boolean createMmtLogTable(String toTime) throws IBException;
	
	/**
	 * Applies one report PDU to the stored message result; the int returned is defined by each
	 * DBMS subclass.
	 */
	public abstract int updateMtResult(IBPduMtReportReq report) throws DBException, SysException, IBException;
	
	/**
	 * Inserts a failback record for the given report; paired with the failback procedure names
	 * read above.
	 */
	public abstract int failbackInsert(IBPduMtReportReq report) throws DBException, SysException, IBException;
	
	public abstract int  moveSmtToLog() throws SysException;
	/**
	 * The flag lets callers request the fast variant; each subclass decides how it maps onto the
	 * fast and normal log-move procedure names.
	 */
	public abstract int  moveMmtToLog(boolean isFastMove) throws SysException;
	
	
	public abstract int  validationQuery() throws SysException;	
}
