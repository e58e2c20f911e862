/*
 * Reads pending SMS send requests from an Oracle database through stored procedures, runs each one
 * through transform, spam, duplicate and working-time checks, and puts the encoded request packets
 * on an outbound queue. It also loads block lists, creates tables, checks procedure access and
 * reads the database version. Each procedure call is an anonymous PL/SQL block made from a
 * configured prefix, a package name and a procedure name. selectSmtTable drives the send path:
 * single rows go to selectSmtTran and broadcast rows go to selectSmtClient. Both write status back
 * through updateSmt on the shared connection `conn` and commit per message or per batch.
 */
package biz.elberio.db.oracle;

import biz.elberio.block.IBBlockDB;
import biz.elberio.block.IBBlockDBFactory;
import biz.elberio.controller.AtaController;
import biz.elberio.db.SMTDBHandler;
import biz.elberio.main.ATA;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;
import ib.pdu.emma.IBPduMtSmsReq;
import ib.pdu.emma.IBPduRecipientInfo;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleTypes;

public class OracleSMTDBHandler extends SMTDBHandler {
	public OracleSMTDBHandler() {
	}
	
	/**
	 * The index is passed to the parent; later it is written into every request packet as its tag.
	 */
	public OracleSMTDBHandler(int dbIndex) {
		super(dbIndex);
	}
	
	public void init() throws IBException {
		super.init();
	}
	
	/**
	 * 정상적으로 procedure를 call할 수 있는지 확인한다.
	 */	
	public boolean testDBPrivileges() throws IBException 
	{
		// An empty or null procedure name skips the call, and the method still reports success.
		if (this.cfSpCommonCheckPriv != null && this.cfSpCommonCheckPriv.length() > 0) 
		{
			CallableStatement cstmt = null;
			
			// With prefix P, package K and procedure X, the text is " begin PK.X; \n  end; \n ";
			// the procedure takes no arguments.
			String strQuery = 
					new StringBuilder(" begin ")
					.append(cfDbSpPrefix)
					.append(cfPkgCom)
					.append(".")
					.append(cfSpCommonCheckPriv)
					.append("; \n ")
					.append(" end; \n ")
					.toString();							
	
			if (!isConnected())
				throw new DBException("DB Connection is not available.");
			
			try 
			{	
				// Auto-commit is turned off so the call is committed or rolled back explicitly in
				// the lines below.
				conn.setAutoCommit(false);
	
				cstmt = conn.prepareCall(strQuery);
	
				if(cfDbQueryTimeoutCheck.equals("Y"))
					cstmt.setQueryTimeout(cfDbQueryTimeout);
				
				cstmt.executeUpdate();
	
				conn.commit();

			} 
			catch (SQLException e) 
			{
				try { conn.rollback(); } catch (Exception ee) { }
				throw new SysException(e);
			} 
			catch (Exception e) 
			{				
				try { conn.rollback(); } catch (Exception ee) { }
				throw new IBException(e);
			} 
			finally 
			{
				// cstmt is still null if prepareCall failed; the resulting exception is swallowed
				// here.
				try { cstmt.close(); } catch (Exception e) {}
			}
			// Both paths return true, so a failure is only visible as a thrown exception.
			return true;
		}
		return true;
	}


	
	
	/**
	 * 공통 저장 프로시저를 호출해서 테이블을 생성한다. 
	 */
	public boolean createCommonTable() throws IBException 
	{
		// As in testDBPrivileges, a missing procedure name means nothing is created and true is
		// returned.
		if (this.cfSpCommonCreate != null && this.cfSpCommonCreate.length() > 0) 
		{
			CallableStatement cstmt = null;
			
			String strQuery = 
					new StringBuilder(" begin ")
					.append(cfDbSpPrefix)
					.append(cfPkgCom)
					.append(".")
					.append(cfSpCommonCreate)
					.append("; \n ")
					.append(" end; \n ")
					.toString();					
							
			if (!isConnected())
				throw new DBException("DB Connection is not available.");
	
			try 
			{
				conn.setAutoCommit(false);				
	
				cstmt = conn.prepareCall(strQuery);
				
				if(cfDbQueryTimeoutCheck.equals("Y"))
					cstmt.setQueryTimeout(cfDbQueryTimeout);
				
				cstmt.executeUpdate();
				
				conn.commit();
	
			} 
			catch (SQLException e) 
			{
				try { conn.rollback(); } catch (Exception ee) { }
				throw new SysException(e);
			} 
			catch (Exception e) 
			{				
				try { conn.rollback(); } catch (Exception ee) { }
				throw new IBException(e);
			} 
			finally 
			{
				try { cstmt.close(); } catch (Exception e) {}
			}
			
			return true;
		}	
		return true;
	}



	/**
	 * SMT 저장 프로시저를 호출해서 테이블을 생성한다. 
	 */
	public boolean createSmtTable() throws IBException 
	{
		// Unlike createCommonTable, there is no guard on the procedure name, so this procedure is
		// always called.
		CallableStatement cstmt = null;
		
		String strQuery = 
				new StringBuilder(" begin ")
				.append(cfDbSpPrefix)
				.append(cfPkgSmt)
				.append(".")
				.append(cfSpSmtCreate)
				.append("; \n ")
				.append(" end; \n ")
				.toString();					
						
		if (!isConnected())
			throw new DBException("DB Connection is not available.");
	
		try 
		{
			conn.setAutoCommit(false);				
	
			cstmt = conn.prepareCall(strQuery);
			
			if(cfDbQueryTimeoutCheck.equals("Y"))
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			
			cstmt.executeUpdate();
			
			conn.commit();
	
		} 
		catch (SQLException e) 
		{
			try { conn.rollback(); } catch (Exception ee) { }
			throw new SysException(e);
		} 
		catch (Exception e) 
		{				
			try { conn.rollback(); } catch (Exception ee) { }
			throw new IBException(e);
		} 
		finally 
		{
			try { cstmt.close(); } catch (Exception e) {}
		}
		
		return true;
	}


		
	/**
	 *	 저장 프로시저를 호출해서 블라인드 리스트를 조회해 온다.
	 *	 cfSpCommonBanlist가 정의되지 않으면 실행하지 않는다.
	 */
	public  int selectBanList() throws IBException 
	{
		// With no ban-list procedure configured, nothing is loaded and 0 is returned.
		if( (cfSpCommonBanlist != null) && (cfSpCommonBanlist.length() > 0) )
		{		
			CallableStatement cstmt = null;
			ResultSet rs = null;
			int count = 0;
			String banType = null;
			
			if (!this.isConnected())
				throw new DBException("DB Connection is not available.");
					
			String strQuery = 
					new StringBuilder(" begin ")
					.append(cfDbSpPrefix)
					.append(cfPkgCom)
					.append(".")
					.append(cfSpCommonBanlist)
					.append("( ?, ?  ); \n ")
					.append(" end; \n ")
					.toString();	
			try 
			{			
				// The procedure returns a cursor in parameter 1, and parameter 2 selects which
				// list is returned; it is called once with "0" and once with "1".
				cstmt = conn.prepareCall(strQuery);
				
				// 1번 파라미터(커서)에 쿼리 결과가 담긴다.
				cstmt.registerOutParameter(1, OracleTypes.CURSOR);
				cstmt.setString(2, "0");
				
				if(cfDbQueryTimeoutCheck.equals("Y"))
					cstmt.setQueryTimeout(cfDbQueryTimeout);
				
				// 콜백번호 & 메시지 블라인드리스트 결과를 담음
				cstmt.execute();
				
				// 커서의 쿼리 결과값을 가져옴
				rs = (ResultSet)cstmt.getObject(1);
							
				
				// Both passes write into the same block store from the factory, split into SMS
				// lists and URL lists.
				IBBlockDB blockdb = IBBlockDBFactory.getInstance();

				if(rs != null)
				{
					// 콜백번호 & 메시지 블라인드 리스트를 저장
					while(rs.next()){	                           

						banType = rs.getString("ban_type");
						
						// Rows of type "R" are not stored, but they still add to count.
						if(!banType.equals("R")){
			                if(banType.equals("C")){
				                blockdb.addSmtCbBlock(rs.getString("content"), rs.getString("send_yn"));
			                }else if(banType.equals("T")){
			                	blockdb.addSmtMsgBlock(rs.getString("content"), rs.getString("send_yn"));
			                }
						}

						// count includes every row read, whatever its type.
						count++;
					}
					rs.close();
				}
				
				// The same statement is reused: parameters are cleared and the cursor is
				// re-registered before the second call, which asks for the URL lists.
				cstmt.clearParameters();
				cstmt.registerOutParameter(1, OracleTypes.CURSOR);
				cstmt.setString(2, "1");
				if(cfDbQueryTimeoutCheck.equals("Y"))
					cstmt.setQueryTimeout(cfDbQueryTimeout);
				
				// 콜백 URL 블라인드리스트 결과를 담음
				cstmt.execute();
				
				// 커서의 쿼리 결과값을 가져옴				
				rs = (ResultSet)cstmt.getObject(1);
					
				if(rs != null)
				{
					// 콜백 URL 리스트를 저장
					while(rs.next()){
						banType = rs.getString("ban_type");

		                // Type "R" is ignored here as well, while "C" and "T" go to the URL
		                // callback and message block lists.
		                if(banType.equals("R")){
			                
		                }else if(banType.equals("C")){
			                blockdb.addUrlCbBlock(rs.getString("content"), rs.getString("send_yn"));
		                }else if(banType.equals("T")){
		                	blockdb.addUrlMsgBlock(rs.getString("content"), rs.getString("send_yn"));
		                }

						count++;
					}
	
					// The total covers both passes; for example, 3 rows in the first cursor and 2
					// in the second return 5.
					return count;
				}
			} 
			catch (SQLException e) 
			{				
				throw new SysException(e);
			} 
			finally 
			{
				try { rs.close(); } catch (Exception e) {}
				try { cstmt.close(); } catch (Exception e) {}
			}
			
			// Reached when the second cursor is null, and returns only the rows from the first
			// pass.
			return count;
		}
		return 0;		
	}


	
	/**
	 * DB 버전 정보를 조회해 온다.
	 */
	public boolean selectDbInfo() throws IBException 
	{
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		// v$version is an Oracle view; rownum = 1 limits the result to its first row.
		String sql = " select * from v$version where rownum = 1 ";	

		if (!isConnected())
			throw new DBException("DB Connection is not available.");
		
		try 
		{
			pstmt = conn.prepareStatement(sql);

			rset = pstmt.executeQuery();
							
			while (rset.next()) 
			{
				// If no row comes back, dbVersion keeps its earlier value, and true is still
				// returned.
				dbVersion = rset.getString(1);
			}

			return true;
		}
		catch (SQLException e) 
		{			
			throw new SysException(e);
		} 
		finally 
		{
			try { rset.close(); } catch (Exception e) {}
			try { pstmt.close(); } catch (Exception e) {}
		}	
	}	
		
	/**
	 * 연동 컬럼에 결과를 업데이트한다.
	 * @param cstmt 업데이트 프로시저가 준비된 CallableStatement 객체.
	 * @param tableDivi 테이블 구분(MT 혹은 DETAIL)
	 * @param mtPr 클라이언트가 이 요청 건을 위해 부여한 고유 번호.
	 * @param mtSeq 이 요청 건의 sequence 번호.
	 * @param msgStatus 이 요청 건이 반영될 상태 정보.(2: 처리 완료, 3: 오류.)
	 * @param reportCode 세부 처리 내용.
	 */
	private boolean updateSmt(CallableStatement cstmt, String tableDivi, 
			String mtPr, int mtSeq, String msgStatus, String reportCode) throws SQLException
	{
		// The bind order is: table division ("M" master or "D" detail), a fixed "N", the request
		// key, the sequence (0 for master rows), the status, the report code and an empty string.
		cstmt.setString(1, tableDivi);
		cstmt.setString(2, "N");
		cstmt.setString(3, mtPr);
		cstmt.setInt(4, mtSeq);
		cstmt.setString(5, msgStatus);
		cstmt.setString(6, reportCode);
		cstmt.setString(7, "");
		
		if(cfDbQueryTimeoutCheck.equals("Y"))
			cstmt.setQueryTimeout(cfDbQueryTimeout);
		
		// There is no commit here; each caller decides when the update becomes durable.
		cstmt.executeUpdate();
		
		return true;
	}
	
	
	/**
	 * SMT TRAN 테이블을 조회하여, 메시지를 큐에 저장한다.
	 */
	public int selectSmtTable(IBFlexNIOQue queue, 
						boolean useSmsMt, boolean useUrlMt, 
						String priority, String ataId) throws IBException 
	{
		CallableStatement cstmt = null;
		CallableStatement cstmtUp = null;		
		ResultSet rset = null;		
		int enqueCnt = 0;
		String inServiceType = null;
		String broadCastYn = null;
		String serviceType = null;

        if (! isConnected())
            throw new DBException("DB connection is not available.");
        
        // When the run-time check is on and it is outside working time, the fetch is skipped
        // unless cfOvertimeFail is set. In that case rows are still read, and selectSmtTran and
        // selectSmtClient raise error E919 for them.
        if (cfRuntimeCheck) {
            checkRuntime();
            if (! this.isWorkingTime && !cfOvertimeFail) 
                return 0;
        }
        
		// The TPS controller is refreshed once per fetch; tpsController.execute is called later,
		// once per queued message.
		if (tpsController.useTps())
			tpsController.checkRuntime();

		try 
		{
			// Manual commit here depends on a non-empty ataId, but selectSmtTran and
			// selectSmtClient turn auto-commit off and commit per message anyway.
			if (!ataId.equals("")) 
				conn.setAutoCommit(false);
			
			// The service type string is derived from the SMS and URL flags and filters which rows
			// the select procedure returns.
			inServiceType = getServiceType(useSmsMt, useUrlMt);
			
			String strQuery = 
					new StringBuilder(" begin ")
					.append(cfDbSpPrefix)
					.append(cfPkgSmt)
					.append(".")
					.append(cfSpSmtTranSelect)
					.append("( ?, ?, ?, ?, ?, ? ); \n ")	
					.append(" end; \n ")
					.toString();		

			cstmt = conn.prepareCall(strQuery);
			// The parameters are: 1 output cursor, 2 service type, 3 priority, 4 default TTL, 5
			// ataId, 6 the ban-check flag.
			cstmt.registerOutParameter(1, OracleTypes.CURSOR);
			
			cstmt.setString(2, inServiceType);
			cstmt.setString(3, priority);
			cstmt.setInt(4, cfTTL);
			cstmt.setString(5, ataId);
			cstmt.setString(6, cfDbBanCheck);
			
			if(logger.isDebugEnabled())
			{
				logger.debug("inservicetype: {}", inServiceType);
				logger.debug("PRIORITY: {}", priority);
				logger.debug("cfTTL: {}", cfTTL);
				logger.debug("EMMA_ID: {}", ataId);
				logger.debug("cfDbBanCheck: {}", cfDbBanCheck);
			}
			
			if(cfDbQueryTimeoutCheck.equals("Y"))
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			
			cstmt.execute();
			
			// 커서의 쿼리 결과값을 가져옴
			rset = (ResultSet)cstmt.getObject(1);
			
			// 요청 전송 후 결과 업데이트 프로시저 
			String sqlUpdate = 
					new StringBuilder(" begin ")
					.append(cfDbSpPrefix)
					.append(cfPkgSmt)
					.append(".")
					.append(cfSpSmtUpdate)
					.append("(?, ?, ?, ?, ?, ?, ? ); \n ")
					.append(" end; \n ")
					.toString();
			
			// The status-update statement is prepared once and shared by every single-message row
			// in this fetch; broadcast rows prepare their own.
			cstmtUp = conn.prepareCall(sqlUpdate);
			
			// Shutdown is checked before each row, so a stop leaves the remaining rows untouched
			// for a later fetch.
			while(rset.next() && !ATA.isShutdown)
			{
				broadCastYn = StringUtil.nvl(rset.getString("broadcast_yn"));
				serviceType = StringUtil.nvl(rset.getString("service_type"));

				// Only an exact "N" means a single message; any other value, including a null
				// column read as empty, takes the broadcast path.
				if (broadCastYn.equals("N"))
					enqueCnt += selectSmtTran(queue,  rset, cstmtUp);
				else
					enqueCnt += selectSmtClient(queue,  rset, serviceType);
			}
			
			if (!ataId.equals(""))
				conn.commit();
		} 
		catch(IBException e) 
		{
			// An IBException from either path is passed on unchanged, so a broadcast whose request
			// packet cannot be built ends this whole fetch.
			if (ataId != null && !ataId.equals("")) {
				try { conn.rollback(); } catch (Exception ee) { }
			}
			throw e;
		}
		catch (SQLException e) 
		{				
			if (ataId != null && !ataId.equals("")) {
				try { conn.rollback(); } catch (Exception ee) { }
			}
			throw new SysException(e);
		} 
		catch (Exception e) 
		{				
			if (ataId != null && !ataId.equals("")) {
				try { conn.rollback(); } catch (Exception ee) { }
			}
			throw new IBException(e);
		} 
		finally 
		{
			// All three closes are guarded, because any of the objects may still be null if an
			// earlier step failed.
			try { rset.close(); } catch (Exception e) {}
			try { cstmt.close(); } catch (Exception e) {}
			try { cstmtUp.close(); } catch (Exception e) {}
		}
		
		return enqueCnt;
	}
		
	/** Transaction 메시지를 조회하여 큐에 저장하는 부분. */
	public int selectSmtTran( IBFlexNIOQue queue, ResultSet rset, CallableStatement cstmtUp  ) throws IBException
	{
		IBPduMtSmsReq pMtSmsReq = null;
		IBPduRecipientInfo pRecipientInfo = null;
		int enqueCnt = 0;		
		String recipientNum = null; 
		String clientMsgKey = null; 
		String callback = null; 
		String content = null; 
		String serviceType = null;
		String sendYn = null;
		String pduCharset = null;
		Timestamp dateClientReq = null;
		int ttl = 0;
		
		try 
		{	
			// Each message is its own transaction: the status update and the enqueue are committed
			// together below.
			conn.setAutoCommit(false);
		
			clientMsgKey = rset.getString("mt_pr");
			
			recipientNum = StringUtil.nvl(rset.getString("recipient_num"));
			callback = StringUtil.nvl(rset.getString("callback"));
			content = StringUtil.nvlNoTrim(rset.getString("content"));
			serviceType = StringUtil.nvl(rset.getString("service_type"));
			sendYn = rset.getString("send_yn");
			dateClientReq = rset.getTimestamp("date_client_req");
			pduCharset = this.pickEncoding(rset.getString("charset"));
			ttl = rset.getInt("ttl");
			// A row TTL of 0 or less falls back to cfTTL; for example, ttl = 0 with cfTTL = 86400
			// gives 86400.
			if (ttl <= 0) {
				ttl = this.cfTTL;
			}

			// ##### 콜백 구현부분 #####
			refObj.setData(recipientNum, callback, content);
			
			// When the MT transform callback is on, it may rewrite the recipient, callback and
			// content used by every later check and by the packet.
			if (callbackManager.getUseMttCallback()) {
				boolean callRet = true;
				refObj.setData(recipientNum, callback, content);
				callRet = mttCallback.doSmtTransform(refObj);
				if (!callRet) 
					throw new SysException("E918", "mt data transform fail: " + clientMsgKey); 
				recipientNum = refObj.getRecipientNum();
				callback = refObj.getCallback();
				content = refObj.getContent();
			}
						
			blockFacade.setServiceType(serviceType);
			// The spam check sees the possibly transformed values; it and the duplicate and
			// run-time checks report rejection by throwing, which the IBException branch turns
			// into status "3".
			blockFacade.checkSpamSmt(recipientNum, callback, content, sendYn);

			if(dupChecker.checkDo())
			{ 
				// 중복 체크 동작
				dupChecker.checkDupMsg(recipientNum, content);
			}		
			
			if(cfRuntimeCheck)
			{ 
				// 동작 시간 외는 처리가 안된다.
				if(!isWorkingTime)
				{
					throw new SysException("E919", "BLOCK RUNTIME CK=" + clientMsgKey);
				}
			}
			
			// 블라인드/중복/동작시간 체크를 지나면 PUT 한다.								
			pMtSmsReq = new IBPduMtSmsReq();
			pRecipientInfo = new IBPduRecipientInfo(pduCharset);			
			// The true flag marks a single-message row; selectSmtClient passes false together with
			// the change words.
			pRecipientInfo.makePacket(rset, refObj, this.cfDbEncodingYn, true);
			pMtSmsReq.addRecipient(pRecipientInfo);
			pMtSmsReq.setEmmaTag(Integer.toString(dbIndex));
			pMtSmsReq.makePacket(rset, refObj, this.cfDbEncodingYn, ttl, pduCharset);
			
			// 연동 컬럼 업데이트
			updateSmt(cstmtUp, "M", clientMsgKey, 0, "2", "");
			
			// The status-2 update above runs before encoding and queueing. If either step throws
			// an IBException, a status-3 update follows in the same transaction before the commit.
			byte[] buf = pMtSmsReq.encodePacket(AtaController.auCryptoMethod);
			
			queue.putToTail(buf, buf.length);
			
			logger.info("SMT QUE: {}/0/{}/{}/{}",
					clientMsgKey,
					hidePersonalInfoWithStar(recipientNum),
					hidePersonalInfo(callback),
					dateClientReq);
			
			// The commit comes only after the packet is on the queue, so a status of "2" is only
			// made durable once the message has been queued.
			conn.commit();

			// Only committed messages are recorded as recent, so blocked rows do not count in
			// later duplicate checks.
			if(dupChecker.checkDo())
			{	
				// 중복 등록 처리
				dupChecker.putRecentMsg(recipientNum, content);
			}

			if(tpsController.useTps())	{
				tpsController.execute();
			}
			// Errors from the after-enqueue callback are logged only and do not undo the committed
			// message.
			try {
				if (callbackManager.getUseSmtCallback()) {
					smtCallback.doAfterEnque(dbIndex, clientMsgKey, 0, serviceType, recipientNum, callback, content);
				}
			} catch(Exception e1) {
				logger.error("Exception occurred when processing SMSMT tran callback doAfterEnque()", e1);
			}
		}
		catch (IBException e2) 
		{
			// Blocked 처리			
			logger.error("IBException occurred when enqueing SMSMT TRAN, {} ", e2.getMessage());
			// A rejected message is marked failed with the exception's code and committed, so the
			// fetch goes on with the next row.
			try {
				updateSmt(cstmtUp, "M", clientMsgKey, 0, "3", e2.getCode());
				conn.commit();
			} catch (Exception e) {
				try { conn.rollback(); } catch (Exception ee) { }
			}
		}
		catch (SQLException e3) 
		{
			// Database errors roll the message back and end the whole fetch.
			try { conn.rollback(); } catch (Exception ee) { }
			throw new SysException(e3);
		} 
		catch (Exception e) 
		{				
			try { conn.rollback(); } catch (Exception ee) { }
			throw new IBException(e);
		} 
		finally 
		{
			// The finally block makes the result 1 for every normal return, including rejected
			// rows. When an exception is rethrown, the count is lost.
			enqueCnt++;	
		}
		
		return enqueCnt;
	}
	
	/** 동보 메시지를 조회하여, 큐에 저장하는 부분. */
	private int selectSmtClient(IBFlexNIOQue queue, ResultSet rsMaster, String serviceType) throws IBException
	{ 
		CallableStatement cstmt = null;
		CallableStatement cstmtUp = null;
		ResultSet rsDetail = null;
		IBPduMtSmsReq pMtSmsReq = null;
		IBPduRecipientInfo pRecipientInfo = null;
		int cntEnque = 0;
		int cntSuccess = 0;
		int cntFail = 0;
		int mtSeq = 0;
		String recipientNum = null;
		String clientMsgKey = null;
		String callback = null;
		String sendYn = null;
		String content = null;
		String pduCharset = null;
		Timestamp dateClientReq = null;
		int ttl = 0;
		// Holds up to five per-recipient substitution values for the broadcast content.
		List<String> changeWords = new ArrayList<String>();
		
		if (!isConnected())
			throw new DBException("DB connection is not available.");
			
		try 
		{
			conn.setAutoCommit(false);
				
			String sqlUpdate = 
					new StringBuilder(" begin ")
					.append(cfDbSpPrefix)
					.append(cfPkgSmt)
					.append(".")
					.append(cfSpSmtUpdate)
					.append("(?, ?, ?, ?, ?, ?, ? ); \n ")
					.append(" end; \n ")
					.toString();
			// This update statement belongs to this broadcast only and is closed in the finally
			// block.
			cstmtUp = conn.prepareCall(sqlUpdate);
			
			// The callback, content, charset and TTL are taken once from the master row and shared
			// by all recipients.
			callback = StringUtil.nvl(rsMaster.getString("callback"));
			content = StringUtil.nvlNoTrim(rsMaster.getString("content"));
			dateClientReq = rsMaster.getTimestamp("date_client_req");
			pduCharset = this.pickEncoding(rsMaster.getString("charset"));
			ttl = rsMaster.getInt("ttl");
			if (ttl <= 0) ttl = this.cfTTL;
			clientMsgKey = rsMaster.getString("mt_pr");
			
			// 콜백 구현부분
			// 내용 및 Reply 번호 변환 기능 구현
			refObj.setData(recipientNum, callback, content);
			
			if (callbackManager.getUseMttCallback()) {
				boolean callRet = true;
				// The master-level transform has no recipient; a failure marks only the master as
				// failed with E918 and returns 0 recipients.
				refObj.setData(null, callback, content);
				callRet = mttCallback.doSmtTransform(refObj);
				if (!callRet) {
					logger.error("mt data transform fail: {}", clientMsgKey);
					updateSmt(cstmtUp, "M", clientMsgKey, 0, "3", "E918");
					conn.commit();
					return cntEnque;
				}
				callback = refObj.getCallback();
				content = refObj.getContent();
			}		
						
			// One request packet is built from the master row and reused for every pass; only its
			// recipient list changes.
			try {
				pMtSmsReq = new IBPduMtSmsReq();
				clientMsgKey = rsMaster.getString("mt_pr");
				pMtSmsReq.setEmmaTag(Integer.toString(dbIndex));
				pMtSmsReq.makePacket(rsMaster, refObj, this.cfDbEncodingYn, ttl, pduCharset);
			} catch (IBException e1) {
				logger.error("IBException occurred when enqueing SMSMT CLIENT.", e1);
				updateSmt(cstmtUp, "M", clientMsgKey, 0, "3", e1.getCode());
				conn.commit();
				// After marking the master failed and committing, the error is rethrown, which
				// also ends the caller's fetch.
				throw e1;
			}
			
			String sqlSelect = 
					new StringBuilder(" begin ")
					.append(cfDbSpPrefix)
					.append(cfPkgSmt)
					.append(".")
					.append(cfSpSmtClientSelect)
					.append("( ?, ?, ?, ? ); \n ")
					.append(" end; \n ")
					.toString();
			
			cstmt = conn.prepareCall(sqlSelect);
			
			// Each pass asks the client procedure for a batch of recipients. The loop ends on
			// shutdown or on a pass that returns no rows.
			while (!ATA.isShutdown) 
			{
				cntSuccess = 0;
				cntFail = 0;
				// Recipients from the previous pass are cleared so each queued packet carries only
				// its own batch.
				pMtSmsReq.clearRecipient();
				
				conn.setAutoCommit(false);
				
				// The previous pass's cursor is closed before a new one is opened on the same
				// statement.
				if (rsDetail != null) {
					try 
					{
						rsDetail.close();
						rsDetail = null; 
					} 
					catch (Exception e) {}			
				}
				
				// 동보 상세 조회 파라미터를 다시 설정한다.
				cstmt.clearParameters();
				// The parameters are: 1 output cursor, 2 the master key, 3 the service type, 4 the
				// ban-check flag.
				cstmt.registerOutParameter(1, OracleTypes.CURSOR);
				cstmt.setString(2, rsMaster.getString("mt_pr"));
				cstmt.setString(3, serviceType);
				cstmt.setString(4, cfDbBanCheck);
				
				if(cfDbQueryTimeoutCheck.equals("Y"))
					cstmt.setQueryTimeout(cfDbQueryTimeout);
				
				cstmt.execute();
				rsDetail = (ResultSet)cstmt.getObject(1);
				
				while (rsDetail.next() && !ATA.isShutdown) 
				{
					recipientNum = StringUtil.nvl(rsDetail.getString("recipient_num"));
					sendYn = rsDetail.getString("send_yn");
					mtSeq = rsDetail.getInt("mt_seq");
					
					changeWords.clear();
					
					try 
					{
						int cntNull = 0;
						// Columns change_word1 to change_word5 are read in order.
						for (int i=1; i<6; i++) 
						{
							String strChangeWordOrg = rsDetail.getString("change_word" + Integer.toString(i));
							if (strChangeWordOrg == null) cntNull++;
							String strChangeWord = StringUtil.nvl(strChangeWordOrg);
							// An empty value becomes a single space. For example, change_word1 "A"
							// with the others null gives ["A", " ", " ", " ", " "].
							if (strChangeWord.equals("")) {
								strChangeWord = " ";
							} else {
								// A non-empty value on the reserved list fails this recipient with
								// E922.
								if (limittedChangeWords.contains(strChangeWord))
									throw new SysException("E922", "Insert reserved word of ChangeWord" + Integer.toString(i) + " CK=" + clientMsgKey + ", seq=" + mtSeq); 
							}
							changeWords.add(strChangeWord);
						}
						// When all five columns are null, no change words are passed on at all.
						if (cntNull == 5) changeWords.clear();
						
						// ##### 콜백 구현부분 #####
						refObj.setData(recipientNum, callback, content, changeWords);					
						
						if (callbackManager.getUseMttCallback()) {
							boolean callRet = true;
							// The per-recipient transform passes null callback and content, so
							// only the recipient number and change words can change here.
							refObj.setData(recipientNum, null, null, changeWords);
							callRet = mttCallback.doSmtTransform(refObj);
							if (!callRet) throw new SysException("E918", "broad mt data transform fail: " + clientMsgKey + "/" + mtSeq);
							recipientNum = refObj.getRecipientNum();
							changeWords = refObj.getChangeWords();
						}
						
						blockFacade.setServiceType(serviceType);
						blockFacade.checkSpamSmt(recipientNum, callback, content, sendYn);

						if (dupChecker.checkDo())
						{
							dupChecker.checkDupMsg(recipientNum, content);  	// 중복 체크 동작

						}

						if (cfRuntimeCheck) 
						{
							// 동작 시간 외는 처리가 안된다.
							if (!isWorkingTime) 
							{
								throw new SysException("E919", "BLOCK RUNTIME CK=" + clientMsgKey + ", seq=" + mtSeq);
							}
						}

						// 블라인드/중복/동작시간 체크를 지나면 PUT 한다.
						pRecipientInfo = new IBPduRecipientInfo(pduCharset);
						// Each recipient is added to the shared packet, and its detail row is
						// marked "2" in the current transaction.
						pRecipientInfo.makePacket(rsDetail, refObj, this.cfDbEncodingYn, false, changeWords);
						pMtSmsReq.addRecipient(pRecipientInfo);
						// 연동 컬럼 업데이트
						updateSmt(cstmtUp, "D", clientMsgKey, mtSeq, "2", "");
						
						logger.info("SMT QUE: {}/{}/{}/{}/{}",
								clientMsgKey,
								mtSeq,
								hidePersonalInfoWithStar(recipientNum),
								hidePersonalInfo(callback),
								dateClientReq);

						if (dupChecker.checkDo()) 
						{
							dupChecker.putRecentMsg(recipientNum, content);
						}

						if (tpsController.useTps())	{
							tpsController.execute();
						}
						
						try {
							if (callbackManager.getUseSmtCallback()) {
								smtCallback.doAfterEnque(dbIndex, clientMsgKey, mtSeq, serviceType, recipientNum, callback, content);
							}
						} catch(Exception e2) {
							logger.error("Exception occurred when processing SMSMT client callback doAfterEnque()", e2);
						}
						cntSuccess++;	
						
					} 
					catch (IBException e3) 
					{
						// Blocked 처리				
						logger.error("IBException occurred when enqueing SMSMT CLIENT, {}", e3.getMessage());
						// A rejected recipient is marked "3" with its code. A failure of this
						// update escapes to the outer handlers and rolls back the batch.
						updateSmt(cstmtUp, "D", clientMsgKey, mtSeq, "3", e3.getCode());
						cntFail++;
					}
					catch (Exception e4) 
					{
						// Any other error fails just this recipient with code E999.
						logger.error("Exception occurred when enqueing SMSMT CLIENT", e4);
						updateSmt(cstmtUp, "D", clientMsgKey, mtSeq, "3", "E999");
						cntFail++;
					}					
	
				}

					
				// The queue put and the commit of this pass's detail updates happen together, once
				// per pass with at least one success.
				if (cntSuccess > 0) {
					byte buf[] = pMtSmsReq.encodePacket(AtaController.auCryptoMethod);
					queue.putToTail(buf, buf.length);
					
					logger.info("SMT QUE[GROUP]: {}/{}",
							cntSuccess,
							clientMsgKey);
					
					// The commit also covers the failed recipients' updates from this pass.
					conn.commit();
				}
				else if (cntFail < 1) {
					// 디테일 테이블에 데이터가 없거나, 조건에 부합하지 않음
					break;
				}

				// The returned count is the number of detail rows handled, successful or failed.
				cntEnque += (cntSuccess + cntFail);
			}
			if (cntEnque == 0)
				logger.info("SMT[GROUP]: {} / client is empty.", clientMsgKey);

			// The master is marked done only if no shutdown interrupted the passes.
			if (!ATA.isShutdown) {
				// 동보 결과를 삽입 처리
				updateSmt(cstmtUp, "M", clientMsgKey, 0, "2", "");
				conn.commit();
			}
		}
		catch (IBException e5) 
		{
			// The rollback reaches only work not yet committed by earlier passes.
			try { conn.rollback(); } catch (Exception ee) { }
			throw e5;
		}
		catch (SQLException e6) 
		{						
			try { conn.rollback(); } catch (Exception ee) { }
			throw new SysException(e6);
		} 
		catch (Exception e7) 
		{				
			try { conn.rollback(); } catch (Exception ee) { }
			throw new IBException(e7);
		} 
		finally
		{
			try { rsDetail.close(); } catch (Exception e) { }
			try { cstmt.close(); } catch (Exception e) { }
			try { cstmtUp.close(); } catch (Exception e) { }
		}
		
		return cntEnque;
	}
}
