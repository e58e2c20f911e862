/*
 * Reads and writes the MariaDB tables for RCS messages through stored procedures, calling each one
 * with a JDBC call escape built from cfDbSpPrefix and a configured procedure name. Most methods
 * check the connection, turn auto-commit off, run one procedure and commit. On failure they roll
 * back and rethrow as a framework exception. selectMmtTable drives the send path: it opens a
 * select and an update statement, then hands each row to selectMmtTran, which builds, checks,
 * converts and enqueues a message and updates its status through the shared update statement. One
 * commit at the end covers the whole batch. selectBanList fills the shared block database, and
 * selectFileTable lists the attachments of a file group.
 */
package biz.elberio.db.mariadb;

import biz.elberio.block.IBBlockDB;
import biz.elberio.block.IBBlockDBFactory;
import biz.elberio.db.MMTRCSDBHandler;
import biz.elberio.main.ATA;
import biz.elberio.message.Message;
import biz.elberio.message.MessageConverter;
import biz.elberio.message.fileattach.DataFromFileTable;
import biz.elberio.tag.maker.AtaTagMaker;
import biz.elberio.tag.maker.AtaTagMakerImpl;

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

public class MariaDBRCSDBHandler extends MMTRCSDBHandler {
	/**
	 * Created in init(), so it stays null until init() has run.
	 */
	private AtaTagMaker ataTagMaker;

    public MariaDBRCSDBHandler() {
        super();
    }
    
    public MariaDBRCSDBHandler(int dbIndex) {
        super(dbIndex);
    }
    
    @Override
    public void init() throws IBException {
        super.init();
        // Built after super.init() from the inherited refObj and callbackManager.
        ataTagMaker = new AtaTagMakerImpl(refObj, callbackManager);
    }

	@Override
	public boolean testDBPrivileges() throws IBException {
		// An unset or empty procedure name makes the check a no-op that returns true without
		// touching the database.
		if (cfSpCommonCheckPriv == null || cfSpCommonCheckPriv.length() <= 0) {
			return true;
		}

		CallableStatement cstmt = null;
		// With a prefix "SP_" and a name "CHK", the text becomes " {call SP_CHK()} ".
		String strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix)
				.append(cfSpCommonCheckPriv).append("()} ").toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			// Auto-commit is off so the procedure's work is committed, or rolled back, as one
			// unit.
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			logger.error("SQLException CommonCheckPriv Error", e);
			try {conn.rollback();} catch(Exception e2){}
			throw new SysException(e);
		} catch (Exception e) {
			try {conn.rollback();} catch(Exception e2){}
			throw new IBException(e);
		} finally {
			try {cstmt.close();} catch(Exception e){}			
		}

		// Success always returns true; every failure surfaces as an exception, never as false.
		return true;
	}

	@Override
	public boolean createCommonTable() throws IBException {
		// Same guard as the privilege check: with no procedure configured, nothing is created and
		// true is returned.
		if (cfSpCommonCreate == null || cfSpCommonCreate.length() <= 0) {
			return true;
		}
		CallableStatement cstmt = null;

		String strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix)
				.append(cfSpCommonCreate).append("()} ").toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			logger.error("SQLException CommonCreate Error", e);
			try {conn.rollback();} catch(Exception e2){}
			throw new SysException(e);
		} catch (Exception e) {
			try {conn.rollback();} catch(Exception e2){}
			throw new IBException(e);
		} finally {
			try {cstmt.close();} catch(Exception e){}		
		}

		return true;
	}

	@Override
	public boolean createMmtTable() throws IBException {
		// Same pattern for the RCS message table procedure.
		if (cfSpRCSCreate == null || cfSpRCSCreate.length() <= 0) {
			return true;
		}
		CallableStatement cstmt = null;

		String strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix)
				.append(cfSpRCSCreate).append("()} ").toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			logger.error("SQLException MmtCreate Error", e);
			try {conn.rollback();} catch(Exception e2){}
			throw new SysException(e);
		} catch (Exception e) {
			try {conn.rollback();} catch(Exception e2){}
			throw new IBException(e);
		} finally {
			try {cstmt.close();} catch(Exception e){}		
		}
		
		return true;
	}

	@Override
	public int selectBanList() throws IBException {
		// Returns 0 without querying when no ban-list procedure is configured.
		if (cfSpCommonBanlist == null || cfSpCommonBanlist.length() <= 0) {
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

		// One-parameter call that is executed twice with different arguments.
		String strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix)
				.append(cfSpCommonBanlist).append("( ? )} ").toString();

		try {
			cstmt = conn.prepareCall(strQuery);
			// The pass with "2" loads rows into the MMT block lists; the later pass with "3" loads
			// them into the LMS lists.
			cstmt.setString(1, "2");
			cstmt.execute();

			rs = cstmt.getResultSet();
			IBBlockDB blockDB = IBBlockDBFactory.getInstance();

			if (rs != null) {
				while (rs.next()) {
					banType = rs.getString("ban_type");
					content = rs.getString("content");
					send_yn = rs.getString("send_yn");

					// Rows of type "R", and of any type other than "C" or "T", add nothing to the
					// block lists but are still counted.
					if (!banType.equals("R")) {
						if (banType.equals("C")) {
							blockDB.addMmtCbBlock(content, send_yn);
						} else if (banType.equals("T")) {
							blockDB.addMmtMsgBlock(content, send_yn);
						}
					}
					// The count covers rows from both passes, so 4 rows and then 3 rows return 7.
					count++;
				}
				rs.close();
			}
			
			// Parameters are cleared before the same statement is reused for the second pass.
			cstmt.clearParameters();

			cstmt.setString(1, "3");
			cstmt.execute();

			rs = cstmt.getResultSet();

			if (rs != null) {
				while (rs.next()) {
					banType = rs.getString("ban_type");
					content = rs.getString("content");
					send_yn = rs.getString("send_yn");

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
			// No rollback here: this method never turns auto-commit off.
			logger.error("SQLException CommonBanlist Error", e);
			throw new SysException(e);
		} finally {
			try{rs.close();}catch(Exception e){}
			try{cstmt.close();}catch(Exception e){}
		}

		return count;
	}

	@Override
	public boolean selectDbInfo() throws IBException {
		PreparedStatement pstmt = null;
		ResultSet rset = null;

		String sql = " SELECT version(), current_date ";

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			pstmt = conn.prepareStatement(sql);
			rset = pstmt.executeQuery();

			while (rset.next()) {
				// Only the first column is used; dbVersion ends as "MariaDB " plus the version
				// text of the last row read.
				dbVersion = new StringBuilder("MariaDB ").append(rset.getString(1)).toString();
			}
		} catch (SQLException e) {
			// Wrapped without logging. On success the method always returns true.
			throw new SysException(e);
		} finally {
			try{rset.close();}catch(Exception e){}
			try{pstmt.close();}catch(Exception e){}
		}

		return true;
	}

	@Override
	protected boolean updateMmt(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode) throws SQLException {
		// Binds the seven parameters of the update call prepared in selectMmtTable. It differs
		// from updateMmtAll only in parameter 2, "N" here and "Y" there. It does not commit; the
		// caller's transaction decides.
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

	@Override
	protected boolean updateMmtAll(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode) throws SQLException {
		cstmt.setString(1, tableDivi);
		cstmt.setString(2, "Y");
		cstmt.setString(3, mtPr);
		cstmt.setInt(4, mtSeq);
		cstmt.setString(5, msgStatus);
		cstmt.setString(6, reportCode);
		cstmt.setString(7, "");
		cstmt.executeUpdate();
		return true;
	}

	@Override
	public int selectMmtTable(IBFlexNIOQue queue, String priority, String ataId) throws IBException {
		CallableStatement cstmt = null, cstmtUp = null;
		ResultSet rset = null;
		int enqueCnt = 0;

		if (!isConnected()) {
			throw new DBException("DB connection is not available.");
		}

		// Outside working time, when overtime failing is off, returns 0 without reading any rows.
		if (cfRuntimeCheck) {
			checkRuntime();

			if (isWorkingTime == false && cfOvertimeFail == false) {
				return 0;
			}
		}

		// Speed Control
		if (tpsController.useTps()) {
			// Lets the TPS controller pace this fetch before any rows are read.
			tpsController.checkRuntime();
		}

		try {
			conn.setAutoCommit(false);

			String strQuery = "";

			// The select call takes priority, the TTL in cfTTL, the ATA id and the ban-check
			// setting.
			strQuery = new StringBuilder("{call ").append(cfDbSpPrefix).append(cfSpRCSTranSelect).append("(?, ?, ?, ?)}").toString();
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, priority);
			cstmt.setInt(2, cfTTL);
			cstmt.setString(3, ataId);
			cstmt.setString(4, cfDbBanCheck);

			rset = cstmt.executeQuery();

			String sqlUpdate = new StringBuilder("{call ").append(cfDbSpPrefix).append(cfSpRCSTranUpdate).append("(?, ?, ?, ?, ?, ?, ?)}").toString();

			// Prepared once and shared by every row, so all status updates run inside the single
			// transaction committed below.
			cstmtUp = conn.prepareCall(sqlUpdate);

			// The loop stops early on shutdown. Rows already handled are still committed, because
			// the commit follows the loop.
			while (rset.next() && !ATA.isShutdown) {
				enqueCnt += selectMmtTran(queue, rset, cstmtUp);
			}
			conn.commit();
		} catch (IBException e) {
			try {conn.rollback();} catch(Exception e2){}
			throw e;
		} catch (SQLException e) {
			logger.error("SQLException RCSTranSelect/Update Error", e);
			try {conn.rollback();} catch(Exception e2){}

			// An error code of -1 is logged with its SQL state and message and becomes
			// DBException. Every other SQL error becomes SysException.
			if (e.getErrorCode() == -1) {
				String errLog = String.format("LastPacket Exception: %s/%s/%s",
						e.getSQLState(), e.getErrorCode(), e.getLocalizedMessage());
				logger.error(errLog, e);
				throw new DBException(e);
			}
			throw new SysException(e);
		} catch (Exception e) {
			try {conn.rollback();} catch(Exception e2){}
			throw new IBException(e);
		} finally {
			try{rset.close();}catch(Exception e){}
			try{cstmt.close();}catch(Exception e){}
			try{cstmtUp.close();}catch(Exception e){}
		}

		return enqueCnt;
	}

	/**
	 * Handles only the row the cursor is on and never advances it. It returns 1 both when the
	 * message is enqueued and when an IBException is passed to handleIBException.
	 */
	public int selectMmtTran(IBFlexNIOQue queue, ResultSet rset, CallableStatement cstmtUp) throws IBException {
		IBPduMtMmsReq pMtMmsReq = null;
		int enqueCnt = 0;
		Message message = null;
		String clientMsgKey = null;

		try {
			conn.setAutoCommit(false);
			// mt_pr is read before building the message so the key can reach handleIBException
			// even if building fails.
			clientMsgKey = rset.getString("mt_pr");

			message = getDefaultMessage(rset);
			// The recipient number comes from the first recipient, or null when there is no
			// recipient list.
			checkIfSendMessage(message.getServiceType(), message.getRecipientInfos() == null ? null : message.getRecipientInfos().get(0).getRecipientNum(), 
							   message.getCallback(), message.getContent(), message.getSendYn(), message.getClientMsgKey());

			validateMessage(message);
			pMtMmsReq = MessageConverter.getInstance().getIBPduMtMmsReq(message, dbIndex, cfResponseTimeout);
			statusUpdateAndEnqueueMessage(message, pMtMmsReq, cstmtUp, queue);
			++enqueCnt;
		} catch (IBException e) {
			// Check, validation and conversion errors go to handleIBException with the shared
			// update statement, and the row is still counted.
			handleIBException(e, cstmtUp, clientMsgKey, message);
			enqueCnt++;
		} catch (SQLException e) {
			// This rollback undoes the whole connection transaction, including status updates from
			// earlier rows of the batch.
			try {conn.rollback();} catch(Exception e2){}
			throw new SysException(e);
		} catch (Exception e) {
			try {conn.rollback();} catch(Exception e2){}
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
			String sqlSelect = new StringBuilder("{call ").append(cfDbSpPrefix).append(cfSpRCSFileSelect).append("(?)} ").toString();
			cstmt = conn.prepareCall(sqlSelect);
			cstmt.clearParameters();
			// The group key is trimmed and parsed as an int. A non-numeric or null key throws, and
			// the generic catch turns that into IBException.
			cstmt.setInt(1, Integer.parseInt(attachFileGroupKey.trim()));  //attach_file_group_key
			rsFromFileTable = cstmt.executeQuery();
			dataListFromFileTable = new ArrayList<>();

			// On shutdown the loop stops and the partial list is returned.
			while (rsFromFileTable.next() && !ATA.isShutdown) {
				String attachFileSeq = rsFromFileTable.getString("attach_file_seq");
				String attachFilePath = rsFromFileTable.getString("attach_file_path");
				String attachFileUrl = rsFromFileTable.getString("attach_file_url");
				String attachFileDownloadKey = rsFromFileTable.getString("attach_file_download_key");
				int attachFileStatus = rsFromFileTable.getInt("attach_file_status");
				// Each entry carries the caller's group key string rather than a value read from
				// the row.
				dataListFromFileTable.add (new DataFromFileTable(
						attachFileGroupKey
						, attachFileSeq
						, attachFilePath
						, attachFileUrl
						, attachFileDownloadKey
						, attachFileStatus
				));
			}
		} catch (SQLException e) {
			// The same -1 split into DBException or SysException as in selectMmtTable.
			try {conn.rollback();} catch(Exception e2){}

			if (e.getErrorCode() == -1) {
				String errLog = String.format("LastPacket Exception: %s/%s/%s",
						e.getSQLState(), e.getErrorCode(), e.getLocalizedMessage());
				logger.error(errLog, e);
				throw new DBException(e);
			}
			throw new SysException(e);
		} catch (Exception e) {
			try {conn.rollback();} catch(Exception e2){}
			throw new IBException(e);
		} finally {
			try{rsFromFileTable.close();}catch(Exception e){}
			try{cstmt.close();}catch(Exception e){}
		}

		return dataListFromFileTable;
	}
}
