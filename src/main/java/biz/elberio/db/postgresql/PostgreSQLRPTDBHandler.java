/*
 * Runs the report database's stored procedures on PostgreSQL through JDBC call escapes of the form
 * " { call " + cfDbSpPrefix + procedure name + "(params) } ", using the connection, configuration
 * fields, logger and callbacks inherited from RPTDBHandler. Most methods follow one pattern: check
 * the connection, turn off auto-commit, prepare and execute the call, commit, and on failure roll
 * back and rethrow SQLException as SysException and other errors as IBException. updateMtResult
 * picks a result procedure from the report type and recipient order, commits, then runs an
 * optional per-type callback. moveMmtToLog runs several optional move procedures, each committed
 * on its own.
 */
package biz.elberio.db.postgresql;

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

public class PostgreSQLRPTDBHandler extends RPTDBHandler
{
	public PostgreSQLRPTDBHandler()
	{
		super();
	}

	/**
	 * dbIndex goes to the parent; updateMtResult later passes the inherited dbIndex to every
	 * doAfterDeque callback.
	 */
	public PostgreSQLRPTDBHandler(int dbIndex)
	{
		super(dbIndex);
	}

	@Override
	public void init() throws IBException
	{
		super.init();
	}

	@Override
	public boolean createSmtTable() throws IBException
	{
		CallableStatement cstmt = null;
		// With prefix P and name N this builds " { call PN() } ", a call with no parameters.
		String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpSmtCreate).append("() } ").toString();

		// The check sits outside the try, so a DBException here leaves without any rollback
		// attempt.
		if(!isConnected())
		{
            throw new DBException("DB Connection is not available.");
		}
		
		try
		{
			// With auto-commit off, the procedure's changes persist only through the commit below
			// and can be undone by the rollbacks in the catch blocks.
			conn.setAutoCommit(false);
			
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			
			conn.commit();			
		}
		catch (SQLException e)
		{
			// A failing rollback is swallowed so that the original SQLException is what the caller
			// receives.
			try{ conn.rollback(); } catch(Exception nouse){}
			throw new SysException(e);
		}
		catch (Exception e)
		{
			try{ conn.rollback(); } catch(Exception nouse){}
			throw new IBException(e);
		}
		finally
		{
			// If prepareCall failed, cstmt is still null and the resulting NullPointerException is
			// swallowed here.
			try{ cstmt.close(); } catch(Exception nouse){}
		}

		// Success is reported as true; failure is reported only by an exception, never by false.
		return true;
	}	

	@Override
	public boolean createSmtLogTable(String yearMonth) throws IBException
	{
		CallableStatement cstmt = null;
		
		if(!isConnected())
		{
            throw new DBException("DB Connection is not available.");
		}
		
		// yearMonth is the single bound parameter, passed unchanged to the procedure.
		String strQuery  = " { call " + cfDbSpPrefix + cfSpSmtLogCreate + "( ? ) } ";

		try
		{
			conn.setAutoCommit(false);
			
			cstmt = conn.prepareCall(strQuery);
			cstmt.setString(1, yearMonth);
			cstmt.executeUpdate();

			conn.commit();	
		}
		catch (SQLException e)
		{
			try{ conn.rollback(); } catch(Exception nouse){}
			throw new SysException(e);
		}
		catch (Exception e)
		{
			try{ conn.rollback(); } catch(Exception nouse){}
			throw new IBException(e);
		}
		finally
		{
			try{ cstmt.close(); } catch(Exception nouse){}
		}

		return true;
	}

	@Override
	public boolean createMmtTable() throws IBException
	{
		// The MMT table procedure is optional: a null or empty name returns true at once, without
		// checking or using the connection.
		if(cfSpMmtCreate == null || cfSpMmtCreate.length() <= 0) return true;
		
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpMmtCreate).append("() } ").toString();

		if(!isConnected())
		{
            throw new DBException("DB Connection is not available.");
		}
		
		try
		{
			conn.setAutoCommit(false);
			
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			
			conn.commit();			
		}
		catch (SQLException e)
		{
			try{ conn.rollback(); } catch(Exception nouse){}
			throw new SysException(e);
		}
		catch (Exception e)
		{
			try{ conn.rollback(); } catch(Exception nouse){}
			throw new IBException(e);
		}
		finally
		{
			try{ cstmt.close(); } catch(Exception nouse){}
		}

		return true;
	}

	@Override
	public boolean createMmtLogTable(String yearMonth) throws IBException
	{
		CallableStatement cstmt = null;
		
		if(!isConnected())
		{
            throw new DBException("DB Connection is not available.");
		}
		
		String strQuery  = " { call " + cfDbSpPrefix + cfSpMmtLogCreate + "( ? ) } ";

		try
		{
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);			
			cstmt.setString(1, yearMonth);			
			cstmt.executeUpdate();
			
			conn.commit();			
		}
		catch (SQLException e)
		{
			// Unlike the SMT variant, this failure is logged before the rollback.
			logger.error("SQLException MmtLogCreate Error", e);			
			try{ conn.rollback(); } catch(Exception nouse){}
			throw new SysException(e);
		}
		catch (Exception e)
		{
			try{ conn.rollback(); } catch(Exception nouse){}
			throw new IBException(e);
		}
		finally
		{
			try{ cstmt.close(); } catch(Exception nouse){}
		}

		return true;
	}
	
	@Override
	public int updateMtResult(IBPduMtReportReq pMtReportReq) throws DBException, SysException, IBException
	{
		CallableStatement cstmt = null;

		String strQuery = null;
		String logHead  = null;
		int updatedCount = 0;
		
		// This default is always overwritten from the request before it is used.
		int reportType = 1001; // 보고서 구분 (1001:SMT,1002:URL,1003:MMT,1004:자체문자)
		char chBroadcastYn = 'N';
		String clientMsgKey = null;
		String recipientNum = null;		
		int recipientOrder = 0;
		
		// The connection check is inside the try here, so its DBException goes through the
		// rollback attempt and is rethrown unwrapped.
		try
		{
			// 1. Validation
			if(conn == null || conn.isClosed()) throw new DBException("DB Connection is not available.");

			// 2. Statement 구성
			conn.setAutoCommit(false);

			// beforeTime is read only when cfCheckTime is on, to time the prepare and execute
			// steps.
			long beforeTime = System.currentTimeMillis(); // 시작시간
			
			// 3. 전송결과 처리
			reportType     = pMtReportReq.getReportType(); // 1001:SMT,1002:URL,1003:MMT,1004:자체문자, 1005:HYBRID, 1006:RCS (INT)
			clientMsgKey   = StringUtil.nvl(pMtReportReq.getClientMsgKey().getString(true)); // 메시지 Key
			recipientNum   = StringUtil.nvl(pMtReportReq.getRecipientNum().getString(true)); // 수신자번호
			recipientOrder = pMtReportReq.getRecipientOrder(); // 수신 순서
			
			// Recipient order 0 selects the per-message Tran procedure; any other order, for
			// example 3, sets 'Y' and selects the Client or Broadcast procedure.
			chBroadcastYn = (recipientOrder == 0 ? 'N' : 'Y');

			//--------------------------------------------
			// 전송 SP 결정
			//--------------------------------------------
			if(reportType == 1001)
			{	//=> SMT RSLT UPDATE 
				// Types 1001 and 1002 call the same two procedures; only the log label differs.
				logHead = "SMT";
				
				if(chBroadcastYn == 'N')
					strQuery =  new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpSmtTranRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
				else
					strQuery =  new StringBuilder("  { call ").append(cfDbSpPrefix).append(cfSpSmtClientRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
				
			}
			else if(reportType == 1002)
			{	//=> 1002 : URL => SMT RSLT UPDATE 
				logHead = "URL";
				
				if(chBroadcastYn == 'N')
					strQuery =  new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpSmtTranRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
				else
					strQuery =  new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpSmtClientRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
				
			}
			else if(reportType == 1003 || reportType == 1004)
			{	//=> 1003: MMT RSLT UPDATE
				// Types 1003 and 1004 share the MMT procedures and the "MMT" label.
				logHead = "MMT";
				
				if(chBroadcastYn == 'N')
					strQuery =  new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpMmtTranRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
				else
					strQuery =  new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpMmtClientRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
			}
			else if(reportType == 1005)
			{  // 1005: MTF/HYBRID MMT RSLT UPDATE
				logHead = "MMT (HYBRID-MT)";
				
				if(chBroadcastYn == 'N')
					strQuery =  new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpHybridMtTranRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
				else
					strQuery =  new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpHybridMtBroadcastRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
			}
			else if(reportType == 1006)
			{  // 1006: RCS
				// RCS has one procedure, so the broadcast flag is ignored for type 1006.
				logHead = "RCS";
				strQuery =  new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpRCSTranRsltUpdate).append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
			}
			
			//--------------------------------------------
			// 전송 SP Parameter Assign 
			//--------------------------------------------
			cstmt = conn.prepareCall(strQuery);
			// All eight placeholders are bound in procedure order; parameter 2 is always an empty
			// string and parameter 5 is read again from the request.
			cstmt.setString(1, pMtReportReq.getMtReportCodeIB()); // IN_IB_CODE
			cstmt.setString(2, ""); // IN_CARRIER_CODE
			cstmt.setString(3, pMtReportReq.getRsId()); // IN_RS_ID
			cstmt.setString(4, clientMsgKey); // IN_CLIENT_MSG_KEY 
			cstmt.setInt(5,    pMtReportReq.getRecipientOrder()); // IN_RECIPIENT_ORDER
			cstmt.setInt(6,    pMtReportReq.getCarrier()); // IN_CARRIER
			// getDateRslt is used as epoch milliseconds, which is what the Timestamp(long)
			// constructor expects.
			cstmt.setTimestamp(7, new Timestamp(pMtReportReq.getDateRslt())); // IN_DATE_RSLT
			cstmt.setInt(8,    pMtReportReq.getMtResCnt()); // IN_RESULT_CNT
			
			//--------------------------------------------
			// SQL SP 실행 
			//--------------------------------------------
			updatedCount = cstmt.executeUpdate();

			if(cfCheckTime)
			{
				long afterTime = System.currentTimeMillis(); // 코드 실행 후에 시간 받음
				long secDiffTime = (afterTime - beforeTime); // ms				
				logger.info("##### Rslt Update Time => " + secDiffTime + "ms");
			}
						
			// The recipient number is masked by hidePersonalInfoWithStar before it is written to
			// the log.
			logger.info("{} RPT: {}/{}/{}/{}", 
					logHead,
					clientMsgKey,					
					pMtReportReq.getRecipientOrder(),
					this.hidePersonalInfoWithStar(recipientNum),
					updatedCount
					);
					
			// 4. 정상: Commit
			conn.commit();
			
			// Callbacks run only after the commit and inside their own try, so a callback failure
			// is only logged: the result update stays committed and updatedCount is still
			// returned. Type 1004 has no callback branch.
			try 
			{
				// 5. 전송 결과 처리 이후의 후처리 인터페이스를 수행함.
				if(reportType == 1005) 
				{	
					if(callbackManager.getUseHybridCallback()) 
						hybridCallback.doAfterDeque(dbIndex, clientMsgKey, recipientOrder, recipientNum, pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
				}
				else if(reportType == 1006) 
				{
					if(callbackManager.getUseRCSCallback()) 
						rcsCallback.doAfterDeque(dbIndex, clientMsgKey, recipientOrder, recipientNum, pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
				}
				else if(reportType == 1003) 
				{
					if(callbackManager.getUseMmtCallback())
						mmtCallback.doAfterDeque(dbIndex, clientMsgKey, recipientOrder, recipientNum, pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
				}
				else if (reportType == 1001 || reportType == 1002) 
				{
					if(callbackManager.getUseSmtCallback()) 
						smtCallback.doAfterDeque(dbIndex, clientMsgKey, recipientOrder, recipientNum, pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
				}
			}
			catch(Exception ex)
			{
				logger.error("Exception occurred when processing MT REPORT callback doAfterDeque()", ex);			
			}
		}
		catch (DBException e)
		{
			// DBException is caught before the generic handler so that it is not wrapped in
			// IBException.
			try{ conn.rollback(); } catch(Exception nouse){}
			throw e;			
		}
		catch (SQLException e)
		{
			logger.error("SQLException RsltUpdate Error", e);			
			try{ conn.rollback(); } catch(Exception nouse){}
			throw new SysException(e);
		}
		catch (Exception e)
		{
			try{ conn.rollback(); } catch(Exception nouse){}
			throw new IBException(e);
		}
		finally
		{
			try{ cstmt.close(); } catch(Exception nouse){}
		}

		// The value is whatever executeUpdate reported for the procedure call.
		return updatedCount;
	}
	
	/**
	 * Does no database work and always returns 0.
	 */
	@Override
	public int moveSmtToLog() throws SysException
	{
		int updatedCount = 0;
		return updatedCount;
	}

	/**
	 * Runs up to five procedures in a fixed order: MMT log move, then, only when
	 * cfUseHybridMTCollector is true, hybrid tran move, hybrid broadcast move and hybrid result
	 * delete, then RCS log move. A null or empty procedure name skips that step. Each step commits
	 * on its own, so a failure rolls back only the step in progress while earlier steps stay
	 * committed. The result is the sum of the step counts, for example 5 + 0 + 2 = 7.
	 */
	@Override
	public int moveMmtToLog(boolean cfUseHybridMTCollector) throws SysException
	{
		CallableStatement cstmt = null;

		String strQuery = null;
		int updatedCount = 0;

		try
		{
			// 1. Validation			
			if(conn == null || conn.isClosed()) throw new DBException("DB Connection is not available.");

			if(cfSpMmtTranLogMove != null && cfSpMmtTranLogMove.length() > 0)
			{	
				// 2. Statement 구성
				conn.setAutoCommit(false);
				
				// 3. SQL SP 실행 
				strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpMmtTranLogMove).append("(?) } ").toString();
				
				cstmt = conn.prepareCall(strQuery);
				// cfEmmaId is the only argument to each move procedure.
				cstmt.setString(1, cfEmmaId);
				
				updatedCount += cstmt.executeUpdate();
				// Each statement is closed before cstmt is reassigned; the finally block closes
				// the last one again, which JDBC treats as having no effect on an already closed
				// statement.
				cstmt.close();
				
				// 4. Commit
				conn.commit();
			}
			
			if(cfUseHybridMTCollector)
			{
				if(cfSpHybridMtTranLogMove != null && cfSpHybridMtTranLogMove.length() > 0)
				{	
					// 2. Statement 구성
					conn.setAutoCommit(false);
					
					// 3. SQL SP 실행 
					strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpHybridMtTranLogMove).append("(?) } ").toString();
					
					cstmt = conn.prepareCall(strQuery);
					cstmt.setString(1, cfEmmaId);
					
					updatedCount += cstmt.executeUpdate();
					cstmt.close();
					
					// 4. Commit
					conn.commit();
				}
				
				if(cfSpHybridMtBroadcastLogMove != null && cfSpHybridMtBroadcastLogMove.length() > 0)
				{	
					// 2. Statement 구성
					conn.setAutoCommit(false);
					
					// 3. SQL SP 실행 
					strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpHybridMtBroadcastLogMove).append("(?) } ").toString();
					
					cstmt = conn.prepareCall(strQuery);
					cstmt.setString(1, cfEmmaId);
					
					updatedCount += cstmt.executeUpdate();
					cstmt.close();
					
					// 4. Commit
					conn.commit();
				}
				
				if(cfSpHybridMtTranRsltDelete != null && cfSpHybridMtTranRsltDelete.length() > 0)
				{	
					// 2. Statement 구성
					conn.setAutoCommit(false);
					
					// 3. SQL SP 실행 
					strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpHybridMtTranRsltDelete).append("() } ").toString();
					
					// The hybrid delete procedure takes no parameters, so nothing is bound.
					cstmt = conn.prepareCall(strQuery);
					updatedCount += cstmt.executeUpdate();
					cstmt.close();
					
					// 4. Commit
					conn.commit();
				}
			}
			
			if(cfSpRCSTranLogMove != null && cfSpRCSTranLogMove.length() > 0)
			{	
				// 2. Statement 구성
				conn.setAutoCommit(false);
				
				// 3. SQL SP 실행 
				strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpRCSTranLogMove).append("(?) } ").toString();
				
				cstmt = conn.prepareCall(strQuery);
				cstmt.setString(1, cfEmmaId);
				
				updatedCount += cstmt.executeUpdate();
				cstmt.close();
				
				// 4. Commit
				conn.commit();
			}
		}
		catch (SQLException e)
		{
			// The SQLException is logged before the rollback attempt and then wrapped in
			// SysException.
			logger.error("SQLException LogMove Error", e);			
			
			try
			{
				conn.rollback();
			} 
			catch (Exception nouse)
			{
			}
			
			throw new SysException(e);
		} 
		catch (DBException e)
		{
			// The DBException from the connection check is rethrown as it is, after a rollback
			// attempt.
			try{ conn.rollback(); } catch(Exception nouse){}
			throw e;
		} 
		catch (Exception e)
		{
			// Other errors are wrapped in SysException rather than IBException, matching this
			// method's throws clause.
			try{ conn.rollback(); } catch(Exception nouse){}
			throw new SysException(e);
		} 
		finally
		{
			// If no procedure ran, cstmt is null and the resulting exception from close is
			// swallowed.
			try{ cstmt.close(); } catch(Exception nouse){}
		}

		return updatedCount;
		
	}
	
	
	/**
	 * @Desc : 대체발송(FailBack) 대상 메시지의 전송 결과를 SP를 통해 등록함.
	 * @Method Name : failbackInsert
	 * @param pMtReportReq
	 * @return
	 * @throws DBException
	 * @throws SysException
	 * @throws IBException
	 */
	@Override
	public int failbackInsert(IBPduMtReportReq pMtReportReq) throws DBException, SysException, IBException
	{
		CallableStatement cstmt = null;

		String strQuery = null;
		int insertCnt = 0;

		try
		{
			// 1. Validation			
			if(conn == null || conn.isClosed()) throw new DBException("DB Connection is not available.");			

			// HYBRID reports return 0 before auto-commit is changed or any statement is prepared.
			if(pMtReportReq.getReportType() == 1005) return 0; // HYBRID-MT 는 FB 처리하지 않음
			
			// 2. Statement 구성
			conn.setAutoCommit(false);
			//--------------------------------------------
			// 전송 SP 결정
			//--------------------------------------------
			if(pMtReportReq.getReportType() == 1006)
				strQuery = new StringBuilder(" { call " ).append(cfDbSpPrefix).append(cfSpRCSFailbackInsert).append("(?, ?, ?) } ").toString();
			else
				strQuery = new StringBuilder(" { call " ).append(cfDbSpPrefix).append(cfSpMmtCustomFailbackInsert).append("(?, ?, ?) } ").toString();
			
			
			// Type 1006 uses the RCS failback procedure; every other type, including 1001 to 1004,
			// uses the MMT custom failback procedure.
			cstmt = conn.prepareCall(strQuery);
			
	 		//---------------------------------
			// parameter 셋팅
			//---------------------------------
	 		String clientMsgKey = StringUtil.nvl(pMtReportReq.getClientMsgKey().getString(true)); // 메시지 Key

	 		cstmt.setString(1, clientMsgKey); // IN_CLIENT_MSG_KEY
	 		cstmt.setString(2, pMtReportReq.getMtReportCodeIB()); // IN_IB_CODE
	 		// The report type is passed as the third argument, so one procedure can tell the
	 		// message classes apart.
	 		cstmt.setInt(3,    pMtReportReq.getReportType()); // IN_REPORT_CLASS
	 				 		
			// The timeout, in seconds under JDBC, is applied only when the flag is exactly "Y".
			if(cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);
			
			insertCnt = cstmt.executeUpdate();
			
			// Results carrying IB code "1000" are not logged; all others are logged with key, code
			// and inserted count.
			if(!"1000".equals(pMtReportReq.getMtReportCodeIB()))
			{
				if(pMtReportReq.getReportType() == 1006)
					logger.info("RCS FB: {}/{}/{}", clientMsgKey, pMtReportReq.getMtReportCodeIB(), insertCnt);
				else
					logger.info("FB: {}/{}/{}", clientMsgKey, pMtReportReq.getMtReportCodeIB(), insertCnt);
			}
			
			//3. 정상 - Commit
			conn.commit();			
		}
		catch (DBException e)
		{
			// The connection DBException is rethrown unwrapped after a rollback attempt.
			try{ conn.rollback(); } catch(Exception nouse){}
			throw e;
		}
		catch (SQLException e)
		{
			logger.error("SQLException CustomFailbackInsert Error", e);			
			
			//4. 예외 - Rollback
			try{ conn.rollback(); } catch(Exception nouse){}
			throw new SysException(e);
		}
		catch (Exception e)
		{
			//5. 예외 - Rollback
			try{ conn.rollback(); } catch(Exception nouse){}
			throw new IBException(e);
		}
		finally
		{
			try{ cstmt.close(); } catch(Exception nouse){}
		}

		// Holds the executeUpdate count, or 0 when the HYBRID early return was taken.
		return insertCnt;
	}

	/**
	 * Runs SELECT 1 on the current connection to detect a broken connection; the result rows are
	 * not read. There is no prior connection check and no rollback on failure.
	 */
	@Override
	public int validationQuery() throws SysException
	{
		PreparedStatement pstmt = null;
		String validation = "SELECT 1";
		
		try 
		{
			conn.setAutoCommit(false);
			
			pstmt = conn.prepareStatement(validation);
			
			// The returned ResultSet is not kept; closing the statement in finally also closes it
			// under JDBC.
			pstmt.executeQuery();  
						
			conn.commit();
		}
		catch (SQLException e) 
		{
			// Only the message is logged, at info level, before it is rethrown with the cause as
			// SysException.
			logger.info(e.getMessage());
			throw new SysException(e.getMessage(), e);			
		}
		finally
		{
			try{ pstmt.close(); } catch(Exception nouse){}
		}
		
		// Success always returns 0; failure is reported only by the exception.
		return 0;
	}
}
