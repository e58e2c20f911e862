/*
 * Records MT delivery reports and moves finished MMT, hybrid and RCS rows to log tables on a
 * MariaDB connection, mostly by calling stored procedures. Each call string is built as "{call " +
 * cfDbSpPrefix + configured procedure name + "(...)}". Methods that write run on the inherited
 * conn with autocommit off, commit on success, and on failure roll back and wrap the error.
 * updateMtResult commits first and only then fires the per-type callback, so a callback failure
 * cannot undo the stored result. SMT table creation and SMT log moves do nothing here.
 */
package biz.elberio.db.mariadb;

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
 * Relies on state inherited from RPTDBHandler: conn, the cf* configuration fields, logger,
 * dbIndex, callbackManager and the per-type callbacks.
 */
public class MariaDBRPTDBHandler extends RPTDBHandler
{
	public MariaDBRPTDBHandler()
	{

	}

	/**
	 * dbIndex is kept by the superclass and later passed to every doAfterDeque callback in
	 * updateMtResult.
	 */
	public MariaDBRPTDBHandler(int dbIndex)
	{
		super(dbIndex);
	}

	public void init() throws IBException
	{
		super.init();
	}
		
	//SMT_TRAN_IDX_LIST 관리를 하지 않으므로 별도 테이블 생성 없음
	public boolean createSmtTable() throws IBException
	{
		// Returns true without touching the database, so callers treat SMT table setup as done.
		return true;
	}
	
	// SMT 로그 테이블은 별도로 생성하지 않음
	public boolean createSmtLogTable(String yearMonth) throws IBException
	{
		// yearMonth is ignored; success is reported with no database access.
		return true;
	}
	
	//MMT_TRAN_IDX_LIST생성
	public boolean createMmtTable() throws IBException
	{
		// A null or empty procedure name counts as success and skips the call, and this happens
		// before the connection is checked.
		if(cfSpMmtCreate == null || cfSpMmtCreate.length() <= 0)
			return true;
		
		CallableStatement cstmt = null;
		
		String strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpMmtCreate).append("()} ").toString();
		
		// The connection is checked outside the try, so this DBException reaches the caller
		// directly with no rollback attempt.
		if(!isConnected())
			throw new DBException("DB Connection is not available.");
		
		try
		{
			// Autocommit is turned off so the procedure's work is committed explicitly, and can be
			// rolled back in the catch blocks.
			conn.setAutoCommit(false);
			
			cstmt = conn.prepareCall(strQuery);
		
			cstmt.executeUpdate();
			
			conn.commit();
		}
		catch(SQLException se)
		{
            // SQLException is wrapped as SysException and any other exception as IBException;
            // errors from the rollback itself are swallowed.
            try{conn.rollback();}catch(Exception e1){}
			throw new SysException(se);
		}
		catch(Exception e)
		{
            try{conn.rollback();}catch(Exception e1){}
			throw new IBException(e);
		}
		finally
		{
			// The empty catch also absorbs the case where cstmt is still null because prepareCall
			// was never reached.
			try{cstmt.close();}catch(Exception e0){}
		}
		
		return true;
	}
	
	//MMT_TRAN_LOG_yyMM 생성
	public boolean createMmtLogTable(String yearMonth) throws IBException
	{
		// Unlike createMmtTable, there is no check for an empty procedure name, so the call is
		// always attempted.
		CallableStatement cstmt = null;
		
		if(!isConnected())
			throw new DBException("DB Connection is not available.");

		String strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpMmtLogCreate).append("( ? )} ").toString();
		
		try
		{
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			// yearMonth is passed unchanged as the procedure's single argument.
			cstmt.setString(1, yearMonth);
		
			cstmt.executeUpdate();
			
			conn.commit();
		}
		catch(SQLException se)
		{
			logger.error("SQLException MmtLogCreate Error", se);
			
			try{conn.rollback();}catch(Exception e1){}
			
			throw new SysException(se);
		}
		catch(Exception e)
		{
			try{conn.rollback();}catch(Exception e1){}
			
			throw new IBException(e);
		}
		finally
		{
			try{cstmt.close();}catch(Exception e0){}
		}
		
		return true;
	}
	
	/**
	 * Picks a result-update procedure from the report type and the broadcast flag, binds eight
	 * parameters, commits, then fires the matching callback. Returns the driver's update count.
	 */
	public int updateMtResult(IBPduMtReportReq pMtReportReq) throws DBException, SysException, IBException
	{
		CallableStatement cstmt = null;
		String strQuery = null;
		String logHead  = null;
		
		int updatedCount = 0;
		// Placeholder value only; it is overwritten from the PDU before any use.
		int reportType =  1001;
		char chBroadcastYn = 'N';
		
		String clientMsgKey = null;
		String recipientNum = null;
		int recipientOrder = 0;

		try{
			if(conn == null || conn.isClosed())
				throw new DBException("DB Connection is not available.");
			
			conn.setAutoCommit(false);
			long beforeTime = System.currentTimeMillis();
            
			reportType = pMtReportReq.getReportType();
			
			clientMsgKey = StringUtil.nvl(pMtReportReq.getClientMsgKey().getString(true));
			recipientNum = StringUtil.nvl(pMtReportReq.getRecipientNum().getString(true));
			recipientOrder = pMtReportReq.getRecipientOrder();
			// A recipient order of 0 means a non-broadcast message. For example, order 3 gives
			// 'Y', which selects the client/broadcast procedure for types 1001 to 1005.
			chBroadcastYn = recipientOrder == 0 ? 'N' : 'Y';
			

			// Types 1001 and 1002 use the same procedures and differ only in the log prefix. Types
			// 1003 and 1004 share the MMT procedures. Type 1006 ignores the broadcast flag.
			if(reportType == 1001)
			{
				logHead = "SMT";
				if(chBroadcastYn == 'N')
				{
					strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpSmtTranRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?)} ").toString();
				}
				else
				{
					strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpSmtClientRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?)} ").toString();
				}
			} 
			else if (reportType == 1002)
			{
				logHead = "URL";
				if(chBroadcastYn == 'N')
					strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpSmtTranRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?)} ").toString();
				else
					strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpSmtClientRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?)} ").toString();
			}
			else if(reportType == 1003 || reportType == 1004)
			{
				logHead = "MMT";
				if(chBroadcastYn == 'N')
					strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpMmtTranRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?)} ").toString();
				else
					strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpMmtClientRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?)} ").toString();
			}
			//HYBRID_MT_REPORT_REQ
			else if(reportType == 1005)
			{
				logHead = "MMT (HYBRID-MT)";
				if(chBroadcastYn == 'N')
					strQuery = new StringBuilder("{call ").append(cfDbSpPrefix).append(cfSpHybridMtTranRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?)}").toString();
				else
					strQuery = new StringBuilder("{call ").append(cfDbSpPrefix).append(cfSpHybridMtBroadcastRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?)}").toString();
			}
			// RCS_MT_REPORT_REQ
			else if(reportType == 1006)
			{
				logHead = "RCS";
				strQuery = new StringBuilder("{call ").append(cfDbSpPrefix).append(cfSpRCSTranRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?)}").toString();
			}

			
			// All the selected procedures receive the same order of arguments: report code, empty
			// string, rsId, client key, recipient order, carrier, result time and result count.
			cstmt = conn.prepareCall(strQuery);
			
			cstmt.setString(1, pMtReportReq.getMtReportCodeIB());
			cstmt.setString(2, "");
			cstmt.setString(3, pMtReportReq.getRsId());
			cstmt.setString(4, clientMsgKey);
			cstmt.setInt(5, pMtReportReq.getRecipientOrder());
			cstmt.setInt(6, pMtReportReq.getCarrier());
			// getDateRslt is used as epoch milliseconds, which the Timestamp constructor expects.
			cstmt.setTimestamp(7, new Timestamp(pMtReportReq.getDateRslt()));
			cstmt.setInt(8, pMtReportReq.getMtResCnt());
			
			// A count of 0 means the procedure changed no rows; the caller receives that value
			// unchanged.
			updatedCount = cstmt.executeUpdate();
            
            //시간 계산 
            if (cfCheckTime)
            {
                // The elapsed time starts before the query string is built, so it covers building,
                // preparing and executing.
                long afterTime = System.currentTimeMillis();
                long secDiffTime = afterTime - beforeTime;    		 
                logger.info("##### Rslt Update Time => " + secDiffTime  + "ms");
            }		
			
			// The recipient number is masked with hidePersonalInfoWithStar before it is logged.
			logger.info(logHead + " RPT: {}/{}/{}/{}", clientMsgKey, pMtReportReq.getRecipientOrder(), hidePersonalInfoWithStar(recipientNum), updatedCount);

			// The commit comes before the callbacks, so the stored result stays even if a callback
			// throws.
			conn.commit();
			
			// Type 1004 has no callback, and 1002 shares the SMT callback. Each callback runs only
			// when callbackManager enables it, and any exception is logged without changing the
			// returned count.
			try
			{
				if(reportType == 1001 || reportType == 1002)
				{
					if(callbackManager.getUseSmtCallback())
						smtCallback.doAfterDeque(dbIndex, clientMsgKey, recipientOrder, recipientNum, 
				    		   pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
				}
				else if(reportType == 1003)
				{
					if(callbackManager.getUseMmtCallback())
						mmtCallback.doAfterDeque(dbIndex, clientMsgKey, recipientOrder, recipientNum, 
	     		   pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
				}
				else if(reportType == 1005)
				{
					if(callbackManager.getUseHybridCallback())
						hybridCallback.doAfterDeque(dbIndex, clientMsgKey, recipientOrder, recipientNum, 
							pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
				}
				else if(reportType == 1006)
				{
					if(callbackManager.getUseRCSCallback())
						rcsCallback.doAfterDeque(dbIndex, clientMsgKey, recipientOrder, recipientNum, 
							pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
				}
				
			}
			catch(Exception e)
			{
				logger.error("Exception occurred when processing MT REPORT callback doAfterDeque()", e);
			}
			
		}
		catch(DBException e)
		{
			try{conn.rollback();}catch(Exception e1){}
			// A DBException, such as the closed-connection check, is rethrown as it is after a
			// rollback attempt.
			throw e;
		}
		catch (SQLException e) 
		{
			logger.error("SQLException RsltUpdate Error", e);
			try{conn.rollback();}catch(Exception e1){}
			// Driver error code -1 is turned into DBException and any other SQL error into
			// SysException, so callers can tell the two cases apart.
			if( e.getErrorCode() == -1 )
			{
				String errLog = String.format("LastPacket Exception: %s/%s/%s"
						, e.getSQLState(),  e.getErrorCode(), e.getLocalizedMessage());
				logger.error(errLog, e);
				
				throw new DBException(e);
			}
			else
				throw new SysException(e);
		}
		catch(Exception e) 
		{
			try{conn.rollback();}catch(Exception e1){}
			throw new IBException(e);
		}
		finally 
		{
			try {cstmt.close();} catch (Exception e) {}
		}
		
		return updatedCount;
	}
	
	// SMT 로그 이동은 하지 않음
	public int moveSmtToLog() throws SysException
	{
		// Always 0; no SMT rows are moved.
		return 0;
	}
	
	// MMT_TRAN -> MMT_TRAN_LOG
	public int moveMmtToLog(boolean cfUseHybridMTCollector) throws SysException
	{
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;
		
		try
		{
			if(conn == null || conn.isClosed())
				throw new DBException("DB Connection is not available.");
			
			if(cfSpMmtTranLogMove != null && cfSpMmtTranLogMove.length() > 0)
			{
				conn.setAutoCommit(false);
				
				strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpMmtTranLogMove).append("(?)} ").toString();
				
				cstmt = conn.prepareCall(strQuery);
				// cfEmmaId is the only argument to each move procedure.
				cstmt.setString(1, cfEmmaId);
				
				updatedCount += cstmt.executeUpdate();
				
				// The statement is closed before cstmt is reassigned. The finally block closes the
				// last one again, and closing an already-closed JDBC statement has no effect.
				cstmt.close();
				
				conn.commit();
			}
		
			if(cfUseHybridMTCollector)
			{	
				if(cfSpHybridMtTranLogMove != null && cfSpHybridMtTranLogMove.length() > 0)
				{
					conn.setAutoCommit(false);
					
					strQuery = new StringBuilder("{call ").append(cfDbSpPrefix).append(cfSpHybridMtTranLogMove).append("(?)}").toString();
					
					cstmt = conn.prepareCall(strQuery);
					cstmt.setString(1, cfEmmaId);
					
					updatedCount += cstmt.executeUpdate();
					
					cstmt.close();
					
					conn.commit();
				}
				
				if(cfSpHybridMtBroadcastLogMove != null && cfSpHybridMtBroadcastLogMove.length() > 0)
				{
					conn.setAutoCommit(false);
					
					strQuery = new StringBuilder("{call ").append(cfDbSpPrefix).append(cfSpHybridMtBroadcastLogMove).append("(?)}").toString();
					
					cstmt = conn.prepareCall(strQuery);
					cstmt.setString(1, cfEmmaId);
					
					updatedCount += cstmt.executeUpdate();
					
					cstmt.close();
					
					conn.commit();
				}
				
				if(cfSpHybridMtTranRsltDelete != null && cfSpHybridMtTranRsltDelete.length() > 0)
				{
					conn.setAutoCommit(false);
					
					// The result-delete procedure takes no arguments, unlike the move procedures.
					strQuery = new StringBuilder("{call ").append(cfDbSpPrefix).append(cfSpHybridMtTranRsltDelete).append("()}").toString();
					
					cstmt = conn.prepareCall(strQuery);
					
					updatedCount += cstmt.executeUpdate();
					
					cstmt.close();
					
					conn.commit();
				}
			}
			
			// RCS mt_tran 테이블 이동
			if(cfSpRCSTranLogMove != null && cfSpRCSTranLogMove.length() > 0)
			{
				conn.setAutoCommit(false);
				
				strQuery = new StringBuilder("{call ").append(cfDbSpPrefix).append(cfSpRCSTranLogMove).append("(?)}").toString();
				
				cstmt = conn.prepareCall(strQuery);
				cstmt.setString(1, cfEmmaId);
				
				updatedCount += cstmt.executeUpdate();
				
				cstmt.close();
				
				conn.commit();
			}
			
		}
		catch(SQLException e)
		{
			logger.error("SQLException LogMove Error", e);	

			try{conn.rollback();}catch(Exception e1){}
			
			// Uses the same -1 rule as updateMtResult to choose between DBException and
			// SysException.
			if(e.getErrorCode() == -1)
			{
				String errLog = String.format("LastPacket Exception: %s/%s/%s", 
								e.getSQLState(),  e.getErrorCode(), e.getLocalizedMessage());
				logger.error(errLog, e);	
				throw new DBException(e);
			}
			else
				throw new SysException(e);
		}
		catch(DBException e)
		{
			try{conn.rollback();}catch(Exception e1){}
			throw e;
		}
		catch(Exception e)
		{
			// Any other exception becomes SysException here, matching this method's throws clause,
			// whereas the other methods use IBException.
			try{conn.rollback();}catch(Exception e1){}
			throw new SysException(e);
		}		
		finally
		{
			try {cstmt.close();} catch (Exception e) {}
		}
		
		return updatedCount;
	}

	/**
	 * Inserts a failback record through one procedure for RCS (type 1006) and a custom one for
	 * every other type except 1005, which is skipped. Returns the insert count.
	 */
	public int failbackInsert(IBPduMtReportReq pMtReportReq) throws DBException, SysException, IBException
	{
		CallableStatement cstmt = null;
		String strQuery = null;
		
		int insertCnt = 0;
		
		String strLog = " ";

		try
		{
			if(conn == null || conn.isClosed())
				throw new DBException("DB Connection is not available.");
			
			// Hybrid reports return 0 before autocommit is changed; the finally block then meets a
			// null cstmt, which its empty catch absorbs.
			if(pMtReportReq.getReportType() == 1005)
				return 0;
			
			conn.setAutoCommit(false);

			// The type is compared as a string, so only exactly 1006 takes the RCS branch.
			String msg_type = String.valueOf(pMtReportReq.getReportType());
			
			if("1006".equals(msg_type)) //RCS report
			{
				strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpRCSFailbackInsert).append("(?, ?, ?)} ").toString();
				strLog = "(RCS)";
			} 
			else 
			{
				strQuery = new StringBuilder(" {call ").append(cfDbSpPrefix).append(cfSpMmtCustomFailbackInsert).append("(?, ?, ?)} ").toString();
			}
			
			cstmt = conn.prepareCall(strQuery);
			
			String clientMsgKey = StringUtil.nvl(pMtReportReq.getClientMsgKey().getString(true));
			cstmt.setString(1, clientMsgKey);
			cstmt.setString(2, pMtReportReq.getMtReportCodeIB());
			// The report type is passed as the third argument, so the shared custom procedure
			// receives the type of each report.
			cstmt.setInt(3, pMtReportReq.getReportType());
			
			// The timeout is set only when the flag equals exactly "Y". JDBC measures
			// cfDbQueryTimeout in seconds.
			if(cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);
			
			insertCnt = cstmt.executeUpdate();
			
			// Reports with code "1000" are inserted but not logged.
			if(!"1000".equals(pMtReportReq.getMtReportCodeIB()))
			{
				if (pMtReportReq.getReportType() == 1006) {
					logger.info("RCS FB: {}/{}/{}", clientMsgKey, pMtReportReq.getMtReportCodeIB(), insertCnt);
				} else {
					logger.info("FB: {}/{}/{}", clientMsgKey, pMtReportReq.getMtReportCodeIB(), insertCnt);
				}
			}
	
			conn.commit();
		}
		catch(DBException e)
		{
			try{conn.rollback();}catch(Exception e1){}
			throw e;
		}
		catch (SQLException e) 
		{
			logger.error("SQLException CustomFailbackInsert Error", e);
			try{conn.rollback();}catch(Exception e1){}
			if( e.getErrorCode() == -1 )
			{
				String errLog = String.format("LastPacket Exception: %s/%s/%s", 
									e.getSQLState(),  e.getErrorCode(), e.getLocalizedMessage());
				logger.error(errLog, e);
				throw new DBException(e);
			}
			else
				throw new SysException(e);
		}
		catch(Exception e) 
		{
			try{conn.rollback();}catch(Exception e1){}
			throw new IBException(e);
		}
		finally 
		{
			try {cstmt.close();} catch (Exception e) {}
		}
		
		return insertCnt;
	}
    
    /**
     * Runs SELECT 1 and discards the result. It returns 0 on success, or throws SysException
     * carrying the driver message; there is no rollback here.
     */
    public int validationQuery() throws SysException
    {
        PreparedStatement pstmt = null;
        
        String validation = "SELECT 1";
        
        try
        {   
            // Autocommit is switched off and then committed, which ends the short read transaction
            // opened by the probe.
            conn.setAutoCommit(false);

            pstmt = conn.prepareStatement(validation);
            pstmt.executeQuery();
            
            conn.commit();
            
            return 0;
        }
        catch(SQLException e)
        {	
        	logger.info(e.getMessage());
            throw new SysException(e.getMessage(), e);
        }         
        finally
        {
            try{pstmt.close();}catch(Exception e2){}
        }
    }

}
