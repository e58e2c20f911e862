/*
 * Pulls pending SMS MT messages out of MariaDB through stored procedures, turns them into encoded
 * PDUs on a queue, and also loads ban lists, creates tables and reads the server version. Each
 * procedure call is built from the configured prefix plus a configured procedure name.
 * selectSmtTable runs the selection procedure and sends each row either to selectSmtTran, which
 * sends one recipient per PDU, or to selectSmtClient, which queries detail rows and groups their
 * recipients under one shared message body. Every method works on the inherited connection conn
 * with autocommit off, so the nested methods' commits and rollbacks act on the same transaction as
 * the outer select. Row outcomes are written back through the update procedure: status "2" when
 * queued, "3" plus an error code when failed.
 */
package biz.elberio.db.mariadb;

import biz.elberio.block.IBBlockDB;
import biz.elberio.block.IBBlockDBFactory;
import biz.elberio.controller.AtaController;
import biz.elberio.db.SMTDBHandler;
import biz.elberio.main.ATA;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;
import ib.pdu.emma.IBPduMtSmsReq;
import ib.pdu.emma.IBPduRecipientInfo;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state of its own: the connection, the cf configuration values and helpers such as
 * refObj, blockFacade, dupChecker and tpsController are used here but declared outside this class.
 */
public class MariaDBSMTDBHandler extends SMTDBHandler
{
	// public constructor
	
	public MariaDBSMTDBHandler()
	{
		super();
	}
	
	/**
	 * dbIndex is passed to the parent, and the enqueue methods later write it into each PDU's emma
	 * tag through StringUtil.fillChar.
	 */
	public MariaDBSMTDBHandler(int dbIndex)
	{
		super(dbIndex);
	}
	
	public void init() throws IBException
	{
		super.init();
	}
	
	public boolean testDBPrivileges() throws IBException
	{
		// A null or empty procedure name means no privilege check is configured, and the check
		// counts as passed.
		if (cfSpCommonCheckPriv == null || cfSpCommonCheckPriv.length() <= 0)
		{
			return true;
		}
		
		CallableStatement cstmt = null;
		String strQuery = null;
		
		// Builds JDBC call-escape syntax; for example, prefix "sp_" and name "chk" give " {call
		// sp_chk()} ".
		strQuery = new StringBuilder()
			.append( " {call ")
			.append( cfDbSpPrefix )
			.append( cfSpCommonCheckPriv )
			.append( "()} " )
			.toString();
		
		// The connection is checked only after the query string is built, but before any JDBC
		// call.
		if ( !isConnected() )
		{
			throw new DBException("DB Connection is not available.");
		}
		
		try
		{
			// Autocommit is turned off so the procedure's work is committed or rolled back as one
			// unit.
			conn.setAutoCommit(false);
			
			cstmt = conn.prepareCall( strQuery );
			
			cstmt.executeUpdate();
			
			conn.commit();
		}
		catch (SQLException e)
		{
			// A failure during rollback is swallowed so the original error is what propagates; SQL
			// errors become SysException, anything else IBException.
			try {conn.rollback();} catch(Exception de) {};
			
			throw new SysException(e);
		}
		catch (Exception e)
		{
			try {conn.rollback();} catch(Exception de) {};
			
			throw new IBException(e);
		}
		finally
		{
			// cstmt is still null if prepareCall failed; the empty catch absorbs the resulting
			// exception.
			try{cstmt.close();} catch(Exception e) {};
		}

		return true;
	}
	
	public boolean createCommonTable() throws IBException
	{
		// Follows the same skip-if-unconfigured rule and call pattern as testDBPrivileges.
		if (cfSpCommonCreate == null || cfSpCommonCreate.length() <= 0)
		{
			return true;
		}
		
		CallableStatement cstmt = null;
		String strQuery = null;
		
		strQuery = new StringBuilder()
			.append( " {call ")
			.append( cfDbSpPrefix )
			.append( cfSpCommonCreate )
			.append( "()} " )
			.toString();
		
		if ( !isConnected() )
		{
			throw new DBException("DB Connection is not available.");
		}
		
		try
		{
			conn.setAutoCommit(false);
			
			cstmt = conn.prepareCall( strQuery );
			
			cstmt.executeUpdate();
			
			conn.commit();
		}
		catch (SQLException e)
		{
			try {conn.rollback();} catch(Exception de) {};
			
			throw new SysException(e);
		}
		catch (Exception e)
		{
			try {conn.rollback();} catch(Exception de) {};
			
			throw new IBException(e);
		}
		finally
		{
			try{cstmt.close();} catch(Exception e) {};
		}

		return true;
	}
	
	public boolean createSmtTable() throws IBException
	{
		// Unlike the two methods above, there is no guard on the procedure name, so cfSpSmtCreate
		// is always called.
		CallableStatement cstmt = null;
		String strQuery = null;
		
		strQuery = new StringBuilder()
			.append( " {call ")
			.append( cfDbSpPrefix )
			.append( cfSpSmtCreate )
			.append( "()} " )
			.toString();
		
		if ( !isConnected() )
		{
			throw new DBException("DB Connection is not available.");
		}
		
		try
		{
			conn.setAutoCommit(false);
			
			cstmt = conn.prepareCall( strQuery );
			
			cstmt.executeUpdate();
			
			conn.commit();
		}
		catch (SQLException e)
		{
			try {conn.rollback();} catch(Exception de) {};
			
			throw new SysException(e);
		}
		catch (Exception e)
		{
			try {conn.rollback();} catch(Exception de) {};
			
			throw new IBException(e);
		}
		finally
		{
			try{cstmt.close();} catch(Exception e) {};
		}

		return true;
	}

	public int selectBanList() throws IBException
	{
		// Returns 0 without touching the database when no ban-list procedure is configured.
		if (cfSpCommonBanlist == null || cfSpCommonBanlist.length() <= 0)
		{
			return 0;
		}
		
		CallableStatement cstmt = null;
		ResultSet rs = null;
		String strQuery = null;
		// Counts every row read across both passes, including "R" rows and rows of any other type
		// that add nothing to the block database.
		int count = 0;
		
		String banType = null;
		String content = null;
		String send_yn = null;
		
		if ( !isConnected() )
		{
			throw new DBException("DB Connection is not available.");
		}
		
		strQuery = new StringBuilder()
			.append( " {call ")
			.append( cfDbSpPrefix )
			.append( cfSpCommonBanlist )
			.append( "( ? )} " )
			.toString();
		
		try
		{
			cstmt = conn.prepareCall( strQuery );
			
			// SMS_MT
			cstmt.setString( 1, "0" );
			
			// The single parameter picks the list: "0" for SMS MT bans here, "1" for URL MT bans
			// below.
			cstmt.execute();
			
			// getResultSet may return null when the call yields no result set, so the null check
			// below is needed.
			rs = cstmt.getResultSet();
			
			IBBlockDB blockDB = IBBlockDBFactory.getInstance();
			
			if (rs != null)
			{
				while(rs.next())
				{
					banType = rs.getString("ban_type");
					content = rs.getString("content");
					send_yn = rs.getString("send_yn");
					
					// "R" rows are matched but register nothing; "C" rows go to the callback block
					// list and "T" rows to the message block list.
					if ( banType.equals("R") )
					{
					}
					else if ( banType.equals("C") )
					{
						blockDB.addSmtCbBlock( content, send_yn );
					}
					else if ( banType.equals("T") )
					{
						blockDB.addSmtMsgBlock( content, send_yn );
					}
					
					++count;
				}
				// The first result set is closed here because rs is reassigned below; the finally
				// block closes only the second one.
				rs.close();
			}
			
			// URL_MT
			cstmt.clearParameters();	
			// The same statement is reused with the URL MT selector, so the old parameters are
			// cleared first.
			cstmt.setString( 1, "1" );
			
			cstmt.execute();
			
			rs = cstmt.getResultSet();
			
			if (rs != null)
			{
				while(rs.next())
				{
					banType = rs.getString("ban_type");
					content = rs.getString("content");
					send_yn = rs.getString("send_yn");
					
					if ( banType.equals("R") )
					{
					}
					else if ( banType.equals("C") )
					{
						blockDB.addUrlCbBlock( content, send_yn );
					}
					else if ( banType.equals("T") )
					{
						blockDB.addUrlMsgBlock( content, send_yn );
					}
					
					++count;
				}
			}
		}
		catch (SQLException e)
		{
			// Only SQLException is converted here; other exceptions leave the method unchanged.
			throw new SysException(e);
		}
		finally
		{
			try{rs.close();} catch(Exception e) {};
			try{cstmt.close();} catch(Exception e) {};
		}
		
		return count;
	}
	
	public boolean selectDbInfo() throws IBException
	{
		// --------------------------------------------------------
		// make SQL statement
		// --------------------------------------------------------
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		// Both columns are selected, but only the version is read.
		String sql = " SELECT version(), current_date ";
		
		if ( !isConnected() )
		{
			throw new DBException("DB Connection is not available.");
		}
		
		try
		{
			// --------------------------------------------------------
			// create Prepared Statement
			// --------------------------------------------------------
			pstmt = conn.prepareStatement(sql);
			
			rset = pstmt.executeQuery();
			
			// If more than one row came back, the last row would win; dbVersion becomes "MariaDB "
			// followed by the server string, e.g. "MariaDB 10.6.12".
			while (rset.next())
			{
				dbVersion = new StringBuilder().append("MariaDB " + rset.getString(1)).toString();
			}
		}
		catch (SQLException e)
		{
			throw new SysException(e);
		}
		finally
		{
			// Either object may still be null if preparing the statement failed; the empty catches
			// absorb that.
			try{rset.close();} catch(Exception e) {};
			try{pstmt.close();} catch(Exception e) {};
		}
		
		return true;
	}
	
	// private function
	
	private boolean updateSmt(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode) throws SQLException
	{
		// Parameter order for the update procedure: table division ("M" for the row from the
		// selection procedure, "D" for rows from the client detail query), a fixed "N", the mt_pr
		// key, the sequence (0 for "M" rows), the status, the report code and an empty string.
		// SQLException goes to the caller, which decides whether to commit or roll back.
		cstmt.setString(1, tableDivi);
		cstmt.setString(2, "N");
		cstmt.setString(3, mtPr);
		cstmt.setInt(4, mtSeq);
		cstmt.setString(5, msgStatus);
		cstmt.setString(6, reportCode);
		cstmt.setString(7, "");
		
		cstmt.executeUpdate();
		
		return true;
	}
	
	// Service
	public int selectSmtTable(IBFlexNIOQue queue, boolean useSmsMt, boolean useUrlMt, String priority, String ataId) throws IBException
	{
		CallableStatement cstmt = null;
		CallableStatement cstmtUp = null;
		ResultSet rset = null;

		String strQuery = null;
		int enqueCnt = 0;
		
		String inServiceType = null;
		String broadCastYn = null;
		String serviceType = null;
		
		if (!isConnected() )
		{
			throw new DBException("DB connection is not available.");
		}
		
		// checkRuntime refreshes isWorkingTime. Outside working hours the batch is skipped and 0
		// returned, unless cfOvertimeFail is set; then rows are still read so the enqueue methods
		// can fail them with E919.
		if (cfRuntimeCheck)
		{
			checkRuntime();
			if (!isWorkingTime && !cfOvertimeFail) return 0;
		}
		
		if (tpsController.useTps())
		{
			tpsController.checkRuntime();
		}
		
		try
		{
			conn.setAutoCommit(false);
			
			inServiceType = getServiceType(useSmsMt, useUrlMt);
			
			strQuery = new StringBuilder()
				.append(" {call ")
				.append(cfDbSpPrefix)
				.append(cfSpSmtTranSelect)
				.append("(?, ?, ?, ?, ?)} " )
				.toString();
			
			// in: service type, priority, ttl, ata id, ban check
			// make Read resultSet
			cstmt = conn.prepareCall( strQuery );
			// Parameters follow the order in the comment above: service type from the two flags,
			// priority, default TTL, ATA id, ban-check setting.
			cstmt.setString( 1, inServiceType );
			cstmt.setString( 2, priority );
			cstmt.setInt( 3, cfTTL );
			cstmt.setString( 4, ataId );
			cstmt.setString( 5, cfDbBanCheck );
			
			rset = cstmt.executeQuery();

			// The update statement is prepared once here and reused by selectSmtTran for every
			// single-recipient row in this result set.
			String sqlUpdate = new StringBuilder().append(" {call ")
				.append( cfDbSpPrefix )
				.append( cfSpSmtUpdate )
				.append( "(?, ?, ?, ?, ?, ?, ?)} " ).toString();
			
			// make Update statement
			cstmtUp = conn.prepareCall( sqlUpdate );
			
			// The loop stops early on shutdown; rows not yet reached keep their current status.
			while( rset.next() && !ATA.isShutdown )
			{
				broadCastYn = StringUtil.nvl( rset.getString("broadcast_yn") );
				serviceType = StringUtil.nvl( rset.getString("service_type") );
				
				// Only an exact "N" takes the single-recipient path; any other value, including
				// empty, goes to the grouped client path.
				if ( broadCastYn.equals("N") )
				{
					enqueCnt += selectSmtTran(queue, rset, cstmtUp);
				}
				else
				{
					enqueCnt += selectSmtClient(queue, rset, serviceType);
				}
			}
			
			// Commits whatever the nested methods left pending; each of them also commits its own
			// successful work.
			conn.commit();
		}
		catch( IBException e )
		{
			try {conn.rollback();} catch(Exception de) {};
			
			throw e;
		}
		catch( SQLException e)
		{			
			try {conn.rollback();} catch(Exception de) {};
			
			// Error code -1 and a communications-link failure message both become DBException,
			// which separates lost-connection cases from other SQL errors (SysException).
			if (e.getErrorCode() == -1)
			{
				String errLog = String.format( "LastPacket Exception: %s/%s/%s", e.getSQLState(), e.getErrorCode(), e.getLocalizedMessage());
				logger.error(errLog, e);
				
				throw new DBException(e);
			}
			else if ( e.getMessage() != null && e.getMessage().startsWith("Communications link failure due to underlying exception") )
			{
				throw new DBException(e);
			}
			else
			{
				throw new SysException(e);
			}
		}
		catch (Exception e)
		{
			try {conn.rollback();} catch(Exception de) {};
			
			throw new IBException(e);
		}
		finally
		{
			// Any of the three objects can be null depending on where a failure happened; each
			// close is guarded on its own.
			try{rset.close();} catch(Exception e) {};
			try{cstmt.close(); } catch (Exception de) {};
			try{cstmtUp.close();} catch (Exception de) {};
		}

		return enqueCnt;
	}
	
	/**
	 * Handles one single-recipient row from the open selection result set. It returns 1 whenever
	 * it returns normally, both when the row was queued and when it was marked failed.
	 */
	public int selectSmtTran(IBFlexNIOQue queue, ResultSet rset, CallableStatement cstmtUp) throws IBException
	{
		// SMTPDU
		IBPduMtSmsReq pMtSmsReq = null;
		
		// SMT RecipientInfo
		IBPduRecipientInfo pRecipientInfo = null;
		
		int enqueCnt = 0;
	
		String recipientNum = null;
		String clientMsgKey = null;
		String callback = null;
		String content = null;
		String serviceType = null;
		String sendYn = null;
		String pduCharset = null;
		
		Timestamp dateClientReq = null;
		
		int ttl = 0;
		
		try
		{
			conn.setAutoCommit(false);
			
			// mt_pr is the message key used for the status update, the logs and the callback.
			clientMsgKey = rset.getString("mt_pr");
			recipientNum = StringUtil.nvl(rset.getString("recipient_num"));
			callback = StringUtil.nvl(rset.getString("callback"));
			content = StringUtil.nvlNoTrim(rset.getString("content"));
			serviceType = StringUtil.nvl(rset.getString("service_type"));
			sendYn = rset.getString("send_yn");
			dateClientReq = rset.getTimestamp("date_client_req");
			ttl = rset.getInt("ttl");
			
			pduCharset = pickEncoding( rset.getString("charset") );
			
			// A row TTL of 0 or less falls back to the configured default; e.g. ttl 0 with cfTTL
			// 86400 gives 86400.
			if (ttl <= 0) ttl = cfTTL;
			
			// refObj is filled even when no transform runs, because makePacket below reads from
			// it.
			refObj.setData(recipientNum, callback, content);
			
			// callback implements for mt transform.
			if (callbackManager.getUseMttCallback() )
			{
				refObj.setData(recipientNum, callback, content);
				// The transform may rewrite recipient, callback and content in refObj; a false
				// result fails the row with E918.
				boolean callRet = mttCallback.doSmtTransform(refObj);
				if (!callRet)
				{
					throw new SysException("E918", new StringBuilder().append("mt data transform fail: ").append(clientMsgKey).toString());
				}
				recipientNum = refObj.getRecipientNum();
				callback = refObj.getCallback();
				content = refObj.getContent();
			}
			
			// spam check for msg & callback.
			blockFacade.setServiceType( serviceType );
			// The spam, duplicate and runtime checks that follow stop the row by throwing; an
			// IBException from them reaches the catch that marks the row "3".
			blockFacade.checkSpamSmt(recipientNum, callback, content, sendYn);
			
			if (dupChecker.checkDo())
			{
				// duplicated msg check
				dupChecker.checkDupMsg(recipientNum, content);
			}
			
			// Reached outside working hours only when cfOvertimeFail let the batch run; the row is
			// failed with E919 instead of being sent.
			if (cfRuntimeCheck && !isWorkingTime)
			{
				throw new SysException("E919", new StringBuilder().append("BLOCK RUNTIME CK=").append(clientMsgKey).toString());
			}
			
			pMtSmsReq = new IBPduMtSmsReq();
			pRecipientInfo = new IBPduRecipientInfo( pduCharset );
			
			// 전송할 수신자 데이터 생성
			pRecipientInfo.makePacket(rset, refObj, cfDbEncodingYn, true);
			
			pMtSmsReq.addRecipient(pRecipientInfo);
			pMtSmsReq.setEmmaTag( StringUtil.fillChar(dbIndex, 4, 2, '0') );
			// 전송할 본문 데이터 생성
			pMtSmsReq.makePacket(rset, refObj, cfDbEncodingYn, ttl, pduCharset);
			
			// TABLE UPDATE
			updateSmt(cstmtUp, "M", clientMsgKey, 0, "2", "");
			
			byte[] buf = pMtSmsReq.encodePacket( AtaController.auCryptoMethod );
			queue.putToTail(buf, buf.length);
			
			logger.info("SMT QUE: {}/{}/{}/{}/{}", clientMsgKey, 0, hidePersonalInfoWithStar(recipientNum), hidePersonalInfo(callback), dateClientReq);
			
			conn.commit();
			
			// The message is recorded for duplicate checks only after the commit succeeds.
			if (dupChecker.checkDo())
			{
				// insert recentMsg for duplicated check the next message. 
				dupChecker.putRecentMsg(recipientNum, content);
			}
			
			if (tpsController.useTps()) tpsController.execute();
			
			// insert smtMT Callback
			try
			{
				// Errors from the post-enqueue callback are only logged; the row stays queued.
				if (callbackManager.getUseSmtCallback() )
				{
					smtCallback.doAfterEnque(dbIndex, clientMsgKey, 0, serviceType, recipientNum, callback, content);
				}
			}
			catch (Exception e)
			{
				logger.error("Exception occurred when processing SMSMT tran callback doAfterEnque()", e);
			}
		}
		catch (IBException e)
		{
			String errLog = String.format("IBException occurred when enqueing SMSMT TRAN, %s/%s/%s", e.getMessage(), clientMsgKey, recipientNum);
			logger.error(errLog, e);
			
			// A business failure is recorded as status "3" with the exception's code and
			// committed, and it is not rethrown, so the outer loop goes on to the next row.
			try
			{
				updateSmt(cstmtUp, "M", clientMsgKey, 0, "3", e.getCode());
				conn.commit();
			}
			catch (Exception se)
			{
				try{conn.rollback();} catch(Exception se2) {};
			}
		}
		catch (SQLException e)
		{
			try{conn.rollback();} catch(Exception se2) {};
			
			throw new SysException(e);
		}
		catch (Exception e)
		{
			try{conn.rollback();} catch(Exception se2) {};
			
			throw new IBException(e);
		}
		finally
		{
			// Runs on both the success and the handled-failure path; on rethrown errors the return
			// below is never reached.
			enqueCnt++;
		}
		
		return enqueCnt;
	}
	
	/**
	 * Sends one grouped message: the body comes from the master row, and recipients come from
	 * repeated calls to the client-select procedure keyed by mt_pr.
	 */
	private int selectSmtClient(IBFlexNIOQue queue, ResultSet rsMaster, String serviceType) throws IBException
	{		
		CallableStatement cstmt = null;
		CallableStatement cstmtUp = null;
		ResultSet rsDetail = null;
		
		String sqlSelect = null;
		String sqlUpdate = null;
	
		// SMTPDU
		IBPduMtSmsReq pMtSmsReq = null;
		
		// SMT RecipientInfo
		IBPduRecipientInfo pRecipientInfo = null;

		int cntEnque = 0;
		int cntSuccess= 0;
		int cntFail = 0;
	
		int mtSeq = 0;
	
		String recipientNum = null;
		String clientMsgKey = null;
		String callback = null;
		String sendYn = null;
		String content = null;
		String pduCharset = null;
		
		Timestamp dateClientReq = null;
		
		int ttl = 0;
		
		List<String> changeWords = new ArrayList<String>();
		
		if (!isConnected() )
		{
			throw new DBException("DB connection is not available.");
		}
		
		try
		{					
			conn.setAutoCommit(false);
			
			sqlUpdate = new StringBuilder()
				.append(" {call ")
				.append( cfDbSpPrefix )
				.append( cfSpSmtUpdate )
				.append( "(?, ?, ?, ?, ?, ?, ?)} " )
				.toString();
			
			// Uses its own update statement, separate from the one selectSmtTable passes to
			// selectSmtTran.
			cstmtUp = conn.prepareCall( sqlUpdate );
			
			callback = StringUtil.nvl(rsMaster.getString("callback"));
			content = StringUtil.nvlNoTrim(rsMaster.getString("content"));
			dateClientReq = rsMaster.getTimestamp("date_client_req");
			
			pduCharset = pickEncoding( rsMaster.getString("charset") );
			
			ttl = rsMaster.getInt("ttl");
			clientMsgKey = rsMaster.getString("mt_pr");
			if (ttl <= 0) ttl = cfTTL;
			
			// recipientNum is still null here; the master row carries no recipient.
			refObj.setData(recipientNum, callback, content);
			// callback implements for mt transform.
			if (callbackManager.getUseMttCallback() )
			{
				// A transform failure marks the master row "3", commits that, and then throws. The
				// outer catch rethrows it, so selectSmtTable aborts the rest of its batch.
				refObj.setData( null, callback, content );
				boolean callRet = mttCallback.doSmtTransform(refObj);
				if (!callRet)
				{
					SysException te = new SysException("E918", new StringBuilder().append("mt data transform fail: ").append(clientMsgKey).toString());
					logger.error("IBException occurred when enqueing SMSMT CLIENT.", te);
					
					updateSmt(cstmtUp, "M", clientMsgKey, 0, "3", te.getCode());
					conn.commit();
					
					throw te;
				}
				callback = refObj.getCallback();
				content = refObj.getContent();
			}
			
			// 전송할 본문 데이터 생성
			try
			{
				pMtSmsReq = new IBPduMtSmsReq();
				clientMsgKey = rsMaster.getString("mt_pr");
				
				pMtSmsReq.setEmmaTag( StringUtil.fillChar(dbIndex, 4, 2, '0') );
				// The body is encoded once from the master row; each pass below only swaps the
				// recipient list.
				pMtSmsReq.makePacket(rsMaster, refObj, cfDbEncodingYn, ttl, pduCharset);
			}
			catch (IBException e)
			{
				String errLog = String.format("IBException occurred when enqueing SMSMT CLIENT.");
				logger.error(errLog, e);
				
				updateSmt(cstmtUp, "M", clientMsgKey, 0, "3", e.getCode());
				conn.commit();
				
				throw e;
			}
			
			sqlSelect = new StringBuilder()
				.append(" {call ")
				.append( cfDbSpPrefix )
				.append( cfSpSmtClientSelect )
				.append( "(?, ?, ?)} " )
				.toString();
			
			cstmt = conn.prepareCall( sqlSelect );
			
			// Each pass re-runs the detail query. A pass with successes queues one PDU and
			// commits. A pass with only failures neither queues nor commits and loops again. A
			// pass with no rows ends the loop. Example: 3 successes and 1 failure, then an empty
			// pass, give one PDU with 3 recipients and cntEnque 4.
			while( !ATA.isShutdown )
			{
				cntSuccess = 0;
				cntFail = 0;
				// Clearing the recipients keeps each pass's PDU limited to that pass's recipients.
				pMtSmsReq.clearRecipient();
				conn.setAutoCommit(false);
				
				// close the previous detail result set before querying again
				if (rsDetail != null)
				{
					try {rsDetail.close(); rsDetail = null;} catch (Exception e) {};
				}
				
				// Read mt_pr to client table
				cstmt.clearParameters();
				cstmt.setString( 1, rsMaster.getString("mt_pr") );
				cstmt.setString( 2, serviceType );
				cstmt.setString( 3, cfDbBanCheck );
				
				rsDetail = cstmt.executeQuery();

				while( rsDetail.next() && !ATA.isShutdown)
				{
					recipientNum = StringUtil.nvl(rsDetail.getString("recipient_num"));
					sendYn = rsDetail.getString("send_yn");
					mtSeq = rsDetail.getInt("mt_seq");
					
					changeWords.clear();
					
					try
					{						
						int cntNull = 0;
						// Reads change_word1 through change_word5. An empty value becomes a single
						// space placeholder, and a value found in limittedChangeWords fails the
						// recipient with E922.
						for(int i = 1; i < 6; i++)
						{
							String strChangeWordOrg = rsDetail.getString("change_word" + Integer.toString(i));
							
							if (strChangeWordOrg == null) ++cntNull;
							
							String strChangeWord = StringUtil.nvl( strChangeWordOrg );
							
							if (strChangeWord.equals(""))
							{
								strChangeWord = " ";
							}
							else if (limittedChangeWords.contains(strChangeWord))
							{
								throw new SysException("E922", new StringBuilder()
										.append("Insert reserved word of ChangeWord")
										.append(Integer.toString(i))
										.append(" CK=").append(clientMsgKey)
										.append(", seq=").append(mtSeq)
										.toString());
							}
							
							changeWords.add( strChangeWord );
						}

						// If all five columns are null, no substitution words are passed at all.
						// Empty strings are not null, so five empty values still give five spaces.
						if (cntNull == 5) changeWords.clear();
						
						refObj.setData(recipientNum, callback, content, changeWords);
						// callback implements for mt transform.
						if (callbackManager.getUseMttCallback() )
						{
							// Only the recipient and the change words are offered to the
							// transform; callback and content stay as set from the master row.
							refObj.setData(recipientNum, null, null, changeWords);
							boolean callRet = mttCallback.doSmtTransform(refObj);
							if (!callRet)
							{
								throw new SysException("E918", new StringBuilder().append("broad mt data transform fail: ").append(clientMsgKey).append("/").append(mtSeq).toString());
							}
							recipientNum = refObj.getRecipientNum();
							changeWords = refObj.getChangeWords();
						}
						
						// spam check for msg & callback.
						blockFacade.setServiceType(serviceType);
						blockFacade.checkSpamSmt(recipientNum, callback, content, sendYn);
						
						if (dupChecker.checkDo())
						{
							// duplicated msg check
							dupChecker.checkDupMsg(recipientNum, content);
						}
						
						if (cfRuntimeCheck && !isWorkingTime)
						{
							throw new SysException("E919", new StringBuilder().append("BLOCK RUNTIME CK=").append(clientMsgKey)
										.append(", seq=").append(mtSeq)
										.toString());
						}
						
						pRecipientInfo = new IBPduRecipientInfo( pduCharset );
						
						// 전송할 수신자 데이터 생성
						pRecipientInfo.makePacket(rsDetail, refObj, cfDbEncodingYn, false, changeWords);
						
						pMtSmsReq.addRecipient(pRecipientInfo);
						
						// The detail row is marked queued now, but it is committed only after the
						// group PDU is queued at the end of the pass.
						updateSmt(cstmtUp, "D", clientMsgKey, mtSeq, "2", "");
						
						logger.info("SMT QUE: {}/{}/{}/{}/{}", clientMsgKey, mtSeq, hidePersonalInfoWithStar(recipientNum), hidePersonalInfo(callback), dateClientReq);
						
						if (dupChecker.checkDo())
						{
							// insert recentMsg for duplicated check the next message. 
							dupChecker.putRecentMsg(recipientNum, content);
						}
						
						if (tpsController.useTps()) tpsController.execute();
						
						// insert smtMT Callback clientMT
						try
						{
							if ( callbackManager.getUseSmtCallback() )
							{
								// Re-reads mt_seq from the current detail row; it holds the same
								// value as mtSeq.
								smtCallback.doAfterEnque(dbIndex, clientMsgKey, rsDetail.getInt("mt_seq"), serviceType, recipientNum, callback, content);
							}
						}
						catch (Exception e)
						{
							logger.error("Exception occurred when processing SMSMT client callback doAfterEnque()", e);
						}
						
						cntSuccess++;
					}
					catch (IBException ie)
					{
						String errLog = String.format( "IBException occurred when enqueing SMSMT CLIENT, %s/%s/%s/%s", ie.getMessage(), clientMsgKey, mtSeq, recipientNum );
						logger.error(errLog, ie);
						
						// A per-recipient failure is recorded and the pass continues; if this
						// update itself throws SQLException, the outer catch rolls back the whole
						// pass.
						updateSmt(cstmtUp, "D", clientMsgKey, mtSeq, "3", ie.getCode());
						
						cntFail++;
					}
					catch (Exception e)
					{
						String errLog = String.format( "Exception occurred when enqueing SMSMT CLIENT" );
						logger.error(errLog, e);
						
						updateSmt(cstmtUp, "D", clientMsgKey, mtSeq, "3", "E999");
						
						cntFail++;
					}
				}
				
				if (cntSuccess > 0)
				{					
					byte[] buf = pMtSmsReq.encodePacket( AtaController.auCryptoMethod );
					queue.putToTail(buf, buf.length);
					
					logger.info("SMT QUE[GROUP]: {}/{}", cntSuccess, clientMsgKey);
					
					conn.commit();
				}
				else
				{
					// Leaves only when the pass returned no rows at all; a pass of only failures
					// loops again.
					if (cntFail < 1) break;
				}
				
				cntEnque = cntEnque + cntSuccess + cntFail;
			}
			
			if (cntEnque == 0) logger.info("SMT[GROUP]: {} / client is empty.", clientMsgKey);
			
			// The master row is marked queued only when the loop ended without shutdown; on
			// shutdown it keeps its earlier status.
			if ( !ATA.isShutdown ) {
				updateSmt(cstmtUp, "M", clientMsgKey, 0, "2", "");
				conn.commit();
			}
		}
		catch (IBException e)
		{
			try {conn.rollback();} catch(Exception se2) {};
			
			throw e;
		}
		catch (SQLException e)
		{
			try {conn.rollback();} catch(Exception se2) {};
			
			throw new SysException(e);
		}
		catch (Exception e)
		{
			try {conn.rollback();} catch(Exception se2)  {};
			
			throw new IBException(e);
		}
		finally
		{
			// rsDetail is closed here because the loop closes only the result set of the previous
			// pass.
			try{rsDetail.close();} catch (Exception e) {};
			try{cstmt.close();} catch (Exception e) {};
			try{cstmtUp.close();} catch (Exception e) {};
		}
		
		return cntEnque;
	}
}
