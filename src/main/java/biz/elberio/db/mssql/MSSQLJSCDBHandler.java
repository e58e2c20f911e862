/*
 * Runs the statistics and log-archiving stored procedures on MSSQL. createStatisticsTable and
 * executeStatistics each make one call and commit it. moveMmtToLogPast runs up to five optional
 * archive or purge procedures in order, commits after each one and returns the summed update
 * counts. The procedure names, cfDbSpPrefix, cfEmmaId and conn all come from JSCDBHandler.
 */
package biz.elberio.db.mssql;

import biz.elberio.db.JSCDBHandler;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class MSSQLJSCDBHandler extends JSCDBHandler {
	
	public MSSQLJSCDBHandler() {
		super();
	}
	
	public MSSQLJSCDBHandler(int dbIndex) {
		super(dbIndex);
	}
	
	@Override
	public void init() throws IBException {
		// Only delegates to JSCDBHandler.init.
		super.init();
	}
	
	/*
	******************************************************************
		통계정보용 테이블 생성
	******************************************************************
	 */
	@Override
	public boolean createStatisticsTable() throws IBException {	
		CallableStatement cstmt						= null;		
		String strQuery								= null;
		StringBuilder sbStatementStringBuilder		= null;
		
		// With prefix "sp_" and name "stat_create" this builds " { call sp_stat_create() } "; the
		// spaces around the braces are part of the call text.
		sbStatementStringBuilder			= new StringBuilder(" { call ");
		sbStatementStringBuilder.append(cfDbSpPrefix);
		sbStatementStringBuilder.append(cfSpStatCreate);
		sbStatementStringBuilder.append("()");
		sbStatementStringBuilder.append(" } ");
		strQuery							= sbStatementStringBuilder.toString();		
		
		if (!isConnected()){			
			throw new DBException("DB Connection is not available.");			
		}
		
		try {
			conn.setAutoCommit(false);
			
			cstmt			= conn.prepareCall(strQuery);		
			cstmt.executeUpdate();
			
			conn.commit();
			
		} catch (SQLException e) {						
			// SQL errors become SysException and other errors become IBException, both after a
			// rollback, so the method only ever returns true.
			try {conn.rollback();} catch (Exception e1) {}				
			throw new SysException(e);
		} catch (Exception e) {			
			try {conn.rollback();} catch (Exception e1) {}				
			throw new IBException(e);
		} finally {
			try { 
				cstmt.close(); 
			} catch (Exception e) {}			
		}
	    
		return true;
	}

	@Override
	public boolean executeStatistics(boolean useSmsMt, boolean useUrlMt, boolean useMmsMt, boolean useSmsMo, boolean useMmsMo) throws IBException {
		CallableStatement cstmt				= null;		
		
		StringBuilder sbStatementStringBuilder	= null;
		String strQuery							= null;
		
		sbStatementStringBuilder			= new StringBuilder(" { call ");
		sbStatementStringBuilder.append(cfDbSpPrefix);
		sbStatementStringBuilder.append(cfSpStatExecute);
		sbStatementStringBuilder.append("(?, ?, ?, ?, ?) } ");
		strQuery							= sbStatementStringBuilder.toString();
		
		if (!isConnected()){			
			throw new DBException("deleteStatusAll() DB Connection is not available.");			
		}
		
		try {
			
			conn.setAutoCommit(false);
			cstmt =	conn.prepareCall(strQuery);	
			// Each flag becomes "Y" or "N" in the fixed order SMS MT, URL MT, MMS MT, SMS MO, MMS
			// MO; with only SMS MT and MMS MO enabled, the bound values are Y, N, N, N, Y.
			cstmt.setString(1, useSmsMt ? "Y" : "N");
			cstmt.setString(2, useUrlMt ? "Y" : "N");
			cstmt.setString(3, useMmsMt ? "Y" : "N");
			cstmt.setString(4, useSmsMo ? "Y" : "N");
			cstmt.setString(5, useMmsMo ? "Y" : "N");
			cstmt.executeUpdate();
			conn.commit();
			
		} catch (SQLException e) {						
			try {conn.rollback();} catch (Exception e1) {}				
			throw new SysException(e);
		} catch (Exception e) {			
			try {conn.rollback();} catch (Exception e1) {}				
			throw new IBException(e);
		} finally {
			try {cstmt.close();	} catch (Exception e) {}	
		}
	    
		return true;
	}
	
	
	@Override
	public int moveSmtToLogPast() throws SysException {
		// Returns 0 without calling the database.
		return 0;
	}
	
	@Override
	public int moveMmtToLogPast() throws SysException {
		CallableStatement cstmt	= null;
		
		String strQuery			= null;
		
		int updatedCount		= 0;
		
		try {
			
			// The connection is checked directly rather than through isConnected. The DBException
			// thrown here is caught by the DBException clause below and rethrown unchanged after a
			// rollback attempt.
			if (conn == null || conn.isClosed()) {
				throw new DBException("DB Connection is not available.");
			}
			
			// SMS-LMS-MMS 전송완료 건 로그 이동처리
			if (cfSpMmtTranLogMovePast != null && cfSpMmtTranLogMovePast.length() > 0) {
				conn.setAutoCommit(false);

				strQuery	= new StringBuilder(" { call ")
					.append(cfDbSpPrefix)
					.append(cfSpMmtTranLogMovePast)
					.append("(?) } ")
					.toString();
				
				cstmt	= conn.prepareCall(strQuery);
				cstmt.setString(1, cfEmmaId);
				
				updatedCount	+= cstmt.executeUpdate();
				cstmt.close();
				// Committing after each step means a failure in a later step rolls back only that
				// step, and moves already committed stay in place.
				conn.commit();
			}
			
			// HybridMT 전송완료 건 로그 이동처리
			if (cfSpHybridMtTranLogMovePast != null && cfSpHybridMtTranLogMovePast.length() > 0) {				
				conn.setAutoCommit(false);

				strQuery	= new StringBuilder(" { call ")
					.append(cfDbSpPrefix)
					.append(cfSpHybridMtTranLogMovePast)
					.append("(?) } ")
					.toString();

				cstmt	= conn.prepareCall(strQuery);
				cstmt.setString(1, cfEmmaId);

				updatedCount	+= cstmt.executeUpdate();
				cstmt.close();
				conn.commit();
			}
			
			// HybridMT Broadcast 전송완료 건 로그 이동처리
			if (cfSpHybridMtBroadcastLogMovePast != null && cfSpHybridMtBroadcastLogMovePast.length() > 0) {				
				conn.setAutoCommit(false);

				strQuery	= new StringBuilder(" { call ")
					.append(cfDbSpPrefix)
					.append(cfSpHybridMtBroadcastLogMovePast)
					.append("(?) } ")
					.toString();

				cstmt	= conn.prepareCall(strQuery);
				cstmt.setString(1, cfEmmaId);

				updatedCount	+= cstmt.executeUpdate();
				cstmt.close();
				conn.commit();
			}
			
			// HybridMT Result/File_Result 과거 결과처리 건 삭제처리
			if (cfSpHybridMtRsltDeletePast != null && cfSpHybridMtRsltDeletePast.length() > 0) {
				
				conn.setAutoCommit(false);

				// This purge step takes no parameter, while each of the other four steps passes
				// cfEmmaId.
				strQuery	= new StringBuilder(" { call ")
					.append(cfDbSpPrefix)
					.append(cfSpHybridMtRsltDeletePast)
					.append("() } ")
					.toString();

				cstmt	= conn.prepareCall(strQuery);

				updatedCount	+= cstmt.executeUpdate();
				cstmt.close();
				conn.commit();
			}
			
			// RCS 전송완료 건 로그 이동처리
			if (cfSpRCSTranLogMovePast != null && cfSpRCSTranLogMovePast.length() > 0) {	
				conn.setAutoCommit(false);

				strQuery	= new StringBuilder(" { call ")
					.append(cfDbSpPrefix)
					.append(cfSpRCSTranLogMovePast)
					.append("(?) } ")
					.toString();

				cstmt	= conn.prepareCall(strQuery);
				cstmt.setString(1, cfEmmaId);

				updatedCount	+= cstmt.executeUpdate();
				cstmt.close();
				conn.commit();
			}
			
		} catch (SQLException e) {
			try {conn.rollback();} catch (Exception e1) {}				
			throw new SysException(e);
		} catch (DBException e) {
			try {conn.rollback();} catch (Exception e1) {}
			throw e;
		} catch (Exception e) {
			try {conn.rollback();} catch (Exception e1) {}				
			throw new SysException(e);
		} finally {
			// Each step has already closed its statement, and closing a closed JDBC statement has
			// no effect. The catch absorbs the error when no step ran and cstmt is still null.
			try {cstmt.close();	} catch (Exception e) {}		
		}
		
		// The count is the sum over the steps that ran: counts of 3, 0, 2, 5 and 1 return 11, and
		// with no step configured the method returns 0.
		return updatedCount;
	}

}
