/*
 * Holds the configuration shared by message-sending database handlers and tracks whether the
 * collector may run at the current time. init() runs the base setup, loads runtime-window,
 * charset, timeout and failback settings from ataConf, loads stored-procedure names from dbConf,
 * then stamps lastWorkTime. Each checkRuntime() call updates isWorkingTime and, after the first
 * call, logs transitions into and out of the window. Concrete subclasses implement table creation,
 * privilege testing, ban-list loading and DB info loading.
 */
package biz.elberio.db;

import ib.frame.conf.ConfigurationException;
import ib.frame.exception.IBException;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class MTDBHandler extends DBHandler {

	protected String cfSpCommonCreate = null;		 
	protected String cfSpCommonBanlist = null;		 
	protected String cfSpCommonCheckPriv = null;	 
	protected String cfSpCommonBtnInfo = null;
	
	protected String cfSpSmtCreate = null;	 
	protected String cfSpSmtLogCreate = null;	 
	protected String cfSpSmtTranSelect = null;	 
	protected String cfSpSmtClientSelect = null;	 
	protected String cfSpSmtUpdate = null;

	protected String cfSpSmtTranRsltUpdate = null;	 
	protected String cfSpSmtClientRsltUpdate = null; 
	protected String cfSpSmtTranLogMove = null; 
	protected String cfSpSmtClientLogMove = null;
	protected String cfSpSmtTranRsltDelete = null; 
	
	protected String cfSpMmtCreate = null;
	protected String cfSpMmtLogCreate = null; 
	protected String cfSpMmtTranSelect = null; 
	protected String cfSpMmtClientSelect = null; 
	protected String cfSpMmtFileSelect = null;
	protected String cfSpMmtFileUpdate = null;
	protected String cfSpMmtUpdate = null;
	protected String cfSpMmtTranRsltUpdate = null;
	protected String cfSpMmtClientRsltUpdate = null;
	protected String cfSpMmtTranLogMove = null;
	protected String cfSpMmtClientLogMove = null; 
	protected String cfSpMmtTranRsltDelete = null; 
	protected String cfSpMmtCustomFailbackInsert = null;
	
	protected String cfSpHybridMtTranSelect = null;          
	protected String cfSpHybridMtTranUpdate = null;
	protected String cfSpHybridMtBroadcastSelect = null;
	protected String cfSpHybridMtFileSelect = null;
	protected String cfSpHybridMtFileRsltUpdate = null;
	protected String cfSpHybridMtTranRsltUpdate = null;
	protected String cfSpHybridMtTranRsltDelete = null;
	protected String cfSpHybridMtBroadcastRsltUpdate = null;
	protected String cfSpHybridMtTranLogMove = null;           
	protected String cfSpHybridMtBroadcastLogMove = null;	

	protected String cfSpRCSCreate = null;
	protected String cfSpRCSTranSelect = null;
	protected String cfSpRCSTranUpdate = null;
	protected String cfSpRCSFileSelect = null;
	
	protected String cfGwCharset = null;

	/**
	 * Runtime-window settings; cfRuntimeStart and cfRuntimeEnd are evaluated as a window only when
	 * both are exactly five characters long, such as the defaults "00:00" and "24:00".
	 */
	protected boolean cfRuntimeCheck = false; 
	protected String  cfRuntimeStart = null;  
	protected String  cfRuntimeEnd = null;    
	protected boolean cfOvertimeFail = false; 
	/**
	 * Starts true, so the collector counts as in working time before the first checkRuntime() call
	 * and whenever checking is off; isFirstRun suppresses the transition log on that first call.
	 */
	protected boolean isWorkingTime = true;
	protected boolean isFirstRun = true;
	/**
	 * Static, so one list is shared by every handler instance; calling setLimittedChangeWord() on
	 * any instance rebuilds it for all of them.
	 */
	protected static List<String> limittedChangeWords = new ArrayList<String>();
	
	/**
	 * Epoch milliseconds of the last recorded work, set by init() and refreshLastWorkTime().
	 */
	protected long lastWorkTime = 0L;

	protected String cfResponseTimeout = null;
	protected boolean cfFailBackMode = false;
	
	public MTDBHandler(){
		
	}
	public MTDBHandler(int dbIndex) {
		super(dbIndex);
	}

	/**
	 * Base setup runs first, then the ataConf settings, then the dbConf procedure names;
	 * lastWorkTime is stamped last, so it marks the end of initialization.
	 */
	public void init() throws IBException{
		super.init();
		readATACF();		
		readDBMSCF();
		lastWorkTime = System.currentTimeMillis();
	}
	
	private void readATACF() throws IBException{
		try {
			// Only a value exactly equal to "1" turns a flag on; ata.mode.failback is trimmed
			// before the comparison, the other flags are not. Any exception while reading is
			// rethrown as ConfigurationException with the original as its cause.
			cfRuntimeCheck = ataConf.get("runtime.collector.check", "1").equals("1");
			cfRuntimeStart = StringUtil.nvl(ataConf.get("runtime.collector.start", "00:00"));
			cfRuntimeEnd = StringUtil.nvl(ataConf.get("runtime.collector.end", "24:00"));
			cfOvertimeFail = ataConf.get("runtime.collector.overtimefail", "0").equals("1");
			cfGwCharset = StringUtil.nvl(ataConf.get("gw.charset", ""));
			cfResponseTimeout = StringUtil.nvl(ataConf.get("response.timeout","86400"));
			cfFailBackMode = ataConf.get("ata.mode.failback", "0").trim().equals("1");
		} catch(Exception e){
			throw new ConfigurationException(e.getMessage(), e);
		}
	}
	
	private void readDBMSCF() throws IBException{
		// Each key falls back to its named default, or to an empty string where none is given, and
		// the result is trimmed so whitespace around a configured name is dropped.
		cfSpCommonCreate         = dbConf.get("spname.common_create", "").trim();
		cfSpCommonBanlist        = dbConf.get("spname.common_banlist", "").trim();
		cfSpCommonCheckPriv      = dbConf.get("spname.common_checkprivilege", "").trim();
		cfSpCommonBtnInfo        = dbConf.get("spname.common_btninfo", "sp_common_btninfo").trim();
		
		cfSpSmtCreate            = dbConf.get("spname.smt_create", "sp_em_smt_create").trim();
		cfSpSmtLogCreate         = dbConf.get("spname.smt_log_create", "sp_em_smt_log_create").trim();
		cfSpSmtTranSelect        = dbConf.get("spname.smt_tran_select", "sp_em_smt_tran_select").trim();
		cfSpSmtClientSelect      = dbConf.get("spname.smt_client_select", "sp_em_smt_client_select").trim();
		cfSpSmtUpdate            = dbConf.get("spname.smt_update", "sp_em_smt_update").trim();
		
		cfSpSmtTranRsltUpdate    = dbConf.get("spname.smt_tran_rslt_update", "sp_em_smt_tran_rslt_update").trim();
		cfSpSmtClientRsltUpdate  = dbConf.get("spname.smt_client_rslt_update", "sp_em_smt_client_rslt_update").trim();
		cfSpSmtTranLogMove       = dbConf.get("spname.smt_tran_log_move", "sp_em_smt_tran_log_move").trim();
		cfSpSmtClientLogMove     = dbConf.get("spname.smt_client_log_move", "sp_em_smt_client_log_move").trim();
		cfSpSmtTranRsltDelete    = dbConf.get("spname.smt_tran_rslt_delete", "sp_em_smt_tran_rslt_delete").trim();

		cfSpMmtCreate            = dbConf.get("spname.mmt_create", "").trim();
		cfSpMmtLogCreate         = dbConf.get("spname.mmt_log_create", "sp_em_mmt_log_create").trim();
		cfSpMmtTranSelect        = dbConf.get("spname.mmt_tran_select", "sp_em_mmt_tran_select").trim();
		cfSpMmtClientSelect      = dbConf.get("spname.mmt_client_select", "sp_em_mmt_client_select").trim();
		cfSpMmtFileSelect        = dbConf.get("spname.mmt_file_select","sp_em_mmt_file_select").trim();
		cfSpMmtFileUpdate        = dbConf.get("spname.mmt_file_update","sp_em_mmt_file_update").trim();
		cfSpMmtUpdate            = dbConf.get("spname.mmt_update", "sp_em_mmt_update").trim();
		cfSpMmtTranRsltUpdate    = dbConf.get("spname.mmt_tran_rslt_update", "sp_em_mmt_tran_rslt_update").trim();
		cfSpMmtClientRsltUpdate  = dbConf.get("spname.mmt_client_rslt_update", "sp_em_mmt_client_rslt_update").trim();
		cfSpMmtTranLogMove       = dbConf.get("spname.mmt_tran_log_move", "").trim();
		cfSpMmtClientLogMove     = dbConf.get("spname.mmt_client_log_move", "sp_em_mmt_client_log_move").trim();
		cfSpMmtTranRsltDelete    = dbConf.get("spname.mmt_tran_rslt_delete", "sp_em_mmt_tran_rslt_delete").trim();
		cfSpMmtCustomFailbackInsert = dbConf.get("spname.mmt_custom_failback_insert", "sp_custom_failback_insert").trim();
		
		cfSpHybridMtTranSelect   = dbConf.get("spname.hybrid_mt_tran_select", "").trim();
		cfSpHybridMtTranUpdate   = dbConf.get("spname.hybrid_mt_tran_update", "").trim();
		cfSpHybridMtBroadcastSelect  = dbConf.get("spname.hybrid_mt_broadcast_select", "").trim();
		cfSpHybridMtFileSelect       = dbConf.get("spname.hybrid_mt_file_select", "").trim();
		cfSpHybridMtFileRsltUpdate   = dbConf.get("spname.hybrid_mt_file_rslt_update", "").trim();
		cfSpHybridMtTranRsltUpdate   = dbConf.get("spname.hybrid_mt_tran_rslt_update", "").trim();
		cfSpHybridMtTranRsltDelete   = dbConf.get("spname.hybrid_mt_tran_rslt_delete", "").trim();
		cfSpHybridMtBroadcastRsltUpdate = dbConf.get("spname.hybrid_mt_broadcast_rslt_update", "").trim();
		cfSpHybridMtTranLogMove         = dbConf.get("spname.hybrid_mt_tran_log_move", "").trim();
		cfSpHybridMtBroadcastLogMove = dbConf.get("spname.hybrid_mt_broadcast_log_move", "").trim();

		cfSpRCSCreate                = dbConf.get("spname.rcs_create","").trim();
		cfSpRCSTranSelect            = dbConf.get("spname.rcs_tran_select","").trim();
		cfSpRCSTranUpdate            = dbConf.get("spname.rcs_tran_update","").trim();
		cfSpRCSFileSelect            = dbConf.get("spname.rcs_file_select","").trim();

	}
	
	/**
	 * Changes isWorkingTime only when cfRuntimeCheck is on; otherwise it keeps its last value.
	 * isFirstRun is cleared on every call, so the start and stop log lines appear only from the
	 * second call onward.
	 */
	public void checkRuntime(){
		if(cfRuntimeCheck){
			// With two five-character times the window is evaluated; both branches compute the
			// same value and differ only in which transition they log: true to false logs
			// termination, false to true logs start.
			if(cfRuntimeStart.length() == 5 && cfRuntimeEnd.length() == 5){				
				if(isWorkingTime){
					isWorkingTime = DateUtil.isWorkingTime(cfRuntimeStart, cfRuntimeEnd);
					if(isWorkingTime == false && isFirstRun==false)
						logger.info("Collector is terminated. WorkingTime : [{} - {}]", new Object[]{cfRuntimeStart,cfRuntimeEnd});
				} else {
					isWorkingTime = DateUtil.isWorkingTime(cfRuntimeStart, cfRuntimeEnd);
					if(isWorkingTime == true && isFirstRun==false)
						logger.info("Collector is started. WorkingTime : [{} - {}]", new Object[]{cfRuntimeStart,cfRuntimeEnd});
				}
			} else {
				
				// For malformed times, both empty means no window, so the collector is always in
				// working time; any other pair, e.g. "9:00" (four characters) with "18:00", keeps
				// it out of working time.
				if(cfRuntimeStart.equals("") && cfRuntimeEnd.equals("")){
					isWorkingTime = true;
				} else {
					isWorkingTime = false;
				}
			}
		} 
		isFirstRun = false;
	}
	
	/**
	 * Database-specific operations that each concrete subclass must implement.
	 */
	abstract public boolean createCommonTable() throws IBException;

	abstract public boolean testDBPrivileges() throws IBException;

	abstract public int selectBanList() throws IBException;

	abstract public boolean selectDbInfo() throws IBException;
	
	/**
	 * A null charset falls back to the configured gw.charset; any non-null value, even an empty
	 * one, is returned unchanged. Nothing in the body throws SQLException.
	 */
	public String pickEncoding(String charset) throws SQLException{
		return (charset != null)?charset:cfGwCharset;
	}
	
	/**
	 * Rebuilds the shared list with six placeholders: %CHANGEWORD% followed by %CHANGEWORD1%
	 * through %CHANGEWORD5%, since i+1 maps loop indices 0..4 to 1..5.
	 */
	public void setLimittedChangeWord(){
		limittedChangeWords.clear();
		limittedChangeWords.add(new String("%CHANGEWORD%"));
		for(int i=0; i<5; i++){
			limittedChangeWords.add(new String("%CHANGEWORD" + Integer.toString(i+1) + "%"));
		}
	}
	
	protected void refreshLastWorkTime(){
		lastWorkTime = System.currentTimeMillis();
	}
	
	public long getLastWorkTime(){
		return this.lastWorkTime;
	}
}
