/*
 * Runs the database side of delivery reports on Tibero by building anonymous PL/SQL blocks of the
 * form " begin <prefix><package>.<procedure>(args); end; " from configured names and executing
 * them on the inherited connection. The blocks create SMT/MMT tables, record per-recipient
 * results, move finished rows to log tables and insert failback rows. Every write method turns
 * autocommit off, commits on success, and on failure rolls back and rethrows as a framework
 * exception. Procedure names, the connection, callbacks and flags all come from the superclass.
 * Table creation and the other calls expect the connection to be open already.
 */
package biz.elberio.db.tibero;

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
 * RPT용 DBHandler (Tibero용)
 *
 */
public class TiberoRPTDBHandler extends RPTDBHandler {

	public TiberoRPTDBHandler() {	}

	/**
	 * Passes dbIndex to the superclass; updateMtResult later hands this.dbIndex to each result
	 * callback.
	 */
	public TiberoRPTDBHandler(int dbIndex) {
		super(dbIndex);
	}
	
	@Override
	public void init() throws IBException {
		super.init();
	}

	/**
	 * Creates the SMT table through the cfSpSmtCreate procedure. cfDbSpPrefix is joined straight
	 * onto the package name with no separator, so prefix "A_", package "P" and procedure "C" give
	 * " begin A_P.C; \n  end; \n ".
	 */
	@Override
	public boolean createSmtTable() throws IBException {
		CallableStatement	cstmt = null;
		String				strQuery;
		strQuery =	new StringBuilder()
						.append(" begin ")
						.append( this.cfDbSpPrefix )
						.append( this.cfPkgSmt )
						.append( "." )
						.append( this.cfSpSmtCreate )
						.append("; \n ")
						.append(" end; \n ")
						.toString();

		// This check runs outside the try block, so a missing connection throws DBException
		// without a rollback attempt.
		if (!this.isConnected()) {
			throw new DBException ("DB Connection is not available.");
		}
		
		try {
			// Autocommit is turned off so that the commit below and the rollbacks in the handlers
			// decide the outcome.
			this.conn.setAutoCommit(false);
			cstmt = this.conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			this.conn.commit();
		} catch (SQLException e) {
			try { 
				this.conn.rollback();
			} catch (Exception ignore) { }
			throw new SysException(e);
		} catch (Exception e) {
			try { 
				this.conn.rollback();
			} catch (Exception ignore) { }
			throw new IBException(e);
		} finally {
			// If prepareCall threw, cstmt is still null and the resulting exception from close is
			// swallowed here.
			try { 
				cstmt.close(); 
			} catch (Exception ignore) { }
		}
		// The method returns true on every normal path; failure is reported only by an exception.
		return true;
	}
	
	@Override
	public boolean createSmtLogTable( String yearMonth ) throws IBException {
		CallableStatement	cstmt = null;
		String				strQuery;

		if (!this.isConnected()) {
			throw new DBException ("DB Connection is not available.");
		}

		strQuery =	new StringBuilder()
						.append( " begin " )
						.append( this.cfDbSpPrefix )
						.append( this.cfPkgSmt )
						.append( "." )
						.append( this.cfSpSmtLogCreate )
						.append( "( ? ); \n " )
						.append(" end; \n ")
						.toString();
		
		try {
			this.conn.setAutoCommit(false);
			cstmt = this.conn.prepareCall( strQuery );
			cstmt.setString(1, yearMonth);
			cstmt.executeUpdate();
			this.conn.commit();
		} catch (SQLException e) {
			try {
				this.conn.rollback();
			} catch (Exception ignore) { }
			throw new SysException(e);
		} catch (Exception e) {
			try {
				this.conn.rollback();
			} catch (Exception ignore) { }
			throw new IBException(e);
		} finally {
			try {
				cstmt.close();
			} catch (Exception ignore) { }
		}
		return true;
	}
	
	public boolean createSmtTempTable() throws IBException {
		CallableStatement	cstmt = null;
		String				strQuery;
		// The block uses cfSpSmtCreate and the SMT package, the same names createSmtTable uses.
		strQuery =	new StringBuilder()
						.append(" begin ")
						.append( this.cfDbSpPrefix )
						.append( this.cfPkgSmt )
						.append( "." )
						.append( this.cfSpSmtCreate )
						.append("; \n ")
						.append(" end; \n ")
						.toString();

		if (!this.isConnected()) {
			throw new DBException ("DB Connection is not available.");
		}
		
		try {
			this.conn.setAutoCommit(false);
			cstmt = this.conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			this.conn.commit();
		} catch (SQLException e) {
			try { 
				this.conn.rollback();
			} catch (Exception ignore) { }
			throw new SysException(e);
		} catch (Exception e) {
			try { 
				this.conn.rollback();
			} catch (Exception ignore) { }
			throw new IBException(e);
		} finally {
			try { 
				cstmt.close(); 
			} catch (Exception ignore) { }
		}
		return true;
	}
	
	@Override
	public boolean createMmtTable() throws IBException {
		// MMT table creation is optional: a null or empty procedure name skips all database work,
		// including the connection check, and still returns true.
		if( this.cfSpMmtCreate != null && this.cfSpMmtCreate.length() > 0 ) {
			CallableStatement	cstmt = null;
			String				strQuery;
			strQuery =	new StringBuilder()
							.append(" begin ")
							.append( this.cfDbSpPrefix )
							.append( this.cfPkgMmt )
							.append( "." )
							.append( this.cfSpMmtCreate )
							.append("; \n ")
							.append(" end; \n ")
							.toString();
	
			if (!this.isConnected()) {
				throw new DBException ("DB Connection is not available.");
			}
			
			try {
				this.conn.setAutoCommit(false);
				cstmt = this.conn.prepareCall(strQuery);
				cstmt.executeUpdate();
				this.conn.commit();
			} catch (SQLException e) {
				try { 
					this.conn.rollback();
				} catch (Exception ignore) { }
				throw new SysException(e);
			} catch (Exception e) {
				try { 
					this.conn.rollback();
				} catch (Exception ignore) { }
				throw new IBException(e);
			} finally {
				try { 
					cstmt.close(); 
				} catch (Exception ignore) { }
			}
		}
		return true;
	}
	
	/**
	 * Follows createSmtLogTable but uses the MMT package and log procedure, and it logs a
	 * SQLException before wrapping it.
	 */
	@Override
	public boolean createMmtLogTable( String yearMonth  ) throws IBException {
		CallableStatement	cstmt = null;
		String				strQuery;
		
		if (!this.isConnected()) {
			throw new DBException ("DB Connection is not available.");
		}
		
		strQuery =	new StringBuilder()
						.append( " begin " )
						.append( this.cfDbSpPrefix )
						.append( this.cfPkgMmt )
						.append( "." )
						.append( this.cfSpMmtLogCreate )
						.append( "( ? ); \n " )
						.append( " end; \n " )
						.toString();
		
		try {
			this.conn.setAutoCommit(false);
			cstmt = this.conn.prepareCall( strQuery );
			cstmt.setString(1, yearMonth);
			cstmt.executeUpdate();
			this.conn.commit();
		} catch (SQLException e) {
			logger.error("SQLException MmtLogCreate Error", e);
			try {
				this.conn.rollback();
			} catch (Exception ignore) { }
			throw new SysException(e);
		} catch (Exception e) {
			try {
				this.conn.rollback();
			} catch (Exception ignore) { }
			throw new IBException(e);
		} finally {
			try {
				cstmt.close();
			} catch (Exception ignore) { }
		}
		return true;
	}		
	
	/**
	 * Records one delivery result by choosing a result-update procedure from the report type and
	 * the broadcast flag. It binds eight values, commits, and then runs the matching callback. It
	 * returns the update count the driver reports.
	 */
	@Override
	public int updateMtResult(IBPduMtReportReq pMtReportReq) throws DBException, SysException, IBException {
		CallableStatement	cstmt = null;
		String				strQuery = null;
		int					updatedCount = 0;
		// These defaults are overwritten from the request before they are used.
		int					reportType = 1001;
		char				chBroadcastYn = 'N';
		String				clientMsgKey = null;
		String				recipientNum = null;
		int					recipientOrder = 0;
		String				logHead = null;

		try {
			if (this.conn == null || this.conn.isClosed()) {
				throw new DBException ("DB Connection is not available.");
			}

			this.conn.setAutoCommit(false);

			long beforeTime = 0;
			long afterTime = 0;
			long secDiffTime = 0;

			if (this.cfCheckTime)
				beforeTime = System.currentTimeMillis();

			reportType = pMtReportReq.getReportType();
			clientMsgKey = StringUtil.nvl(pMtReportReq.getClientMsgKey().getString(true));
			recipientNum = StringUtil.nvl(pMtReportReq.getRecipientNum().getString(true));
			recipientOrder = pMtReportReq.getRecipientOrder();
			// Recipient order 0 marks a single-recipient send. Any other order selects the
			// client/broadcast procedure. For example, order 3 with type 1001 gives 'Y', so the
			// block uses cfSpSmtClientRsltUpdate.
			chBroadcastYn = (recipientOrder == 0) ? 'N' : 'Y';
			
			// Types 1001 and 1002 call the same SMT procedures and differ only in their log label.
			// Types 1003 and 1004 share the MMT procedures, 1005 uses the hybrid procedures, and
			// 1006 uses one RCS procedure whatever the broadcast flag is.
			if (reportType == 1001) {
				logHead = "SMT";
				if (chBroadcastYn == 'N') {
					strQuery = new StringBuilder()
								.append( " begin ")
								.append( this.cfDbSpPrefix )
								.append( this.cfPkgSmt )
								.append( "." )
								.append( this.cfSpSmtTranRsltUpdate )
								.append( "(?, ?, ?, ?, ?, ?, ?, ?); \n ")
								.append( " end; \n ")
								.toString();
				} else {
					strQuery = new StringBuilder()
								.append( " begin ")
								.append( this.cfDbSpPrefix )
								.append( this.cfPkgSmt )
								.append( "." )
								.append( this.cfSpSmtClientRsltUpdate )
								.append( "(?, ?, ?, ?, ?, ?, ?, ?); \n ")
								.append( " end; \n ")
								.toString();
				}
			} else if (reportType == 1002) {
				logHead = "URL";
				if (chBroadcastYn == 'N') {
					strQuery = new StringBuilder()
						.append( " begin ")
						.append( this.cfDbSpPrefix )
						.append( this.cfPkgSmt )
						.append( "." )
						.append( this.cfSpSmtTranRsltUpdate )
						.append( "(?, ?, ?, ?, ?, ?, ?, ?); \n ")
						.append( " end; \n ")
						.toString();
				} else {
					strQuery = new StringBuilder()
						.append( " begin ")
						.append( this.cfDbSpPrefix )
						.append( this.cfPkgSmt )
						.append( "." )
						.append( this.cfSpSmtClientRsltUpdate )
						.append( "(?, ?, ?, ?, ?, ?, ?, ?); \n ")
						.append( " end; \n ")
						.toString();
				}
			} else if (reportType == 1003 || reportType == 1004) {
				logHead = "MMT";
				if (chBroadcastYn == 'N') {
					strQuery = new StringBuilder()
						.append( " begin ")
						.append( this.cfDbSpPrefix )
						.append( this.cfPkgMmt )
						.append( "." )
						.append( this.cfSpMmtTranRsltUpdate )
						.append( "(?, ?, ?, ?, ?, ?, ?, ?); \n ")
						.append( " end; \n ")
						.toString();
				} else {
					strQuery = new StringBuilder()
						.append( " begin ")
						.append( this.cfDbSpPrefix )
						.append( this.cfPkgMmt )
						.append( "." )
						.append( this.cfSpMmtClientRsltUpdate )
						.append( "(?, ?, ?, ?, ?, ?, ?, ?); \n ")
						.append( " end; \n ")
						.toString();
				}
			} else if (reportType == 1005) {
				logHead = "MMT (HYBRID-MT)";
				if (chBroadcastYn == 'N') {
					strQuery = new StringBuilder()
							.append( " begin ")
							.append( this.cfDbSpPrefix )
							.append( this.cfPkgMmt )
							.append( "." )
							.append( this.cfSpHybridMtTranRsltUpdate )
							.append( "(?, ?, ?, ?, ?, ?, ?, ?); \n ")
							.append( " end; \n ")
							.toString();
				} else {
					strQuery = new StringBuilder()
							.append( " begin ")
							.append( this.cfDbSpPrefix )
							.append( this.cfPkgMmt )
							.append( "." )
							.append( this.cfSpHybridMtBroadcastRsltUpdate )
							.append( "(?, ?, ?, ?, ?, ?, ?, ?); \n ")
							.append( " end; \n ")
							.toString();
				}
			} else if (reportType == 1006) {
				logHead = "RCS";
				strQuery = new StringBuilder()
					.append( " begin ")
					.append( this.cfDbSpPrefix )
					.append( this.cfPkgMmt )
					.append( "." )
					.append( this.cfSpRCSTranRsltUpdate )
					.append( "(?, ?, ?, ?, ?, ?, ?, ?); \n ")
					.append( " end; \n ")
					.toString();

			}

			// The eight arguments are bound in the same order for every procedure: report code, an
			// empty string, rsId, client key, recipient order, carrier, result time and response
			// count.
			cstmt = this.conn.prepareCall(strQuery);
			cstmt.setString(1, pMtReportReq.getMtReportCodeIB());
			cstmt.setString(2, "");
			cstmt.setString(3, pMtReportReq.getRsId());
			cstmt.setString(4, clientMsgKey);
			cstmt.setInt(5, pMtReportReq.getRecipientOrder());
			cstmt.setInt(6, pMtReportReq.getCarrier());
			// getDateRslt is handed to Timestamp(long), so it is read as milliseconds since the
			// epoch.
			cstmt.setTimestamp(7, new Timestamp(pMtReportReq.getDateRslt()));
			cstmt.setInt(8, pMtReportReq.getMtResCnt());

			updatedCount = cstmt.executeUpdate();
			
			// The measured span starts before the request is read and the block is built, so it
			// covers more than the database call.
			if (this.cfCheckTime) {
				afterTime = System.currentTimeMillis();
				secDiffTime = (afterTime - beforeTime);
				logger.info("##### Rslt Update Time => " + secDiffTime + "ms");
			}

			// The recipient number goes through hidePersonalInfoWithStar before it is logged; the
			// client key and order are logged as they are.
			logger.info("{} RPT: {}/{}/{}/{}", logHead 
								 , clientMsgKey
								 , pMtReportReq.getRecipientOrder()
								 , hidePersonalInfoWithStar(recipientNum)
								 , updatedCount);
			
			// The commit happens before the callbacks run, so a callback failure can never undo
			// the stored result.
			this.conn.commit();
			
			// Callbacks run only for types 1001, 1002, 1003, 1005 and 1006, each gated by its own
			// callbackManager switch. Type 1004 updates the database with no callback. Callback
			// exceptions are logged and swallowed, so the method still returns the update count.
			try {
				if (reportType == 1001 || reportType == 1002) {
					if (this.callbackManager.getUseSmtCallback())
						this.smtCallback.doAfterDeque(this.dbIndex, clientMsgKey, recipientOrder, recipientNum, pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
				} else if (reportType == 1003) {
					if (this.callbackManager.getUseMmtCallback())
						this.mmtCallback.doAfterDeque(this.dbIndex, clientMsgKey, recipientOrder, recipientNum, pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
				} else if (reportType == 1005) {
					if (this.callbackManager.getUseHybridCallback())
						this.hybridCallback.doAfterDeque(this.dbIndex, clientMsgKey, recipientOrder, recipientNum, pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
				} else if (reportType == 1006) {
					if (this.callbackManager.getUseRCSCallback())
						this.rcsCallback.doAfterDeque(this.dbIndex, clientMsgKey, recipientOrder, recipientNum, pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
				}
			} catch (Exception e) {
				logger.error("Exception occurred when processing MT REPORT callback doAfterDeque()", e);
			}

		} catch (DBException e) {
			try {
				this.conn.rollback();
			} catch (Exception ignore) { }
			throw e;
		} catch (SQLException e) {
			logger.error("SQLException RsltUpdate Error", e);
			try {
				this.conn.rollback();
			} catch (Exception ignore) { }
			throw new SysException(e);
		} catch (Exception e) {
			try {
				this.conn.rollback();
			} catch (Exception ignore) { }
			throw new IBException(e);
		} finally {
			try { 
				cstmt.close(); 
			} catch (Exception ignore) { }
		}

		return updatedCount;
	}

	/**
	 * Does no database work and always reports zero rows moved.
	 */
	@Override
	public int moveSmtToLog() throws SysException {
		return 0;
	}
	
	/**
	 * Runs up to five optional procedures, each in its own transaction and committed separately.
	 * Rows committed by earlier steps stay moved if a later step fails, and the returned count is
	 * the sum of the counts from every step that ran.
	 */
	@Override
	public int moveMmtToLog(boolean cfUseHybridMTCollector) throws SysException {
		CallableStatement	cstmt = null;
		String				strQuery = null;
		int					updatedCount = 0;

		try {
			if (this.conn == null || this.conn.isClosed()) {
				throw new DBException ("DB Connection is not available.");
			}
			
			// A step runs only when its procedure name is non-null and non-empty. With none
			// configured, the method returns 0 after checking the connection.
			if (this.cfSpMmtTranLogMove != null && this.cfSpMmtTranLogMove.length() > 0) {
				
				this.conn.setAutoCommit(false);
				
				strQuery =	new StringBuilder()
							.append( " begin " )
							.append( this.cfDbSpPrefix )
							.append( this.cfPkgMmt )
							.append( "." )
							.append( this.cfSpMmtTranLogMove )
							.append( "(?)" )
							.append( "; \n " )
							.append( " end; \n ")
							.toString();

				cstmt = this.conn.prepareCall(strQuery);
				// cfEmmaId is the only argument to each move procedure.
				cstmt.setString(1, this.cfEmmaId);

				updatedCount += cstmt.executeUpdate();
				// Each statement is closed before cstmt is reassigned. The finally block closes
				// the last one again, which has no effect on a statement JDBC already closed.
				cstmt.close();
				
				this.conn.commit();
			}

			// The two hybrid move steps and the hybrid result delete run only when the caller
			// passes true.
			if (cfUseHybridMTCollector == true) {
				if (this.cfSpHybridMtTranLogMove != null && this.cfSpHybridMtTranLogMove.length() > 0) {
					this.conn.setAutoCommit(false);
					
					strQuery = new StringBuilder()
								.append( " begin " )
								.append( this.cfDbSpPrefix )
								.append( this.cfPkgMmt )
								.append( "." )
								.append( this.cfSpHybridMtTranLogMove )
								.append( "(?)" )
								.append( "; \n " )
								.append( " end; \n ")
								.toString();

					cstmt = this.conn.prepareCall(strQuery);
					cstmt.setString(1, this.cfEmmaId);

					updatedCount += cstmt.executeUpdate();
					cstmt.close();
					
					this.conn.commit();
				}

				if (this.cfSpHybridMtBroadcastLogMove != null && this.cfSpHybridMtBroadcastLogMove.length() > 0) {
					this.conn.setAutoCommit(false);
					
					strQuery = new StringBuilder()
							.append( " begin " )
							.append( this.cfDbSpPrefix )
							.append( this.cfPkgMmt )
							.append( "." )
							.append( this.cfSpHybridMtBroadcastLogMove )
							.append( "(?)" )
							.append( "; \n " )
							.append( " end; \n ")
							.toString();

					cstmt = this.conn.prepareCall(strQuery);
					cstmt.setString(1, this.cfEmmaId);

					updatedCount += cstmt.executeUpdate();
					cstmt.close();
					
					this.conn.commit();
				}
				
				// The delete procedure takes no arguments, so nothing is bound before it runs.
				if (this.cfSpHybridMtTranRsltDelete != null && this.cfSpHybridMtTranRsltDelete.length() > 0) {
					this.conn.setAutoCommit(false);
					
					strQuery =	new StringBuilder()
							.append( " begin " )
							.append( this.cfDbSpPrefix )
							.append( this.cfPkgMmt )
							.append( "." )
							.append( this.cfSpHybridMtTranRsltDelete )
							.append( "(); \n " )
							.append( " end; \n ")
							.toString();

					cstmt = this.conn.prepareCall(strQuery);
					
					updatedCount += cstmt.executeUpdate();
					cstmt.close();
					
					this.conn.commit();
				}
			}
			
			// The RCS move runs whatever cfUseHybridMTCollector is set to.
			if (this.cfSpRCSTranLogMove != null && this.cfSpRCSTranLogMove.length() > 0) { 
				this.conn.setAutoCommit(false);
				
				strQuery =	new StringBuilder()
						.append( " begin " )
						.append( this.cfDbSpPrefix )
						.append( this.cfPkgMmt )
						.append( "." )
						.append( this.cfSpRCSTranLogMove )
						.append( "(?)" )
						.append( "; \n " )
						.append( " end; \n ")
						.toString();

				cstmt = this.conn.prepareCall(strQuery);
				cstmt.setString(1, this.cfEmmaId);

				updatedCount += cstmt.executeUpdate();
				cstmt.close();
				
				this.conn.commit();
			}
		} catch (SQLException e) {
			logger.error("SQLException LogMove Error", e);
			try {
				this.conn.rollback();
			} catch (Exception ignore) { }
			throw new SysException(e);
		} catch (DBException e) {
			try {
				this.conn.rollback();
			} catch (Exception ignore) { }
			throw e;
		} catch (Exception e) {
			try {
				this.conn.rollback();
			} catch (Exception ignore) { }
			throw new SysException(e);
		} finally {
			try {
				cstmt.close();
			} catch (Exception ignore) { }
		}

		return updatedCount;
	}	
	
	/**
	 * Inserts a failback row for a report through a procedure chosen by report type. Type 1005
	 * returns 0 with no database work after the connection check, type 1006 uses the RCS failback
	 * procedure, and every other type uses the MMT custom failback procedure.
	 */
	@Override
	public int failbackInsert(IBPduMtReportReq pMtReportReq) throws DBException,
			SysException, IBException {
		CallableStatement	cstmt = null;
		String				strQuery = null;
		int					insertCnt = 0;

		try {
			if (this.conn == null || this.conn.isClosed()) {
				throw new DBException ("DB Connection is not available.");
			}
			
			if (pMtReportReq.getReportType() == 1005) {
				// This early return passes through the finally block with cstmt still null; the
				// close exception there is ignored.
				return 0;
			}

			this.conn.setAutoCommit(false);
			
			if (pMtReportReq.getReportType() == 1006) {
				strQuery = new StringBuilder()
				.append( " begin " )
				.append( this.cfDbSpPrefix )
				.append( this.cfPkgMmt )
				.append( "." )
				.append( this.cfSpRCSFailbackInsert )
				.append( "(?, ?, ?); \n " )
				.append( " end; \n ")
				.toString();
			} else {
				strQuery = new StringBuilder()
				.append( " begin " )
				.append( this.cfDbSpPrefix )
				.append( this.cfPkgMmt )
				.append( "." )
				.append( this.cfSpMmtCustomFailbackInsert )
				.append( "(?, ?, ?); \n " )
				.append( " end; \n ")
				.toString();
			}
			
			cstmt = this.conn.prepareCall( strQuery );
			String clientMsgKey = StringUtil.nvl( pMtReportReq.getClientMsgKey().getString(true) );
			
			// The procedure gets three values: the client key, the report code and the numeric
			// report type.
			cstmt.setString( 1, clientMsgKey );
			cstmt.setString( 2, pMtReportReq.getMtReportCodeIB() );
			cstmt.setInt( 3, pMtReportReq.getReportType() );

			// The timeout is set only when the flag equals "Y" exactly; JDBC setQueryTimeout takes
			// seconds.
			if( this.cfDbQueryTimeoutCheck.equals("Y") ) {
				cstmt.setQueryTimeout( this.cfDbQueryTimeout );
			}

			insertCnt = cstmt.executeUpdate();
			
			// A report code of "1000" only skips the log line; the insert has already run and is
			// still committed below.
			if (!"1000".equals(pMtReportReq.getMtReportCodeIB())) {
			
				if (pMtReportReq.getReportType() == 1006) { 
					logger.info("RCS FB: {}/{}/{}", clientMsgKey
													, pMtReportReq.getMtReportCodeIB()
													, insertCnt);
				} else {
					logger.info("FB: {}/{}/{}", clientMsgKey
													, pMtReportReq.getMtReportCodeIB()
													, insertCnt);
				}
			
			}

			// The commit comes after logging, so a failed commit triggers the rollback handlers
			// even though the insert was already logged.
			this.conn.commit();

		} catch (DBException e) {
			try {
				this.conn.rollback();
			} catch (Exception ignore) { }
			throw e;
		} catch (SQLException e) {
			logger.error("SQLException CustomFailbackInsert Error", e);
			try {
				this.conn.rollback();
			} catch (Exception ignore) { }
			throw new SysException(e);
		} catch (Exception e) {
			try {
				this.conn.rollback();
			} catch (Exception ignore) { }
			throw new IBException(e);
		} finally {
			try {
				cstmt.close();
			} catch (Exception ignore) { }
		}
		
		return insertCnt;
	}

	/**
	 * Checks the connection by running SELECT 1 FROM DUAL and discarding the result. It returns 0
	 * on success and throws SysException carrying the driver message on failure.
	 */
	@Override
	public int validationQuery() throws SysException {
		PreparedStatement	pstmt = null;
		
		String validation = "SELECT 1 FROM DUAL";
		
		try {
			this.conn.setAutoCommit(false);
			pstmt = this.conn.prepareStatement(validation);
			pstmt.executeQuery();
			this.conn.commit();
		} catch (SQLException e) {
			// The error is logged at info level and no rollback is attempted; only the statement
			// is closed.
			logger.info(e.getMessage());
			throw new SysException( e.getMessage(), e );
		} finally {
			try { pstmt.close(); } catch (Exception ignore) { }
		}
		return 0;
	}


}
