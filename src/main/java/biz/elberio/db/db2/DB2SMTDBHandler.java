/*
 * Reads and updates the SMS MT tables on DB2 by calling stored procedures whose names are built
 * from cfDbSpPrefix plus a configured procedure name. Setup calls check privileges, create the
 * common and SMT tables, load SMS and URL ban rows into the shared IBBlockDB, and record the
 * product version. selectSmtTable fetches pending master rows and sends each one either to
 * selectSmtTran or, for broadcast rows, to selectSmtClient. Each accepted message is encoded as an
 * IBPduMtSmsReq, put on the caller's queue and marked through the update procedure. All of this
 * shares one connection `conn` with auto-commit off, plus the inherited refObj, blockFacade,
 * dupChecker and tpsController.
 */
package biz.elberio.db.db2;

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
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Every procedure call is built as " call " + cfDbSpPrefix + name + parameter list. For example,
 * with prefix "SP_" and name "SMT_SELECT" the text is " call SP_SMT_SELECT(?, ?, ?, ?, ?) ".
 */
public class DB2SMTDBHandler extends SMTDBHandler {

    public DB2SMTDBHandler() {
	}
	/**
	 * dbIndex is stored by the parent class and later sent as the emma tag and to the
	 * after-enqueue callback.
	 */
	public DB2SMTDBHandler(int dbIndex) {
        super(dbIndex);
    }

    @Override
    public void init() throws IBException {
        super.init();
	}
	
	@Override
	public boolean testDBPrivileges() throws IBException
	{
		CallableStatement cstmt = null;
		
		// A null or empty procedure name means no privilege check is configured, so the method
		// reports success without checking the connection.
		if(cfSpCommonCheckPriv == null || cfSpCommonCheckPriv.length()<=0) return true;
		
		String strQuery =  (new StringBuilder())
                .append(" call ")
                .append(cfDbSpPrefix)
                .append(cfSpCommonCheckPriv)
                .append("() ").toString();
		
		if(isConnected() == false)
            throw new DBException("DB Connection is not available.");
		
		try{
			// Auto-commit is turned off so the call is committed explicitly. On failure the call
			// is rolled back, and the error is rethrown as SysException for SQL errors or as
			// IBException for anything else.
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
			return true;
		}catch(java.sql.SQLException e){
			try {
				conn.rollback();
			} catch (Exception err) {
			}
			throw new SysException(e);
		}catch(Exception e){
			try {
				conn.rollback();
			} catch (Exception err) {
			}
			throw new IBException(e);
		}finally{
			try {
				// cstmt is still null if the failure came before prepareCall; the empty catch
				// absorbs the exception from closing it.
				cstmt.close();
			} catch (Exception err) {
			}
		}
	}

	@Override
	public boolean createCommonTable() throws IBException
	{
		CallableStatement cstmt = null;
		
		// As with the privilege check, an unconfigured create procedure counts as success and the
		// DB is not touched.
		if(cfSpCommonCreate == null || cfSpCommonCreate.length()<=0) return true;
		
		String strQuery =  (new StringBuilder())
                .append(" call ")
                .append(cfDbSpPrefix)
                .append(cfSpCommonCreate)
                .append("( ) ").toString();
		
		if(isConnected() == false)
			throw new DBException("DB Connection is not available.");
		
		try{
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.execute();
			conn.commit();
			return true;
		}catch(java.sql.SQLException e){
			try {
				conn.rollback();
			} catch (Exception err) {
			}
			throw new SysException(e);
		}catch(Exception e){
			try {
				conn.rollback();
			} catch (Exception err) {
			}
			throw new IBException(e);
		}finally{
			try {
				cstmt.close();
			} catch (Exception err) {
			}
		}
	}

	@Override
	public boolean createSmtTable() throws IBException
	{
		CallableStatement cstmt = null;
		
		// This method has no empty-name shortcut, so once connected the SMT create procedure is
		// always called.
		String strQuery =  (new StringBuilder())
                .append(" call ")
                .append(cfDbSpPrefix)
                .append(cfSpSmtCreate)
                .append("()  ").toString();
		
		if(isConnected() == false)
			throw new DBException("DB Connection is not available.");
		
		try{
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.execute();
			conn.commit();
			return true;
		}catch(java.sql.SQLException e){
			try {
				conn.rollback();
			} catch (Exception err) {
			}
			throw new SysException(e);
		}catch(Exception e){
			try {
				conn.rollback();
			} catch (Exception err) {
			}
			throw new IBException(e);
		}finally{
			try {
				cstmt.close();
			} catch (Exception err) {
			}
		}
	}	

	@Override
    public int selectBanList() throws IBException {

		// With no ban-list procedure configured, no blocks are loaded and the count is 0.
		if(cfSpCommonBanlist == null || cfSpCommonBanlist.length()<=0) return 0;
		
		CallableStatement cstmt = null;
    	ResultSet rs = null;
    	int count = 0;
    	String  banType = null;

    	if (!isConnected())
    		throw new DBException("DB Connection is not available.");

		// The single parameter picks which list the procedure returns. The same statement is
		// executed twice, first with "0" and then with "1".
		String strQuery =  (new StringBuilder())
                .append(" call ")
                .append(cfDbSpPrefix)
                .append(cfSpCommonBanlist)
                .append("( ? )  ").toString();

    	try
    	{
    		cstmt = conn.prepareCall(strQuery);
	  		
	  		// SMS ban list
	  		cstmt.setString(1, "0");
	  		cstmt.execute();
	  		rs = cstmt.getResultSet();
	  		// Rows are added to the shared block store returned by the factory, not to state held
	  		// by this handler.
	  		IBBlockDB blockDB = IBBlockDBFactory.getInstance();
	  		
	  		if(rs != null)
	  		{
	  			while(rs.next()) {
		  			banType = rs.getString("ban_type");
		  			// Type "C" rows go to the callback block set and type "T" rows go to the
		  			// message block set. "R" rows and any other type are not added but are still
		  			// counted. For example, SMS rows C,T,R plus URL rows T,C return 5 while adding
		  			// 4 entries.
		  			if (!banType.equals("R") && banType.equals("C"))
		  					blockDB.addSmtCbBlock(rs.getString("content"), rs.getString("send_yn"));
		  			else if (!banType.equals("R") && banType.equals("T"))
		  					blockDB.addSmtMsgBlock(rs.getString("content"), rs.getString("send_yn"));
		  			count++;
		  		}
            	rs.close();
	  		}

        	// URL ban list
	  		cstmt.clearParameters();
	  		cstmt.setString(1, "1");
    		cstmt.execute();
    		rs = cstmt.getResultSet();       		
            if(rs != null)
    		{
	    		while(rs.next()) {
	    			banType = rs.getString("ban_type");
	    			if (!banType.equals("R") && banType.equals("C"))
	    				blockDB.addUrlCbBlock(rs.getString("content"), rs.getString("send_yn"));
	    			else if (!banType.equals("R") && banType.equals("T"))
	    				blockDB.addUrlMsgBlock(rs.getString("content"), rs.getString("send_yn"));
	    			count++;
	  			}
            	// The normal exit is here, after both passes. The return at the end of the method
            	// is reached only when the URL call yields no result set.
            	return count;
            }
    	} catch(SQLException e) {
    		throw new SysException(e);
    	} finally {
    		try {rs.close();} catch (Exception e2) {}
    		try {cstmt.close();} catch (Exception e2) {}
    	}
    	return count;
    }

	@Override
    public boolean selectDbInfo() throws IBException
	{
		DatabaseMetaData dbmd = null;
		
		if(isConnected() == false)
			throw new DBException("DB Connection is not available.");
		
		try {
			// dbVersion is filled from the JDBC driver's product version string; any SQL error is
			// rethrown as SysException.
			dbmd = conn.getMetaData();
			dbVersion = dbmd.getDatabaseProductVersion();
				
		}catch (SQLException e){
			throw new SysException(e);
		}
		return true;
	}
    /**
     * Binds the seven parameters of the update procedure and runs it without committing. Callers
     * commit or roll back, so the status change lands together with the enqueue it belongs to.
     * tableDivi "M" targets the master row with mtSeq 0, and "D" targets one detail row.
     */
    private boolean updateSmt(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode) 
    throws SQLException
    {
    	cstmt.setString(1, tableDivi); //ONLY_M_TABLE, MASTER=M, DETAIL=D
		cstmt.setString(2, "N"); //MT_CALLBACK_YN, 발송후 콜백여부(NO=N, YES=Y)
		cstmt.setString(3, mtPr);
		cstmt.setInt(4, mtSeq);
		cstmt.setString(5, msgStatus);
		cstmt.setString(6, reportCode);
		// The seventh parameter is always bound to an empty string by this handler.
		cstmt.setString(7, "");
		cstmt.executeUpdate();
		return true;
    }
    @Override
    public int selectSmtTable(IBFlexNIOQue queue, boolean useSmsMt, boolean useUrlMt, String priority, String ataId) throws IBException {

    	CallableStatement cstmt = null;
    	CallableStatement cstmtUp = null;
    	ResultSet rset = null; 
    	String strQuery = null;
    	int enqueCnt = 0;
	    String inServiceType = null;
	    String broadCastYn = null;
	    String serviceType = null;

    	if(!isConnected())
    		throw new DBException("DB connection is not available.");
    	
    	// checkRuntime refreshes isWorkingTime. Outside working time nothing is fetched unless
    	// cfOvertimeFail is set; in that case rows are fetched and each one then fails with E919
    	// in the per-row methods.
    	if(cfRuntimeCheck) {
    		checkRuntime();
    		if(!this.isWorkingTime && !cfOvertimeFail)
    			return 0;
    	}

		// TPS state is refreshed once per batch, before any rows are fetched.
		if(tpsController.useTps())
			tpsController.checkRuntime();

        try {
        	conn.setAutoCommit(false);
        	inServiceType = getServiceType(useSmsMt, useUrlMt);

            strQuery =  (new StringBuilder())
                            .append(" call ")
                            .append(cfDbSpPrefix)
                            .append(cfSpSmtTranSelect)
                            .append("(?, ?, ?, ?, ?) ")
                            .toString();
            cstmt = conn.prepareCall(strQuery);
            // The bound values are the service type derived from the two MT flags, the priority,
            // cfTTL, ataId and cfDbBanCheck, in the order the select procedure expects.
            cstmt.setString(1, inServiceType);
            cstmt.setString(2, priority);
            cstmt.setInt(3, cfTTL);
            cstmt.setString(4, ataId);
            
			cstmt.setString(5, cfDbBanCheck);

            cstmt.execute();

            rset = cstmt.getResultSet();

            String sqlUpdate = (new StringBuilder())
                    .append(" call ")
                    .append(cfDbSpPrefix)
                    .append(cfSpSmtUpdate)
                    .append("(?, ?, ?, ?, ?, ?, ?) ").toString();
    		// One update statement is prepared here and used by selectSmtTran for every
    		// non-broadcast row. selectSmtClient prepares its own.
    		cstmtUp = conn.prepareCall(sqlUpdate);

	    	// The loop stops at the end of the rows or when shutdown is flagged. Work left
	    	// uncommitted by the row methods is committed once after the loop.
	    	while(rset.next() && !ATA.isShutdown) {
				broadCastYn = StringUtil.nvl(rset.getString("broadcast_yn"));
				serviceType = StringUtil.nvl(rset.getString("service_type"));

				// Only "N" takes the single-recipient path; any other value is handled as a
				// broadcast master with detail rows.
				if(broadCastYn.equals("N")) {
					// selectSmtTran returns 1 for each row that it either queues or marks failed,
					// so enqueCnt counts rows handled, not only rows sent.
					enqueCnt = enqueCnt + selectSmtTran(queue, rset, cstmtUp);
				} else {
					enqueCnt = enqueCnt + selectSmtClient(queue, rset, serviceType);
				}
	    	}

	    	conn.commit();
        } catch(IBException e) {
    		try {conn.rollback();} catch (Exception e2) {}
    		throw e;
    	} catch(SQLException e) {
    		try {conn.rollback();} catch (Exception e2) {}
    		// These two driver error codes are logged at debug level and not rethrown. The method
    		// then returns the count of rows handled before the error; rows already committed by
    		// the row methods stay committed.
    		if(e.getErrorCode() == -4470 || e.getErrorCode() == -99999) {
    			logger.debug("errorcode={}, sqlstat={}", 
    					e.getErrorCode(), e.getSQLState());
    		} else {
    			logger.error("errorcode={}, sqlstat={}", 
    					e.getErrorCode(), e.getSQLState());
    			throw new SysException(e.getMessage(), e);
    		}

    	} catch (Exception e2) {
    		try {conn.rollback();} catch (Exception e) {}
    		throw new IBException(e2);
    	} finally {
    		try {rset.close();} catch (Exception e) {}
    		try {cstmt.close();} catch (Exception e) {}
    		try {cstmtUp.close();} catch (Exception e) {}
    	}

    	return enqueCnt;
	}

	//전체 발송일 경우. 브로드 캐스팅이 아닐 경우.
	public int selectSmtTran(IBFlexNIOQue queue, ResultSet rset,
                             CallableStatement cstmtUp) throws IBException {

		IBPduMtSmsReq pMtSmsReq = null;
		IBPduRecipientInfo pRecipientInfo = null;

		int enqueCnt = 0;

		String recipientNum = null;
		String clientMsgKey = null;
		String callback     = null;
		String content      = null;
		String serviceType  = null;
		String sendYn       = null;
        String pduCharset   = null;
		Timestamp dateClientReq = null;
		int ttl = 0;
		
		try {
			// Handles one master row that has a single recipient. Success and failure are each
			// committed here, so the row's outcome survives a later rollback in the batch.
			conn.setAutoCommit(false);

			clientMsgKey = rset.getString("mt_pr");
			
			recipientNum = StringUtil.nvl(rset.getString("recipient_num"));

			callback     = StringUtil.nvl(rset.getString("callback"));
			content      = StringUtil.nvlNoTrim(rset.getString("content"));
			serviceType = StringUtil.nvl(rset.getString("service_type"));
			sendYn     = rset.getString("send_yn");
			dateClientReq = rset.getTimestamp("date_client_req");
            pduCharset = pickEncoding(rset.getString("charset"));
			ttl = rset.getInt("ttl");
			// A non-positive per-row TTL falls back to the configured one. For example, ttl 0 with
			// cfTTL 86400 gives 86400.
			if(ttl <= 0) ttl = cfTTL;
            //분배시스템에서의 변경치 컨버팅.
			refObj.setData(recipientNum, callback, content);

			// With the MT transform callback on, recipient, callback and content are replaced by
			// the transformed values before any checks run. A failed transform ends the row with
			// code E918.
			if(callbackManager.getUseMttCallback()) {
				refObj.setData(recipientNum, callback, content);
				boolean callRet = mttCallback.doSmtTransform(refObj);
				if(!callRet)
					throw new SysException("E918", "mt data transform fail: " + clientMsgKey);

				recipientNum = refObj.getRecipientNum();
				callback     = refObj.getCallback();
				content = refObj.getContent();
			}

			//적용
			blockFacade.setServiceType(serviceType);

			//스팸 패턴 블럭을 함께 검사 한다.
			blockFacade.checkSpamSmt(recipientNum, callback, content, sendYn);

	    	if (dupChecker.checkDo() == true) {
	    		dupChecker.checkDupMsg(recipientNum, content);
	        }

			// isWorkingTime was refreshed by selectSmtTable, and this is where the overtime case
			// ends each row with code E919.
			if(cfRuntimeCheck && !isWorkingTime) {
				throw new SysException("E919", "BLOCK RUNTIME CK=" + clientMsgKey);
			}

			//정상메세지 Enquing Routine
			pMtSmsReq = new IBPduMtSmsReq();
			pRecipientInfo = new IBPduRecipientInfo(pduCharset);
			// The recipient part comes from the current row plus refObj. The true flag here,
			// versus false with explicit change words in the broadcast path, selects the
			// single-recipient form.
			pRecipientInfo.makePacket(rset, refObj	, cfDbEncodingYn, true);
			pMtSmsReq.addRecipient(pRecipientInfo);

			pMtSmsReq.setEmmaTag(Integer.toString(dbIndex));
			pMtSmsReq.makePacket(rset, refObj, cfDbEncodingYn, ttl, pduCharset);

			// Status "2" is written before encoding and enqueueing, and it is committed only after
			// the enqueue. If encoding or putToTail throws, the generic catch rolls the update
			// back.
			updateSmt(cstmtUp, "M", clientMsgKey, 0, "2", "");
			byte[] buf = pMtSmsReq.encodePacket(AtaController.auCryptoMethod);
			queue.putToTail(buf, buf.length);
			logger.info("SMT QUE: {}/0/{}/{}/{}", clientMsgKey, hidePersonalInfoWithStar(recipientNum), hidePersonalInfo(callback), dateClientReq);

			conn.commit();

	    	// The message is recorded as recent only after its commit, so a failed row does not
	    	// block a later identical message.
	    	if (dupChecker.checkDo() == true)
	  			dupChecker.putRecentMsg(recipientNum, content);

			if(tpsController.useTps())
				tpsController.execute();

			// Callback errors are only logged, because the message is already queued and
			// committed.
			try {
				if(callbackManager.getUseSmtCallback())
					smtCallback.doAfterEnque(dbIndex, clientMsgKey, 0, serviceType, recipientNum, callback, content);
			} catch(Exception e3) {
				logger.error("Exception occurred when processing SMSMT tran callback doAfterEnque()", e3);
			}

		} catch(IBException e2) {
			// On an IBException the row is marked "3" with the exception's code and committed, and
			// the method returns normally so the batch moves on to the next row.
			logger.error("IBException occurred when enqueing SMSMT TRAN, {}", e2.getMessage());
			try {
				updateSmt(cstmtUp, "M", clientMsgKey, 0, "3", e2.getCode());
				conn.commit();
			} catch (Exception se) {
				try {conn.rollback();} catch (Exception e) {}
			}
		} catch(SQLException e) {
    		// SQL errors roll back the uncommitted work and propagate, which ends the whole
    		// selectSmtTable batch.
    		try {conn.rollback();} catch (Exception e2) {}
    		throw new SysException(e);
    	} catch (Exception e2) {
    		try {conn.rollback();} catch (Exception e) {}
    		throw new IBException(e2);
    	} finally {
    		// This always runs, so a normal return is always 1 whether the row was queued or
    		// marked failed.
    		enqueCnt++;
    	}
		return enqueCnt;
	}

	//전송 마스터가 브로드 케스팅일 경우.
	private int selectSmtClient(IBFlexNIOQue queue, ResultSet rsMaster, String serviceType)  throws IBException {

        CallableStatement cstmt = null;
        CallableStatement cstmtUp = null;
        ResultSet rsDetail = null;  //broadcast_yn = "Y" 일때 사용.

        String sqlSelect = null;
        String sqlUpdate = null;
        IBPduMtSmsReq pMtSmsReq = null;
        IBPduRecipientInfo pRecipientInfo = null;

        int cntEnque = 0;
        int cntSuccess = 0;
        int cntFail = 0;

        int mtSeq = 0;

    	String recipientNum = null;
        String clientMsgKey = null;
		String callback     = null;
		String sendYn     	= null;
		String content      = null;
        String pduCharset   = null;
		Timestamp dateClientReq = null;

        int ttl = 0;
        // This list is cleared and refilled for each detail row, unless the transform callback
        // replaces it with its own list.
        List<String> changeWords = new ArrayList<String>();

        if(!isConnected())
    		throw new DBException("DB connection is not available.");

        try {
        	conn.setAutoCommit(false);
        	sqlUpdate =  (new StringBuilder())
                            .append(" call ")
                            .append(cfDbSpPrefix)
                            .append(cfSpSmtUpdate)
                            .append("(?, ?, ?, ?, ?, ?, ?) ")
                            .toString();
    		cstmtUp = conn.prepareCall(sqlUpdate);

			// Callback, content, charset and TTL come from the master row once and are shared by
			// every detail recipient.
			callback     = StringUtil.nvl(rsMaster.getString("callback"));
			content      = StringUtil.nvlNoTrim(rsMaster.getString("content"));
			dateClientReq = rsMaster.getTimestamp("date_client_req");
            pduCharset   = pickEncoding(rsMaster.getString("charset"));
			ttl = rsMaster.getInt("ttl");
			if(ttl <= 0) ttl = cfTTL;

            //분배시스템에서의 변경치 컨버팅.
            refObj.setData(recipientNum, callback, content);

            // The master's callback and content are transformed with no recipient. On failure the
            // master is marked "3" with E918 and committed before the exception is thrown.
            if(callbackManager.getUseMttCallback()) {
				refObj.setData(null, callback, content);
				boolean callRet = mttCallback.doSmtTransform(refObj);
				if(!callRet) {
					clientMsgKey = rsMaster.getString("mt_pr");
					updateSmt(cstmtUp, "M", clientMsgKey, 0, "3", "E918");
					conn.commit();
					throw new SysException("E918", "mt data transform fail: " + clientMsgKey);
				}

				callback     = refObj.getCallback();
				content = refObj.getContent();
			}

        	try {
				//Master
				pMtSmsReq = new IBPduMtSmsReq();
				// Builds the shared master packet. If it fails, the master is marked failed,
				// committed, and the exception is rethrown to the outer handler.
				clientMsgKey = rsMaster.getString("mt_pr");
	            pMtSmsReq.setEmmaTag(Integer.toString(dbIndex));
				pMtSmsReq.makePacket(rsMaster, refObj, cfDbEncodingYn, ttl, pduCharset);
			} catch(IBException e) {
				logger.error("IBException occurred when enqueing SMSMT CLIENT.", e);
				updateSmt(cstmtUp, "M", clientMsgKey, 0, "3", e.getCode());
				conn.commit();
				throw e;
			}

            sqlSelect =  (new StringBuilder())
                    .append(" call ")
                    .append(cfDbSpPrefix)
                    .append(cfSpSmtClientSelect)
                    .append("(?, ?, ?) ")
                    .toString();
    		// Each pass of the outer loop reruns the detail call with the same master key. The
    		// loop ends on shutdown or when a pass returns no rows at all.
    		cstmt = conn.prepareCall(sqlSelect);
    		
    		
    		while (true) {
    			if(ATA.isShutdown) break;

	    		cntSuccess = 0;
	    		cntFail = 0;
	    		// Recipients from the previous pass are removed, so each queued packet carries
	    		// only the current pass's successes.
	    		pMtSmsReq.clearRecipient();

	    		conn.setAutoCommit(false);

	    		if(rsDetail != null) {
	    			try {rsDetail.close();rsDetail = null;} catch (Exception e) {}
	    		}

	    		cstmt.clearParameters();

	    		cstmt.setString(1, rsMaster.getString("mt_pr"));
	    		cstmt.setString(2, serviceType);

				cstmt.setString(3, cfDbBanCheck);
				
	    		cstmt.execute();
	    		rsDetail = cstmt.getResultSet();

        		while(rsDetail.next() && !ATA.isShutdown) {
        			recipientNum = StringUtil.nvl(rsDetail.getString("recipient_num"));
        			sendYn       = rsDetail.getString("send_yn");
        			mtSeq        = rsDetail.getInt("mt_seq");
        			changeWords.clear();

	            	try {

		            	//1) RECIPIENT_INFO : 1 ~ 5
		                 //validation Check
		                 int cntNull = 0;
		            	// Reads change_word1 to change_word5. Empty values become a single space,
		            	// and reserved words cause E922. For example, "A" followed by four nulls
		            	// gives ["A"," "," "," "," "]. cntNull counts only true nulls, so five
		            	// empty strings still send five spaces.
		            	for (int i = 1; i < 6; i++) {
		                     String strChangeWordOrg = rsDetail.getString("change_word" + Integer.toString(i));
		                     if(strChangeWordOrg == null) cntNull++;

		                     String strChangeWord = StringUtil.nvl(strChangeWordOrg);
		                     //변경치 값 x 를 ' '로 변경 및 에러처리.
		                     if(strChangeWord.equals("")) {
		                    	 strChangeWord = " ";
		                     }
		                     else if(limittedChangeWords.contains(strChangeWord)) {
		                    	 throw new SysException("E922", "Insert reserved word of ChangeWord" +
		                    	Integer.toString(i) + " CK=" + clientMsgKey + ", seq=" + mtSeq);
		                     }
		                     changeWords.add(strChangeWord);
	                     }//for

		            	 if(cntNull == 5) changeWords.clear(); //all null 이면 패킷상에서는 전체 null로 보내야 하므로 비움.

                        //분배시스템에서의 변경치 컨버팅.
                        refObj.setData(recipientNum, callback, content, changeWords);

                        // Only the recipient and change words are transformed per detail row;
                        // callback and content stay as the master's transformed values.
                        if(callbackManager.getUseMttCallback()) {
							refObj.setData(recipientNum, null, null, changeWords);
							boolean callRet = mttCallback.doSmtTransform(refObj);
							if(!callRet)
								throw new SysException("E918", "broad mt data transform fail: " + clientMsgKey + "/" + mtSeq);

							recipientNum = refObj.getRecipientNum();
							changeWords  = refObj.getChangeWords();
						}

		            	//spam check - service_type
		            	blockFacade.setServiceType(serviceType);

		            	//스팸 패턴 블럭을 함께 검사 한다.
		            	blockFacade.checkSpamSmt(recipientNum, callback, content, sendYn);

						if(dupChecker.checkDo() == true)
							dupChecker.checkDupMsg(recipientNum, content);

						if(cfRuntimeCheck && !isWorkingTime) {
							throw new SysException("E919", "BLOCK RUNTIME CK=" + clientMsgKey  + ", seq=" + mtSeq);
						}

	                	//정상메세지 Enquing Routine
		                pRecipientInfo = new IBPduRecipientInfo(pduCharset);
						pRecipientInfo.makePacket(rsDetail,refObj, cfDbEncodingYn, false, changeWords);
						pMtSmsReq.addRecipient(pRecipientInfo);

						// The detail row is marked "2" right away, but the commit waits until this
						// pass's packet is queued.
						updateSmt(cstmtUp, "D", clientMsgKey, mtSeq, "2", "");

						logger.info("SMT QUE: {}/{}/{}/{}/{}", clientMsgKey, mtSeq, hidePersonalInfoWithStar(recipientNum), hidePersonalInfo(callback), dateClientReq);

				    	if (dupChecker.checkDo() == true)
				  			dupChecker.putRecentMsg(recipientNum, content);

						if(tpsController.useTps())
							tpsController.execute();

						try {
							if(callbackManager.getUseSmtCallback())
								smtCallback.doAfterEnque(dbIndex, clientMsgKey, rsDetail.getInt("mt_seq"), serviceType, recipientNum, callback, content);
						} catch(Exception e3) {
							logger.error("Exception occurred when processing SMSMT client callback doAfterEnque()", e3);
						}

	                     cntSuccess++;
	            	} catch(IBException e2) {
                         // A failed recipient is marked "3" with the exception's code, or with
                         // E999 for non-IB exceptions, and the pass continues with the next detail
                         // row.
                         logger.error("IBException occurred when enqueing SMSMT CLIENT, {}", e2.getMessage());
                         updateSmt(cstmtUp, "D", clientMsgKey, mtSeq, "3", e2.getCode());
                         cntFail++;
	            	} catch(Exception e2) {
						logger.error("Exception occurred when enqueing SMSMT CLIENT", e2);
						updateSmt(cstmtUp, "D", clientMsgKey, mtSeq, "3", "E999");
						cntFail++;
					}
	    		}//while(rsDetail.next())

	    		// If a pass has any successes, one packet with all of them is encoded, queued and
	    		// committed. A pass with only failures is counted and the loop runs again without
	    		// a commit. An empty pass ends the loop. For example, 3 successes and 1 failure
	    		// send one packet of 3 recipients and add 4 to cntEnque.
	    		if(cntSuccess > 0) { // send message.
					byte[] buf = pMtSmsReq.encodePacket(AtaController.auCryptoMethod);
					queue.putToTail(buf, buf.length);
					logger.info("SMT QUE[GROUP]: {}/{}", cntSuccess, clientMsgKey);
					conn.commit();
					cntEnque = cntEnque +  cntSuccess + cntFail;
	    		} else if(cntFail >= 1) {
	    			cntEnque = cntEnque +  cntSuccess + cntFail;
	    			continue;
	    		}
	    		else break;
	    	}

	    	// A zero count means the first detail pass returned no rows.
	    	if(cntEnque == 0)
	    		logger.info("SMT[GROUP]: {} / client is empty.", clientMsgKey);

			// The master is marked "2" and committed only when not shutting down, so a shutdown
			// leaves the master status as it was before this update.
			if(!ATA.isShutdown) {
				updateSmt(cstmtUp, "M", clientMsgKey, 0, "2", "");
				conn.commit();
			}
	    } catch(IBException e) {
    		try {conn.rollback();} catch (Exception e2) {}
    		throw e;
    	} catch(SQLException e) {
    		try {conn.rollback();} catch (Exception e2) {}
    		// These two driver error codes are logged at debug level and swallowed, as in
    		// selectSmtTable, and the recipients handled so far are returned.
    		if(e.getErrorCode() == -4470 || e.getErrorCode() == -99999) {
    			logger.debug("errorcode={}, sqlstat={}",
    					e.getErrorCode(), e.getSQLState());
    		} else {
    			logger.error("errorcode={}, sqlstat={}",
    					e.getErrorCode(), e.getSQLState());
    			throw new SysException(e.getMessage(), e);
    		}
    	} catch (Exception e2) {
    		try {conn.rollback();} catch (Exception e) {}
    		throw new IBException(e2);
    	} finally {
    		try {rsDetail.close();} catch (Exception e) {}
    		try {cstmt.close();} catch (Exception e) {}
    		try {cstmtUp.close();} catch (Exception e) {}
    	}

    	return cntEnque;
    }
}
