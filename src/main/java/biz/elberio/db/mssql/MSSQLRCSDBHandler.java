/*
 * Runs the SQL Server side of RCS message sending by calling stored procedures whose names are
 * built from cfDbSpPrefix plus a configured procedure name. The setup calls (privilege check,
 * common table and RCS table creation) each run one procedure in its own transaction and do
 * nothing when their procedure name is not configured. selectBanList loads block entries into the
 * shared IBBlockDB instance. selectMmtTable is the polling entry point: it checks the working time
 * and TPS, runs the select procedure, and hands each row to selectMmtTran. selectMmtTran builds,
 * checks and converts the message, then updates its status and enqueues it, all inside one
 * transaction that selectMmtTable commits at the end.
 */
package biz.elberio.db.mssql;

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
import ib.pdu.emma.IBPduMtMmsReq;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MSSQLRCSDBHandler extends MMTRCSDBHandler {

	public MSSQLRCSDBHandler() {
		super();
	}

	/**
	 * @param dbIndex
	 */
	public MSSQLRCSDBHandler(int dbIndex) {
		super(dbIndex);
	}

	@Override
	public void init() throws IBException {
		super.init();
	}
	
	/**
	 * 권한이 있는 DB 연결인지 여부를 조회함
	 * @throws IBException 
	 */
	@Override
	public boolean testDBPrivileges() throws IBException {
		// A null or empty procedure name means no check is configured, so the method returns true
		// without testing the connection.
		if (cfSpCommonCheckPriv == null||cfSpCommonCheckPriv.length()<=0 ){
			return true;
		}
		
		CallableStatement cstmt = null;
		// With a prefix "P_" and a name "X", the call string is "{ call P_X() }".
		String strQuery = (new StringBuilder("{ call ").append(cfDbSpPrefix).append(cfSpCommonCheckPriv).append("() }")).toString();
		
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		
		try {
			// Autocommit is turned off so the procedure's work is committed only on success and
			// rolled back on failure; the method does not turn it back on.
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			// Any failure during rollback is ignored so the original cause propagates: SQL errors
			// as SysException, everything else as IBException.
			try { conn.rollback(); } catch (Exception e2) {}
			throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e2) {}
			throw new IBException(e);
		} finally {
			// cstmt is still null if prepareCall failed; the resulting exception is swallowed
			// here.
			try { cstmt.close();  } catch (Exception e) {}
		}
		
		return true;
	}

	@Override
	public boolean createCommonTable() throws IBException {
		if (cfSpCommonCreate == null||cfSpCommonCreate.length()<=0 ){
			return true;
		}
		
		CallableStatement cstmt = null;
		String strQuery = (new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpCommonCreate).append("() } ")).toString();
		
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		
		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();		
			conn.commit();
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception e2) {}
			throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e2) {}
			throw new IBException(e);
		} finally {
			try { cstmt.close();  } catch (Exception e) {}
		}
		
		return true;
	}

	@Override
	public boolean createMmtTable() throws IBException {
		// When the procedure name is not configured, the table is assumed to exist and true is
		// returned.
		if (cfSpRCSCreate == null || cfSpRCSCreate.length() <= 0) {
			return true;
		}
		
		CallableStatement cstmt = null;
		String strQuery = (new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpRCSCreate).append("( ) } ")).toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		
		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception e2) {}
			throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e2) {}
			throw new IBException(e);
		} finally {
			try { cstmt.close();  } catch (Exception e) {}
		}
		return true;
	}

	@Override
	public int selectBanList() throws IBException {
		// When no ban-list procedure is configured, nothing is loaded and the count is 0.
		if (cfSpCommonBanlist == null||cfSpCommonBanlist.length()<=0 ){
			return 0;
		}
		
		CallableStatement cstmt = null;
		ResultSet rs = null;
		int count = 0;
		
		String banType = null;
		String content = null;
		String send_yn = null;
		
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		// The same statement runs twice with one IN parameter: rows for "2" go to the addMmt*
		// block methods and rows for "3" go to the addLms* block methods.
		String strQuery = (new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpCommonBanlist).append("( ? ) } ")).toString();
		try {
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, "2");
		
			cstmt.execute();
			rs = cstmt.getResultSet();
			
			IBBlockDB blockDB = IBBlockDBFactory.getInstance();
			
			if (rs != null) {
				while (rs.next()) {
					banType		= rs.getString("ban_type");
					content		= rs.getString("content");
					send_yn		= rs.getString("send_yn");
					
					// "R" entries are counted but not registered
					if (!banType.equals("R")) {
						// "C" rows go to the Cb block list and "T" rows go to the Msg block list.
						// Every row is still counted, so rows of types C, R and Z give one C
						// registration and a count of 3.
						if (banType.equals("C")) {
							blockDB.addMmtCbBlock(content, send_yn);
						} else if (banType.equals("T")) {
							blockDB.addMmtMsgBlock(content, send_yn);
						}
					}
					count++;
				}
				// The first result set is closed before the statement is executed again for the
				// second list.
				rs.close(); rs = null;
			}
			cstmt.clearParameters();
			cstmt.setString(1, "3");
			cstmt.execute();
			rs = cstmt.getResultSet();
			if (rs != null) {
				while (rs.next()) {
					banType		= rs.getString("ban_type");
					content		= rs.getString("content");
					send_yn		= rs.getString("send_yn");
					if (!banType.equals("R")) {
						if (banType.equals("C")) {
							blockDB.addLmsCbBlock(content, send_yn);
						} else if (banType.equals("T")) {
							blockDB.addLmsMsgBlock(content, send_yn);
						}
					}
					count++;
				}	
			}
		} catch (SQLException e) {
			throw new SysException(e);
		} finally {
			// rs may be null here; the close error is ignored.
			try { rs.close();    } catch (Exception e) {}
			try { cstmt.close(); } catch (Exception e) {}
		}
		
		return count;
	}
	
	@Override
	public boolean selectDbInfo() throws IBException {
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		// @@version returns the server's version text; the loop keeps the last row's value in
		// dbVersion.
		String sql = " select @@version ";
		
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			pstmt = conn.prepareStatement(sql);
			rset = pstmt.executeQuery();
			
			while(rset.next()) {
				dbVersion = rset.getString(1);
			}
		} catch (SQLException e) {
			throw new SysException(e);
		} finally {
			try { rset.close();  } catch (Exception e) {}
			try { pstmt.close(); } catch (Exception e) {}
		}
		
		return true;
	}

	@Override
	protected boolean updateMmt(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, String msgStatus,
			String reportCode) throws SQLException {
		// Binds the seven parameters of the update procedure that selectMmtTable prepares. It
		// differs from updateMmtAll only in the second flag, "N" here and "Y" there. It does not
		// commit; the caller's transaction does.
		cstmt.setString(1, tableDivi);
		cstmt.setString(2, "N");
		cstmt.setString(3, mtPr);
		cstmt.setInt   (4, mtSeq);
		cstmt.setString(5, msgStatus);
		cstmt.setString(6, reportCode);
		cstmt.setString(7, "");
		cstmt.executeUpdate();
		
		return true;
	}

	@Override
	protected boolean updateMmtAll(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, String msgStatus,
			String reportCode) throws SQLException {
		cstmt.setString(1, tableDivi);
		cstmt.setString(2, "Y");
		cstmt.setString(3, mtPr);
		cstmt.setInt   (4, mtSeq);
		cstmt.setString(5, msgStatus);
		cstmt.setString(6, reportCode);
		cstmt.setString(7, "");
		cstmt.executeUpdate();

		return true;
	}
	
	/**
	 * Select MMS message(MT) from MMT table
	 * @param queue
	 * @param priority 
	 * @param ataId : ATA ID
	 * @return enqueue된 MT count
	 * @throws IBException
	 */
	@Override
	public int selectMmtTable(IBFlexNIOQue queue, String priority, String ataId) throws IBException {
		CallableStatement cstmt = null;
		CallableStatement cstmtUp = null;
		ResultSet rset = null;
		
		int enqueCnt = 0;
		
		if (!isConnected()) {
			throw new DBException("DB connection is not available.");
		}
		// Refreshes isWorkingTime; outside working hours it returns 0 without querying unless
		// cfOvertimeFail is set.
		if (cfRuntimeCheck) { 
			checkRuntime();
			if (!(isWorkingTime || cfOvertimeFail)) { return 0; }
		}
		if (tpsController.useTps()) {
			tpsController.checkRuntime();
		}

		/**
		 * RCS 메시지 처리를 위한 DB 저장프로시저 호출
		 */
		try {
			// One transaction covers the select and every per-row status update, and it is
			// committed once after the loop.
			conn.setAutoCommit(false);

			// The parameters are priority, cfTTL, ataId and the ban-check flag cfDbBanCheck.
			String strQuery = (new StringBuilder("{call ").append(cfDbSpPrefix).append(cfSpRCSTranSelect).append("(?, ?, ?, ?)}")).toString();
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, priority);
			cstmt.setInt(2, cfTTL);
			cstmt.setString(3, ataId);
			cstmt.setString(4, cfDbBanCheck);
			rset = cstmt.executeQuery();
			
			/* 조회된 메시지를 읽어 메모리 큐에 적재 */
			String sqlUpdate = (new StringBuilder("{call ").append(cfDbSpPrefix).append(cfSpRCSTranUpdate).append("(?, ?, ?, ?, ?, ?, ?)}")).toString();
			// The update statement is prepared once and reused for every row through
			// selectMmtTran.
			cstmtUp = conn.prepareCall(sqlUpdate);

			// The shutdown flag stops the loop between rows; rows already processed are still
			// committed below.
			while (rset.next() && !ATA.isShutdown){
				// selectMmtTran returns 1 also for rows whose IBException was handled, so the
				// total counts processed rows, not only rows that reached the queue.
				enqueCnt += selectMmtTran(queue, rset, cstmtUp);
			}
			conn.commit();

		} catch (IBException e) {
			// The rollback is done only when ataId is non-empty; otherwise the exception
			// propagates with the transaction left open.
			if (ataId != null && !ataId.equals("")) {
				try { conn.rollback(); } catch (Exception e2) {}
			}
			throw e;
		} catch (SQLException e) {
			if (ataId != null && !ataId.equals("")) { 
				try { conn.rollback(); } catch (Exception e2) {}
			}
			// SQLState 08S01 is the standard communication-link failure and is reported as
			// DBException so that callers can tell a lost connection apart from other SQL errors.
			if ("08S01".equals(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			if (ataId != null && !ataId.equals("")) { 
				try { conn.rollback(); } catch (Exception e2) {}
			}
			throw new IBException(e);
		} finally {
			try { rset.close();    } catch (Exception e) {}
			try { cstmt.close();   } catch (Exception e) {}
			try { cstmtUp.close(); } catch (Exception e) {}
		}
		return enqueCnt;
	}
	
	/**
	 * Processes the current row of the select result set and returns 1 on success or on a handled
	 * IBException. SQL and other exceptions roll back the batch transaction opened by
	 * selectMmtTable and propagate, which ends its loop.
	 */
	public int selectMmtTran(IBFlexNIOQue queue, ResultSet rset, CallableStatement cstmtUp) throws IBException {
		IBPduMtMmsReq pMtMmsReq = null;
		int enqueCnt = 0;
		
		Message message = null;
		String clientMsgKey = null;
		
		try {
			conn.setAutoCommit(false);
			// The key is read first so that handleIBException can still identify the row if
			// building the message fails.
			clientMsgKey = rset.getString("mt_pr");

			// 메시지 공통 필드 설정
			message = getDefaultMessage(rset);
			
			// RCS에 특화된 field 정보 설정 및 수정
			message = MessageDecoratorRCS.getMessage(message, this);
			
			// 광고 메시지는 별도로 Ban list 처리하지 않음
			if (!message.isBroadcast()) {
				// Only the first recipient's number is checked, or null when there is no recipient
				// list.
				checkIfSendMessage(message.getServiceType(), message.getRecipientInfos() == null ? null : message.getRecipientInfos().get(0).getRecipientNum(), message.getCallback(), message.getContent(), message.getSendYn(), message.getClientMsgKey());
			}
			
			// Validation and conversion failures throw IBException, which handleIBException below
			// deals with instead of aborting the batch.
			validateMessage(message);
			pMtMmsReq = MessageConverter.getInstance().getIBPduMtMmsReq(message, dbIndex, cfResponseTimeout);
			
			// The status update uses cstmtUp, so it belongs to the caller's uncommitted
			// transaction.
			statusUpdateAndEnqueueMessage(message, pMtMmsReq, cstmtUp, queue);
			++enqueCnt;
		} catch (IBException e) {
			handleIBException(e, cstmtUp, clientMsgKey, message);
			++enqueCnt;
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception e2) {}
			if ("08S01".equals(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e2) {}
			throw new IBException(e);
		}
		return enqueCnt;
	}
	
	/**
	 * attachFileGroupKey에 해당하는 파일 리스트를 조회
	 * @param attachFileGroupKey
	 */
	@Override
	public List<DataFromFileTable> selectFileTable(String attachFileGroupKey) throws IBException {
		ResultSet rsFromFileTable = null;
		CallableStatement cstmt = null;
		List<DataFromFileTable> dataListFromFileTable = null;

		if (!isConnected()) {
			throw new DBException("DB connection is not available.");
		}

		try {
			String sqlSelect = (new StringBuilder("{call ").append(cfDbSpPrefix).append(cfSpRCSFileSelect).append("(?)} ")).toString();

			cstmt = conn.prepareCall(sqlSelect);
			cstmt.clearParameters();
			// The group key is trimmed and parsed as an int, so " 12 " becomes 12; a non-numeric
			// or null key ends in the generic catch and is thrown as IBException.
			cstmt.setInt(1, Integer.parseInt(attachFileGroupKey.trim()));
			rsFromFileTable = cstmt.executeQuery();

			dataListFromFileTable = new ArrayList<>();
			
			// On shutdown the rows read so far are returned as a partial list.
			while (rsFromFileTable.next() && !ATA.isShutdown) {
				String attachFileSeq = rsFromFileTable.getString("attach_file_seq");
				String attachFilePath = rsFromFileTable.getString("attach_file_path");
				String attachFileUrl = rsFromFileTable.getString("attach_file_url"); // for RCS
				String attachFileDownloadKey = rsFromFileTable.getString("attach_file_download_key"); // for RCS
				int attachFileStatus = rsFromFileTable.getInt("attach_file_status"); // for RCS
				
				DataFromFileTable dataFromFileTable = new DataFromFileTable(attachFileGroupKey, attachFileSeq, attachFilePath, attachFileUrl, attachFileDownloadKey, attachFileStatus);
				
				dataListFromFileTable.add(dataFromFileTable);
			}
		} catch (SQLException e) {
			// This rollback acts on whatever transaction the connection already has open, because
			// this method never changes autocommit.
			try { 
				conn.rollback(); 
			} catch (Exception e2) {}
			if ("08S01".equals(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			try { 
				conn.rollback(); 
			} catch (Exception e2) {}
			throw new IBException(e);
		} finally {
			try { rsFromFileTable.close(); } catch (Exception e) {}
			try { cstmt.close(); } catch (Exception e) {}
		}
		return dataListFromFileTable;
	}
}
