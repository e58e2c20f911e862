/*
 * Runs the report database's work through SQL Server stored procedures: creating send and log
 * tables, writing delivery results, moving finished rows to history tables, and queuing failed
 * reports for failback. Each call is the JDBC escape " { call <prefix><name>(...) } ", where the
 * prefix and procedure names come from cf fields in the base class. Most methods check the
 * inherited conn field, turn off auto-commit, bind parameters by position, execute and commit. On
 * failure they roll back and rethrow, wrapping SQLException as SysException, or as DBException
 * when the SQLState is 08S01. Auto-commit is never switched back on, so the connection stays in
 * manual-commit mode after any call.
 */
package biz.elberio.db.mssql;

import biz.elberio.db.RPTDBHandler;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;
import ib.pdu.emma.IBPduMtReportReq;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class MSSQLRPTDBHandler extends RPTDBHandler {

	public MSSQLRPTDBHandler() {
	}
	
	/**
	 * dbIndex goes to the base class and is later passed to every result callback as this.dbIndex.
	 */
	public MSSQLRPTDBHandler(int dbIndex) {
		super(dbIndex);
	}

	@Override
	public void init() throws IBException {
		super.init();
	}

	/**
	 * SMT 전송테이블 생성
	 * 
	 */
	@Override
	public boolean createSmtTable() throws IBException {

		CallableStatement cstmt = null;
		Boolean success = true;

		// With prefix P and name N this yields " { call PN() } ", a procedure with no arguments.
		String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpSmtCreate).append("() } ").toString();

		// The check sits outside the try, so a missing connection throws without any rollback
		// attempt.
		if (!isConnected())
			throw new DBException("DB Connection is not available.");

		try {
			// Manual commit lets the rollback in the catch blocks undo a partly applied procedure.
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);

			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			// A rollback failure is swallowed so that the original SQL error is the one thrown.
			try {
				conn.rollback();
			} catch (Exception e1) {
			}
			throw new SysException(e);

		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception e1) {
			}
			throw new IBException(e);
		} finally {
			try {
				// If prepareCall failed, cstmt is still null; the NullPointerException from close
				// is swallowed here.
				cstmt.close();
			} catch (Exception e) {
			}
		}

		// success is never set to false, so the method returns true whenever it does not throw.
		return success;
	}

	/**
	 * SMT 로그테이블 생성
	 * 
	 * @param yearMonth
	 * @throws IBException
	 */
	@Override
	public boolean createSmtLogTable(String yearMonth) throws IBException {

		CallableStatement cstmt = null;

		if (!isConnected())
			throw new DBException("DB Connection is not available.");

		// The procedure takes one argument, the yearMonth string, which is passed through
		// unchecked.
		String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpSmtLogCreate).append("( ? ) } ").toString();
		Boolean success = true;

		try {
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, yearMonth);

			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (Exception e1) {
			}
			throw new SysException(e);
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception e1) {
			}
			throw new IBException(e);
		} finally {
			try {
				cstmt.close();
			} catch (Exception e) {
			}
		}

		return success;
	}

	/**
	 * MMT 전송테이블 생성
	 * 
	 */
	@Override
	public boolean createMmtTable() throws IBException {

		// A null or empty procedure name means MMT table creation is skipped and reported as
		// success.
		if (cfSpMmtCreate == null || cfSpMmtCreate.length() <= 0)
			return true;

		CallableStatement cstmt = null;
		Boolean success = true;

		String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpMmtCreate).append("() } ").toString();

		if (!isConnected())
			throw new DBException("DB Connection is not available.");

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);

			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (Exception e1) {
			}
			throw new SysException(e);

		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception e1) {
			}
			throw new IBException(e);
		} finally {
			try {
				cstmt.close();
			} catch (Exception e) {
			}
		}

		return success;
	}

	/**
	 * MMT 로그테이블 생성
	 * 
	 * @param yearMonth
	 * @throws IBException
	 */
	@Override
	public boolean createMmtLogTable(String yearMonth) throws IBException {

		CallableStatement cstmt = null;

		if (!isConnected())
			throw new DBException("DB Connection is not available.");

		String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpMmtLogCreate).append("( ? ) } ").toString();
		Boolean success = true;

		try {
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, yearMonth);

			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			// Unlike the other create methods, this one logs the SQL error before rolling back.
			logger.error("SQLException MmtLogCreate Error", e);
			try {
				conn.rollback();
			} catch (Exception e1) {
			}
			throw new SysException(e);
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception e1) {
			}
			throw new IBException(e);
		} finally {
			try {
				cstmt.close();
			} catch (Exception e) {
			}
		}

		return success;
	}

	/**
	 * 전달받은 전송결과 업데이트
	 * 
	 * @param pMtReportReq
	 * @throws DBException
	 * @throws SysException
	 * @throws IBException
	 */
	@Override
	public int updateMtResult(IBPduMtReportReq pMtReportReq) throws DBException, SysException, IBException {

		CallableStatement cstmt = null;

		String strQuery = null;
		int updatedCount = 0;
		// These defaults are overwritten once the request is read.
		int reportType = 1001;
		char chBroadcastYn = 'N';
		String clientMsgKey = null;
		String recipientNum = null;
		String logHead = null;
		int recipientOrder = 0;

		try {
			// The check is inside the try, so the DBException reaches the DBException catch, which
			// rolls back and rethrows it unchanged.
			if ((null == conn) || conn.isClosed())
				throw new DBException("DB Connection is not available.");

			conn.setAutoCommit(false);

			long beforeTime = 0;
			long afterTime = 0;
			// Timing is measured only when cfCheckTime is set; the elapsed milliseconds are logged
			// after execution.
			if (cfCheckTime)
				beforeTime = System.currentTimeMillis();

			reportType = pMtReportReq.getReportType();
			clientMsgKey = StringUtil.nvl(pMtReportReq.getClientMsgKey().getString(true));
			recipientNum = StringUtil.nvl(pMtReportReq.getRecipientNum().getString(true));
			recipientOrder = pMtReportReq.getRecipientOrder();
			// Recipient order 0 means a single send ('N') and selects a Tran procedure. Any other
			// value, for example 3, gives 'Y' and selects the Client or Broadcast procedure.
			chBroadcastYn = (recipientOrder == 0) ? 'N' : 'Y';
			if (logger.isTraceEnabled()) {
				logger.trace("reportType: {}", reportType);
				logger.trace("ClientMsgKey: {}", clientMsgKey);
				// The recipient number is masked before it is written to the trace log.
				logger.trace("recipientNum: {}", hidePersonalInfoWithStar(recipientNum));
				logger.trace("recipientOrder: {}", recipientOrder);
				logger.trace("chBroadcastYn: {}", chBroadcastYn);
			}

			// Report Type에 따라 다른 Update Query를 채택함
			if (reportType == 1001) {
				// Types 1001 and 1002 call the same SMT procedures and differ only in the log
				// label.
				logHead = "SMT";
				if (chBroadcastYn == 'N')
					strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpSmtTranRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
				else
					strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpSmtClientRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) }").toString();
			} else if (reportType == 1002) {
				logHead = "URL";
				if (chBroadcastYn == 'N')
					strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpSmtTranRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) }").toString();
				else
					strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpSmtClientRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) }").toString();
			} else if (reportType == 1003 || reportType == 1004) {
				// Types 1003 and 1004 share the MMT result procedures.
				logHead = "MMT";
				if (chBroadcastYn == 'N')
					strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpMmtTranRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
				else
					strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpMmtClientRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) }").toString();
			} else if (reportType == 1005) {
				logHead = "MMT (HYBRID-MT)";
				if (chBroadcastYn == 'N')
					strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpHybridMtTranRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
				else
					strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpHybridMtBroadcastRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
			} else if (reportType == 1006) {
				logHead = "RCS";
				// RCS has one procedure for both single and broadcast results.
				strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpRCSTranRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
			}

			// For a report type outside 1001–1006, strQuery is still null when it is handed to
			// prepareCall.
			cstmt = conn.prepareCall(strQuery);

			// All eight placeholders are positional, so this order must match the procedure
			// signature. Parameter 2 is always an empty string.
			cstmt.setString(1, pMtReportReq.getMtReportCodeIB()); /* ReportCodeIB */
			cstmt.setString(2, ""); /* reserved */
			cstmt.setString(3, pMtReportReq.getRsId()); /* RsId */
			cstmt.setString(4, clientMsgKey); /* ClientMsgKey */
			cstmt.setInt(5, pMtReportReq.getRecipientOrder()); /* RecipientOrder */
			cstmt.setInt(6, pMtReportReq.getCarrier()); /* carrier */
			// DateRslt is read as epoch milliseconds by the Timestamp(long) constructor.
			cstmt.setTimestamp(7, new Timestamp(pMtReportReq.getDateRslt())); /* DateRslt */
			cstmt.setInt(8, pMtReportReq.getMtResCnt()); /* MtResCnt */

			// The driver's affected-row count becomes the method's return value and appears in the
			// RPT log line.
			updatedCount = cstmt.executeUpdate();

			if (cfCheckTime) {
				afterTime = System.currentTimeMillis();
				long secDiffTime = (afterTime - beforeTime);
				logger.info(new StringBuilder("##### Rslt Update Time => ").append(secDiffTime).append("ms").toString());
			}

			logger.info("{} RPT: {}/{}/{}/{}", logHead, clientMsgKey, pMtReportReq.getRecipientOrder(), hidePersonalInfoWithStar(recipientNum), updatedCount);

			// The commit comes before the callbacks, so a callback error can never undo the result
			// update.
			conn.commit();

			// 업데이트 커밋 후 콜백 수행
			try {
				// Type 1004 shares the MMT update but has no callback branch, so no callback runs
				// for it.
				if (reportType == 1001 || reportType == 1002) {
					if (callbackManager.getUseSmtCallback()) {
						smtCallback.doAfterDeque(this.dbIndex, clientMsgKey, recipientOrder, recipientNum, pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
					}
				} else if (reportType == 1003) {
					if (callbackManager.getUseMmtCallback()) {
						mmtCallback.doAfterDeque(this.dbIndex, clientMsgKey, recipientOrder, recipientNum, pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
					}
				} else if (reportType == 1005) {
					if (callbackManager.getUseHybridCallback()) {
						hybridCallback.doAfterDeque(this.dbIndex, clientMsgKey, recipientOrder, recipientNum, pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
					}
				} else if (reportType == 1006) {
					if (callbackManager.getUseRCSCallback()) {
						rcsCallback.doAfterDeque(this.dbIndex, clientMsgKey, recipientOrder, recipientNum, pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
					}
				}
			} catch (Exception e) {
				// Callback errors are only logged, so the committed update count is still
				// returned.
				logger.error("Exception occurred when processing MTREPORT callback doAfterDeque()", e);
			}

		} catch (DBException e) {
			try {
				conn.rollback();
			} catch (Exception e1) {
			}
			throw e;
		} catch (SQLException e) {
			logger.error("SQLException RsltUpdate Error", e);
			try {
				conn.rollback();
			} catch (Exception e1) {
			}

			// 08S01 is the standard SQLState for a communication link failure. It is rethrown as
			// DBException so callers can tell a lost connection from other SQL errors.
			if ("08S01".equals(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception e1) {
			}
			// Any non-SQL error, such as a failure while reading the request, is wrapped as
			// IBException.
			throw new IBException(e);
		} finally {
			try {
				cstmt.close();
			} catch (Exception e) {
			}
		}

		return updatedCount;
	}

	/**
	 * SMT 전송테이블 -> 이력테이블로 이관
	 * 
	 * @throws SysException
	 */
	@Override
	public int moveSmtToLog() throws SysException {
		// Nothing is moved here; zero rows are always reported.
		return 0;
	}

	/**
	 * MMT 전송테이블 -> 이력테이블로 이관
	 * 
	 * @throws SysException
	 */
	@Override
	public int moveMmtToLog(boolean cfUseHybridMTCollector) throws SysException {

		CallableStatement cstmt = null;

		String strQuery = null;
		int updatedCount = 0;

		try {
			if ((null == conn) || conn.isClosed())
				throw new DBException("DB Connection is not available.");

			// Each step runs only when its procedure name is configured, and each commits on its
			// own. If a later step fails, the catch rolls back only that step and earlier commits
			// stand.
			if (cfSpMmtTranLogMove != null && cfSpMmtTranLogMove.length() > 0) {
				conn.setAutoCommit(false);
				strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpMmtTranLogMove).append("(?) } ").toString();
				cstmt = conn.prepareCall(strQuery);
				// The configured cfEmmaId is the only argument to each move procedure.
				cstmt.setString(1, cfEmmaId);
				// The total adds up the row counts of all steps; for example, 10, 0 and 5 give 15.
				updatedCount += cstmt.executeUpdate();
				// The statement is closed after each step before cstmt is reused. The finally
				// block closes the last one again, which JDBC treats as having no effect.
				cstmt.close();
				conn.commit();
			}

			// The hybrid move and delete steps run only when the caller passes true.
			if (cfUseHybridMTCollector) {
				// HYBRID-MT-TRAN 로그이관
				if (cfSpHybridMtTranLogMove != null && cfSpHybridMtTranLogMove.length() > 0) {
					conn.setAutoCommit(false);
					strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpHybridMtTranLogMove).append("(?) } ").toString();
					cstmt = conn.prepareCall(strQuery);
					cstmt.setString(1, cfEmmaId);
					updatedCount += cstmt.executeUpdate();
					cstmt.close();
					conn.commit();
				}
				// HYBRID-MT-BROADCAST 로그이관
				if (cfSpHybridMtBroadcastLogMove != null && cfSpHybridMtBroadcastLogMove.length() > 0) {
					conn.setAutoCommit(false);
					strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpHybridMtBroadcastLogMove).append("(?) } ").toString();
					cstmt = conn.prepareCall(strQuery);
					cstmt.setString(1, cfEmmaId);
					updatedCount += cstmt.executeUpdate();
					cstmt.close();
					conn.commit();
				}
				// HYBRID-MT 결과 삭제
				if (cfSpHybridMtTranRsltDelete != null && cfSpHybridMtTranRsltDelete.length() > 0) {
					conn.setAutoCommit(false);
					// The delete procedure takes no arguments, unlike the move procedures.
					strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpHybridMtTranRsltDelete).append("() } ").toString();
					cstmt = conn.prepareCall(strQuery);
					updatedCount += cstmt.executeUpdate();
					cstmt.close();
					conn.commit();
				}
			}

			// The RCS move runs whether or not the hybrid flag is set.
			if (cfSpRCSTranLogMove != null && cfSpRCSTranLogMove.length() > 0) {
				// RCS-TRAN 로그이관
				conn.setAutoCommit(false);
				strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpRCSTranLogMove).append("(?) } ").toString();
				cstmt = conn.prepareCall(strQuery);
				cstmt.setString(1, cfEmmaId);
				updatedCount += cstmt.executeUpdate();
				cstmt.close();
				conn.commit();
			}
		} catch (SQLException e) {
			logger.error("SQLException LogMove Error", e);
			try {
				conn.rollback();
			} catch (Exception e1) {
			}

			if ("08S01".equals(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (DBException e) {
			try {
				conn.rollback();
			} catch (Exception e1) {
			}
			throw e;
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception e1) {
			}
			// Here non-SQL errors are wrapped as SysException, unlike the IBException used by the
			// other methods.
			throw new SysException(e);
		} finally {
			try {
				cstmt.close();
			} catch (Exception e) {
			}
		}

		return updatedCount;
	}

	/**
	 * <pre>
	 * 채널 오류 등으로 인해 전송실패 처리된 메시지를 본사 failback-pool로 재전송
	 * </pre>
	 * 
	 * @param pMtReportReq
	 * @throws DBException
	 * @throws SysException
	 * @throws IBException
	 */
	@Override
	public int failbackInsert(IBPduMtReportReq pMtReportReq) throws DBException, SysException, IBException {

		CallableStatement cstmt = null;

		String strQuery = null;
		int insertCnt = 0;

		try {
			if ((null == conn) || conn.isClosed())
				throw new DBException("DB Connection is not available.");

			// Type 1005 returns 0 before auto-commit is changed and before any statement is
			// created.
			if (pMtReportReq.getReportType() == 1005) {
				return 0;
			}

			conn.setAutoCommit(false);

			// MMT, RCS 별 fail-back 프로시저 선택
			if (pMtReportReq.getReportType() == 1006) {
				strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpRCSFailbackInsert).append("(?, ?, ?) } ").toString();
			} else {
				strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpMmtCustomFailbackInsert).append("(?, ?, ?) } ").toString();
			}
			
			cstmt = conn.prepareCall(strQuery);
			String clientMsgKey = StringUtil.nvl(pMtReportReq.getClientMsgKey().getString(true));
			cstmt.setString(1, clientMsgKey); /* ClientMsgKey */
			cstmt.setString(2, pMtReportReq.getMtReportCodeIB()); /* ReportCodeIB */
			// The procedure receives the message key, the result code and the report type, in that
			// order.
			cstmt.setInt(3, pMtReportReq.getReportType()); /* ReportType */

			// The timeout is applied only when the flag is exactly "Y"; setQueryTimeout takes
			// seconds.
			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}

			insertCnt = cstmt.executeUpdate();

			// Reports with result code "1000" are inserted without a log line; any other code is
			// logged with its insert count.
			if (!"1000".equals(pMtReportReq.getMtReportCodeIB())) {
				if (pMtReportReq.getReportType() == 1006) {
					logger.info("RCS FB: {}/{}/{}", clientMsgKey, pMtReportReq.getMtReportCodeIB(), insertCnt);
				} else {
					logger.info("FB: {}/{}/{}", clientMsgKey, pMtReportReq.getMtReportCodeIB(), insertCnt);
				}
			}

			// The commit comes after logging, so a logged count can still be rolled back if the
			// commit fails.
			conn.commit();

		} catch (DBException e) {
			try {
				conn.rollback();
			} catch (Exception e1) {
			}
			throw e;
		} catch (SQLException e) {
			logger.error("SQLException CustomFailbackInsert Error", e);
			try {
				conn.rollback();
			} catch (Exception e1) {
			}

			if ("08S01".equals(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception e1) {
			}
			throw new IBException(e);
		} finally {
			try {
				cstmt.close();
			} catch (Exception e) {
			}
		}

		return insertCnt;
	}

	@Override
	public int validationQuery() throws SysException {
		// Unlike the other methods, this one does not check conn for null first.
		PreparedStatement pstmt = null;
		String validation = "SELECT 1";
		try {
			conn.setAutoCommit(false);
			pstmt = conn.prepareStatement(validation);
			// The result of SELECT 1 is discarded; only whether the round trip succeeds matters.
			// Closing pstmt also closes that result set.
			pstmt.executeQuery();
			conn.commit();
		} catch (SQLException e) {
			logger.info(e.getMessage());
			// SQL errors are logged at info level and wrapped with their message kept. The method
			// returns 0 whenever the query succeeds.
			throw new SysException(e.getMessage(), e);
		} finally {
			try {
				pstmt.close();
			} catch (Exception e) {
			}
		}
		return 0;
	}
}
