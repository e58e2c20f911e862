/*
 * Implements the Oracle side of a handler that drains a message table into a send queue by calling
 * stored procedures whose package and procedure names come from inherited configuration fields.
 * Setup calls run a configured procedure to check privileges or create tables, load ban rows into
 * the shared block store, and read the database version. selectMmtTable opens a cursor of pending
 * rows, and selectMmtTran handles each row marked as not broadcast: it validates and optionally
 * transforms the row, builds a request PDU with a tag, updates the row's status through a second
 * prepared procedure call, and appends the encoded packet to the queue. Both methods share the
 * inherited connection. init must run before any rows are processed so that the tag maker exists.
 */
package biz.elberio.db.oracle;

import biz.elberio.block.IBBlockDB;
import biz.elberio.block.IBBlockDBFactory;
import biz.elberio.controller.AtaController;
import biz.elberio.db.MMTDBHandler;
import biz.elberio.main.ATA;
import biz.elberio.message.broadcast.DataFromBroadcastTable;
import biz.elberio.message.fileattach.DataFromFileTable;
import biz.elberio.tag.maker.AtaTagMaker;
import biz.elberio.tag.maker.AtaTagMakerImpl;
import biz.elberio.util.StringUtils;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;
import ib.pdu.emma.IBPduMtMmsReq;
import ib.pdu.emma.IBPduRecipientInfo;

import oracle.jdbc.OracleTypes;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.regex.Pattern;

public class OracleMMTDBHandler extends MMTDBHandler {

    /**
     * Set to the service_type of each row read in selectMmtTran, so it holds the value from the
     * last row processed.
     */
    private String				serviceType;
    /**
     * Created in init from the inherited refObj and callbackManager. selectMmtTran uses it to
     * build each request's tag, so it stays null until init runs.
     */
    private AtaTagMaker			ataTagMaker;

    public OracleMMTDBHandler() {
        super();
    }

    public OracleMMTDBHandler(int dbGrpIdx) {
        super(dbGrpIdx);
    }

    /**
     * Runs the parent initialisation first so that refObj and callbackManager are ready before the
     * tag maker is built from them.
     */
    public void init() throws IBException {
        super.init();

        // 태그생성 객체 준비
        ataTagMaker = new AtaTagMakerImpl(refObj, callbackManager);

    }

    /**
     * Runs the configured privilege-check procedure as an anonymous PL/SQL block and returns true.
     * An unset or empty procedure name skips the call and also returns true. With autocommit off,
     * success commits and any failure rolls back; a SQLException is then rethrown as SysException
     * and any other exception as IBException, so the method never returns false.
     */
    public boolean testDBPrivileges() throws IBException {
        if ( cfSpCommonCheckPriv == null || cfSpCommonCheckPriv.length() <= 0) {
            return true;
        }

        //<procedure> ::= begin <package_name& <procedure_name>(); <end>
        CallableStatement cstmt = null;
        // The prefix is joined directly to the package name, then a dot and the procedure name
        // follow; for prefix X_, package PKG and procedure CHK the block reads begin X_PKG.CHK;
        // end; with no arguments.
        String strQuery = " begin " + cfDbSpPrefix + cfPkgCom + "." + cfSpCommonCheckPriv + "; \n " + " end; \n ";

        // Checked before the try, so a missing connection fails with DBException and skips the
        // rollback and close steps.
        if (!isConnected()) { throw new DBException("DB Connection is not available."); }

        try {
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);


            // The timeout is applied only when the flag is exactly Y; any other value leaves the
            // driver default in place.
            if (cfDbQueryTimeoutCheck.equals("Y")) {
            	cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            cstmt.executeUpdate();

            conn.commit();
        } catch (SQLException e) {
            logger.error("SQLException CommonCheckPriv Error", e);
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
            // Close errors are swallowed, including the case where prepareCall failed and the
            // statement is still null.
            try {
                cstmt.close();
            } catch (Exception e) {
            }

        }

        return true;
    }

    /**
     * Follows the same pattern as testDBPrivileges but runs the common table-creation procedure;
     * an empty name skips the call and returns true.
     */
    public boolean createCommonTable() throws IBException {
        if ( cfSpCommonCreate == null || cfSpCommonCreate.length() <= 0) {
            return true;
        }

        CallableStatement cstmt = null;
        String strQuery = " begin " + cfDbSpPrefix + cfPkgCom + "." + cfSpCommonCreate + "; \n " + " end; \n ";

        if (!isConnected()) { throw new DBException("DB Connection is not available."); }

        try {
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);


            if (cfDbQueryTimeoutCheck.equals("Y")) {
            	cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            cstmt.executeUpdate();

            conn.commit();
        } catch (SQLException e) {
            logger.error("SQLException CommonCreate Error", e);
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

        return true;
    }

    /**
     * Follows the same pattern using the MMT package and its creation procedure; an empty name
     * skips the call and returns true.
     */
    public boolean createMmtTable() throws IBException {
        if ( cfSpMmtCreate == null || cfSpMmtCreate.length() <= 0) {
            return true;
        }

        CallableStatement cstmt = null;
        String strQuery = " begin " + cfDbSpPrefix + cfPkgMmt + "." + cfSpMmtCreate + "; \n " + " end; \n ";

        if (!isConnected()) { throw new DBException("DB Connection is not available."); }

        try {
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);


            if (cfDbQueryTimeoutCheck.equals("Y")) {
            	cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            cstmt.executeUpdate();

            conn.commit();
        } catch (SQLException e) {
            logger.error("SQLException MmtCreate Error", e);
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

        return true;
    }

    /**
     * Loads ban rows into the shared block store and returns how many rows were read; an unset
     * procedure name returns 0 without touching the database. The same procedure is called twice,
     * with 2 and then 3 as its second argument, and each call returns a cursor as out parameter 1.
     * Only SQLException is wrapped, as SysException, and no commit or rollback is issued.
     */
    public int selectBanList() throws IBException {
        if ( cfSpCommonBanlist == null || cfSpCommonBanlist.length() <= 0) {
            return 0;
        }

        //<procedure> ::= begin <package_name& <procedure_name>(); <end>
        CallableStatement cstmt = null;
        ResultSet rs = null;
        int count = 0;
        String banType = null;
        String content = null;
        String send_yn = null;

        if (!isConnected()) { throw new DBException("DB Connection is not available."); }

        //FOR MMTCB,MMTMSG
        String strQuery = " begin " + cfDbSpPrefix + cfPkgCom + "." + cfSpCommonBanlist + "(?, ?); \n " + " end; \n ";
        try {
            cstmt = conn.prepareCall(strQuery);
            // The cursor comes back in out parameter 1 and is read with getObject after execute.
            cstmt.registerOutParameter(1, OracleTypes.CURSOR);
            cstmt.setString(2, "2");


            if (cfDbQueryTimeoutCheck.equals("Y")) {
            	cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            cstmt.execute();

            rs = (ResultSet) cstmt.getObject(1);
            // A single block store instance receives the rows of both cursors.
            IBBlockDB blockDB = IBBlockDBFactory.getInstance();
            if (rs != null) {
                while (rs.next()) {
                    banType = rs.getString("ban_type");
                    content = rs.getString("content");
                    send_yn = rs.getString("send_yn");

                    // Rows of type R only add to the count. C rows go to the callback block list
                    // and T rows to the message block list, each with its send_yn flag. Any other
                    // type is counted but not stored.
                    if(banType.equals("R")) {
                        // R: receipent prefix
                        // backward compatible...
                    }
                    else if(banType.equals("C")) {
                        // C: callback block
                        blockDB.addMmtCbBlock(content,send_yn);
                    }
                    else if(banType.equals("T")) {
                        // T: text block
                        blockDB.addMmtMsgBlock(content,send_yn);
                    }

                    // Every row of both cursors is counted, so 4 rows in the first cursor and 3 in
                    // the second give 7, whatever their types.
                    count = count + 1;

                }

                rs.close();
            }

            //FOR LMSCB, LMSMSG
            cstmt.clearParameters();

            // Parameters were cleared just before this, so the out parameter must be registered
            // again before the second call reuses the statement.
            cstmt.registerOutParameter(1, OracleTypes.CURSOR);
            cstmt.setString(2, "3");

            if (cfDbQueryTimeoutCheck.equals("Y")) {
            	cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            cstmt.execute();

            rs = (ResultSet) cstmt.getObject(1);
            if (rs != null) {
                while (rs.next()) {
                    banType = rs.getString("ban_type");
                    content = rs.getString("content");
                    send_yn = rs.getString("send_yn");

                    // Same mapping as the first cursor, except that C and T rows go to the LMS
                    // lists of the block store.
                    if(banType.equals("R")) {
                        // R: receipent prefix
                        // backward compatible...
                    }
                    else if(banType.equals("C")) {
                        // C: callback block
                        blockDB.addLmsCbBlock(content,send_yn);
                    }
                    else if(banType.equals("T")) {
                        // T: text block
                        blockDB.addLmsMsgBlock(content,send_yn);
                    }

                    count = count + 1;

                }

                rs.close();
            }


        } catch (SQLException e) {
            logger.error("SQLException CommonBanlist Error", e);
            throw new SysException(e);
        } finally {
            // The last result set may already have been closed in the try; a second close or a
            // null set is ignored here.
            try {
                rs.close();
            } catch (Exception e) {
            }
            try {
                cstmt.close();
            } catch (Exception e) {
            }
        }
        return count;
    }

    /**
     * Stores the first column of the first row from v$version in the inherited dbVersion field and
     * returns true. It needs read access to that view, and a SQLException becomes SysException.
     */
    public boolean selectDbInfo() throws IBException {
        PreparedStatement	pstmt = null;
        ResultSet  		    rset  = null;

        String sql = " select * from v$version where rownum = 1 ";

        if (!isConnected()) { throw new DBException("DB Connection is not available."); }

        try {

            pstmt = conn.prepareStatement(sql);

            rset = pstmt.executeQuery();

            // rownum = 1 limits the result to one row, so the loop assigns at most once and leaves
            // dbVersion unchanged when no row comes back.
            while (rset.next()) {
                dbVersion = rset.getString(1);
            }

        } catch (SQLException e) {
            throw new SysException(e);
        } finally {
            try {
                rset.close();
            } catch (Exception e) {
            }
            try {
                pstmt.close();
            } catch (Exception e) {
            }

        }
        return true;
    }

    /**
     * Binds the seven parameters of the update procedure prepared in selectMmtTable and executes
     * it without committing, leaving the commit to the caller. It differs from updateMmtAll only
     * in passing N as the second argument, and it always passes an empty string as the seventh.
     */
    protected boolean updateMmt(CallableStatement cstmt, String tableDivi, String mtPr,
    		int tcSeq, String msgStatus, String reportCode) throws SQLException {

        cstmt.setString(1, tableDivi);
        cstmt.setString(2, "N");
        cstmt.setString(3, mtPr);
        cstmt.setInt(4, tcSeq);
        cstmt.setString(5, msgStatus);
        cstmt.setString(6, reportCode);
        cstmt.setString(7, "");

        if (cfDbQueryTimeoutCheck.equals("Y")) {
        	cstmt.setQueryTimeout(cfDbQueryTimeout);
        }

        cstmt.executeUpdate();

        return true;
    }

    /**
     * Binds exactly as updateMmt does, except that the second argument is Y.
     */
    protected boolean updateMmtAll(CallableStatement cstmt, String tableDivi, String mtPr,
    		int tcSeq, String msgStatus, String reportCode) throws SQLException {

        cstmt.setString(1, tableDivi);
        cstmt.setString(2, "Y");
        cstmt.setString(3, mtPr);
        cstmt.setInt(4, tcSeq);
        cstmt.setString(5, msgStatus);
        cstmt.setString(6, reportCode);
        cstmt.setString(7, "");

        if (cfDbQueryTimeoutCheck.equals("Y")) {
        	cstmt.setQueryTimeout(cfDbQueryTimeout);
        }

        cstmt.executeUpdate();

        return true;
    }

    /**
     * Returns null in this handler; no file table is read.
     */
    public List<DataFromFileTable> selectFileTable(String attachFileGroupKey) throws IBException {

        return null;
    }

    // oracle
    public int selectMmtTable(IBFlexNIOQue queue, String priority, String ataId) throws IBException
    {
        // Reads one batch of pending rows for the given priority and ataId and returns the sum of
        // what selectMmtTran reports. It returns 0 early when runtime checking is on, the current
        // time is outside working time and overtime failing is off. With overtime failing on, rows
        // are still read and selectMmtTran raises E919 for each one. Batch transaction handling
        // applies only to a non-empty ataId: autocommit is turned off, the batch commits at the
        // end, and any failure rolls back.
        CallableStatement cstmt   = null;
        CallableStatement cstmtUp = null;
        ResultSet		  rset    = null;

        int	enqueCnt 	= 0;
        String broadCastYn = null;

        if (!isConnected()) { throw new DBException("DB connection is not available."); }

        if (cfRuntimeCheck) {
            checkRuntime();
            if (!isWorkingTime && !cfOvertimeFail) {
                return 0;
            }
        }

        // When TPS control is on, its runtime check runs once per batch here, while its execute
        // step runs once per queued row in selectMmtTran.
        if ( tpsController.useTps() ) {
            tpsController.checkRuntime();
        }

        try {
            if (!(ataId.equals(""))) {
                conn.setAutoCommit(false);
            }

            long beforeTime = System.currentTimeMillis();
            // The select procedure takes the cursor as out parameter 1, followed by the priority,
            // the configured TTL, ataId and the ban-check flag in parameters 2 to 5.
            String strQuery = " begin " + cfDbSpPrefix + cfPkgMmt + "." + cfSpMmtTranSelect + "(?, ?, ?, ?, ?); \n " + " end; \n ";

            cstmt = conn.prepareCall(strQuery);

            cstmt.registerOutParameter(1, OracleTypes.CURSOR);
            cstmt.setString(2, priority);
            cstmt.setInt(3, cfTTL);
            cstmt.setString(4, ataId);
            cstmt.setString(5, cfDbBanCheck);

            if (cfDbQueryTimeoutCheck.equals("Y")) {
            	cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            cstmt.execute();

            rset = (ResultSet)cstmt.getObject(1);

            if(this.cfCheckTime) {
                long afterTime = System.currentTimeMillis();
                long secDiffTime = (afterTime - beforeTime);
                logger.info("##### selectQuery Time => " + secDiffTime + "ms");
            }

            // The update call is prepared once per batch and passed to selectMmtTran for every
            // row, which binds it through updateMmt.
            String sqlUpdate = " begin " + cfDbSpPrefix + cfPkgMmt + "." + cfSpMmtUpdate + "(?, ?, ?, ?, ?, ?, ? ); \n " + " end; \n ";
            cstmtUp = conn.prepareCall(sqlUpdate);


            // The loop stops early when a shutdown is flagged, leaving unread rows for a later
            // batch. Only rows whose broadcast_yn is N are processed; rows with any other value
            // are skipped without a status update.
            while (rset.next() && !ATA.isShutdown) {
            	broadCastYn = StringUtil.nvl(rset.getString("broadcast_yn"));
            	if(broadCastYn.equals("N")){
            		// Adds the value selectMmtTran returns for the row, which is 1 whenever it
            		// returns normally.
            		enqueCnt += this.selectMmtTran(queue, rset, cstmtUp);
            	}
            }

            if(this.cfCheckTime) { logger.info("MMT selectMmtTable " + priority + " Count => " + enqueCnt); }

            if (!(ataId.equals(""))) {
                conn.commit();
            }

        } catch (IBException e) {
            // A rollback is attempted only for a non-empty ataId, where a batch transaction was
            // opened. The original exception is rethrown unchanged.
            if ((ataId != null) && (!ataId.equals(""))) {

                try {
                    conn.rollback();
                } catch (Exception e2) {
                }
            }

            throw e;
        } catch (SQLException e) {
            logger.error("SQLException MmtTranSelect/Update Error", e);

            if ((ataId != null) && (!ataId.equals(""))) {

                try {
                    conn.rollback();
                } catch (Exception e1) {
                }
            }

            // SQL errors are logged, and after the rollback they are wrapped as SysException.
            throw new SysException(e);
        } catch (Exception e) {
            if ((ataId != null) && (!ataId.equals(""))) {

                try {
                    conn.rollback();
                } catch (Exception e1) {
                }
            }

            throw new IBException(e);
        } finally {

            // Each of the three handles is closed in its own try, so one failing close does not
            // skip the others.
            try {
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
     * Returns null in this handler; no broadcast table is read.
     */
    public List<DataFromBroadcastTable> selectBroadcastTable(
        String clientMsgKey, 
        String serviceType, 
        String callback, 
        String content, 
        String sendYn) 
        throws IBException 
    {
        return null;
    }

    /**
     * Turns the current cursor row into a queued request and records the outcome on the row
     * through cstmtUp, using the shared connection with autocommit off. An IBException raised
     * during processing does not propagate: the row is updated to status 3 with the exception's
     * code, and that update is committed. A SQLException or any other exception rolls back and is
     * rethrown wrapped. The count is set to 1 in finally, so every normal return is 1, whether the
     * row was queued, marked failed or handled in fail-back mode.
     */
    public int selectMmtTran(IBFlexNIOQue queue, ResultSet rset, CallableStatement cstmtUp) throws IBException
    {
        IBPduMtMmsReq		    pMtMmsReq       = null;
        IBPduRecipientInfo	    pRecipientInfo  = null;

        int	enqueCnt		= 0;
        String recipientNum	= null;
        String clientMsgKey	= null;
        String callback 	= null;
        String content 		= null;
        String sendYn		= null;
        String pduCharset	= null;
        Timestamp dateClientReq = null;
        int ttl = 0;
        String senderKey = null;
        String templateCode = null;
        String responseMethod = null;
        String msg_type = null;
        String appUserId = null;

        try {
            conn.setAutoCommit(false);

            clientMsgKey  = rset.getString("mt_pr");
            recipientNum  = StringUtils.remove_nvl(rset.getString("recipient_num"));

            // Without the user callback, the recipient must be digits only before anything else
            // happens. With the callback, the check runs after the transform below, because the
            // transform may rewrite the number. The pattern also accepts an empty string.
            if(!callbackManager.getUseMttCallback()) {
            	// 사용자콜백 사용 시에는 변환 후에 수신번호를 검사함
            	 if (!Pattern.matches("^[0-9]*$", recipientNum)) throw new SysException("E931","recipient_num FAIL: " + clientMsgKey);
            }

            callback 	  = StringUtils.remove_nvl(rset.getString("callback"));
            content       = StringUtil.nvlNoTrim(rset.getString("content"));
            serviceType      = StringUtil.nvl(rset.getString("service_type"));
            sendYn         = rset.getString("send_yn");
            dateClientReq = rset.getTimestamp("date_client_req");
            ttl           = rset.getInt("ttl");
            // The value returned by pickEncoding is used as the charset for the recipient info,
            // the tag and the request PDU.
            pduCharset    = pickEncoding(rset.getString("charset"));
            // A zero or negative row TTL falls back to the configured TTL; for example, a row with
            // ttl 0 and a cfTTL of 86400 is sent with 86400.
            if(ttl <= 0)
                ttl = this.cfTTL;
            senderKey = rset.getString("sender_key");
            templateCode = rset.getString("template_code");
            responseMethod = rset.getString("response_method");
            String kko_btn_info = getDataFromDBByColumnName(rset, "kko_btn_info");
            msg_type = getDataFromDBByColumnName(rset, "msg_type");
            appUserId = getDataFromDBByColumnName(rset, "app_user_id");

            // The key, sender key, template code and recipient checks run in this order. The
            // recipient check returns the number to use, which replaces the one read from the row.
            checkClientMsgKey(clientMsgKey);

            checkAndGetSendKey(senderKey);

            checkAndGetTemplateCode(templateCode, msg_type);

            recipientNum = checkAndGetRecipient(recipientNum, appUserId);


            // refObj carries the row data into the transform and into the packet builders below,
            // so it must be set even when the transform is off.
            refObj.setData(recipientNum, callback, content);
            refObj.setUserField01(kko_btn_info);

            // 사용자콜백 적용
            if(callbackManager.getUseMttCallback()) {
                // A false return throws SysException E918. On success, the recipient, callback,
                // content and button info are read back from refObj, and the recipient is trimmed
                // and checked for digits again.
                boolean callRet = mttCallback.doMmtTransform(refObj);
                if (callRet == false) {
                    throw new SysException("E918","mt data transform fail: " + clientMsgKey);
                }
                
                recipientNum = refObj.getRecipientNum();
                callback = refObj.getCallback();
                content = refObj.getContent();
                kko_btn_info = refObj.getUserField01();
                recipientNum = StringUtils.remove_nvl(recipientNum);
                if (!Pattern.matches("^[0-9]*$", recipientNum)) {
                	throw new SysException("E931","recipient_num (" + recipientNum + ") FAIL: " + clientMsgKey);
                }
            }

            // A send_yn of Y only logs the recipient, N throws SysException E917, and null or any
            // other value passes silently.
            if ("Y".equals(sendYn)) {
                logger.info("SPAM DB recipient: {}", recipientNum);
            } else if ("N".equals(sendYn)) {
                throw new SysException("E917","SPAM DB recipient: " + recipientNum);
            }

            // The duplicate check runs before the row is queued, while the recent-message record
            // is added only after a successful commit further down.
            if(this.dupChecker.checkDo() == true) {
                this.dupChecker.checkDupMsg(recipientNum, content);
            }

            // isWorkingTime is set by checkRuntime in selectMmtTable, so with overtime failing
            // enabled, rows read outside working hours throw SysException E919 here.
            if (this.cfRuntimeCheck) {
                if (!isWorkingTime) {
                    throw new SysException("E919","BLOCK RUNTIME CK=" + clientMsgKey);
                }
            }

            pMtMmsReq      = new IBPduMtMmsReq();
            pRecipientInfo = new IBPduRecipientInfo(pduCharset);

            // The recipient info is built from the row and refObj and attached to the request
            // before the tag and the request packet are made.
            pRecipientInfo.makePacket(rset, refObj, cfDbEncodingYn, true);
            pMtMmsReq.addRecipient(pRecipientInfo);

            
            // EMMA-TAG 생성
            
            String ataTag = ataTagMaker.makeAtaTag(rset, this.dbIndex, this.cfResponseTimeout);
            // The tag is built from the row, the database index and the response timeout, and it
            // is set on the request in the row's charset before the request packet itself is made.
            pMtMmsReq.setEmmaTag(ataTag, pduCharset);
            
            // MT-PDU 생성
            pMtMmsReq.makePacket(rset, refObj, cfDbEncodingYn, ttl, pduCharset);

            long beforeTime = System.currentTimeMillis();
            // Normal mode updates the row to status 2 but does not commit until the packet is
            // queued. Fail-back mode updates it to status 3 with FAIL, commits at once, and never
            // queues it.
            if(this.cfFailBackMode == false) {
	            updateMmt(cstmtUp, "M", clientMsgKey, 0, "2", "");
            } else {
	            updateMmt(cstmtUp, "M", clientMsgKey, 0, "3", "FAIL");
	            conn.commit();
	            logger.info("MMT FAIL: {}/{}/{}/{}/{}/{}",
	            		clientMsgKey, hidePersonalInfoWithStar(recipientNum), dateClientReq,
	            			senderKey, templateCode, responseMethod);
	        }

            if(this.cfCheckTime) {
                long afterTime = System.currentTimeMillis();
                long secDiffTime = (afterTime - beforeTime);
                logger.info("^^^^^ UpdateQuery Time => " + secDiffTime + "ms");
            }

            long beforeTime2 = System.currentTimeMillis();
            if(this.cfFailBackMode == false) {
                // The packet is encoded with the controller's crypto method and appended to the
                // queue. If an IBException is thrown here, the handler below overwrites the
                // pending status 2 with status 3 and commits.
                byte[] buf = pMtMmsReq.encodePacket(AtaController.auCryptoMethod);
                queue.putToTail(buf, buf.length);

                if(this.cfCheckTime) {
                    long afterTime2 = System.currentTimeMillis();
                    long secDiffTime2 = (afterTime2 - beforeTime2);
                    logger.info(">>>>> SendQue putToTail Time => " + secDiffTime2 + "ms");
                }


                logger.info("MMT QUE: {}/0/{}/{}/{}/{}/{}/{}",
                		clientMsgKey, hidePersonalInfoWithStar(recipientNum), hidePersonalInfo(callback),
                			dateClientReq, senderKey, templateCode, responseMethod);

                // Committing only after putToTail keeps status 2 from being stored for a row that
                // never reached the queue.
                conn.commit();

                if(this.dupChecker.checkDo() == true) {
                    this.dupChecker.putRecentMsg(recipientNum, content);
                }

                // The TPS execute step runs once for each queued row.
                if ( this.tpsController.useTps() ) {
                    this.tpsController.execute();
                }

                // Errors from the after-enqueue callback are logged and swallowed, because by this
                // point the row is already committed and queued.
                try {
                    if(this.callbackManager.getUseMmtCallback()) {
                        this.mmtCallback.doAfterEnque(this.dbIndex, clientMsgKey, 0, recipientNum, callback, content);
                    }
                } catch(Exception e) {
                    logger.error("Exception occurred when processing MMSMT tran callback doAfterEnque()", e);
                }
            } // if(this.cfFailBackMode == false)

        } catch (IBException e) {
        	logger.error("IBException occurred when enqueing MMSMT TRAN, {}/{} ",
        			e.getMessage(), clientMsgKey);

            try {
            	// The IBException's code becomes the report code. If this update also fails, the
            	// transaction is rolled back instead.
            	updateMmt(cstmtUp, "M", clientMsgKey, 0, "3", e.getCode());
            	conn.commit();
            } catch (Exception se) {
                 try {
                     conn.rollback();
                 } catch (Exception e2) {
                 }
             }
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
       	 // Runs on every exit, but the 1 is returned only on a normal exit; a rethrown exception
       	 // discards it.
       	 enqueCnt = 1;
        }

        return enqueCnt;

    }

}
