/*
 * Sybase-specific database handler for RCS messages: it calls configured stored procedures, each
 * named by cfDbSpPrefix plus a configured name, to check privileges, create tables, load ban lists
 * into the shared block database, read pending messages, update their status and list attached
 * files. Every public call needs an open connection from the parent class and throws DBException
 * otherwise. selectMmtTable drives the main flow: it opens a result set of pending rows, prepares
 * one update statement, hands each row with that statement to selectMmtTran, and then commits the
 * batch once.
 */
package biz.elberio.db.sybase;

import biz.elberio.block.IBBlockDB;
import biz.elberio.block.IBBlockDBFactory;
import biz.elberio.db.MMTRCSDBHandler;
import biz.elberio.main.ATA;
import biz.elberio.message.Message;
import biz.elberio.message.MessageConverter;
import biz.elberio.message.decorator.MessageDecoratorRCS;
import biz.elberio.message.fileattach.DataFromFileTable;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.ThreadUtil;
import ib.pdu.emma.IBPduMtMmsReq;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SYBASERCSDBHandler extends MMTRCSDBHandler {
	/** Constructor */
	public SYBASERCSDBHandler() {
		super();
	}

	/** Constructor */
	public SYBASERCSDBHandler(int dbIndex) {
		super(dbIndex);
	}

	/** Workspace 초기설정 */
	@Override
	public void init() throws IBException {
		super.init();
	}

	/** Function checking workspace privilege */
	@Override
	public boolean testDBPrivileges() throws IBException {
		// An unset or empty procedure name skips the check and reports success, so privileges are
		// tested only when the procedure is configured.
		if (cfSpCommonCheckPriv==null || cfSpCommonCheckPriv.length()<=0) return true;

		CallableStatement cstmt = null;
		// begin sp query
		String strQuery = new StringBuilder()
			.append("{ call ").append(cfDbSpPrefix).append(cfSpCommonCheckPriv).append("() }")
			.toString();
		// end sp query
		if (!isConnected()) throw new DBException("DB Connection is not available.");
		try {
			// Auto-commit is turned off so the procedure call is committed explicitly below, or
			// rolled back when it fails.
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			// The timeout is applied only when the flag is exactly "Y"; any other value, including
			// "y", leaves the driver default.
			if (this.cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);
			cstmt.executeUpdate();

			conn.commit();
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception ee) {}
			throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception ee) {}
			throw new IBException(e);
		} finally {
			// The swallowing catch also covers the case where prepareCall failed and cstmt is
			// still null.
			try { cstmt.close(); } catch (Exception ee) {}
		}
		return true;
	}

	@Override
	public boolean createCommonTable() throws IBException {
		// As with the privilege check, an empty procedure name skips the common table setup and
		// returns true.
		if (cfSpCommonCreate==null || cfSpCommonCreate.length()<=0) return true;

		CallableStatement cstmt = null;
		// begin sp query
		String strQuery = new StringBuilder()
			.append(" { call ").append(cfDbSpPrefix).append(cfSpCommonCreate).append("() } ")
			.toString();
		// end sp query
		if (!isConnected()) throw new DBException("DB Connection is not available.");
		try {
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			if (this.cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);
			cstmt.executeUpdate();

			conn.commit();
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception ee) {}
			throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception ee) {}
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch (Exception ee) {}
		}
		return true;
	}

	@Override
	public boolean createMmtTable() throws IBException {
		// Creating the RCS message table follows the same pattern: it is skipped when unnamed, and
		// otherwise makes one committed procedure call.
		if (cfSpRCSCreate==null || cfSpRCSCreate.length()<=0) return true;

		CallableStatement cstmt = null;
		// begin sp query
		String strQuery = new StringBuilder()
			.append(" { call ").append(cfDbSpPrefix).append(cfSpRCSCreate).append("( ) } ")
			.toString();
		// end sp query
		if (!isConnected()) throw new DBException("DB Connection is not available.");
		try {
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			if (this.cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);
			cstmt.executeUpdate();

			conn.commit();
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception ee) {}
			throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception ee) {}
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch (Exception ee) {}
		}
		return true;
	}

	/** 캐시, 리스트 로딩 */
	@Override
	public int selectBanList() throws IBException {
		// Returns 0 without touching the block database when no ban-list procedure is configured.
		if (cfSpCommonBanlist==null || cfSpCommonBanlist.length()<=0) return 0;

		CallableStatement cstmt = null;
		ResultSet rs = null;
		// count totals rows from both lists, including type R rows that are read but not
		// registered; for example, 3 MMT rows and 2 LMS rows give 5.
		int count = 0;
		// begin retrieving data
		String banType = null;
		String content = null;
		String send_yn = null;

		if (!isConnected()) throw new DBException("DB Connection is not available.");

		// MMT BAN LIST
		String strQuery = new StringBuilder()
			.append(" { call ").append(cfDbSpPrefix).append(cfSpCommonBanlist).append("( ? ) } ")
			.toString();
		try {
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, "2"); // MMT
			cstmt.execute();
			rs = cstmt.getResultSet();

			// The same block database instance receives both the MMT and the LMS entries.
			IBBlockDB blockDB = IBBlockDBFactory.getInstance();
			if (rs != null) {
				while (rs.next()) {
					banType 	= rs.getString("ban_type");
					content 	= rs.getString("content");
					send_yn 	= rs.getString("send_yn");
			
					// Type C rows go to addMmtCbBlock and type T rows to addMmtMsgBlock, each with
					// its send_yn value; any other type is only counted.
					if (banType.equals("R")) {
					// do nothing
					} else if (banType.equals("C")) {
						blockDB.addMmtCbBlock(content, send_yn);
					} else if (banType.equals("T")) {
						blockDB.addMmtMsgBlock(content, send_yn);
					}
					count ++;
				}
				// The first result set is closed and nulled here, so the finally block closes only
				// the LMS result set.
				rs.close(); rs = null;
			}

			// LMS BAN LIST
			cstmt.clearParameters();
			// The same callable statement is reused for the LMS list, with its parameter cleared
			// and rebound.
			cstmt.setString(1, "3");	// LMS
			if (this.cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);
			cstmt.execute();
			rs = cstmt.getResultSet();
			if (rs != null) {
				while (rs.next()) {
					banType 	= rs.getString("ban_type");
					content 	= rs.getString("content");
					send_yn 	= rs.getString("send_yn");
			
					if (banType.equals("R")) {
					// do nothing
					} else if (banType.equals("C")) {
						blockDB.addLmsCbBlock(content, send_yn);
					} else if (banType.equals("T")) {
						blockDB.addLmsMsgBlock(content, send_yn);
					}
					count ++;
				}
			}
		} catch (SQLException e) {
			throw new SysException(e);
		} finally {
			try { rs.close(); } catch (Exception e) {}
			try { cstmt.close(); } catch (Exception e) {}
		}
		return count;
	}

	/** database 구동 확인, 초기설정 */
	@Override
	public boolean selectDbInfo () throws IBException {
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		// The query reads the server's global version variable, so a successful read confirms the
		// database is answering.
		String sql = " select @@version ";

		if (!isConnected()) throw new DBException("DB Connection is not available.");

		try {
			pstmt = conn.prepareStatement(sql);
			rset = pstmt.executeQuery();

			// If several rows came back, dbVersion keeps the last one; with no rows, it keeps its
			// previous value.
			while(rset.next()) {
				dbVersion = rset.getString(1);
			}
		} catch (SQLException e) {
			throw new SysException(e);
		} finally {
			try { rset.close(); } catch (Exception e) {}
			try { pstmt.close(); } catch (Exception e) {}
		}
		return true;
	}

	/** RESULT upload 상태값을 갱신함 */
	@Override
	protected boolean updateMmt(CallableStatement cstmt, String tableDivi,           
			String mtPr, int mtSeq, String msgStatus, String reportCode) throws SQLException {
		// Only Sybase error 1205 (deadlock) is retried, up to 10 times. Other SQL errors are
		// thrown to the caller.
		int retryCount = 10;
		// Each deadlock increments count; the tenth sets it to 10 and returns false without
		// another attempt, so the procedure runs at most ten times, with ThreadUtil.sleep(10)
		// between attempts.
		int count = 0;
		while (true) {
			try {
				cstmt.setString(1, tableDivi); 
				// Parameter 2 is "N" here and "Y" in updateMmtAll; otherwise the two methods bind
				// the same values.
				cstmt.setString(2, "N"); 
				// mtPr must hold a decimal integer; a NumberFormatException is not a SQLException,
				// so it escapes the retry loop to the caller.
				cstmt.setInt(3, Integer.parseInt(mtPr)); 
				cstmt.setInt(4, mtSeq); 
				cstmt.setString(5, msgStatus); 
				cstmt.setString(6, reportCode); 
				cstmt.setString(7, ""); 
				if (this.cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);
				cstmt.executeUpdate();
				logger.debug("update mmt Completed");

				return true;
			} catch (SQLException e1) {
				if (e1.getErrorCode() == 1205) // Sybase Dead lock
					count++;
				else
					throw e1;

				String errLog = String.format("SQLException occurred when updating msg status of MMSMT TRAN, %s/%s retry=%s", e1.getMessage(), mtPr, count);
				logger.error(errLog, e1);
				if(count >= retryCount) return false;
				ThreadUtil.sleep(10);
			}
		}
	}

	/** RESULT upload 상태값을 갱신함 */
	@Override
	protected boolean updateMmtAll(CallableStatement cstmt, String tableDivi,           
			String mtPr, int mtSeq, String msgStatus, String reportCode) throws SQLException {
		// This uses the same deadlock retry as updateMmt: error 1205 is retried until ten
		// deadlocks have occurred, and any other SQLException is rethrown at once.
		int retryCount = 10;
		int count = 0;
		while (true) {
			try {
				cstmt.setString(1, tableDivi); 
				cstmt.setString(2, "Y"); 
				cstmt.setInt(3, Integer.parseInt(mtPr)); 
				cstmt.setInt(4, mtSeq); 
				cstmt.setString(5, msgStatus); 
				cstmt.setString(6, reportCode); 
				cstmt.setString(7, ""); 
				if (this.cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);
				cstmt.executeUpdate();
				logger.debug("update mmt Completed");

				return true;
			} catch (SQLException e1) {
				if (e1.getErrorCode() == 1205) // Sybase Dead lock
					count++;
				else
					throw e1;

				String errLog = String.format("SQLException occurred when updating msg status of MMSMT TRAN, %s/%s retry=%s", e1.getMessage(), mtPr, count);
				logger.error(errLog, e1);
				if(count >= retryCount) return false;
				ThreadUtil.sleep(10);
			}
		}
	}

	/** MMT의 메세지를 SELECT함 */
	@Override
	public int selectMmtTable(IBFlexNIOQue queue, String priority, String ataId) throws IBException {
		CallableStatement 	cstmt = null;
		CallableStatement 	cstmtUp = null;
		ResultSet 			rset = null;

		int enqueCnt=0;

		if (!isConnected())  throw new DBException("DB connection is not available.");
		// When runtime checking is on, a poll outside working time returns 0 unless cfOvertimeFail
		// is set, in which case rows are still read.
		if (cfRuntimeCheck) {
			checkRuntime();
			if(!isWorkingTime && !cfOvertimeFail) return 0;
		}

		// check Tps
		if (tpsController.useTps()) tpsController.checkRuntime();

		try {
			// Auto-commit is off so that all status updates made by selectMmtTran for this batch
			// commit together at the end.
			conn.setAutoCommit(false);

			String strQuery = new StringBuilder()
				.append("{call ").append(cfDbSpPrefix).append(cfSpRCSTranSelect).append("(?, ?, ?, ?)}")
				.toString();
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, priority);	// priority
			cstmt.setInt(2, cfTTL);			// ttl
			cstmt.setString(3, ataId);		// ataId
			cstmt.setString(4, cfDbBanCheck);		// ban_check

			if (this.cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);
			rset = cstmt.executeQuery();
			String sqlUpdate = new StringBuilder()
				.append("{call ").append(cfDbSpPrefix).append(cfSpRCSTranUpdate).append("(?, ?, ?, ?, ?, ?, ?)}")
				.toString();

			// The update statement is prepared once and passed to selectMmtTran for every row,
			// which is why it is closed only in finally.
			cstmtUp = conn.prepareCall(sqlUpdate);

			// The loop stops early on shutdown, and the rows already handled are still committed.
			while (rset.next() && !ATA.isShutdown) {
				enqueCnt += selectMmtTran(queue, rset, cstmtUp);
			}
			conn.commit();
		} catch (IBException e) {
			// A rollback happens only when ataId is non-null and non-empty; otherwise the
			// exception propagates without rolling back.
			if (ataId != null && !ataId.equals("")) {
				try { conn.rollback(); } catch (Exception ee) {}
			}
			throw e;
		} catch (SQLException e) {
			if (ataId != null && !ataId.equals("")) {
				try { conn.rollback(); } catch (Exception ee) {}
			}
			// SQL state HY010 is reported as DBException, and any other state as SysException.
			if (e.getSQLState().equals("HY010")) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			if (ataId != null && !ataId.equals("")) {
				try { conn.rollback(); } catch (Exception ee) {}
			}
			throw new IBException(e);
		} finally {
			try { rset.close(); } catch (Exception e) {}
			try { cstmt.close(); } catch (Exception e) {}
			try { cstmtUp.close(); } catch (Exception e) {}
		}
		return enqueCnt;
	}

	/**
	 * Handles the row at rset's current cursor position, using cstmtUp as prepared by the caller,
	 * and returns 1 whether the message was enqueued or its IBException was handled. The steps run
	 * in order: build the message, wrap it with MessageDecoratorRCS, check it unless broadcast,
	 * validate it, convert it to a PDU, then update its status and enqueue it.
	 */
	public int selectMmtTran(IBFlexNIOQue queue, ResultSet rset, CallableStatement cstmtUp) throws IBException {
		IBPduMtMmsReq pMtMmsReq = null;
		int enqueCnt = 0;
		Message message = null;
		String clientMsgKey = null;

		try {
			conn.setAutoCommit(false);
			// mt_pr is read first so that handleIBException has the key even when building the
			// message fails.
			clientMsgKey = rset.getString("mt_pr");

			message = getDefaultMessage(rset);
			message = MessageDecoratorRCS.getMessage(message, this);

			// Broadcast messages skip checkIfSendMessage; other messages are checked using only
			// the first recipient's number, or null when there is no recipient list.
			if(!message.isBroadcast())
				checkIfSendMessage(message.getServiceType(), 
						(message.getRecipientInfos()==null?null
								:message.getRecipientInfos().get(0).getRecipientNum()), 
						message.getCallback(), message.getContent(), message.getSendYn(), message.getClientMsgKey());
			validateMessage(message);
			// Process each request data
			pMtMmsReq = MessageConverter.getInstance().getIBPduMtMmsReq(message, dbIndex, cfResponseTimeout);
			statusUpdateAndEnqueueMessage(message, pMtMmsReq, cstmtUp, queue);
			enqueCnt ++;
		} catch (IBException e1) {
			handleIBException(e1, cstmtUp, clientMsgKey, message);
			// A row rejected with an IBException is still counted, so the return value counts
			// handled rows rather than only queued ones.
			enqueCnt ++;
		} catch (SQLException e) {
			// Other SQL errors roll back the whole batch on the shared connection, not just this
			// row.
			try { conn.rollback(); } catch (Exception e1) {}
			if (e.getSQLState().equals("HY010")) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception ee) {}
			throw new IBException(e);
		}
		return enqueCnt;
	}

	@Override
	public List<DataFromFileTable> selectFileTable(String attachFileGroupKey) throws IBException {
		ResultSet rsFromFileTable = null;
		CallableStatement cstmt = null;

		List<DataFromFileTable> dataListFromFileTable = null;
		if (!isConnected()) {
			throw new DBException("DB connection is not available.");
		}

		try {
			String sqlSelect = new StringBuilder()
				.append("{call ").append(cfDbSpPrefix).append(cfSpRCSFileSelect).append("(?)} ")
				.toString();

			cstmt = conn.prepareCall(sqlSelect);
			cstmt.clearParameters();
			// The group key is trimmed and parsed as an int, so " 12 " binds 12; a non-numeric key
			// throws NumberFormatException, which is rolled back and wrapped as IBException.
			cstmt.setInt(1, Integer.parseInt(attachFileGroupKey.trim()));

			if (this.cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);
			rsFromFileTable = cstmt.executeQuery();

			// The list is created only after the query runs, so an empty result returns an empty
			// list, not null.
			dataListFromFileTable = new ArrayList<DataFromFileTable>();

			// On shutdown the loop stops and a partial list is returned.
			while (rsFromFileTable.next() && !ATA.isShutdown) {
				String attachFileSeq = rsFromFileTable.getString("attach_file_seq");
				String attachFilePath = rsFromFileTable.getString("attach_file_path");
				String attachFileUrl = rsFromFileTable.getString("attach_file_url");
				String attachFileDownloadKey = rsFromFileTable.getString("attach_file_download_key");
				int attachFileStatus = rsFromFileTable.getInt("attach_file_status");

				dataListFromFileTable.add(new DataFromFileTable(attachFileGroupKey, attachFileSeq, attachFilePath, attachFileUrl, attachFileDownloadKey, attachFileStatus));
			}

		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception ee) {}
			if (e.getSQLState().equals("HY010")) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception ee) {}
			throw new IBException(e);
		} finally {
			try { rsFromFileTable.close(); } catch (Exception e) {}
			try { cstmt.close(); } catch (Exception e) {}
		}

		return dataListFromFileTable;
	}
}
