/*
 * Sybase-specific subclass of JSCDBHandler that runs stored procedures through JDBC call escapes,
 * each built from the configured procedure prefix and a configured procedure name. Each
 * procedure-running method checks the inherited connection first and sets the configured query
 * timeout only when the timeout flag is "Y". SQLExceptions are turned into SysException. The
 * statistics methods run a single call inside a manual transaction committed afterwards, while the
 * past-log method runs each configured procedure in auto-commit mode and sums the affected row
 * counts. The constructors and init only delegate to the parent.
 */
package biz.elberio.db.sybase;

import biz.elberio.db.JSCDBHandler;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;

import java.sql.CallableStatement;
import java.sql.SQLException;

/************************************************************
 * 설명         : SYBASE JSC DB 핸들러 클래스
 ************************************************************/
public class SYBASEJSCDBHandler extends JSCDBHandler {

	/************************************************************
	 * 설명   : 기본생성자
	 ************************************************************/
	public SYBASEJSCDBHandler() {
		super();
	}

	/************************************************************
	 * 설명   : 생성자
	 ************************************************************/
	public SYBASEJSCDBHandler(int dbIndex) {
		super(dbIndex);
	}

	/************************************************************
	 * 설명   : 초기화
	 ************************************************************/
	public void init() throws IBException {
		super.init();
	}
	
	/************************************************************
	 * 설명   : STATISTICS 테이블 생성
	 ************************************************************/
	public boolean createStatisticsTable() throws IBException {
		CallableStatement cstmt = null;
		// With prefix P and procedure name N, the text becomes " { call PN() } ", a JDBC escape
		// with no arguments.
		String strQuery = new StringBuilder().append(" { call ").append(cfDbSpPrefix).append(cfSpStatCreate).append("() } ").toString();
		
		// The check sits outside the try, so the DBException reaches the caller unwrapped and no
		// rollback is attempted.
		if (!isConnected()){
			throw new DBException("DB Connection is not available.");
		}
		
		try {
			// Auto-commit is switched off so the call takes effect only through the explicit
			// commit below; any failure before it goes to a catch that rolls back.
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			// The comparison is exact and case-sensitive, so any value other than "Y" leaves the
			// driver's default timeout.
			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			cstmt.executeUpdate();
			
			conn.commit();
		}
		catch (SQLException e) {
			// Rollback errors are swallowed so that the original SQLException is the one reported,
			// wrapped in SysException.
			try { conn.rollback(); } catch (Exception ex) {}
			throw new SysException(e);
		}catch (Exception e) {
			try { conn.rollback(); } catch (Exception ex) {}
			throw new IBException(e);
		} finally {
			try {
				cstmt.close();
			}
			catch (Exception ex) {}
		}

		// Failures always throw, so a caller never receives false from this method.
		return true;
	}
	
	/************************************************************
	 * 설명   : 통계 프로시저를 호출한다.
	 *        : 각 파라메터는 사용 여부에 따라 'Y' 또는 'N'으로 전달된다.
	 ************************************************************/
	public boolean executeStatistics(boolean useSmsMt, boolean useUrlMt, boolean useMmsMt, boolean useSmsMo, boolean useMmsMo) throws IBException {
		CallableStatement cstmt = null;
		// Five placeholders, bound in the order of the method's boolean parameters.
		String strQuery = new StringBuilder().append(" { call ").append(cfDbSpPrefix).append(cfSpStatExecute).append("(?, ?, ?, ?, ?) } ").toString();
		
		if (!isConnected()){
			throw new DBException("deleteStatusAll() DB Connection is not available.");
		}

		try {
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			// Each flag is sent as "Y" or "N"; for example (true, false, true, false, false) sends
			// Y, N, Y, N, N.
			cstmt.setString(1, useSmsMt ? "Y" : "N");
			cstmt.setString(2, useUrlMt ? "Y" : "N");
			cstmt.setString(3, useMmsMt ? "Y" : "N");
			cstmt.setString(4, useSmsMo ? "Y" : "N");
			cstmt.setString(5, useMmsMo ? "Y" : "N");
			if (cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			cstmt.executeUpdate();

			conn.commit();
		}
		catch (SQLException e) {
			try { conn.rollback(); } catch (Exception ex) {}
			throw new SysException(e);
		}catch (Exception e) {
			try { conn.rollback(); } catch (Exception ex) {}
			throw new IBException(e);
		} finally {
			try {
				cstmt.close();
			}
			catch (Exception ex) {}
		}

		return true;
	}

	/**
	 * Returns 0 without touching the database.
	 */
	public int moveSmtToLogPast() throws SysException {
		return 0;
	}

	/************************************************************
	 * 설명   : 설정된 각 프로시저를 호출하여 과거 로그를 이동/삭제하고
	 *        : 처리된 건수의 합을 반환한다.
	 ************************************************************/
	public int moveMmtToLogPast() throws SysException {
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;
		
		try {
			// This check is inside the try, so its DBException goes through the DBException catch,
			// gets a rollback attempt and is rethrown unchanged.
			if (conn == null || conn.isClosed()){
				throw new DBException("DB Connection is not available.");
			}
			
			// Each block runs only when its procedure name is non-null and non-empty; skipped
			// blocks add nothing to the count.
			if (cfSpMmtTranLogMovePast != null && cfSpMmtTranLogMovePast.length() > 0) {
				// With auto-commit on, each procedure's work is committed as that call completes
				// rather than at the end.
				conn.setAutoCommit(true);

				strQuery = new StringBuilder().append(" { call ").append(cfDbSpPrefix).append(cfSpMmtTranLogMovePast).append("(?) } ").toString();
				cstmt = conn.prepareCall(strQuery);
				// Every procedure in this method except the result-delete one receives cfEmmaId as
				// its single argument.
				cstmt.setString(1, cfEmmaId);
				if (cfDbQueryTimeoutCheck.equals("Y")) {
					cstmt.setQueryTimeout(cfDbQueryTimeout);
				}
				// Counts accumulate across blocks; for example, 3 rows from this call and 5 from
				// the next give 8.
				updatedCount += cstmt.executeUpdate();
				cstmt.close();
			}

			if (cfSpHybridMtTranLogMovePast != null && cfSpHybridMtTranLogMovePast.length() > 0) {
				conn.setAutoCommit(true);

				strQuery = new StringBuilder().append(" { call ").append(cfDbSpPrefix).append(cfSpHybridMtTranLogMovePast).append("(?) } ").toString();
				cstmt = conn.prepareCall(strQuery);
				cstmt.setString(1, cfEmmaId);
				if (cfDbQueryTimeoutCheck.equals("Y")) {
					cstmt.setQueryTimeout(cfDbQueryTimeout);
				}
				updatedCount += cstmt.executeUpdate();
				cstmt.close();
			}

			if (cfSpHybridMtBroadcastLogMovePast != null && cfSpHybridMtBroadcastLogMovePast.length() > 0) {
				conn.setAutoCommit(true);

				strQuery = new StringBuilder().append(" { call ").append(cfDbSpPrefix).append(cfSpHybridMtBroadcastLogMovePast).append("(?) } ").toString();
				cstmt = conn.prepareCall(strQuery);
				cstmt.setString(1, cfEmmaId);
				if (cfDbQueryTimeoutCheck.equals("Y")) {
					cstmt.setQueryTimeout(cfDbQueryTimeout);
				}
				updatedCount += cstmt.executeUpdate();
				cstmt.close();
			}

			if (cfSpHybridMtRsltDeletePast != null && cfSpHybridMtRsltDeletePast.length() > 0) {
				conn.setAutoCommit(true);

				// This procedure is called with no arguments, unlike the others here.
				strQuery = new StringBuilder().append(" { call ").append(cfDbSpPrefix).append(cfSpHybridMtRsltDeletePast).append("() } ").toString();
				cstmt = conn.prepareCall(strQuery);
				if (cfDbQueryTimeoutCheck.equals("Y")) {
					cstmt.setQueryTimeout(cfDbQueryTimeout);
				}
				updatedCount += cstmt.executeUpdate();
				cstmt.close();
			}
			
			if (cfSpRCSTranLogMovePast != null && cfSpRCSTranLogMovePast.length() > 0) {
				conn.setAutoCommit(true);

				strQuery = new StringBuilder().append(" { call ").append(cfDbSpPrefix).append(cfSpRCSTranLogMovePast).append("(?) } ").toString();
				cstmt = conn.prepareCall(strQuery);
				cstmt.setString(1, cfEmmaId);
				if (cfDbQueryTimeoutCheck.equals("Y")) {
					cstmt.setQueryTimeout(cfDbQueryTimeout);
				}
				updatedCount += cstmt.executeUpdate();
				cstmt.close();
			}
		}
		catch (SQLException e) {
			try { conn.rollback(); } catch (Exception ex) {}
			throw new SysException(e);
		}catch (DBException e) {
			try { conn.rollback(); } catch (Exception ex) {}
			throw e;
		}catch (Exception e) {
			try { conn.rollback(); } catch (Exception ex) {}
			throw new SysException(e);
		} finally {
			try {
				cstmt.close();
			}
			catch (Exception ex) {}
		}
		
		// The result is 0 when no procedure name is configured.
		return updatedCount;
	}
}
