/*
 * Reads the MMT message table on SQL Server through configured stored procedures, each called as
 * prefix plus name in JDBC escape syntax. Setup methods run optional procedures for privilege
 * checks and table creation, load ban entries into the shared block DB, and read the server
 * version. selectMmtTable runs the select procedure, then passes each non-broadcast row to
 * selectMmtTran. selectMmtTran validates the row, builds the request PDU, sets the row status
 * through the update procedure, and puts the encoded packet on the send queue, committing per row.
 * init must run before selectMmtTran, because the tag maker is only created there.
 */
package biz.elberio.db.mssql;

import biz.elberio.block.IBBlockDB;
import biz.elberio.block.IBBlockDBFactory;
import biz.elberio.controller.AtaController;
import biz.elberio.db.MMTDBHandler;
import biz.elberio.main.ATA;
import biz.elberio.message.broadcast.DataFromBroadcastTable;
import biz.elberio.message.fileattach.DataFromFileTable;
import biz.elberio.tag.maker.AtaTagMaker;
import biz.elberio.tag.maker.AtaTagMakerImpl;
import biz.elberio.util.StringUtils;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;
import ib.pdu.emma.IBPduMtMmsReq;
import ib.pdu.emma.IBPduRecipientInfo;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.regex.Pattern;

public class MSSQLMMTDBHandler extends MMTDBHandler {
	/**
	 * Overwritten by selectMmtTran with the service_type of the row it is processing, so it only
	 * reflects the most recent row.
	 */
	private String serviceType;
	/**
	 * Built in init from the inherited refObj and callbackManager; makes the tag string attached
	 * to every outgoing request.
	 */
	private AtaTagMaker ataTagMaker;
	
	public MSSQLMMTDBHandler() {
	}

	public MSSQLMMTDBHandler(int dbIndex) {
		super(dbIndex);
	}
	
	@Override
	public void init() throws IBException {
		super.init();
		ataTagMaker = new AtaTagMakerImpl(refObj, callbackManager);
	}

	
	/**
	 * An empty or null procedure name skips the check and returns true. Otherwise the procedure
	 * runs in its own transaction: an SQLException is logged and becomes SysException, any other
	 * failure becomes IBException, and both roll back first.
	 */
	@Override
	public boolean testDBPrivileges() throws IBException {
		if (cfSpCommonCheckPriv == null
				|| cfSpCommonCheckPriv.length() <= 0) {
			return true;
		}

		CallableStatement cstmt = null;
		// Produces "{ call <prefix><name>() }", so the configured prefix and name are concatenated
		// with no separator.
		String strQuery = new StringBuilder().append("{ call ").append(cfDbSpPrefix).append(cfSpCommonCheckPriv)
				.append("() }").toString();

		if (!isConnected())
			throw new DBException("DB Connection is not available.");
		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			logger.error("SQLException CommonCheckPriv Error", e);
			try {
				conn.rollback();
			} catch (Exception ee) {
			}
			throw new SysException (e);
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception ee) {
			}
			throw new IBException (e);
		} finally {
			try {
				// If prepareCall failed, cstmt is still null here; the empty catch absorbs that so
				// the original exception is the one that propagates.
				cstmt.close();
			} catch (Exception ee) {
			}
		}
		return true;


		
	}

	/**
	 * Follows the same pattern as testDBPrivileges: skipped when no procedure is configured,
	 * otherwise run and committed, with rollback and the same exception mapping on failure.
	 */
	@Override
	public boolean createCommonTable() throws IBException {
		if (cfSpCommonCreate == null
				|| cfSpCommonCreate.length() <= 0) {
			return true;
		}

		CallableStatement cstmt = null;
		String strQuery = new StringBuilder().append(" { call ").append(cfDbSpPrefix).append(cfSpCommonCreate)
				.append("() } ").toString();

		if (!isConnected())
			throw new DBException("DB Connection is not available.");
		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			logger.error("SQLException CommonCreate Error", e);
			try {
				conn.rollback();
			} catch (Exception ee) {
			}
			throw new SysException (e);
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception ee) {
			}
			throw new IBException (e);
		} finally {
			try {
				cstmt.close();
			} catch (Exception ee) {
			}
		}
		return true;
		
	}

	/**
	 * Same pattern again, for the procedure named by cfSpMmtCreate.
	 */
	@Override
	public boolean createMmtTable() throws IBException {
		if (cfSpMmtCreate == null
				|| cfSpMmtCreate.length() <= 0) {
			return true;
		}

		CallableStatement cstmt = null;
		String strQuery = new StringBuilder().append(" { call ").append(cfDbSpPrefix).append(cfSpMmtCreate)
				.append("( ) } ").toString();

		if (!isConnected())
			throw new DBException("DB Connection is not available.");
		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			logger.error("SQLException MmtCreate Error", e);
			try {
				conn.rollback();
			} catch (Exception ee) {
			}
			throw new SysException (e);
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception ee) {
			}
			throw new IBException (e);
		} finally {
			try {
				cstmt.close();
			} catch (Exception ee) {
			}
		}
		return true;

	}

	/**
	 * Calls the ban-list procedure twice on one statement: argument "2" fills the MMT blocks and
	 * "3" the LMS blocks. Type C goes to the callback block list and T to the message block list.
	 * R and any other type are ignored, but still counted. For example, 2 rows then 3 rows return
	 * 5. With no procedure configured it returns 0.
	 */
	@Override
	public int selectBanList() throws IBException {
		if (cfSpCommonBanlist == null
				|| cfSpCommonBanlist.length() <= 0) {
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

		String strQuery = new StringBuilder().append(" { call ").append(cfDbSpPrefix).append(cfSpCommonBanlist)
				.append("( ? ) } ").toString();
		try {
			cstmt = conn.prepareCall(strQuery);
			// No auto-commit change or commit here; the procedure is only read.
			cstmt.setString(1, "2");

			cstmt.execute();
			rs = cstmt.getResultSet();

			IBBlockDB blockDB = IBBlockDBFactory.getInstance();

			if (rs != null) {
				while (rs.next()) {
					banType = rs.getString("ban_type");
					content = rs.getString("content");
					send_yn = rs.getString("send_yn");
					if (banType.equals("R")) {
						// "R" entries are not used for MMT blocking
					} else if (banType.equals("C")) {
						blockDB.addMmtCbBlock(content, send_yn);
					} else if (banType.equals("T")) {
						blockDB.addMmtMsgBlock(content, send_yn);
					}
					count++;
				}
				rs.close();
			}

			// Parameters are cleared before rebinding so the second call runs with "3" alone.
			cstmt.clearParameters();
			cstmt.setString(1, "3");

			cstmt.execute();
			rs = cstmt.getResultSet();

			if (rs != null) {
				while (rs.next()) {
					banType = rs.getString("ban_type");
					content = rs.getString("content");
					send_yn = rs.getString("send_yn");
					if (banType.equals("R")) {
						// "R" entries are not used for LMS blocking
					} else if (banType.equals("C")) {
						blockDB.addLmsCbBlock(content, send_yn);

					} else if (banType.equals("T")) {
						blockDB.addLmsMsgBlock(content, send_yn);
					}
					count++;
				}
			}

		} catch (SQLException e) {
			logger.error("SQLException CommonBanlist Error", e);
			throw new SysException (e);
		} finally {
			try {
				// Closes only the second result set; the first was closed inside its own block.
				rs.close();
			} catch (Exception ee) {
			}
			try {
				cstmt.close();
			} catch (Exception ee) {
			}
		}
		return count;
	}

	@Override
	public boolean selectDbInfo() throws IBException {
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		String sql = " select @@version ";

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			pstmt = conn.prepareStatement(sql);

			rset = pstmt.executeQuery();
			while (rset.next()) {
				dbVersion = rset.getString(1);
			}
			return true;

		} catch (SQLException e) {
			throw new SysException (e);
		} finally {
			try {
				rset.close();
			} catch (Exception ee) {
			}
			try {
				pstmt.close();
			} catch (Exception ee) {
			}

		}

	}

	/**
	 * Binds the seven parameters of the update procedure in a fixed order; the second is "N" here
	 * and "Y" in updateMmtAll, and the seventh is always empty. The caller must have prepared
	 * cstmtUp with seven placeholders and owns the commit.
	 */
	@Override
	protected boolean updateMmt(CallableStatement cstmt, String tableDivi,
			String mtPr, int mtSeq, String msgStatus, String reportCode)
			throws SQLException {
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
	protected boolean updateMmtAll(CallableStatement cstmt, String tableDivi,
			String mtPr, int mtSeq, String msgStatus, String reportCode)
			throws SQLException {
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
	public List<DataFromFileTable> selectFileTable(String attachFileGroupKey) throws IBException {
		return null;
	}

	/**
	 * Returns how many rows were handed to selectMmtTran. Outside working time it returns 0 at
	 * once, unless cfOvertimeFail is set. In that case rows are still read so that selectMmtTran
	 * can mark them failed with E919.
	 */
	@Override
	public int selectMmtTable(IBFlexNIOQue queue, String priority, String ataId) throws IBException {
		CallableStatement cstmt = null;
		CallableStatement cstmtUp = null;
		ResultSet rset = null;
		int enqueCnt = 0;
		String broadCastYn = null;

		if (!isConnected()) {
			throw new DBException("DB connection is not available.");
		}

		if (cfRuntimeCheck) {
			checkRuntime();

			if (!isWorkingTime && !cfOvertimeFail) {
				return 0;
			}
		}

		// check message send count per one sec
		if (tpsController.useTps()) {
			tpsController.checkRuntime();
		}
		
		try {
			// A manual transaction is used only when ataId is non-empty; with an empty ataId the
			// connection's current commit mode is kept.
			if (!ataId.equals("")) {
				conn.setAutoCommit(false);
			}

			long beforeTime = System.currentTimeMillis();
			String strQuery = new StringBuilder().append(" { call ").append(cfDbSpPrefix).append(cfSpMmtTranSelect)
					.append("(?, ?, ?, ?) } ").toString();

			cstmt = conn.prepareCall(strQuery);

			cstmt.setString(1, priority);
			// cfTTL and cfDbBanCheck are passed so the procedure can apply the lifetime and ban
			// settings itself.
			cstmt.setInt(2, cfTTL);
			cstmt.setString(3, ataId);
			cstmt.setString(4, cfDbBanCheck);
			rset = cstmt.executeQuery();

			if (cfCheckTime) {
				long afterTime = System.currentTimeMillis();
				long secDiffTime = (afterTime - beforeTime);
				logger.info(new StringBuilder().append("##### selectQuery Time => ").append(secDiffTime).append("ms").toString());
				
			}

			String sqlUpdate = new StringBuilder().append(" { call ").append(cfDbSpPrefix).append(cfSpMmtUpdate)
					.append("(?, ?, ?, ?, ?, ?, ?) } ").toString();

			// The update statement is prepared once and reused for every row in the loop below.
			cstmtUp = conn.prepareCall(sqlUpdate);

			// A shutdown stops the loop between rows. Rows whose broadcast_yn is not "N" are
			// neither processed nor counted.
			while (rset.next() && !ATA.isShutdown) {
				broadCastYn = StringUtil
						.nvl(rset.getString("broadcast_yn"));
				
				if (broadCastYn.equals("N")) {
					enqueCnt += selectMmtTran(queue, rset, cstmtUp);
				}
			}

			if (cfCheckTime) {
				logger.info(new StringBuilder().append("MMT selectMmtTable ").append(priority).append(" Count => ").append(enqueCnt).toString());
			}
			
			if (!ataId.equals("")) {
				// selectMmtTran already commits row by row; this final commit covers whatever
				// remains open on the connection.
				conn.commit();
			}
		} catch (IBException e) {
			if (ataId != null) {
				if (!ataId.equals("")) {
					try {conn.rollback();} catch (Exception ee) {}
				}
			}
			
			throw e;
		} catch (SQLException e) {
			logger.error("SQLException MmtTranSelect/Update Error", e);
			
			if (ataId != null) {
				if (!ataId.equals("")) {
					try {conn.rollback();} catch (Exception ee) {}
				}
			}
			
			// SQLState 08S01 is the standard communication-link failure code, so a lost connection
			// surfaces as DBException and every other SQL error as SysException.
			if (e.getSQLState().equals("08S01")) {
				throw new DBException (e.getMessage(), e);
			} else {
				throw new SysException (e);
			}
		} catch (Exception e) {
			if (ataId != null) {
				if (!ataId.equals("")) {
					try {conn.rollback();} catch (Exception ee) {}
				}
			}
			
			throw new IBException (e);
		} finally {
			try {
				rset.close();
			} catch (Exception ee) {
			}
			try {
				cstmt.close();
			} catch (Exception ee) {
			}
			
			try {
				cstmtUp.close();
			} catch (Exception ee) {
			}
		}
		return enqueCnt;
	}

	@Override
	public List<DataFromBroadcastTable> selectBroadcastTable(String clientMsgKey,
			String serviceType, String callback, String content, String sendYn)
			throws IBException { 
		return null;
	}

	/**
	 * Handles the current row of rset without advancing it. On every normal return it yields 1,
	 * from the finally increment on a zero count. This holds whether the row was queued, marked
	 * failed through the IBException branch, or handled in fail-back mode. SQL and other
	 * exceptions are rethrown instead.
	 */
	public int selectMmtTran(IBFlexNIOQue queue, ResultSet rset, CallableStatement cstmtUp) throws IBException {
		IBPduMtMmsReq pMtMmsReq = null;
		IBPduRecipientInfo pRecipientInfo = null;
		int enqueCnt = 0;
		String recipientNum = null;
		String clientMsgKey = null;
		String callback = null;
		String content = null;
		String sendYn = null;
		String pduCharset = null;
		Timestamp dateClientReq = null;
		int ttl = 0;
		String senderKey = null;
		String templateCode = null;
		String responseMethod = null;
		String msg_type = null;
		String appUserId = null;
		
		try {
			conn.setAutoCommit(false);

			clientMsgKey = rset.getString("mt_pr");
			recipientNum = StringUtils.remove_nvl(rset.getString("recipient_num"));
			
			// Without the transform callback, the recipient must be digits only. The pattern
			// allows zero digits, so an empty recipient passes this check.
			if (!callbackManager.getUseMttCallback()) {  //if not using callback interface, check recipient_num is numeric
				if(!Pattern.matches("^[0-9]*$", recipientNum)) {
					throw new SysException("E931", new StringBuilder().append("recipient_num FAIL: ").append(clientMsgKey).toString());
				}
			}
			
			callback = StringUtils.remove_nvl(rset.getString("callback"));
			content = StringUtil.nvlNoTrim(rset.getString("content"));
			serviceType=StringUtil.nvl(rset.getString("service_type"));
			sendYn = rset.getString("send_yn");
			dateClientReq = rset.getTimestamp("date_client_req");
			ttl = rset.getInt("ttl");
			pduCharset = pickEncoding(rset.getString("charset"));  //get char encoding

			// A row ttl of zero or less falls back to the configured cfTTL.
			if (ttl <= 0) {
				ttl = cfTTL;
			}

			senderKey = rset.getString("sender_key");
			templateCode = rset.getString("template_code");
			responseMethod = rset.getString("response_method");
			String kko_btn_info = getDataFromDBByColumnName(rset, "kko_btn_info");
			msg_type = getDataFromDBByColumnName(rset, "msg_type");
			appUserId = getDataFromDBByColumnName(rset, "app_user_id");
			
			checkClientMsgKey(clientMsgKey); 
			checkAndGetSendKey(senderKey); 
			checkAndGetTemplateCode(templateCode, msg_type);
			// The returned value replaces the recipient for all later steps.
			recipientNum = checkAndGetRecipient(recipientNum, appUserId);
			refObj.setData(recipientNum, callback, content);
			refObj.setUserField01(kko_btn_info);
			// The transform callback may rewrite recipient, callback, content and button info in
			// refObj; they are read back afterwards. A false result rejects the row with E918.
			if (callbackManager.getUseMttCallback()) { // user-defined callback handling
				refObj.setData(recipientNum, callback, content);
				boolean callRet = mttCallback.doMmtTransform(refObj);

				if (!callRet) {
					throw new SysException("E918", new StringBuilder().append("mt data transform fail: ").append(clientMsgKey).toString());
				}

				recipientNum = refObj.getRecipientNum();
				callback = refObj.getCallback();
				content = refObj.getContent();
				kko_btn_info = refObj.getUserField01();
			}

			// send_yn "Y" only logs and "N" rejects with E917; any other value, including null,
			// passes without a log.
			if ("Y".equals(sendYn)) {
				logger.info("SPAM DB recipient: {}", recipientNum);
			} else if ("N".equals(sendYn)) {
				throw new SysException("E917", new StringBuilder().append("SPAM DB recipient: ").append(recipientNum).toString());
			}


			// Duplicates are checked before sending, but putRecentMsg runs only after the commit
			// below, so rejected rows are never recorded as recent.
			if (dupChecker.checkDo()) {
				dupChecker.checkDupMsg(recipientNum, content);
			}
			
			// block outside the allowed runtime
			if (cfRuntimeCheck && !isWorkingTime) {
				throw new SysException(
						"E919",
						new StringBuilder().append("BLOCK RUNTIME CK=").append(clientMsgKey)
								.toString());
			}

			pMtMmsReq = new IBPduMtMmsReq();

			pRecipientInfo = new IBPduRecipientInfo(pduCharset);

			// Both PDUs are filled from the same row and refObj, so any values changed by the
			// transform callback are what gets encoded.
			pRecipientInfo.makePacket(rset, refObj, cfDbEncodingYn, true);
			pMtMmsReq.addRecipient(pRecipientInfo);

			String ataTag = ataTagMaker.makeAtaTag(rset, dbIndex, cfResponseTimeout);
			pMtMmsReq.setEmmaTag(ataTag, pduCharset);
			pMtMmsReq.makePacket(rset, refObj, cfDbEncodingYn, ttl, pduCharset);

			
			long beforeTime = System.currentTimeMillis();

			// Normal mode marks the row status "2" and then queues it. Fail-back mode marks it "3"
			// with report code "FAIL", commits, and never reaches the queue.
			if (!cfFailBackMode) {
				updateMmt(cstmtUp, "M", clientMsgKey, 0, "2", "");
			} else {

				updateMmt(cstmtUp, "M", clientMsgKey, 0, "3", "FAIL");
				conn.commit();
				logger.info("MMT FAIL: {}/{}/{}/{}/{}/{}", clientMsgKey, hidePersonalInfoWithStar(recipientNum), dateClientReq, senderKey, templateCode, responseMethod);

			}

			if (cfCheckTime) {
				long afterTime = System.currentTimeMillis();
				long secDiffTime = (afterTime - beforeTime);

				logger.info(new StringBuilder().append("^^^^^ UpdateQuery Time => ").append(secDiffTime).append("ms").toString());
			}

			long beforeTime2 = System.currentTimeMillis();

			if (!cfFailBackMode) {
				// put message into send queue
				byte[] buf = pMtMmsReq.encodePacket(AtaController.auCryptoMethod);

				// The status update above is committed only after this enqueue succeeds. If
				// encoding or queueing throws, the catch branches either mark the row failed or
				// roll the update back.
				queue.putToTail(buf, buf.length);

				if (cfCheckTime) {
					long afterTime2 = System.currentTimeMillis();
					long secDiffTime2 = (afterTime2 - beforeTime2);

					logger.info(new StringBuilder().append(">>>>> SendQue putToTail Time => ").append(secDiffTime2).append("ms").toString());
				}

				logger.info("MMT QUE: {}/0/{}/{}/{}/{}/{}/{}", clientMsgKey, hidePersonalInfoWithStar(recipientNum), hidePersonalInfo(callback), dateClientReq, senderKey, templateCode, responseMethod);

				conn.commit();

				if (dupChecker.checkDo()) {
					dupChecker.putRecentMsg(recipientNum, content);
				}

				
				// Counts one send against the TPS limit only for rows actually queued.
				if (tpsController.useTps())
					tpsController.execute();

				try {
					// Errors from the post-enqueue callback are logged and swallowed, because the
					// row has already been committed and queued.
					if (callbackManager.getUseMmtCallback()) {
						mmtCallback.doAfterEnque(dbIndex, clientMsgKey, 0, recipientNum, callback, content);
					}
				} catch (Exception e) {
					logger.error("Exception occurred when processing MMSMT tran callback doAfterEnque()", e);
				}
			}

		} catch (IBException e) {
			logger.error("IBException occurred when enqueing MMSMT TRAN, {}/{} ",
											e.getMessage(), clientMsgKey);

			try {
				updateMmt(cstmtUp, "M", clientMsgKey, 0, "3",
						e.getCode());

				conn.commit();
			} catch (Exception se) {
				try {
					conn.rollback();
				} catch (Exception ee) {}
			}

		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (Exception ee) {
			}

			if (e.getSQLState().equals("08S01")){
				throw new DBException (e.getMessage(), e);
			} else {
				throw new SysException (e);
			}
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception ee) {
			}
			throw new IBException (e);
		} finally {
			enqueCnt++;
		}

		return enqueCnt;
	}

}
