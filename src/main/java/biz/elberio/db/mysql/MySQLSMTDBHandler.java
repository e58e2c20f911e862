/*
 * Drives the MySQL side of SMS sending through stored procedures, each called as " call " plus
 * cfDbSpPrefix plus a configured name. Setup calls check privileges, create tables, load ban
 * entries into the IBBlockDB instance and read the server version. selectSmtTable runs the select
 * procedure and hands each row to selectSmtTran or selectSmtClient, depending on broadcast_yn.
 * selectSmtClient reads the recipient rows for one master row. Each path may transform the data
 * through a callback, then runs block, duplicate and runtime checks, builds IBPduMtSmsReq packets
 * and puts the encoded bytes on the queue. Through updateSmt it records status 2, or status 3 with
 * an error code. Most entry points check isConnected first, and commits and rollbacks on the
 * inherited conn decide what each pass persists.
 */
package biz.elberio.db.mysql;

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

/**
 * Relies on state inherited from SMTDBHandler, such as conn, configuration fields, checkers,
 * callbacks and refObj. refObj is a single shared object, so each row overwrites its data before
 * it is used.
 */
public class MySQLSMTDBHandler extends SMTDBHandler {

    public MySQLSMTDBHandler() {
    }

    public MySQLSMTDBHandler(int dbIndex) {
        super(dbIndex);
    }

    @Override
    public void init() throws IBException {
        // Adds nothing to the parent's initialisation.
        super.init();
    }
    
    @Override
    public boolean testDBPrivileges() throws IBException {
        // A null or empty procedure name turns the check off. The method then returns true before
        // the connection test, so it succeeds even when disconnected.
        if (cfSpCommonCheckPriv == null || cfSpCommonCheckPriv.length() <= 0) return true;

        CallableStatement cstmt = null;
        // With prefix "p_" and name "chk", this yields " call p_chk(); ".
        String strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpCommonCheckPriv).append("(); ").toString();

        if (!this.isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            // Auto-commit is switched off so the call runs in an explicit transaction, committed
            // on success and rolled back on failure. JDBC keeps it off afterwards, so later work
            // on conn also needs explicit commits.
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            
            cstmt.executeUpdate();
            
            conn.commit();

        }
        catch (SQLException e) {
            // An SQL error becomes SysException and any other error becomes IBException. A failing
            // rollback is swallowed so that the original cause is what propagates.
            try {conn.rollback();} catch(Exception e1){}
            throw new SysException(e);
        }
        catch (Exception e) {
            try {conn.rollback();} catch(Exception e1){}
            throw new IBException(e);
        }
        finally {
            try {cstmt.close();} catch(Exception e) {}
        }
        
        return true;
    }
    
    @Override
    public boolean createCommonTable() throws IBException {
        // Same rule as the privilege check: with no procedure configured it returns true and does
        // nothing.
        if (cfSpCommonCreate == null || cfSpCommonCreate.length() <= 0) return true;

        CallableStatement cstmt = null;
        String strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpCommonCreate).append("(); ").toString();

        if (!this.isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            
            cstmt.executeUpdate();
            
            conn.commit();

        }
        catch (SQLException e) {
            try {conn.rollback();} catch(Exception e1){}
            throw new SysException(e);
        }
        catch (Exception e) {
            try {conn.rollback();} catch(Exception e1){}
            throw new IBException(e);
        }
        finally {
            try {cstmt.close();} catch(Exception e) {}
        }
        
        return true;
    }

    @Override
    public boolean createSmtTable() throws IBException {
        CallableStatement cstmt = null;
        // The configured name is used as it stands, with no empty-name shortcut as in the two
        // calls above.
        String strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpSmtCreate).append("(); ").toString();
        
        if (!this.isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            
            cstmt.executeUpdate();
            
            conn.commit();
        }
        catch (SQLException e) {
            try {conn.rollback();} catch(Exception e1){}
            throw new SysException(e);
        }
        catch (Exception e) {
            try {conn.rollback();} catch(Exception e1){}
            throw new IBException(e);
        }
        finally {
            try {cstmt.close();} catch(Exception e) {}
        }
        
        return true;
    }
    
    @Override
    public int selectBanList() throws IBException {
        // Returns 0 and loads nothing when no ban-list procedure is configured. Otherwise it
        // returns the number of rows read by both calls together.
        if (cfSpCommonBanlist == null || cfSpCommonBanlist.length() <= 0) return 0;
        
        CallableStatement cstmt = null;
        ResultSet rs = null;
        int count = 0;

        String banType = null;
        String content = null;
        String send_yn = null;

        if (!this.isConnected()) {
            throw new DBException("DB Connection is not available.");
        }
        
        // One prepared call serves both queries; only the message-type parameter changes between
        // them.
        String strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpCommonBanlist).append("( ? ); ").toString();
        
        try {
            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, "0"); //msg_type=0
            cstmt.execute();
            rs = cstmt.getResultSet();

            // Rows are added to the instance returned by the factory. Each add passes the row's
            // content and its send_yn flag.
            IBBlockDB blockDB = IBBlockDBFactory.getInstance();

            if (rs != null) {
                while (rs.next()) {
                    banType = rs.getString("ban_type");
                    content = rs.getString("content");
                    send_yn = rs.getString("send_yn");

                    // Dispatches on ban_type: R rows go into no list, C rows go into the callback
                    // list and T rows into the message-text list. Other types are skipped. A null
                    // ban_type throws NullPointerException, which is not caught here.
                    if (banType.equals("R")) { //Callback group
                        ;
                    }
                    else if (banType.equals("C")) { //Callback
                        blockDB.addSmtCbBlock(content, send_yn);
                    }
                    else if (banType.equals("T")) { //Msg text
                        blockDB.addSmtMsgBlock(content, send_yn);
                    }
                    // Counted whatever the type, so R and unknown rows still raise the total. For
                    // example, 3 type-0 rows and 2 type-1 rows return 5.
                    count++;
                }
                // The first result set is closed here because the variable is reused for the
                // second call; the finally block closes only the latest one.
                rs.close();
            }
            // Type 1 rows fill the URL block lists instead of the SMS lists.
            cstmt.clearParameters();
            cstmt.setString(1, "1"); //msg_type=1 (URL)
            cstmt.execute();
            rs = cstmt.getResultSet();

            if (rs != null) {
                while (rs.next()) {
                    banType = rs.getString("ban_type");
                    content = rs.getString("content");
                    send_yn = rs.getString("send_yn");

                    if (banType.equals("R")) { //Callback group
                        ;
                    }
                    else if (banType.equals("C")) { //Callback
                        blockDB.addUrlCbBlock(content, send_yn);
                    }
                    else if (banType.equals("T")) { //Msg text
                        blockDB.addUrlMsgBlock(content, send_yn);
                    }
                    count++;
                }
            }
        }
        catch (SQLException e) {
            throw new SysException(e);
        }
        finally {
            try {rs.close();} catch(Exception e) {}
            try {cstmt.close();} catch(Exception e) {}
        }

        return count;
    }

    @Override
    public boolean selectDbInfo() throws IBException {
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        String sql = " SELECT version(), current_date ";
        
        if (!this.isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            pstmt = conn.prepareStatement(sql);
            rset = pstmt.executeQuery();

            while (rset.next()) {
                // Each row overwrites dbVersion, so the last row wins. The stored value is "MySQL
                // " followed by whatever version() returns.
                this.dbVersion = new StringBuilder("MySQL ").append(rset.getString(1)).toString();
            }
        }
        catch (SQLException e) {
            throw new SysException(e);
        }
        finally {
            try {rset.close();} catch(Exception e) {}
            try {pstmt.close();} catch(Exception e) {}
        }
        
        // Returns true whenever no exception escapes, even if no row came back and dbVersion is
        // unchanged.
        return true;
    }
    
    /**
     * Update smt table according to the result of enqueing SMS.  
     */
    private boolean updateSmt(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode) throws SQLException {
        // Parameter order follows the update procedure. Callers pass "M" for a tran or master row
        // and "D" for a client detail row. The sequence is 0 for M rows, and the status is "2"
        // after a successful enqueue or "3" with an error code on failure.
        cstmt.setString(1, tableDivi);
        cstmt.setString(2, "N");
        cstmt.setString(3, mtPr);
        cstmt.setInt(4, mtSeq);
        cstmt.setString(5, msgStatus);
        cstmt.setString(6, reportCode);
        cstmt.setString(7, "");
        // Does not commit: the update joins whatever transaction is open on conn, and the caller
        // decides when it becomes durable. Always returns true; failures surface as SQLException.
        cstmt.executeUpdate();
        
        return true;
    }

    /** 
     * Select data from database, send it to DC.
     * @param queue(in=)        pernament queue
     * @return the number of sent messages. 
     */
    @Override
    public int selectSmtTable(IBFlexNIOQue queue, boolean useSmsMt, boolean useUrlMt, String priority, String ataId) throws IBException {
        // The returned count covers rows that were handled, including those marked failed, not
        // just those put on the queue.
        CallableStatement cstmt = null;
        CallableStatement cstmtUp = null;
        
        ResultSet rset = null;
        
        String strQuery = null;
        int enqueCnt = 0;
 
        String inServiceType = null;
        String broadCastYn = null;
        String serviceType = null;

        if (!this.isConnected()) {
            throw new DBException("DB connection is not available.");
        }

        //Check runtime
        if (cfRuntimeCheck) {
            // Outside working hours the method returns 0 without reading, unless cfOvertimeFail is
            // set. When it is set, reading goes on and each row fails its own runtime check with
            // E919, so pending rows are marked failed instead of left waiting.
            this.checkRuntime();
            if (!this.isWorkingTime && !cfOvertimeFail) {
                return 0;
            }
        }
        
        //Check TPS limit
        if (tpsController.useTps()) {
            // Checked once per batch; per-message throttling happens through tpsController.execute
            // in the row handlers.
            tpsController.checkRuntime();
        }

        try {
            conn.setAutoCommit(false);
            
            // The service type passed to the procedure depends on which MT kinds are enabled,
            // through the inherited getServiceType.
            inServiceType = getServiceType(useSmsMt, useUrlMt);
            
            strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpSmtTranSelect).append("(?, ?, ?, ?, ?); ").toString();
            
            cstmt = conn.prepareCall(strQuery);
            // Passes service type, priority, default TTL, this instance's ATA id and the ban-check
            // flag. Which rows come back is up to the procedure.
            cstmt.setString(1, inServiceType);
            cstmt.setString(2, priority);
            cstmt.setInt   (3, cfTTL);
            cstmt.setString(4, ataId);
            cstmt.setString(5, cfDbBanCheck);

            rset = cstmt.executeQuery();
            
            // The update call is prepared once and passed to selectSmtTran, so every single-row
            // update reuses it. selectSmtClient prepares its own.
            String sqlUpdate = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpSmtUpdate).append("(?, ?, ?, ?, ?, ?, ?); ").toString();
            
            cstmtUp = conn.prepareCall(sqlUpdate); //call smt_update(tableDivi, broadcastYN, msgKey, msgSeq, msgStatus, resultCode, contentType);

            // Shutdown is checked between rows. Rows not yet reached are left as they are.
            while (rset.next() && !ATA.isShutdown) {
                broadCastYn = StringUtil.nvl(rset.getString("broadcast_yn"));
                serviceType = StringUtil.nvl(rset.getString("service_type"));
                // Only the exact value "N" takes the single-recipient path. Any other value,
                // including null (which nvl turns into a default), is handled as a group master
                // row.
                if (broadCastYn.equals("N")) { //smt_tran
                    enqueCnt += this.selectSmtTran(queue, rset, cstmtUp);                    
                }
                else { //smt_clienet
                    enqueCnt += this.selectSmtClient(queue, rset, serviceType);
                }
            }
            
            conn.commit();
        }
        catch (IBException e) {
            // IBException from a helper is rethrown unchanged after rollback, so its error code is
            // kept.
            try {conn.rollback();} catch(Exception e1){}
            throw e;
        }
        catch (SQLException e) {
            try {conn.rollback();} catch(Exception e1){}
            // A link failure, detected by a prefix match on the driver's message text, is reported
            // as DBException. This keeps a lost connection apart from other SQL errors, which
            // become SysException.
            if (e.getMessage() != null && e.getMessage().startsWith("Communications link failure due to underlying exception")) {
                throw new DBException(e);
            }
            else {
                throw new SysException(e);
            }
        }
        catch (Exception e) {
            try {conn.rollback();} catch(Exception e1){}
            throw new IBException(e);
        }
        finally {
            try {rset.close();} catch(Exception e) {}
            try {cstmt.close();} catch(Exception e) {}
            try {cstmtUp.close();} catch(Exception e) {}
        }

        return enqueCnt;
    }
    
    /**
     * Handles only the current row of rset and never moves the cursor; the caller's loop advances
     * it.
     */
    public int selectSmtTran(IBFlexNIOQue queue, ResultSet rset, CallableStatement cstmtUp) throws IBException {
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

        try {
            // Keeps this row's status update, enqueue and commit inside one transaction on the
            // shared connection.
            conn.setAutoCommit(false);

            // Get Client message information of SMS.
            clientMsgKey    = rset.getString("mt_pr");
            recipientNum    = StringUtil.nvl(rset.getString("recipient_num"));
            callback        = StringUtil.nvl(rset.getString("callback"));
            content         = StringUtil.nvlNoTrim(rset.getString("content"));
            serviceType     = StringUtil.nvl(rset.getString("service_type"));
            sendYn          = rset.getString("send_yn");
            dateClientReq   = rset.getTimestamp("date_client_req");
            ttl             = rset.getInt("ttl");
            pduCharset      = this.pickEncoding(rset.getString("charset"));
            
            // A row TTL of zero or less falls back to cfTTL; for example, ttl 0 with cfTTL 60
            // sends 60.
            if (ttl <= 0) ttl = cfTTL;
            
            //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
            //+ Begin MSG callback
            //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
            refObj.setData(recipientNum, callback, content);
            
            // When the MTT callback is on, it may rewrite recipient, callback and content through
            // refObj. A false return rejects the row with code E918.
            if (callbackManager.getUseMttCallback()) {
                //set data to callback data object
                refObj.setData(recipientNum, callback, content);
                
                //do something before sending
                boolean callRet = mttCallback.doSmtTransform(refObj);
                if (callRet == false) {
                    throw new SysException("E918", new StringBuilder("mt data transform fail: ").append(clientMsgKey).toString());
                }
                
                //get data from callback data object
                recipientNum = refObj.getRecipientNum();
                callback = refObj.getCallback();
                content = refObj.getContent();

            }
            
            //++++++++++ Block check +++++++++++
            blockFacade.setServiceType(serviceType);
            // Block and duplicate checks reject a row by throwing, which skips packet building and
            // enqueueing below.
            blockFacade.checkSpamSmt(recipientNum, callback, content, sendYn);

            //++++++++++ Duplication check +++++++++++
            if (dupChecker.checkDo()) {
                dupChecker.checkDupMsg(recipientNum, content);
            }            

            //Server DC Runtime check
            if (this.cfRuntimeCheck && !this.isWorkingTime) {
                // isWorkingTime is the flag set by checkRuntime in selectSmtTable, so with
                // cfOvertimeFail set every row is rejected here with E919.
                throw new SysException("E919", new StringBuilder("BLOCK RUNTIME CK=").append(clientMsgKey).toString());
            }
            //+++++++++++++++++++++++++++++++++++++++++++
            //+ End Callback and checker
            //+++++++++++++++++++++++++++++++++++++++++++
            
            // make packet
            pMtSmsReq = new IBPduMtSmsReq();
            pRecipientInfo = new IBPduRecipientInfo(pduCharset);
            
            // Recipient info and message body are both built from the current row and the possibly
            // transformed refObj. This path passes true where the group path passes false.
            pRecipientInfo.makePacket(rset, refObj, cfDbEncodingYn, true);            
            pMtSmsReq.addRecipient(pRecipientInfo);
            pMtSmsReq.setEmmaTag(StringUtil.fillChar(dbIndex, 4, 2, '0'));
            pMtSmsReq.makePacket(rset, refObj, cfDbEncodingYn, ttl, pduCharset); 

            // Update SMT Table
            this.updateSmt(cstmtUp, "M", clientMsgKey, 0, "2", "");

            //-- Enqueing --
            byte[] buf = pMtSmsReq.encodePacket(AtaController.auCryptoMethod);
            // The status-2 update comes before queueing but is committed only after it. If
            // encoding or queueing fails, that update is either rolled back or replaced by status
            // 3 in the same transaction.
            queue.putToTail(buf, buf.length);
            logger.info("SMT QUE: {}/0/{}/{}/{}", clientMsgKey, hidePersonalInfoWithStar(recipientNum), 
                hidePersonalInfo(callback), dateClientReq);

            conn.commit();

            
            // Recent-message history is updated only after the commit, so duplicate detection sees
            // only messages that were actually queued.
            if (dupChecker.checkDo()) {
                dupChecker.putRecentMsg(recipientNum, content);
            }

            if (tpsController.useTps()) {
                tpsController.execute();
            }
            
            // Errors from the after-enqueue callback are logged and swallowed; the message stays
            // committed and queued.
            try {if (callbackManager.getUseSmtCallback()) smtCallback.doAfterEnque(dbIndex, clientMsgKey, 0, serviceType, recipientNum, callback, content);}
            catch(Exception e1) {
                logger.error("Exception occurred when processing SMSMT tran callback doAfterEnque()", e1);
            }
        }
        catch (IBException e) {
            // A rejected row is marked status 3 with the exception's code and committed, and the
            // method returns normally so the outer loop goes on. If marking fails, the transaction
            // is rolled back and that error is dropped.
            logger.error("IBException occurred when enqueing SMSMT TRAN, {}", e.getMessage());

            try {
                this.updateSmt(cstmtUp, "M", clientMsgKey, 0, "3", e.getCode());
                conn.commit();
            } 
            catch (Exception e1) {
                try {conn.rollback();} catch(Exception e2){}
            }
        }
        catch (SQLException e) {
            try {conn.rollback();} catch(Exception e1){} 
            throw new SysException(e);
        }
        catch (Exception e) {
            try {conn.rollback();} catch(Exception e1){}
            throw new IBException(e);
        }
        finally {
            // Runs on every path, so a handled row returns 1 whether it was queued or marked
            // failed. When an exception propagates, the value is never returned.
            enqueCnt++;
        }

        return enqueCnt;
    }

    /**
     * Builds the shared header from the master row, then runs the client-select procedure for the
     * same mt_pr again and again. Each pass adds accepted recipients to the packet and enqueues
     * one packet. Returns the count of detail rows handled, accepted and rejected together.
     */
    private int selectSmtClient(IBFlexNIOQue queue, ResultSet rsMaster, String serviceType) throws IBException {
        CallableStatement cstmt = null;
        CallableStatement cstmtUp = null;
        
        ResultSet rsDetail = null;
        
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
        String callback = null;
        String sendYn = null;
        String content = null;
        String pduCharset = null;
        Timestamp dateClientReq = null;
        int ttl = 0;

        List<String> changeWords = new ArrayList<>();

        if (!this.isConnected()) {
            throw new DBException("DB connection is not available.");
        }

        try {
            conn.setAutoCommit(false);
            
            sqlUpdate = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpSmtUpdate).append("(?, ?, ?, ?, ?, ?, ?); ").toString();
            
            // Prepared here because the caller's update statement is not passed in. It is closed
            // in the finally block.
            cstmtUp = conn.prepareCall(sqlUpdate); //call smt_update(tableDivi, broadcastYN, msgKey, msgSeq, msgStatus, resultCode, contentType);
            
            //+++++++++++++++++++++++++++++++++++++++++++++++
            //+ Begin master callback
            //+++++++++++++++++++++++++++++++++++++++++++++++
            callback = StringUtil.nvl(rsMaster.getString("callback"));
            content = StringUtil.nvlNoTrim(rsMaster.getString("content"));
            dateClientReq = rsMaster.getTimestamp("date_client_req");
            pduCharset = this.pickEncoding(rsMaster.getString("charset"));
            ttl = rsMaster.getInt("ttl");
            if (ttl <= 0) ttl = cfTTL;

            // recipientNum is still null at this point, so only callback and content from the
            // master reach refObj.
            refObj.setData(recipientNum, callback, content);
            
            if (callbackManager.getUseMttCallback()) {
                //set data to callback data object
                refObj.setData(null, callback, content);
                
                //do something before sending
                boolean callRet = mttCallback.doSmtTransform(refObj);
                if (callRet == false) {
                    // The master is marked failed with E918 and committed, and no recipients are processed.
                    clientMsgKey = rsMaster.getString("mt_pr");
                    logger.error("IBException occurred when enqueing SMSMT CLIENT, mt data transform fail: {}", clientMsgKey);
                    this.updateSmt(cstmtUp, "M", clientMsgKey, 0, "3", "E918");
                    conn.commit();
                    // Returns 0 after committing the failure mark, so the caller's count is
                    // unchanged and it moves on to its next row.
                    return cntEnque;
                }
                
                //get data from callback data object
                callback = refObj.getCallback();
                content = refObj.getContent();
            }
            
            
            // If building the header fails, the master is marked failed and committed before the
            // exception is rethrown. The outer handler then rolls back and the caller's batch
            // stops.
            try {
                // Make common pdu header
                pMtSmsReq = new IBPduMtSmsReq();

                // Get Client message information of SMS.
                clientMsgKey = rsMaster.getString("mt_pr");

                // The header is built once and reused on every pass; only its recipient list
                // changes.
                pMtSmsReq.setEmmaTag(StringUtil.fillChar(dbIndex, 4, 2, '0'));
                pMtSmsReq.makePacket(rsMaster, refObj, cfDbEncodingYn, ttl, pduCharset);
            }
            catch (IBException e) {
                logger.error("IBException occurred when enqueing SMSMT CLIENT.", e);

                this.updateSmt(cstmtUp, "M", clientMsgKey, 0, "3", e.getCode());
                
                conn.commit();

                throw e;
            }
            
            sqlSelect = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpSmtClientSelect).append("(?, ?, ?); ").toString();
            
            cstmt = conn.prepareCall(sqlSelect);

            // Each pass re-runs the detail query for the same master. The loop ends when a pass
            // returns no rows at all, or on shutdown.
            while (!ATA.isShutdown) { //Top main loop, fetching 
                cntSuccess = 0;
                cntFail = 0;

                // Recipients from the previous pass are already queued, so they are removed before
                // the new pass.
                pMtSmsReq.clearRecipient();

                conn.setAutoCommit(false);
                
                try {if (rsDetail != null) {rsDetail.close(); rsDetail = null;}} catch (Exception e) {}
                
                cstmt.clearParameters();
                // The master key is re-read from rsMaster on every pass, so the caller must not
                // move that cursor while this method runs.
                cstmt.setString(1, rsMaster.getString("mt_pr"));
                cstmt.setString(2, serviceType);
                cstmt.setString(3, cfDbBanCheck);
    
                rsDetail = cstmt.executeQuery();
    
                while (rsDetail.next() && !ATA.isShutdown) { //Inner loop for SMT_CLIENIT
                    recipientNum    = StringUtil.nvl(rsDetail.getString("recipient_num"));
                    sendYn          = rsDetail.getString("send_yn");
                    mtSeq           = rsDetail.getInt("mt_seq");
                    changeWords.clear();

                    try {                        
                        //Make change word list
                        int cntNull = 0;
                        // Reads change_word1 through change_word5. An empty or null value becomes
                        // one space so positions stay aligned, and a reserved word rejects the row
                        // with E922. For example, only change_word1 "A" gives ["A"," "," "," ","
                        // "] with cntNull 4.
                        for (int i=1; i<6; i++) {
                            String strChangeWordOrg = rsDetail.getString("change_word" + Integer.toString(i));
                            
                            if (strChangeWordOrg == null) cntNull++;
                            String strChangeWord    = StringUtil.nvl(strChangeWordOrg);
                            
                            if (strChangeWord.equals("")) {
                                strChangeWord = " "; //Change Word is unnecessary.
                            }
                            else if (limittedChangeWords.contains(strChangeWord)) {
                                throw new SysException("E922", new StringBuilder("Insert reserved word of ChangeWord").append(Integer.toString(i))
                                .append(" CK=").append(clientMsgKey).append(", seq=").append(mtSeq).toString());
                            }
                            changeWords.add(strChangeWord);
                        }
                        // When all five columns are null the list is emptied, so the row carries
                        // no change words instead of five blanks.
                        if (cntNull == 5) {
                            changeWords.clear();
                        }

                        refObj.setData(recipientNum, callback, content, changeWords);

                        // Only recipient and change words are read back after this transform, so
                        // callback and content stay as they were set for the master.
                        if (callbackManager.getUseMttCallback()) {
                            //set data to callback data object
                            refObj.setData(recipientNum, null, null, changeWords);
                            
                            //do something before sending
                            boolean callRet = mttCallback.doSmtTransform(refObj);
                            if (callRet == false) {
                                throw new SysException("E918", new StringBuilder("broad mt data transform fail: ")
                                    .append(clientMsgKey).append("/").append(mtSeq).toString());
                            }
                            
                            //get data from callback data object
                            recipientNum = refObj.getRecipientNum();
                            changeWords = refObj.getChangeWords();
                        }

                        //++++++++++ Block check +++++++++++
                        blockFacade.setServiceType(serviceType);
                        blockFacade.checkSpamSmt(recipientNum, callback, content, sendYn);

                        //++++++++++ Duplication check +++++++++++
                        if (dupChecker.checkDo()) {
                            dupChecker.checkDupMsg(recipientNum, content);
                        }            

                        //Server DC Runtime check
                        if (this.cfRuntimeCheck && !this.isWorkingTime) {
                            throw new SysException("E919", new StringBuilder("BLOCK RUNTIME CK=").append(clientMsgKey).append(", seq=").append(mtSeq).toString());
                        }

                        //Make DETP
                        pRecipientInfo = new IBPduRecipientInfo(pduCharset);
                        // Built from the detail row with the group flag false and this row's
                        // change words.
                        pRecipientInfo.makePacket(rsDetail, refObj, cfDbEncodingYn, false, changeWords);
                        
                        pMtSmsReq.addRecipient(pRecipientInfo);

                        // Update SMT Table
                        this.updateSmt(cstmtUp, "D", clientMsgKey, mtSeq, "2", "");

                        logger.info("SMT QUE: {}/{}/{}/{}/{}", clientMsgKey, mtSeq, hidePersonalInfoWithStar(recipientNum), hidePersonalInfo(callback), dateClientReq);

                        if (dupChecker.checkDo()) {
                            dupChecker.putRecentMsg(recipientNum, content);
                        }

                        if (tpsController.useTps()) {
                            tpsController.execute();
                        }

                        // Errors from the after-enqueue callback are logged and do not reject the
                        // recipient.
                        try {if (callbackManager.getUseSmtCallback()) smtCallback.doAfterEnque(dbIndex, clientMsgKey, rsDetail.getInt("mt_seq"), serviceType, recipientNum, callback, content);}
                        catch(Exception e1) {
                            logger.error("Exception occurred when processing SMSMT client callback doAfterEnque()", e1);
                        }

                        cntSuccess++;
                    }
                    catch (IBException e) {
                        logger.error("IBException occurred when enqueing SMSMT CLIENT, {}", e.getMessage());

                        // A rejected recipient is marked status 3 in the open transaction, and the
                        // inner loop moves to the next row. The mark becomes durable at the next
                        // commit on this connection.
                        this.updateSmt(cstmtUp, "D", clientMsgKey, mtSeq, "3", e.getCode());

                        cntFail++;
                        
                        continue;
                    }
                    catch (Exception e) {
                        logger.error("Exception occurred when enqueing SMSMT CLIENT", e);

                        // Any non-IB error is recorded with the generic code E999.
                        this.updateSmt(cstmtUp, "D", clientMsgKey, mtSeq, "3", "E999");

                        cntFail++;
                        continue;
                    }
                }
                
                // After each pass, any success enqueues one packet holding all accepted recipients
                // and commits. A pass with no rows ends the loop. A pass with only failures
                // commits nothing and queries again.
                if (cntSuccess > 0) {
                    byte[] buf = pMtSmsReq.encodePacket(AtaController.auCryptoMethod);
                    queue.putToTail(buf, buf.length);
                    logger.info("SMT QUE[GROUP]: {}/{}", cntSuccess, clientMsgKey);

                    conn.commit();
                }
                else if (cntFail < 1) { //No message had been processed. It means that he client is empty.
                    break;
                }
                else { //Error occurred.
                    ;
                }
                
                // For example, a pass of 3 rows with 2 accepted queues one packet of 2 recipients
                // and adds 3. The next pass returns no rows and breaks, so the method returns 3.
                cntEnque += (cntSuccess + cntFail);
            }
 
            if (cntEnque == 0) { //No message had been processed. It means that he client is empty.
                logger.info("SMT[GROUP]: {} / client is empty.", clientMsgKey);
            }
            
            // The master is marked status 2 only when the loop ended without shutdown; an
            // interrupted group keeps its master status.
            if (!ATA.isShutdown) {
                this.updateSmt(cstmtUp, "M", clientMsgKey, 0, "2", "");
                conn.commit();
            }
        }
        catch (IBException e) {
            // Rolls back any uncommitted detail marks before passing the exception on.
            try {conn.rollback();} catch(Exception e1){}            
            throw e;
        }
        catch (SQLException e) {
            try {conn.rollback();} catch(Exception e1){} 
            throw new SysException(e);
        }
        catch (Exception e) {
            try {conn.rollback();} catch(Exception e1){} 
            throw new IBException(e);
        }
        finally {
            try {rsDetail.close();} catch(Exception e) {}
            try {cstmt.close();} catch(Exception e) {}
            try {cstmtUp.close();} catch(Exception e) {}
        }

        return cntEnque;
    }
}
