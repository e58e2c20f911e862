/*
 * DB2 handler that records message delivery reports by calling stored procedures. Each call string
 * is " call " plus cfDbSpPrefix plus a configured procedure name plus placeholders, and the
 * connection, settings, logger and callbacks come from the parent class. Most operations turn off
 * auto-commit, prepare and run one call, and commit. On failure they roll back and rethrow:
 * SQLException becomes SysException, and other exceptions become IBException or SysException. SMT
 * table and SMT log operations do no database work here. updateMtResult commits the result first
 * and only then runs the matching report callback.
 */
package biz.elberio.db.db2;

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

/**
 * Inherits the shared connection, the cf* settings and the callback objects from RPTDBHandler, and
 * overrides only the statement building and transaction handling.
 */
public class DB2RPTDBHandler extends RPTDBHandler {

	public DB2RPTDBHandler() {
		super();
	}
	public DB2RPTDBHandler(int dbIndex){
		super(dbIndex);
	}
	
	@Override
	public void init() throws IBException {
		super.init();
	}
	
	@Override
	public boolean createSmtTable() throws IBException {
		// Reports success without touching the database.
		return true;
	}
	
	@Override
	public boolean createMmtTable() throws IBException {
		// When no procedure name is configured, nothing runs and the method still returns true.
		if (cfSpMmtCreate != null && cfSpMmtCreate.length() > 0) {
			CallableStatement cstmt = null;
			// For example, a prefix "S." and a name "CREATE_MMT" give " call S.CREATE_MMT() ".
			String strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpMmtCreate).append("() ").toString();
			
			// This check runs outside the try, so the DBException is thrown without any rollback
			// attempt.
			if (!isConnected()) {
				throw new DBException("DB Connection is not available.");
			}
			
			try {
				// With auto-commit off, the commit and rollback below decide whether the
				// procedure's work is kept.
				conn.setAutoCommit(false);
				cstmt = conn.prepareCall(strQuery);
				cstmt.executeUpdate();
				conn.commit();
			}
			catch (SQLException e) {
				// Failures during rollback are swallowed so that the original error is the one
				// that propagates.
				try { conn.rollback(); } catch (Exception ee) { ; }
				throw new SysException(e);
			}
			catch (Exception e) {
				try { conn.rollback(); } catch (Exception ee) { ; }
				throw new IBException(e);
			}
			finally {
				// If prepareCall failed, cstmt is still null; the exception from calling close on
				// it is swallowed here.
				try { cstmt.close(); } catch (Exception ee) { ; }	
			}
			
		}
		
		return true;
	}
	
	@Override
	public boolean createSmtLogTable(String yearMonth) throws IBException {
		return true;
	}

	@Override
	public boolean createMmtLogTable(String yearMonth) throws IBException {
		CallableStatement cstmt = null;
		
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		
		// The procedure gets yearMonth as its only argument, and this method does not check its
		// format.
		String strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpMmtLogCreate).append("( ? ) ").toString();

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, yearMonth);
			cstmt.executeUpdate();
			conn.commit();			
		}
		catch (SQLException e) {
			logger.error("SQLException MmtLogCreate Error", e);
			try { conn.rollback(); } catch (Exception ee) { ; }
			throw new SysException(e);
		}
		catch (Exception e) {
			try { conn.rollback(); } catch (Exception ee) { ; }
			throw new IBException(e);
		}
		finally {
			try { cstmt.close(); } catch (Exception ee) { ; }	
		}
		
		return true;
	}
	
	@Override
	public int updateMtResult(IBPduMtReportReq pMtReportReq) throws DBException, SysException, IBException {
		CallableStatement cstmt = null;
		String strQuery = null;
		String logHead = null;
		int updatedCount = 0;
		int reportType = 1001;
		char chBroadcastYn = 'N';
		String clientMsgKey = null;
		String recipientNum = null;
		int recipientOrder = 0;
		
		try {
			// This is thrown inside the try, so the DBException catch below rolls back and
			// rethrows it unchanged.
			if (conn == null || conn.isClosed()) {
				throw new DBException("DB Connection is not available.");
			}
			
			conn.setAutoCommit(false);
			long beforeTime =0;
			// The start time is used only when cfCheckTime is set.
			beforeTime = System.currentTimeMillis(); //시간체크!

			reportType = pMtReportReq.getReportType();
			clientMsgKey = StringUtil.nvl(pMtReportReq.getClientMsgKey().getString(true));
			recipientNum = StringUtil.nvl(pMtReportReq.getRecipientNum().getString(true));
			recipientOrder = pMtReportReq.getRecipientOrder();
			// A recipient order of 0 selects the single-send "Tran" procedure; any other value,
			// such as 3, selects the client or broadcast procedure.
			chBroadcastYn = (recipientOrder==0) ? 'N' : 'Y';

			// Types 1001 and 1002 share the SMT procedures, 1003 and 1004 share the MMT ones, 1005
			// uses the hybrid ones, and 1006 uses the RCS procedure whatever the broadcast flag
			// is. Any other type leaves strQuery null.
			if (reportType == 1001) {
				logHead = "SMT";
				if (chBroadcastYn == 'N') strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpSmtTranRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) ").toString();
				else strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpSmtClientRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) ").toString();
			}
			else if (reportType == 1002) {
				logHead = "URL";
				if (chBroadcastYn == 'N') strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpSmtTranRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) ").toString();
				else strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpSmtClientRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) ").toString();
			}
			else if (reportType == 1003 || reportType == 1004) {
				logHead = "MMT";
				if (chBroadcastYn == 'N') strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpMmtTranRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) ").toString();
				else strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpMmtClientRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) ").toString();
			}

			else if (reportType == 1005) {
				logHead = "MMT (HYBRID-MT)";
				if (chBroadcastYn == 'N') strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpHybridMtTranRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?); ").toString();
				else strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpHybridMtBroadcastRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?); ").toString();
			}

			else if (reportType == 1006) {
				logHead = "RCS";
				strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpRCSTranRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?); ").toString();
			}
			
			// Every eight-argument procedure receives the same order: report code, an empty
			// string, rsId, client key, recipient order, carrier, result time and result count.
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, pMtReportReq.getMtReportCodeIB());
			cstmt.setString(2, "");
			cstmt.setString(3, pMtReportReq.getRsId());
			cstmt.setString(4, clientMsgKey);
			cstmt.setInt(5, pMtReportReq.getRecipientOrder());
			cstmt.setInt(6, pMtReportReq.getCarrier());
			// The result date is read as epoch milliseconds by the Timestamp(long) constructor.
			cstmt.setTimestamp(7, new Timestamp(pMtReportReq.getDateRslt()));
			cstmt.setInt(8, pMtReportReq.getMtResCnt());
			updatedCount = cstmt.executeUpdate();
			// The measured time runs from before the query is chosen to after the execute, and it
			// does not include the commit.
			if( cfCheckTime ) {	
				long afterTime = System.currentTimeMillis();
				long secDiffTime = afterTime - beforeTime;
				logger.info("##### Rslt Update Time => "+ secDiffTime +"ms");			
			}	
			// The recipient number is masked before logging; the client key and order are logged
			// as they are.
			logger.info("{} RPT: {}/{}/{}/{}", logHead, clientMsgKey, pMtReportReq.getRecipientOrder(), hidePersonalInfoWithStar(recipientNum), updatedCount);

			// The commit comes before the callbacks, so the callbacks only see results that are
			// already stored. Type 1004 has no callback branch.
			conn.commit();

			/**
			 * 리포트 콜백 => 커밋 이후에 Submit한다.
			 */
			try {
				// MT
				if( reportType==1001 || reportType==1002 ) {
					if( callbackManager.getUseSmtCallback() ) {
						smtCallback.doAfterDeque(dbIndex, clientMsgKey, recipientOrder, recipientNum, pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
					}
				}else if( reportType==1003 ) {
					if( callbackManager.getUseMmtCallback() ) {
						mmtCallback.doAfterDeque(dbIndex, clientMsgKey, recipientOrder, recipientNum, pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
					}
				}else if( reportType==1005 ) {
					if( callbackManager.getUseHybridCallback() ) {
						hybridCallback.doAfterDeque(dbIndex, clientMsgKey, recipientOrder, recipientNum, pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
					}
				}else if( reportType==1006 ) {
					if( callbackManager.getUseRCSCallback() ) {
						rcsCallback.doAfterDeque(dbIndex, clientMsgKey, recipientOrder, recipientNum, pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
					}
				}
			} catch(Exception e) {
				// A failing callback is only logged: the commit stays, and the method still
				// returns updatedCount.
				logger.error("Exception occurred when processing MT REPORT callback doAfterDeque()", e);
			}

		}
		catch (DBException e) {
			// The rollback covers any work the procedure did before the error.
			try { conn.rollback(); } catch (Exception ee) { ; }
			throw e;
		}
		catch (SQLException e) {
			logger.error("SQLException RsltUpdate Error", e);
			try { conn.rollback(); } catch (Exception ee) { ; }
			throw new SysException(e);
		}
		catch (Exception e) {
			try { conn.rollback(); } catch (Exception ee) { ; }
			throw new IBException(e);
		}
		finally {
			try { cstmt.close(); } catch (Exception ee) { ; }	
		}
		
		return updatedCount;
	}

	@Override
	public int moveSmtToLog() throws SysException {
		// Reports that nothing was moved.
		return 0;
	}

	@Override
	public int moveMmtToLog(boolean cfUseHybridMTCollector) throws SysException {
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;
		
		try {
			if (conn == null || conn.isClosed()) {
				throw new DBException("DB Connection is not available.");
			}
	
			// Each step is skipped when its procedure name is null or empty.
			if (cfSpMmtTranLogMove != null && cfSpMmtTranLogMove.length() > 0) {
				conn.setAutoCommit(false);
				strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpMmtTranLogMove).append("(?) ").toString();
				cstmt = conn.prepareCall(strQuery);
				cstmt.setString(1, cfEmmaId);
				updatedCount += cstmt.executeUpdate();
				// The statement is closed before cstmt is reused; closing it again in finally has
				// no effect under JDBC.
				cstmt.close();
				conn.commit();
			}

			// Hybrid steps run only when the caller asks for them, while the RCS step depends only
			// on its own setting.
			if (cfUseHybridMTCollector) {

				if (cfSpHybridMtTranLogMove != null && cfSpHybridMtTranLogMove.length() > 0) {
					conn.setAutoCommit(false);
					strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpHybridMtTranLogMove).append("(?); ").toString();
					cstmt = conn.prepareCall(strQuery);
					cstmt.setString(1, cfEmmaId);
					updatedCount += cstmt.executeUpdate();
					cstmt.close();
					conn.commit();
				}

				if (cfSpHybridMtBroadcastLogMove != null && cfSpHybridMtBroadcastLogMove.length() > 0) {
					conn.setAutoCommit(false);
					strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpHybridMtBroadcastLogMove).append("(?); ").toString();
					cstmt = conn.prepareCall(strQuery);
					cstmt.setString(1, cfEmmaId);
					updatedCount += cstmt.executeUpdate();
					cstmt.close();
					conn.commit();
				}

				if (cfSpHybridMtTranRsltDelete != null && cfSpHybridMtTranRsltDelete.length() > 0) {
					conn.setAutoCommit(false);
					// This delete takes no arguments, so unlike the other steps it is not scoped
					// by cfEmmaId.
					strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpHybridMtTranRsltDelete).append("(); ").toString();
					cstmt = conn.prepareCall(strQuery);
					updatedCount += cstmt.executeUpdate();
					cstmt.close();
					conn.commit();
				}

			}

			if (cfSpRCSTranLogMove != null && cfSpRCSTranLogMove.length() > 0) {
				conn.setAutoCommit(false);
				strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpRCSTranLogMove).append("(?); ").toString();
				cstmt = conn.prepareCall(strQuery);
				cstmt.setString(1, cfEmmaId);
				updatedCount += cstmt.executeUpdate();
				cstmt.close();
				conn.commit();
			}
		}
		catch (SQLException e) {
			logger.error("SQLException LogMove Error", e);
			try { conn.rollback(); } catch (Exception ee) { ; }
			throw new SysException(e);
		}
		catch (DBException e) {
			try { conn.rollback(); } catch (Exception ee) { ; }
			throw e;
		}
		catch (Exception e) {
			try { conn.rollback(); } catch (Exception ee) { ; }
			// Unexpected exceptions are wrapped as SysException here, which fits this method's
			// throws clause.
			throw new SysException(e);
		}
		finally {
			try { cstmt.close(); } catch (Exception ee) { ; }	
		}
		
		return updatedCount;
	}

	@Override
	public int failbackInsert(IBPduMtReportReq pMtReportReq) throws DBException, SysException, IBException {
		CallableStatement cstmt = null;
		String strQuery = null;
		int insertCnt = 0;
		
		try {
			if (conn == null || conn.isClosed()) {
				throw new DBException("DB Connection is not available.");
			}
			
			// Hybrid 리포트는 Custom Failback 대상이 아니다
			if (pMtReportReq.getReportType() == 1005) return 0;
			
			conn.setAutoCommit(false);
			// Type 1006 uses the RCS failback procedure, and every other type reaches the MMT
			// custom failback procedure.
			if (pMtReportReq.getReportType() == 1006) strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpRCSFailbackInsert).append("(?, ?, ?); ").toString();
			else strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpMmtCustomFailbackInsert).append("(?, ?, ?); ").toString();
			cstmt = conn.prepareCall(strQuery);
			String clientMsgKey = StringUtil.nvl(pMtReportReq.getClientMsgKey().getString(true));
			cstmt.setString(1, clientMsgKey);
			cstmt.setString(2, pMtReportReq.getMtReportCodeIB());
			cstmt.setInt(3, pMtReportReq.getReportType());
			
			// The timeout applies only when the setting is exactly "Y". A null setting here ends
			// in the generic catch as an IBException.
			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			
			insertCnt = cstmt.executeUpdate();
			// Code "1000" is not logged, and any other code is logged with the insert count.
			if (!"1000".equals(pMtReportReq.getMtReportCodeIB())) {
				if (pMtReportReq.getReportType() == 1006) {
					logger.info("RCS FB: {}/{}/{}", clientMsgKey, pMtReportReq.getMtReportCodeIB(), insertCnt);
				} else {
					logger.info("FB: {}/{}/{}", clientMsgKey, pMtReportReq.getMtReportCodeIB(), insertCnt);
				}
			}
			
			// The commit happens after logging, so the failback log line can show an insert that
			// is later rolled back.
			conn.commit();
		}
		catch (DBException e) {
			try { conn.rollback(); } catch (Exception ee) { ; }
			throw e;
		}
		catch (SQLException e) {
			logger.error("SQLException CustomFailbackInsert Error", e);
			try { conn.rollback(); } catch (Exception ee) { ; }
			throw new SysException(e);
		}
		catch (Exception e) {
			try { conn.rollback(); } catch (Exception ee) { ; }
			throw new IBException(e);
		}
		finally {
			try { cstmt.close(); } catch (Exception ee) { ; }	
		}
		
		return insertCnt;
	}
	
	/* Validation check */
	@Override
	public int validationQuery() throws SysException {
		PreparedStatement pstmt = null;
		String validation;
		
		// SYSIBM.SYSDUMMY1 is DB2's one-row dummy table, so this only proves the connection can
		// run a query. The result is not read, and success returns 0.
		validation = "SELECT 1 FROM SYSIBM.SYSDUMMY1";
		try {
			// Unlike the other methods, there is no connection check or rollback here. Only
			// SQLException is caught, and it is rethrown as SysException with its message.
			conn.setAutoCommit(false);
			pstmt = conn.prepareStatement(validation);
			pstmt.executeQuery();
			conn.commit();
		} catch (SQLException e) {
			logger.info(e.getMessage());
			throw new SysException(e.getMessage(), e);
		} finally {
			try { pstmt.close(); } catch(Exception ee) { ; }
		}
		
		return 0;
	}
}
