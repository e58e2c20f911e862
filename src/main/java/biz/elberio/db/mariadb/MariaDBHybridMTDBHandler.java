/*
 * Extends the MariaDB MMT handler to poll hybrid MT rows and turn each into an IBPduMtMmsReq for
 * the internal queue, and to look up the attached files and broadcast recipients of one message.
 * selectMmtTable calls the tran-select procedure, prepares one tran-update statement, and hands
 * every row with that statement to selectMmtTran, which builds, decorates, checks, validates and
 * converts the message, then updates its status and enqueues it. selectFileTable and
 * selectBroadcastTable are separate procedure calls that return lists. Each loop stops early when
 * ATA.isShutdown is set, and SQL failures roll back the shared connection before being rethrown.
 */
package biz.elberio.db.mariadb;

import biz.elberio.main.ATA;
import biz.elberio.message.Message;
import biz.elberio.message.MessageConverter;
import biz.elberio.message.broadcast.DataFromBroadcastTable;
import biz.elberio.message.decorator.MessageDecorator;
import biz.elberio.message.fileattach.DataFromFileTable;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.pdu.emma.IBPduMtMmsReq;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * MariaDB DB Handler
 */
public class MariaDBHybridMTDBHandler extends MariaDBMMTDBHandler {

	/**
	 * @param dbIndex int
	 */
	public MariaDBHybridMTDBHandler(int dbIndex) {
		super(dbIndex);
	}

	/*
	 * (non-Javadoc)
	 * @see biz.elberio.db.mariadb.MariaDBMMTDBHandler#selectMmtTable(ib.frame.collection.IBFlexNIOQue, java.lang.String, java.lang.String)
	 */
	@Override
	public int selectMmtTable(IBFlexNIOQue queue, String priority, String ataId)
			throws IBException {
		CallableStatement cstmt     = null;
		CallableStatement cstmtUp   = null;
		ResultSet         rset      = null;
		String            sqlStr    = null;
		int               enqueCnt  = 0;

		// 1. MMT 에서 Tran 테이블의 유효한 데이터를 Select 한다.
		//    1-1. Valid DB 할당되어있지 않으면 예외 발생하고 함수 즉시 종료
		// 2. 결과(rset) 의 모든 record 에대해 selectMmtTran() 함수를 수행한다.

		// Valid DB 가 할당되었는지 확인
		if (!this.isConnected()) {
			throw new DBException("DB connection is not available.");
		}

		// With runtime checking on, checkRuntime() runs first; if isWorkingTime is then false the
		// poll returns 0 without reading, unless cfOvertimeFail is set, in which case rows are
		// still read.
		if (this.cfRuntimeCheck) {
			checkRuntime();
			if (!isWorkingTime && !this.cfOvertimeFail) {
				return 0;
			}
		}

		// The TPS controller's own runtime check runs only when it reports TPS use, independently
		// of the working-time check above.
		if (this.tpsController.useTps()) {
			this.tpsController.checkRuntime();
		}


		try {
            conn.setAutoCommit(false);
			// Hybrid MT Tran 테이블에서 관련된 데이터 읽어들임
			sqlStr = new StringBuilder("{call ")
					.append(this.cfDbSpPrefix)
					.append(this.cfSpHybridMtTranSelect)
					.append("(?, ?, ?, ?)}").toString();

			cstmt = conn.prepareCall(sqlStr);
			// Parameters in procedure order: priority, configured TTL, ATA id and the ban-check
			// flag.
			cstmt.setString(1, priority);
			cstmt.setInt(2, this.cfTTL);
			cstmt.setString(3, ataId);
			cstmt.setString(4, this.cfDbBanCheck);
			rset = cstmt.executeQuery();

			sqlStr = new StringBuilder("{call ")
					.append(this.cfDbSpPrefix)
					.append(this.cfSpHybridMtTranUpdate)
					.append("(?, ?, ?, ?, ?, ?, ?)}")
					.toString();
			// The update statement is prepared once for the whole batch and reused by
			// selectMmtTran for every row.
			cstmtUp = conn.prepareCall(sqlStr);

			// Hybrid MT Tran tab을 읽어서 내부 Queue 에 넣어준다.
			while (rset.next()) {
				// On shutdown the loop stops, but rows already handled are still committed below.
				if (ATA.isShutdown)
					break;
                // Each call returns 1 for a row either enqueued or handled as an error, so 5 rows
                // with one rejected still give 5.
                enqueCnt += selectMmtTran(queue, rset, cstmtUp);
			}
			// One commit covers every status update made through cstmtUp in this batch.
			conn.commit();
		} catch (IBException e) {
			try {
				conn.rollback();
			} catch (Exception e2) {
			}
			throw e;

		} catch (SQLException dbex) {
			logger.error("SQLException HybridStTranSelect/Update Error", dbex);
			try {
				conn.rollback();
			} catch (Exception e2) {
			}

			if (dbex.getErrorCode() == -1) {
				String errLog = String.format("LastPacket Exception: %s/%s/%s",
						dbex.getSQLState(), dbex.getErrorCode(),
						dbex.getLocalizedMessage());
				logger.error(errLog, dbex);
				throw new DBException(dbex);
			} else {
				throw new SysException(dbex);
			}
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception e2) {
			}
			throw new IBException(e);
		} finally {
			try {
				// Each close has its own try, so a null or failing resource does not stop the
				// others from closing.
				rset.close();
			} catch (Exception e) {
			}
			try {
				cstmt.close();
			} catch (Exception e) {
			}
			try {
				cstmtUp.close();
			} catch (Exception e) {
			}
		}

		return enqueCnt;
	}


	/**
	 * MT Tran 테이블의 레코드로부터 Queue 에 넣을 IBPduMtMmsReq 객체를 생성한다.<br>
	 * 하이브리드 MT 이므로, 여기서 파일이나 브로드케스트 관련 정보를 추가해줘야 한다.<br>
	 * @param queue
	 * @param rset
	 * @param cstmtUp
	 * @return 처리한 레코드 건수
	 */
	@Override
	public int selectMmtTran(IBFlexNIOQue queue, ResultSet rset, CallableStatement cstmtUp)
			throws IBException {
		IBPduMtMmsReq pMtMmsReq = null;
		int enqueCnt = 0;
		Message message = null;
		String clientMsgKey = null;

		try {
			conn.setAutoCommit(false);
			// The key is read before the message is built so handleIBException still gets it when
			// building fails, in which case message may still be null.
			clientMsgKey = rset.getString("mt_pr");

			message = getDefaultMessage(rset);
			// The decorated message replaces the default one and is what the checks and conversion
			// below use.
			message = MessageDecorator.getMessage(message, this);

			// Broadcast messages skip this check; otherwise only the first recipient number is
			// checked, and null is passed when the recipient list is null.
			if (!message.isBroadcast()) {
				this.checkIfSendMessage(
						message.getServiceType(),
						message.getRecipientInfos() == null ? null : message.getRecipientInfos().get(0).getRecipientNum(),
						message.getCallback(),
						message.getContent(),
						message.getSendYn(),
						message.getClientMsgKey());
			}
			this.validateMessage(message);
			pMtMmsReq = MessageConverter.getInstance().getIBPduMtMmsReq(message, this.dbIndex, this.cfResponseTimeout);
			this.statusUpdateAndEnqueueMessage(message, pMtMmsReq, cstmtUp, queue);
            ++enqueCnt;

		} catch (IBException dex) {
            handleIBException(dex, cstmtUp, clientMsgKey, message);
            // A row failing with IBException goes to handleIBException with the shared update
            // statement and still counts as processed, so the caller moves on to the next row.
            ++enqueCnt;

		} catch (SQLException e) {
			// SQL errors are not handled per row: after the rollback the SysException propagates
			// and ends the caller's batch.
			try {
				conn.rollback();
			} catch (Exception e2) {
			}
			throw new SysException(e);

		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception e2) {
			}
			throw new IBException(e);
		}
		return enqueCnt;
	}

	/*(non-Javadoc)
	 * @see biz.elberio.db.mariadb.MariaDBMMTDBHandler#selectFileTable(java.lang.String)
	 */
	@Override
	public List<DataFromFileTable> selectFileTable(String attachFileGroupKey) throws IBException {
		ResultSet rsFromFileTable = null;
		CallableStatement cstmt = null;
		String strQuery = null;
		List<DataFromFileTable> dataListFromFileTable = null;

		if (this.isConnected() == false) {
			throw new DBException("DB connection is not available.");
		}

		try {
			strQuery = new StringBuilder("{call ")
					.append(this.cfDbSpPrefix)
					.append(this.cfSpHybridMtFileSelect)
					.append("(?)} ").toString();

			cstmt = conn.prepareCall(strQuery);
			cstmt.clearParameters();
			// The key is trimmed and parsed to int; a null or non-numeric key ends in the generic
			// catch, a rollback and IBException.
			cstmt.setInt(1, Integer.parseInt(attachFileGroupKey.trim()));
			rsFromFileTable = cstmt.executeQuery();

			dataListFromFileTable = new ArrayList<DataFromFileTable>();

			while (rsFromFileTable.next()) {
				if (ATA.isShutdown) break;

				String attachFileSeq		= rsFromFileTable.getString("attach_file_seq");
				String attachFilePath		= rsFromFileTable.getString("attach_file_path");
				String attachFileUrl		= rsFromFileTable.getString("attach_file_url");
				String attachFileDownloadKey= rsFromFileTable.getString("attach_file_download_key");
				int attachFileStatus		= rsFromFileTable.getInt("attach_file_status");

				// Unlike the not-uploaded query of the file handler, each entry here carries
				// attach_file_status, and the group key is the one passed in rather than read from
				// the row.
				dataListFromFileTable.add(new DataFromFileTable(
						attachFileGroupKey,
						attachFileSeq,
						attachFilePath,
						attachFileUrl,
						attachFileDownloadKey,
						attachFileStatus));
			}
		} catch (SQLException sqle) {
			try {
				conn.rollback();
			} catch (Exception e) {}

			if (sqle.getErrorCode() == -1) {
				String errLog = String.format("LastPacket Exception: %s/%s/%s", sqle.getSQLState(), sqle.getErrorCode(), sqle.getLocalizedMessage());
				logger.error(errLog, sqle);
				throw new DBException(sqle);
			}

			throw new SysException(sqle);

		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception er) {}

			throw new IBException(e);

		} finally {
			try { rsFromFileTable.close(); } catch (Exception ex) { }
			try { cstmt.close(); } catch (Exception e) { }
		}

		return dataListFromFileTable;
	}


	/* (non-Javadoc)
	 * @see biz.elberio.db.mariadb.MariaDBMMTDBHandler#selectBroadcastTable(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public List<DataFromBroadcastTable> selectBroadcastTable(String clientMsgKey, String serviceType, String callback,
			String content, String sendYn) throws IBException {
		ResultSet rsFromBroadcastTable = null;
		CallableStatement cstmt = null, cstmtUp = null;
		String strQuery = null;
		String sqlUpdate = null;
		List<DataFromBroadcastTable> dataListFromBroadcastTable = null;

		if (this.isConnected() == false) {
			throw new DBException("DB connection is not available.");
		}

		try {

			// In this method the update statement is used only by the per-recipient error handlers
			// below, not on the normal path.
			sqlUpdate = new StringBuilder("{call ").append(this.cfDbSpPrefix).append(this.cfSpMmtUpdate).append("(?, ?, ?, ?, ?, ?, ?)}").toString();
			cstmtUp = conn.prepareCall(sqlUpdate);

			strQuery = new StringBuilder("{call ")
					.append(this.cfDbSpPrefix)
					.append(this.cfSpHybridMtBroadcastSelect)
					.append("(?, ?, ?)}").toString();

			cstmt = conn.prepareCall(strQuery);
			cstmt.clearParameters();
			// Only key, service type and ban-check flag go to the procedure; callback, content and
			// sendYn are passed through to addDataIntoDataListFromBroadcastTable for each row.
			cstmt.setString(1, clientMsgKey);
			cstmt.setString(2, serviceType);
			cstmt.setString(3, this.cfDbBanCheck);
			rsFromBroadcastTable = cstmt.executeQuery();

			// Created only after the query succeeds, so no recipients gives an empty Vector rather
			// than null.
			dataListFromBroadcastTable = new Vector<DataFromBroadcastTable>();

			while (rsFromBroadcastTable.next()) {
				if (ATA.isShutdown) break;

				int mtSeq             = rsFromBroadcastTable.getInt("mt_seq");
				String recipientNum   = super.getTrimmedString(rsFromBroadcastTable.getString("recipient_num"));
				String countryCode    = rsFromBroadcastTable.getString("country_code");

				// Failures for one recipient are handled with its mt_seq inside the loop, so a bad
				// recipient does not abort the remaining rows or the returned list.
				try {
					this.addDataIntoDataListFromBroadcastTable(
							clientMsgKey,
							serviceType,
							callback,
							content,
							sendYn,
							dataListFromBroadcastTable,
							mtSeq,
					        recipientNum,
					        countryCode,
					        rsFromBroadcastTable);
				} catch (IBException ex) {
					this.handleBroadcastIBException(ex, cstmtUp, clientMsgKey, mtSeq);
				} catch (Exception e) {
					this.handleBroadcastException(e, cstmtUp, clientMsgKey, mtSeq);
				}
			}

		} catch (SQLException sqle) {
			try {
				conn.rollback();
			} catch (Exception e) {}

			if (sqle.getErrorCode() == -1) {
				String errLog = String.format("LastPacket Exception: %s/%s/%s", sqle.getSQLState(), sqle.getErrorCode(), sqle.getLocalizedMessage());
				logger.error(errLog, sqle);
				throw new DBException(sqle);
			}
			throw new SysException(sqle);

		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception er) {}
			throw new IBException(e);

		} finally {
			try { rsFromBroadcastTable.close(); } catch (Exception e) { }
			try { cstmt.close(); } catch (Exception e) { }
			try { cstmtUp.close(); } catch (Exception e) { }
		}

		return dataListFromBroadcastTable;
	}

}
