/*
 * Moves pending SMS send requests from the database into an in-memory send queue. It calls stored
 * procedures through anonymous blocks whose names join a prefix, a package and a procedure taken
 * from the parent handler's configuration fields. selectSmtTable opens a cursor of pending master
 * rows and hands each one to selectSmtTran for a single recipient or to selectSmtClient, which
 * gathers detail rows into group requests. Both mark each row through updateSmt, with status "2"
 * once queued or "3" plus an error code once rejected, and commit on the shared connection. The
 * shared refObj, blockFacade, dupChecker and callback objects carry each row through transform,
 * spam, duplicate and working-time checks before packing.
 */
package biz.elberio.db.tibero;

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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Uses SMTDBHandler for the connection conn, the cf configuration fields and helpers such as
 * isConnected, checkRuntime, pickEncoding and the masking used in log lines, since none of them is
 * declared here.
 */
public class TiberoSMTDBHandler extends SMTDBHandler {

    // public TiberoSMTDBHandler()
    public TiberoSMTDBHandler() {}

    // public TiberoSMTDBHandler(int dbIndex)
    public TiberoSMTDBHandler(int dbIndex) { super(dbIndex); }

    /**
     * Adds nothing to the parent's initialization.
     */
    @Override
    public void init() throws IBException {
        super.init();
    }

    // public boolean testDBPrivileges() : call the configured privilege-check procedure
    @Override
    public boolean testDBPrivileges() throws IBException {

        // An unset or empty procedure name skips the check and returns true, so privilege checking
        // is optional.
        if(cfSpCommonCheckPriv == null || cfSpCommonCheckPriv.length() <= 0) return true;

        CallableStatement cstmt = null;

        // Builds a parameterless block of the form " begin <prefix><package>.<procedure>; end;".
        // No separator is inserted between cfDbSpPrefix and cfPkgCom.
        String strQuery = new StringBuilder(" begin ")
        .append(cfDbSpPrefix).append(cfPkgCom).append(".").append(cfSpCommonCheckPriv)
        .append("; \n ")
        .append(" end; \n ").toString();

        // The connection test comes before any JDBC call, so a lost connection surfaces as
        // DBException rather than as an SQLException.
        if (!isConnected()) throw new DBException("DB Connection is not available.");

        try {
            // Autocommit is switched off so the procedure's work is committed or rolled back as
            // one unit. It is not switched back on, so later calls on conn stay in manual-commit
            // mode.
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);

            cstmt.executeUpdate();

            conn.commit();
        } catch(SQLException e) {
            try { conn.rollback(); } catch(Exception se) { }
            throw new SysException(e);
        } catch(Exception e) {
            try { conn.rollback(); } catch(Exception se) { }
            throw new IBException(e);
        } finally {
            // If prepareCall failed, cstmt is still null, and the exception raised by close is
            // swallowed here.
            try { cstmt.close(); }    catch (Exception e) {}
        }

        // Reached only when the procedure ran and committed. Failures leave by exception, never by
        // returning false.
        return true;

    }

    // public boolean createCommonTable() : create ata-common tables
    @Override
    public boolean createCommonTable() throws IBException {

        // Same optional pattern as the privilege check: with no configured procedure, nothing is
        // run and true is returned.
        if(cfSpCommonCreate == null || cfSpCommonCreate.length() <= 0) return true;

        CallableStatement cstmt = null;

        String strQuery = new StringBuilder(" begin ")
        .append(cfDbSpPrefix).append(cfPkgCom).append(".").append(cfSpCommonCreate)
        .append("; \n ")
        .append(" end; \n ").toString();

        if (!isConnected()) throw new DBException("DB Connection is not available.");

        try {
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);

            cstmt.executeUpdate();

            conn.commit();
        } catch(SQLException e) {
            try { conn.rollback(); } catch(Exception se) { }
            throw new SysException(e);
        } catch(Exception e) {
            try { conn.rollback(); } catch(Exception se) { }
            throw new IBException(e);
        } finally {
            try { cstmt.close(); }    catch (Exception e) {}
        }

        return true;

    }

    // public boolean createSmtTable() throws IBException : call the configured smt create procedure
    @Override
    public boolean createSmtTable() throws IBException {

        // Unlike the two methods above, this one has no guard for an empty cfSpSmtCreate, so the
        // block is always built and executed.
        CallableStatement cstmt = null;

        String strQuery = new StringBuilder(" begin ")
        .append(cfDbSpPrefix).append(cfPkgSmt).append(".").append(cfSpSmtCreate)
        .append("; \n ")
        .append(" end; \n ").toString();

        if (!isConnected()) throw new DBException("DB Connection is not available.");

        try {
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);

            cstmt.executeUpdate();

            conn.commit();
        } catch(SQLException e) {
            try { conn.rollback(); } catch(Exception se) { }
            throw new SysException(e);
        } catch(Exception e) {
            try { conn.rollback(); } catch(Exception se) { }
            throw new IBException(e);
        } finally {
            try { cstmt.close(); }    catch (Exception e) {}
        }

        return true;

    }

    // public int selectBanList() throws IBException : load banlist that is needed to bann text and callback number
    @Override
    public int selectBanList() throws IBException {

        // Returns 0 without touching the database when no ban-list procedure is configured.
        if(cfSpCommonBanlist == null || cfSpCommonBanlist.length() <= 0) return 0;

        CallableStatement cstmt = null;
        ResultSet rs = null;
        int count = 0;

        String banType = null;

        if (!isConnected()) throw new DBException("DB Connection is not available.");

        // The procedure takes a cursor out parameter and a selector string. It is called twice on
        // the same statement, first with "0" and then with "1".
        String strQuery = new StringBuilder(" begin ")
        .append(cfDbSpPrefix).append(cfPkgCom).append(".").append(cfSpCommonBanlist)
        .append("( ?, ?  ); \n ")
        .append(" end; \n ").toString();

        try {

            // Autocommit is not changed here, and nothing is committed or rolled back.
            cstmt = conn.prepareCall(strQuery);

            // cursor out parameter
            cstmt.registerOutParameter(1, -17);
            cstmt.setString(2, "0");

            cstmt.execute();

            // The cursor comes back as the first parameter's object and may be null, in which case
            // that pass adds nothing.
            rs = (ResultSet)cstmt.getObject(1);

            // Entries go into the IBBlockDB instance from the factory: the first pass fills its
            // SMT callback and message lists, and the second fills its URL lists.
            IBBlockDB blockDB = IBBlockDBFactory.getInstance();

            if(rs != null) {
                while(rs.next()) {
                    banType = rs.getString("ban_type");
                    // Rows typed "R" add nothing, and types other than R, C and T are ignored, yet
                    // every row still raises count. "C" rows go to the callback list and "T" rows
                    // to the message list, each with its send_yn value.
                    if(banType.equals("R")) { }
                    else if(banType.equals("C")) {
                        blockDB.addSmtCbBlock(rs.getString("content"), rs.getString("send_yn"));
                    } else if(banType.equals("T")) {
                        blockDB.addSmtMsgBlock(rs.getString("content"), rs.getString("send_yn"));
                    }
                    // For example, a first pass of one R row and two C rows plus a second pass of
                    // two T rows returns 5, although only four entries were added.
                    count++;
                }
                // The first cursor is closed here because rs is reassigned below. The finally
                // block closes only the second cursor.
                rs.close();
            }

            // Parameters are cleared and the out parameter is registered again so the same
            // prepared call can be reused for the second selector.
            cstmt.clearParameters();

            cstmt.registerOutParameter(1, -17);
            cstmt.setString(2, "1");

            cstmt.execute();

            rs = (ResultSet)cstmt.getObject(1);

            if(rs != null) {
                while(rs.next()) {
                    banType = rs.getString("ban_type");
                    if(banType.equals("R")) { }
                    else if(banType.equals("C")) {
                        blockDB.addUrlCbBlock(rs.getString("content"), rs.getString("send_yn"));
                    } else if(banType.equals("T")) {
                        blockDB.addUrlMsgBlock(rs.getString("content"), rs.getString("send_yn"));
                    }
                    count++;
                }
            }

        } catch(SQLException e) {
            // Only SQLException is wrapped, as SysException. Any other exception passes through
            // unchanged after the finally block.
            throw new SysException(e);
        } finally {
            try { rs.close(); }        catch (Exception e) {}
            try { cstmt.close(); }    catch (Exception e) {}
        }

        return count;

    }

    @Override
    public boolean selectDbInfo() throws IBException {
        // Nothing is loaded; the method only reports success.
        return true;
    }

    /**
     * Binds the seven arguments of the configured update procedure and runs it without committing,
     * so the caller's commit or rollback decides whether the status change stands. Callers pass
     * "M" with sequence 0 for a master row or "D" with the detail mt_seq, and status "2" once
     * queued or "3" with an error code once rejected. The second argument is always "N" and the
     * last is always an empty string.
     */
    private boolean updateSmt(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode) throws SQLException {

        cstmt.setString(1, tableDivi);
        cstmt.setString(2, "N");
        cstmt.setString(3, mtPr);
        cstmt.setInt(4, mtSeq);
        cstmt.setString(5, msgStatus);
        cstmt.setString(6, reportCode);
        cstmt.setString(7, "");
        cstmt.executeUpdate();

        return true;

    }

    // public int selectSmtTable(IBFlexNIOQue queue, boolean useSmsMt, boolean useUrlMt, String priority, String ataId) throws IBException
    @Override
    public int selectSmtTable(IBFlexNIOQue queue, boolean useSmsMt, boolean useUrlMt, String priority, String ataId) throws IBException {

        CallableStatement cstmt = null;
        CallableStatement cstmtUp = null;
        ResultSet    rset = null;
        int          enqueCnt = 0;

        String inServiceType = null;

        String broadCastYn = null;
        String serviceType = null;

        // Order matters: the connection is checked first, then working hours, then the TPS
        // controller's own runtime, all before any query.
        if (!isConnected()) throw new DBException("DB connection is not available.");
        // When runtime checking is on and it is outside working time, the method returns 0 without
        // querying unless cfOvertimeFail is set. With that flag set, rows are still read, and each
        // one fails its working-time check with E919 in the per-row methods.
        if(cfRuntimeCheck) {
            checkRuntime();
            if(!isWorkingTime && !cfOvertimeFail) return 0;
        }
        if(tpsController.useTps()) tpsController.checkRuntime();

        try {
            // A transaction is opened only when ataId is non-empty, and the commit and rollbacks
            // below follow the same test. With an empty ataId, the per-row methods still switch
            // off autocommit and commit on their own.
            if(!ataId.equals("")) conn.setAutoCommit(false);

            inServiceType = getServiceType(useSmsMt, useUrlMt); // set client message type by activation

            String strQuery = new StringBuilder(" begin ")
            .append(cfDbSpPrefix).append(cfPkgSmt).append(".").append(cfSpSmtTranSelect)
            .append("( ?, ?, ?, ?, ?, ? ); \n ")
            .append(" end; \n ").toString();

            cstmt = conn.prepareCall(strQuery);

            // Parameter 1 returns the cursor of pending master rows. The others pass the service
            // type derived from the two flags, the priority, the default TTL, ataId and the
            // ban-check flag.
            cstmt.registerOutParameter(1, -17);
            cstmt.setString(2, inServiceType);
            cstmt.setString(3, priority);
            cstmt.setInt(4, cfTTL);
            cstmt.setString(5, ataId);
            cstmt.setString(6, cfDbBanCheck);

            if(logger.isDebugEnabled()) {
                logger.debug("inservicetype: {}", inServiceType);
                logger.debug("PRIORITY: {}", priority);
                logger.debug("cfTTL: {}", cfTTL);
                logger.debug("EMMA_ID: {}", ataId);
                logger.debug("cfDbBanCheck: {}", cfDbBanCheck);
            }

            cstmt.execute();

            rset = (ResultSet)cstmt.getObject(1);
            String sqlUpdate = null;

            // One update statement is prepared for the whole loop and shared by every
            // selectSmtTran call; selectSmtClient prepares its own.
            sqlUpdate = new StringBuilder(" begin ")
            .append(cfDbSpPrefix).append(cfPkgSmt).append(".").append(cfSpSmtUpdate)
            .append("(?, ?, ?, ?, ?, ?, ? ); \n ")
            .append(" end; \n ").toString();

            cstmtUp    = conn.prepareCall(sqlUpdate);

            // The shutdown flag is tested before each row, so a shutdown stops after the current
            // row and leaves the rest unread.
            while(rset.next() && !ATA.isShutdown) {
                broadCastYn = StringUtil.nvl(rset.getString("broadcast_yn"));
                serviceType = StringUtil.nvl(rset.getString("service_type"));

                // A broadcast_yn of "N" takes the single-recipient path, and any other value takes
                // the group path.
                if(broadCastYn.equals("N"))
                    enqueCnt += selectSmtTran(queue, rset, cstmtUp);
                else
                    enqueCnt += selectSmtClient(queue, rset, serviceType);
            }

            if(!ataId.equals("")) conn.commit();
        } catch(IBException e) {
            if(ataId != null && !ataId.equals("")) {
                try { conn.rollback(); } catch(Exception se) { }
            }
            throw e;
        } catch(SQLException e) {
            if(ataId != null && !ataId.equals("")) {
                try { conn.rollback(); } catch(Exception se) { }
            }
            throw new SysException(e);
        } catch(Exception e) {
            if(ataId != null && !ataId.equals("")) {
                try { conn.rollback(); } catch(Exception se) { }
            }
            throw new IBException(e);
        } finally {
            // Each close is separate, so one failure, or a null left by an earlier exception, does
            // not stop the others.
            try { rset.close(); }    catch(Exception e) { }
            try { cstmt.close(); }    catch(Exception e) { }
            try { cstmtUp.close(); }    catch(Exception e) { }
        }

        // The total adds 1 for each single-recipient row and the detail count for each group row,
        // rows marked as rejected included.
        return enqueCnt;

    }

    // public int selectSmtTran(IBFlexNIOQue queue, ResultSet rset, CallableStatement cstmtUp) throws IBException : load daemon-mode client message
    public int selectSmtTran(IBFlexNIOQue queue, ResultSet rset, CallableStatement cstmtUp) throws IBException {

        // Handles one single-recipient master row already positioned in rset. It checks the row,
        // packs a request with one recipient, marks it "2", queues it and commits; an IBException
        // along the way marks it "3" with the exception's code and is not rethrown.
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
            try {
                // Manual commit is forced because this method commits or rolls back per row even
                // when the caller opened no transaction.
                conn.setAutoCommit(false);

                clientMsgKey = rset.getString("mt_pr");
                recipientNum = StringUtil.nvl(rset.getString("recipient_num"));
                callback = StringUtil.nvl(rset.getString("callback"));
                content = StringUtil.nvlNoTrim(rset.getString("content"));
                serviceType = StringUtil.nvl(rset.getString("service_type"));
                sendYn = rset.getString("send_yn");
                dateClientReq = rset.getTimestamp("date_client_req");
                pduCharset = pickEncoding(rset.getString("charset"));

                // A row TTL of zero or below falls back to cfTTL. For example, a row ttl of 0 is
                // sent with cfTTL, while a ttl of 60 is kept.
                ttl = rset.getInt("ttl");
                if(ttl <= 0) ttl = cfTTL;

                // refObj is a shared field, set for every row so that packing reads this row's
                // values even when no transform callback runs.
                refObj.setData(recipientNum, callback, content);
                if(callbackManager.getUseMttCallback()) {                    // execute callback
                    refObj.setData(recipientNum, callback, content);
                    // The transform may rewrite recipient, callback and content; a false result
                    // rejects the row by throwing with code E918.
                    boolean callRet = mttCallback.doSmtTransform(refObj);
                    if(!callRet) throw new SysException("E918", "mt data transform fail: "+clientMsgKey);

                    recipientNum = refObj.getRecipientNum();
                    callback = refObj.getCallback();
                    content = refObj.getContent();
                }

                blockFacade.setServiceType(serviceType);
                // The spam and duplicate checks see the values produced by any transform, not the
                // raw column values.
                blockFacade.checkSpamSmt(recipientNum, callback, content, sendYn);

                if(dupChecker.checkDo()) dupChecker.checkDupMsg(recipientNum, content);

                // if it runs out of office hours
                if(cfRuntimeCheck && !isWorkingTime) 
                    throw new SysException("E919", "BLOCK RUNTIME CK="+clientMsgKey);

                pMtSmsReq = new IBPduMtSmsReq();
                // The recipient entry and the request are both built from the same result-set row
                // and refObj, with no change-word list on this path.
                pRecipientInfo = new IBPduRecipientInfo(pickEncoding(pduCharset));
                pRecipientInfo.makePacket(rset, refObj, cfDbEncodingYn, true);
                pMtSmsReq.addRecipient(pRecipientInfo);                // add a recipient
                // The handler's dbIndex is stored as the request tag and is also passed to the
                // after-enqueue callback.
                pMtSmsReq.setEmmaTag(Integer.toString(dbIndex));
                pMtSmsReq.makePacket(rset, refObj, cfDbEncodingYn, ttl, pickEncoding(pduCharset));

                // The status is set to "2" before encoding and the queue put, inside the same
                // transaction. A failure before the commit therefore either rolls the mark back or
                // overwrites it with "3".
                updateSmt(cstmtUp, "M", clientMsgKey, 0, "2", "");
                
                byte[] buf = pMtSmsReq.encodePacket(AtaController.auCryptoMethod);

                queue.putToTail(buf, buf.length); // smt_queue enque

                logger.info("SMT QUE: {}/0/{}/{}/{}",
                        clientMsgKey, hidePersonalInfoWithStar(recipientNum),
                        hidePersonalInfo(callback), dateClientReq);

                // The commit follows the queue put, so the "2" mark becomes visible only after the
                // message is in the queue.
                conn.commit();

                // The message is remembered for duplicate checks only after the commit, so a
                // rolled-back row is not recorded.
                if(dupChecker.checkDo()) dupChecker.putRecentMsg(recipientNum, content);    // remember message for the duplicate check

                if(tpsController.useTps()) tpsController.execute();

                // execute callback after putting to queue
                try {
                    if(callbackManager.getUseSmtCallback()) {
                        smtCallback.doAfterEnque(dbIndex, clientMsgKey, 0, serviceType, recipientNum, callback, content);
                    }
                } catch(Exception e) {
                    // A callback failure is only logged; the row stays committed as queued.
                    logger.error("Exception occurred when processing SMSMT tran callback doAfterEnque()", e);
                }
            } catch(IBException e) {
                logger.error("IBException occurred when enqueing SMSMT TRAN, {} ", e.getMessage());
                // eq_error process
                try {
                    // The rejection is committed at once. If marking it also fails, the
                    // transaction is rolled back and the row keeps whatever status it had.
                    updateSmt(cstmtUp, "M", clientMsgKey, 0, "3", e.getCode());
                    conn.commit();
                } catch(Exception se) {
                    try { conn.rollback(); } catch(Exception e2) { }
                }
            } catch(SQLException e) {
                try { conn.rollback(); } catch(Exception se) { }
                throw new SysException(e);
            } catch(Exception e) {
                try { conn.rollback(); } catch(Exception se) { }
                throw new IBException(e);
            }
        } finally {
            // Runs on every exit, so a normal return is always 1, whether the row was queued or
            // marked rejected.
            enqueCnt++;
        }

        return enqueCnt;

    }

    // private int selectSmtClient(IBFlexNIOQue queue, ResultSet rsMaster, String serviceType) throws IBException : load group-mode client message
    private int selectSmtClient(IBFlexNIOQue queue, ResultSet rsMaster, String serviceType) throws IBException {

        // Handles one group master row. It builds the request header from the master, then
        // repeatedly calls the client-select procedure for that mt_pr and adds each accepted
        // detail row as a recipient, queuing one packet per pass that accepted at least one.
        // Detail rows are marked "D" with their mt_seq, and the master is marked "2" at the end
        // unless shutdown interrupts.
        CallableStatement cstmt = null;
        CallableStatement cstmtUp = null;
        ResultSet rsDetail = null;
        IBPduMtSmsReq pMtSmsReq = null;
        IBPduRecipientInfo pRecipientInfo = null;

        int      cntEnque = 0;
        int cntSuccess = 0;
        int      cntFail = 0;
        int mtSeq = 0;

        String recipientNum = null;
        String clientMsgKey = null;
        String callback = null;
        String sendYn = null;
        String content = null;
        String pduCharset = null;
        Timestamp dateClientReq = null;

        int ttl = 0;

        // Cleared before each detail row; a transform may replace it with the callback's own list.
        List<String> changeWords = new ArrayList<String>();

        if(!isConnected()) throw new DBException("DB connection is not available.");

        try {
            // This method commits on the connection it shares with selectSmtTable, so any work the
            // caller has pending is committed along with it.
            conn.setAutoCommit(false);
            String sqlUpdate = null;

            sqlUpdate = new StringBuilder(" begin ")
            .append(cfDbSpPrefix).append(cfPkgSmt).append(".").append(cfSpSmtUpdate)
            .append("(?, ?, ?, ?, ?, ?, ? ); \n ")
            .append(" end; \n ").toString();

            // A separate update statement from the caller's, closed in this method's finally
            // block.
            cstmtUp = conn.prepareCall(sqlUpdate);

            callback = StringUtil.nvl(rsMaster.getString("callback"));
            content = StringUtil.nvlNoTrim(rsMaster.getString("content"));
            dateClientReq = rsMaster.getTimestamp("date_client_req");
            pduCharset = pickEncoding(rsMaster.getString("charset"));
           
            ttl = rsMaster.getInt("ttl");
            if(ttl <= 0) ttl = cfTTL;

            // recipientNum is still null here, so this first setData fills refObj with the
            // master's callback and content only.
            refObj.setData(recipientNum, callback, content);
            if(callbackManager.getUseMttCallback()) {                    // execute callback
                // The master-level transform sees no recipient, and its callback and content
                // results are kept for every detail row.
                refObj.setData(null, callback, content);
                boolean callRet = mttCallback.doSmtTransform(refObj);
                // A failed master transform marks the master "3" with E918, commits and returns 0
                // without reading any detail rows.
                if(!callRet) {
                    clientMsgKey = rsMaster.getString("mt_pr");
                    logger.error("mt data transform fail: {}", clientMsgKey);
                    updateSmt(cstmtUp, "M", clientMsgKey, 0, "3", "E918");
                    conn.commit();
                    return 0;
                }

                callback = refObj.getCallback();
                content = refObj.getContent();
            }

            try {
                // One request object carries the master fields for the whole group; only its
                // recipient list changes between passes.
                pMtSmsReq = new IBPduMtSmsReq(); // no recipient info
                clientMsgKey = rsMaster.getString("mt_pr");
                pMtSmsReq.setEmmaTag(Integer.toString(dbIndex));
                pMtSmsReq.makePacket(rsMaster, refObj, cfDbEncodingYn, ttl, pickEncoding(pduCharset));
            } catch (IBException e) {
                logger.error("IBException occurred when enqueing SMSMT CLIENT.", e);
                updateSmt(cstmtUp, "M", clientMsgKey, 0, "3", e.getCode());
                conn.commit();
                throw e;
            }

            String sqlSelect = null;

            sqlSelect = new StringBuilder(" begin ")
            .append(cfDbSpPrefix).append(cfPkgSmt).append(".").append(cfSpSmtClientSelect)
            .append("( ?, ?, ?, ? ); \n ")
            .append(" end; \n ").toString();

            cstmt     = conn.prepareCall(sqlSelect);

            // The select is repeated until a pass returns no rows at all or shutdown is flagged. A
            // pass with only failures does not end the loop.
            while(!ATA.isShutdown) {

                cntSuccess = 0; cntFail = 0;
                // Recipients from the previous pass were already sent in their own packet, so the
                // list starts empty each pass.
                pMtSmsReq.clearRecipient();

                conn.setAutoCommit(false);

                // close the resourse before getting other mt_pr
                if(rsDetail != null) {
                    // The previous pass's cursor is closed before the call is reissued on the same
                    // statement.
                    try { rsDetail.close(); rsDetail = null; } catch(Exception e) { }
                }

                // select the recipients of this message
                cstmt.clearParameters();
                // The parameters are the cursor out parameter, the master's mt_pr, the service
                // type from the master row and the ban-check flag.
                cstmt.registerOutParameter(1, -17);
                cstmt.setString(2, rsMaster.getString("mt_pr"));
                cstmt.setString(3, serviceType);
                cstmt.setString(4, cfDbBanCheck);

                cstmt.execute();

                rsDetail = (ResultSet)cstmt.getObject(1);

                // Each detail row is handled on its own: a failure marks only that row "3" and
                // counts it, and the pass continues.
                while(rsDetail.next() && !ATA.isShutdown) {
                    recipientNum = StringUtil.nvl(rsDetail.getString("recipient_num"));
                    sendYn = rsDetail.getString("send_yn");
                    mtSeq = rsDetail.getInt("mt_seq");
                    changeWords.clear();

                    try {
                        // make a change word list
                        int cntNull = 0;
                        // Reads change_word1 to change_word5. A null or empty value becomes a
                        // single space so that positions stay fixed, and a value found in
                        // limittedChangeWords rejects the row with E922.
                        for(int i = 1; i < 6; i++) {
                            String strChangeWordOrg = rsDetail.getString("change_word"+Integer.toString(i));
                            if(strChangeWordOrg == null) cntNull++;

                            String strChangeWord = StringUtil.nvl(strChangeWordOrg);
                            if(strChangeWord.equals("")) strChangeWord = " ";
                            else if(limittedChangeWords.contains(strChangeWord))
                                throw new SysException("E922", "Insert reserved word of ChangeWord"+Integer.toString(i)+" CK="+clientMsgKey+", seq="+mtSeq);
                            changeWords.add(strChangeWord);
                        }

                        // If all five columns were null, the list is emptied and the recipient is
                        // packed with no change words. For example, change_word1 "A" with the rest
                        // null gives ["A", " ", " ", " ", " "] with four nulls, so that list is
                        // kept.
                        if(cntNull == 5) changeWords.clear();

                        refObj.setData(recipientNum, callback, content, changeWords);
                        if(callbackManager.getUseMttCallback()) {                    // execute callback
                            // The per-recipient transform gets null callback and content, so only
                            // the recipient number and change words are taken back from it; the
                            // master-level values stay in force.
                            refObj.setData(recipientNum, null, null, changeWords);
                            boolean callRet = mttCallback.doSmtTransform(refObj);
                            if(!callRet) throw new SysException("E918", "broad mt data transform fail: "+clientMsgKey+"/"+mtSeq);

                            recipientNum = refObj.getRecipientNum();
                            changeWords = refObj.getChangeWords();
                        }

                        blockFacade.setServiceType(serviceType);
                        blockFacade.checkSpamSmt(recipientNum, callback, content, sendYn);

                        if(dupChecker.checkDo()) dupChecker.checkDupMsg(recipientNum, content);

                        // if it runs out of office hours
                        if(cfRuntimeCheck && !isWorkingTime)
                            throw new SysException("E919", "BLOCK RUNTIME CK="+clientMsgKey+", seq="+mtSeq);

                        pRecipientInfo = new IBPduRecipientInfo(pickEncoding(pduCharset));
                        // Unlike the single path, the recipient entry is packed with the false
                        // flag and this row's change-word list.
                        pRecipientInfo.makePacket(rsDetail, refObj, cfDbEncodingYn, false, changeWords);
                        pMtSmsReq.addRecipient(pRecipientInfo);
                        // The detail row is marked "2" when it joins the packet, before the packet
                        // is queued. The commit after the put makes these marks visible.
                        updateSmt(cstmtUp, "D", clientMsgKey, mtSeq, "2", "");

                        logger.info("SMT QUE: {}/{}/{}/{}/{}",
                                clientMsgKey, mtSeq, hidePersonalInfoWithStar(recipientNum),
                                hidePersonalInfo(callback), dateClientReq);

                        // Unlike the single path, the message is remembered before the group
                        // packet is queued and committed.
                        if(dupChecker.checkDo()) dupChecker.putRecentMsg(recipientNum, content);    // remember message for the duplicate check
    
                        if(tpsController.useTps()) tpsController.execute();

                        // execute callback after putting to queue
                        try {
                            if(callbackManager.getUseSmtCallback()) {
                                smtCallback.doAfterEnque(dbIndex, clientMsgKey, mtSeq, serviceType, recipientNum, callback, content);
                            }
                        } catch(Exception e) {
                            logger.error("Exception occurred when processing SMSMT client callback doAfterEnque()", e);
                        }

                        cntSuccess++;
                    } catch(IBException e) {
                        logger.error("IBException occurred when enqueing SMSMT CLIENT, {}", e.getMessage());
                        // The rejection uses the exception's code, while other exceptions below
                        // are marked with E999.
                        updateSmt(cstmtUp, "D", clientMsgKey, mtSeq, "3", e.getCode());
                        cntFail++;
                    } catch(Exception e) {
                        logger.error("Exception occurred when enqueing SMSMT CLIENT", e);
                        updateSmt(cstmtUp, "D", clientMsgKey, mtSeq, "3", "E999");
                        cntFail++;
                    }
                } // while(rsDetail.next())

                // A pass with any accepted recipient queues one packet and commits it together
                // with all of that pass's marks, rejected ones included.
                if(cntSuccess > 0) { // enqueue the group message
                    byte[] buf = pMtSmsReq.encodePacket(AtaController.auCryptoMethod);

                    queue.putToTail(buf, buf.length);

                    logger.info("SMT QUE[GROUP]: {}/{}", cntSuccess, clientMsgKey);
                    conn.commit();
                } else if (cntFail < 1) {
                    break;
                }

                // For example, a pass with 3 accepted and 1 rejected row adds 4, a following pass
                // with 2 rejected rows adds 2, and an empty pass then stops the loop, giving 6.
                cntEnque += cntSuccess + cntFail;
            } // while(!ATA.isShutdown)

            // Zero here means the first pass returned no detail rows.
            if(cntEnque == 0) {
                logger.info("SMT[GROUP]: {} / client is empty.", clientMsgKey);
            }

            // On shutdown, the master is left without its final mark and no further commit is made
            // here.
            if(!ATA.isShutdown) {
                updateSmt(cstmtUp, "M", clientMsgKey, 0, "2", "");
                conn.commit();
            }
        } catch (IBException e) {
            // Only uncommitted work is undone; passes already queued stay committed.
            try { conn.rollback(); } catch(Exception se) { }
            throw e;
        } catch (SQLException e) {
            try { conn.rollback(); } catch(Exception se) { }
            throw new SysException(e);
        } catch (Exception e) {
            try { conn.rollback(); } catch(Exception se) { }
            throw new IBException(e);
        } finally {
            try { rsDetail.close(); } catch(Exception e) { }
            try { cstmt.close(); }    catch(Exception e) { }
            try { cstmtUp.close(); }    catch(Exception e) { }
        }

        return cntEnque;

    }

}
