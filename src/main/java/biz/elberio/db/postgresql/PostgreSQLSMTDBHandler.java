/*
 * Reads pending SMS-MT messages from PostgreSQL through stored procedures, turns them into queue
 * packets and records each outcome back in the database. Every procedure name is built from
 * cfDbSpPrefix plus a configured name and is called with JDBC escape syntax on the inherited
 * connection conn. Cursor results come back as a Types.OTHER return value that is read as a
 * ResultSet. selectSmtTable polls the master rows and sends each one either to selectSmtTran (one
 * recipient) or to selectSmtClient (recipients fetched in batches by another procedure). Both
 * paths check the row, build and encode an IBPduMtSmsReq, put it on the queue, mark the row
 * through updateSmt and commit. The shared inherited helpers are refObj, blockFacade, dupChecker,
 * tpsController and the callback objects.
 */
package biz.elberio.db.postgresql;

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
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class PostgreSQLSMTDBHandler extends SMTDBHandler {

    /** constructor */
    public PostgreSQLSMTDBHandler() {
        super();
    }

    /** constructor */
    public PostgreSQLSMTDBHandler(int dbIndex) {
        // dbIndex is handed to the superclass and later written into every packet's emma tag
        // through fillChar.
        super(dbIndex);
    }

    /** DB 초기화 처리 */
    @Override
    public void init() throws IBException {
        // call super class's init()
        super.init();
    }

    /** DB의 정상 동작 여부 테스트 */
    @Override
    public boolean testDBPrivileges()
            throws IBException {
        // With no privilege-check procedure configured, the check is skipped; both branches return
        // true, so a failure shows only as an exception.
        if (cfSpCommonCheckPriv != null && cfSpCommonCheckPriv.length() > 0) {
            CallableStatement cstmt = null;
            // JDBC escape syntax: prefix "p_" and name "x" give " { call p_x() } ".
            String strQuery = new StringBuilder(" { call ")
                    .append(cfDbSpPrefix).append(cfSpCommonCheckPriv).append("() } ").toString();

            // The connection is checked before any statement exists, so this DBException leaves no
            // transaction to roll back.
            if (!isConnected()) {
                throw new DBException("DB Connection is not available.");
            }

            try {
                // Auto-commit is turned off so the procedure's changes are committed or rolled
                // back as one unit.
                conn.setAutoCommit(false);

                cstmt = conn.prepareCall(strQuery);
                cstmt.executeUpdate();
                conn.commit();

            } catch (SQLException e) {
                // SQL errors become SysException and anything else becomes IBException; a rollback
                // that fails is ignored so the first cause is the one thrown.
                try { conn.rollback(); } catch (Exception e1) {}
                throw new SysException(e);
            } catch (Exception e) {
                try { conn.rollback(); } catch (Exception e1) {}
                throw new IBException(e);
            } finally {
                // cstmt is still null if prepareCall failed; the empty catch absorbs that case.
                try { cstmt.close(); } catch (Exception e) {}
            }
            return true;
        } else {
            return true;
        }
    }

    /** create common module table */
    @Override
    public boolean createCommonTable()
            throws IBException {
        // Same pattern as the privilege check: an empty or null name skips the call and reports
        // success.
        if (cfSpCommonCreate != null && cfSpCommonCreate.length() > 0) {
            CallableStatement cstmt = null;
            String strQuery = new StringBuilder(" { call ")
                    .append(cfDbSpPrefix).append(cfSpCommonCreate).append("() } ").toString();

            if (!isConnected()) {
                throw new DBException("DB Connection is not available.");
            }

            try {
                conn.setAutoCommit(false);

                cstmt = conn.prepareCall(strQuery);
                cstmt.executeUpdate();
                conn.commit();

            } catch (SQLException e) {
                try { conn.rollback(); } catch (Exception e1) {}
                throw new SysException(e);
            } catch (Exception e) {
                try { conn.rollback(); } catch (Exception e1) {}
                throw new IBException(e);
            } finally {
                try { cstmt.close(); } catch (Exception e) {}
            }
            return true;
        } else {
            return true;
        }
    }

    /** create db tables for sms-mt table */
    @Override
    public boolean createSmtTable() throws IBException {
        // Unlike the two methods above, the procedure name is not checked, so this call always
        // runs.
        CallableStatement cstmt = null;
        String strQuery = new StringBuilder(" { call ")
                .append(cfDbSpPrefix).append(cfSpSmtCreate).append("() } ").toString();

        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            conn.setAutoCommit(false);

            cstmt = conn.prepareCall(strQuery);
            cstmt.executeUpdate();
            conn.commit();

        } catch (SQLException e) {
            try { conn.rollback(); } catch (Exception e1) {}
            throw new SysException(e);
        } catch (Exception e) {
            try { conn.rollback(); } catch (Exception e1) {}
            throw new IBException(e);
        } finally {
            try { cstmt.close(); } catch (Exception e) {}
        }
        return true;
    }

    /** get ban-list  from db */
    @Override
    public int selectBanList() throws IBException {
        // With no ban-list procedure configured, nothing is loaded and the count is 0.
        if (cfSpCommonBanlist != null && cfSpCommonBanlist.length() > 0) {
            CallableStatement cstmt = null;
            ResultSet rs = null;
            int count = 0;
            String banType = null;

            if (! isConnected()) {
                throw new DBException("DB Connection is not available.");
            }

            // Function-style call: placeholder 1 is the return value and placeholder 2 is the
            // single input.
            String strQuery = new StringBuilder(" { ? = call ")
                    .append(cfDbSpPrefix).append(cfSpCommonBanlist).append("( ? ) } ").toString();

            try {
                // The PostgreSQL driver hands back a refcursor only inside an open transaction, so
                // auto-commit must be off before executing.
                conn.setAutoCommit(false);
                cstmt = conn.prepareCall(strQuery);
                // Types.OTHER makes the driver return the cursor as an object, which getObject(1)
                // yields as a ResultSet.
                cstmt.registerOutParameter(1, Types.OTHER);
                // The first pass with "0" fills the SMS block lists (addSmt*), and the second pass
                // with "1" fills the URL block lists (addUrl*).
                cstmt.setString(2, "0");
                cstmt.execute();

                rs = (ResultSet) cstmt.getObject(1);
                IBBlockDB blockDB = IBBlockDBFactory.getInstance();
                if (rs != null) {
                    while (rs.next()) {
                        // ban_type "C" rows go to the Cb lists and "T" rows to the Msg lists; "R"
                        // rows and any other type are skipped but still counted.
                        banType = rs.getString("ban_type");
                        // recipient ban entries ("R") are not registered here
                        if (!banType.equals("R")) {
                            if (banType.equals("C")) {
                                blockDB.addSmtCbBlock(rs.getString("content"), rs.getString("send_yn"));
                            } else if (banType.equals("T")) {
                                blockDB.addSmtMsgBlock(rs.getString("content"), rs.getString("send_yn"));
                            }
                        }
                        // The count includes skipped rows: 3 rows in pass 0 (one of them "R") plus
                        // 2 in pass 1 return 5.
                        count++;
                    }
                    rs.close();
                    rs = null;
                }

                // The second pass reuses the same statement, so parameters are cleared and the out
                // parameter is registered again.
                conn.setAutoCommit(false);
                cstmt.clearParameters();
                cstmt.registerOutParameter(1, Types.OTHER);
                cstmt.setString(2, "1");
                cstmt.execute();

                rs = (ResultSet) cstmt.getObject(1);
                if (rs != null) {
                    while (rs.next()) {
                        banType = rs.getString("ban_type");
                        if (!banType.equals("R")) {
                            if (banType.equals("C")) {
                                blockDB.addUrlCbBlock(rs.getString("content"), rs.getString("send_yn"));
                            } else if (banType.equals("T")) {
                                blockDB.addUrlMsgBlock(rs.getString("content"), rs.getString("send_yn"));
                            }
                        }
                        count++;
                    }
                    // Returning inside try still runs the finally block; if the second cursor is
                    // null, control reaches the return below with only the first pass counted.
                    return count;
                }

            } catch (SQLException e) {
                // Only SQLException is wrapped; an IBException raised while reading rows passes
                // through unchanged.
                throw new SysException(e);
            } finally {
                try { rs.close(); } catch (Exception e) {}
                try { cstmt.close(); } catch (Exception e) {}
            }
            return count;
        } else {
            return 0;
        }
    }

    /** get DB information */
    @Override
    public boolean selectDbInfo() throws IBException {
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        // version() yields one row, and dbVersion is set from the last row read with a "PostgreSQL
        // " prefix.
        String sql = " SELECT version() ";

        if (! isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            pstmt = conn.prepareStatement(sql);
            rset = pstmt.executeQuery();
            while (rset.next()) {
                dbVersion = new StringBuilder("PostgreSQL ")
                        .append(rset.getString(1)).toString();
            }
            return true;
        } catch (SQLException e) {
            throw new SysException(e);
        } finally {
            try { rset.close(); } catch (Exception e) {}
            try { pstmt.close(); } catch (Exception e) {}
        }
    }

    /** update sent message to smt table */
    private boolean updateSmt(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode)
            throws SQLException {
        // The order of these 7 parameters is fixed by the update procedure. Callers pass "M" with
        // seq 0 for a master row, or "D" with mt_seq for a recipient row. Status "2" means
        // enqueued and "3" means failed, with an error code. Nothing is committed here; the caller
        // decides when.
        cstmt.clearParameters();
        cstmt.setString(1, tableDivi);
        cstmt.setString(2, "N");
        cstmt.setString(3, mtPr);
        cstmt.setInt(4, mtSeq);
        cstmt.setString(5, msgStatus);
        cstmt.setString(6, reportCode);
        cstmt.setString(7, "");
        cstmt.executeUpdate();

        // Always true; a failure arrives only as SQLException.
        return true;
    }

    /** transfer sms data to mt-que */
    @Override
    public int selectSmtTable(IBFlexNIOQue queue, boolean useSmsMt, boolean useUrlMt, String priority, String ataId)
            throws IBException {
        CallableStatement cstmt = null;
        CallableStatement cstmtUp = null;
        ResultSet rset = null;
        String strQuery = null;
        int enqueCnt = 0;
        String inServiceType = null;
        String broadCastYn = null;
        String serviceType = null;     

        // check DB connection status
        if (! isConnected()) {
            throw new DBException("DB connection is not available.");
        }

        // check runtime
        if (cfRuntimeCheck) {
            // checkRuntime refreshes isWorkingTime. Outside working time the poll returns 0
            // without touching the database, unless cfOvertimeFail is set. In that case rows are
            // still read and each one is failed with E919 by the per-row runtime check.
            checkRuntime();
            if (! (isWorkingTime || cfOvertimeFail)) {
                return enqueCnt;
            }
        }

        // check TPS
        if (tpsController.useTps()) {
            // TPS throttling is checked once per poll before any rows are fetched.
            tpsController.checkRuntime();
        }

        try {  /* start: try-catch for transfering SMT data */
            // Required so that the refcursor returned below stays readable.
            conn.setAutoCommit(false);

            // get and select data from TRAN table
            inServiceType = getServiceType(useSmsMt, useUrlMt);
            strQuery = new StringBuilder(" { ? = call ")
                    .append(cfDbSpPrefix).append(cfSpSmtTranSelect).append("(?, ?, ?, ?, ?) } ").toString();
            cstmt = conn.prepareCall(strQuery);
            cstmt.registerOutParameter(1, Types.OTHER);
            // The selection procedure is filtered by service type (from the SMS/URL flags),
            // priority, the configured TTL, the ATA id and the ban-check flag.
            cstmt.setString(2, inServiceType);
            cstmt.setString(3, priority);
            cstmt.setInt(4, cfTTL);
            cstmt.setString(5, ataId);
            cstmt.setString(6, cfDbBanCheck);
            cstmt.execute();
            rset = (ResultSet) cstmt.getObject(1);

            //prepare for update sp
            String sqlUpdate = new StringBuilder(" { call ")
                    .append(cfDbSpPrefix).append(cfSpSmtUpdate).append("(?, ?, ?, ?, ?, ?, ?) } ").toString();
            // One update statement is shared by every single-recipient row in this poll; group
            // rows prepare their own.
            cstmtUp = conn.prepareCall(sqlUpdate);

            // Shutdown is checked before each master row, so a shutdown stops the loop after the
            // current message; rows not yet read get no status update.
            while (rset.next() && !ATA.isShutdown) {
                broadCastYn = StringUtil.nvl(rset.getString("broadcast_yn"));
                serviceType = StringUtil.nvl(rset.getString("service_type"));
                // Only broadcast_yn "N" takes the single-recipient path; any other value,
                // including a missing one turned into "" by nvl, takes the group path.
                if (broadCastYn.equals("N")) {  //TRAN data
                    enqueCnt += selectSmtTran(queue, rset, cstmtUp);
                } else {  //CLIENT,ADVANCED data
                    enqueCnt += selectSmtClient(queue, rset, serviceType);
                }
            }
            // Per-message commits happen inside the helpers; this commit covers whatever is still
            // pending when the loop ends.
            conn.commit();

        } catch (IBException e) {
            // An IBException keeps its code: it is rethrown unchanged after the rollback.
            try { conn.rollback(); } catch (Exception e1) {}
            throw e;
        } catch (SQLException e) {
            try { conn.rollback(); } catch (Exception e1) {}
            throw new SysException(e);
        } catch (Exception e) {
            try { conn.rollback(); } catch (Exception e1) {}
            throw new IBException(e);
        } finally {
            try { rset.close(); } catch (Exception e) {}
            try { cstmt.close(); } catch (Exception e) {}
            try { cstmtUp.close(); } catch (Exception e) {}
        }
        // The total is one per single-recipient row plus the recipient count of each group.
        return enqueCnt;
    }

    /** transfer sms data to mt-que */
    public int selectSmtTran(IBFlexNIOQue queue, ResultSet rset, CallableStatement cstmtUp)
            throws IBException {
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
            // Keeps the cursor-bearing transaction open while this row is processed.
            conn.setAutoCommit(false);

            // get data from result set
            clientMsgKey = rset.getString("mt_pr");
            recipientNum = StringUtil.nvl(rset.getString("recipient_num"));
            callback = StringUtil.nvl(rset.getString("callback"));
            content = StringUtil.nvlNoTrim(rset.getString("content"));
            serviceType = StringUtil.nvl(rset.getString("service_type"));
            sendYn = rset.getString("send_yn");
            dateClientReq = rset.getTimestamp("date_client_req");
            // The charset chosen here is used for both the recipient packet and the message
            // packet.
            pduCharset = pickEncoding(rset.getString("charset"));
            ttl = rset.getInt("ttl");
            // A row ttl of 0 or less falls back to cfTTL; a row ttl of 30 is used as is.
            if (ttl <= 0) ttl = cfTTL;

            // callback transformation
            refObj.setData(recipientNum, callback, content);
            if (callbackManager.getUseMttCallback()) {
                refObj.setData(recipientNum, callback, content);
                // The transformation may replace recipient, callback and content. A false result
                // becomes E918, which the IBException catch below records as status "3".
                boolean callRet = mttCallback.doSmtTransform(refObj);
                if (!callRet) {
                    throw new SysException("E918", new StringBuilder("mt data transform fail: ")
                            .append(clientMsgKey).toString());
                } else {
                    // get transformation data
                    recipientNum = refObj.getRecipientNum();
                    callback = refObj.getCallback();
                    content = refObj.getContent();
                }
            }

            // block, duplicate check
            blockFacade.setServiceType(serviceType);
            // Any IBException from the spam or duplicate checks lands in the catch below, which
            // fails the row with that exception's code.
            blockFacade.checkSpamSmt(recipientNum, callback, content, sendYn);
            if (dupChecker.checkDo()) {
                dupChecker.checkDupMsg(recipientNum, content);
            }

            //check runtime
            if (cfRuntimeCheck && (! isWorkingTime)) {
                throw new SysException("E919", new StringBuilder("BLOCK RUNTIME CK=")
                        .append(clientMsgKey).toString());
            }

            //create recipient-info packet
            pMtSmsReq = new IBPduMtSmsReq();
            pRecipientInfo = new IBPduRecipientInfo(pduCharset);
            // The last flag is true here and false in the group path, which also passes change
            // words.
            pRecipientInfo.makePacket(rset, refObj, cfDbEncodingYn, true);
            pMtSmsReq.addRecipient(pRecipientInfo);

            //create sms packet and put it in que
            pMtSmsReq.setEmmaTag(StringUtil.fillChar((dbIndex), 4, 2, '0'));
            pMtSmsReq.makePacket(rset, refObj, cfDbEncodingYn, ttl, pduCharset);

            //update sent message
            updateSmt(cstmtUp, "M", clientMsgKey, 0, "2", "");

            //put packet to que and commit transaction 
            byte[] buf = pMtSmsReq.encodePacket(AtaController.auCryptoMethod);
            queue.putToTail(buf, buf.length);
            logger.info("SMT QUE: {}/0/{}/{}/{}", clientMsgKey,
                    hidePersonalInfoWithStar(recipientNum), hidePersonalInfo(callback), dateClientReq);
            conn.commit();
            // A message is recorded as recent only after its commit, so the duplicate check
            // remembers only enqueued messages.
            if (dupChecker.checkDo()) dupChecker.putRecentMsg(recipientNum, content);
            if (tpsController.useTps()) tpsController.execute();
            
            //callback processing after SMT data enqueued
            try {
                // Errors from the post-enqueue callback are only logged; the row stays committed
                // as sent.
                if (callbackManager.getUseSmtCallback())
                    smtCallback.doAfterEnque(dbIndex, clientMsgKey, 0, serviceType, recipientNum, callback, content);
            } catch (Exception e) {
                logger.error("Exception occurred when processing SMSMT tran callback doAfterEnque()", e);
            }
        } catch (IBException e) {
            // The exception is not rethrown: the row is marked "3" with its code and committed,
            // and the poll goes on with the next master row. If that marking fails, the
            // transaction is rolled back instead.
            logger.error("IBException occurred when enqueing SMSMT CLIENT, {}", e.getMessage());
            try {
                updateSmt(cstmtUp, "M", clientMsgKey, 0, "3", e.getCode());
                conn.commit();
            } catch (Exception se) {
                try { conn.rollback(); } catch (Exception e1) {}
            }
        } catch (SQLException e) {
            // SQL and unexpected errors end the whole poll through selectSmtTable, which rolls
            // back again and rethrows.
            try { conn.rollback(); } catch (Exception e1) {}
            throw new SysException(e);
        } catch (Exception e) {
            try { conn.rollback(); } catch (Exception e1) {}
            throw new IBException(e);            
        }
        // the row counts as processed whether it was sent or marked as failed
        enqueCnt++;
        // Any return from this method is 1, so the caller counts exactly one per single-recipient
        // row.
        return enqueCnt;
    }
    
    /** transfer sms-mt client data to que */
    private int selectSmtClient(IBFlexNIOQue queue, ResultSet rsMaster, String serviceType)
            throws IBException {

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
        // One list is reused for every recipient and cleared at the start of each detail row.
        List<String> changeWords = new ArrayList<String>();

        // check DB connection status
        if (!isConnected()) {
            throw new DBException("DB connection is not available.");
        }

        try {
            conn.setAutoCommit(false);

            //prepare for update sp
            sqlUpdate = new StringBuilder(" { call ")
                    .append(cfDbSpPrefix).append(cfSpSmtUpdate).append("(?, ?, ?, ?, ?, ?, ?) } ").toString();
            // The group path uses its own update statement, which the finally block closes.
            cstmtUp = conn.prepareCall(sqlUpdate);

            //non-named broad-cast data processing
            callback = StringUtil.nvl(rsMaster.getString("callback"));
            content = StringUtil.nvlNoTrim(rsMaster.getString("content"));
            dateClientReq = rsMaster.getTimestamp("date_client_req");
            pduCharset = pickEncoding(rsMaster.getString("charset"));
            clientMsgKey = rsMaster.getString("mt_pr");
            ttl = rsMaster.getInt("ttl");
            if (ttl <= 0) ttl = cfTTL;

            //callback transformation
            refObj.setData(recipientNum, callback, content);
            if (callbackManager.getUseMttCallback()) {
                // At group level, transformation runs without a recipient, so only callback and
                // content are taken back.
                refObj.setData(null, callback, content);
                boolean callRet = mttCallback.doSmtTransform(refObj);
                if (!callRet) {
                    // The master failure is committed before throwing, so the caller's rollback
                    // cannot undo it. selectSmtTable then rethrows, which ends the whole poll.
                    updateSmt(cstmtUp, "M", clientMsgKey, 0, "3", "E918");
                    conn.commit();
                    throw new SysException("E918", new StringBuilder("mt data transform fail: ")
                            .append(clientMsgKey).toString());
                } else {
                    //get transform data
                    callback = refObj.getCallback();
                    content = refObj.getContent();
                }
            }

            //create sms packet
            try {
                pMtSmsReq = new IBPduMtSmsReq();
                clientMsgKey = rsMaster.getString("mt_pr");
                pMtSmsReq.setEmmaTag(StringUtil.fillChar((dbIndex), 4, 2, '0'));
                // The message part of the packet is built once from the master row and reused for
                // every recipient batch.
                pMtSmsReq.makePacket(rsMaster, refObj, cfDbEncodingYn, ttl, pduCharset);
            } catch (IBException e) {
                logger.error("IBException occurred when enqueing SMSMT CLIENT.", e);
                // A failure while building the packet is also committed on the master row before
                // the exception ends the poll.
                updateSmt(cstmtUp, "M", clientMsgKey, 0, "3", e.getCode());
                conn.commit();
                throw e;
            }

            //prepare selectSP for recipient-client
            sqlSelect = new StringBuilder(" { ? = call ")
                    .append(cfDbSpPrefix).append(cfSpSmtClientSelect).append("(?, ?, ?) } ").toString();
            // The detail procedure takes the master key, the service type and the ban-check flag.
            cstmt = conn.prepareCall(sqlSelect);

            //entry of loop
            while (!ATA.isShutdown) {
                cntSuccess = 0;
                cntFail = 0;
                // The recipient list is emptied so a batch packet carries only that batch's
                // recipients.
                pMtSmsReq.clearRecipient();

                // get recipient data of the group
                conn.setAutoCommit(false);
                // The previous batch's cursor is closed before the next execute.
                try { if (rsDetail != null) rsDetail.close(); rsDetail = null; } catch (Exception e) {}
                cstmt.clearParameters();
                cstmt.registerOutParameter(1, Types.OTHER);
                cstmt.setString(2, rsMaster.getString("mt_pr"));
                cstmt.setString(3, serviceType);
                cstmt.setString(4, cfDbBanCheck);
                cstmt.execute();

                // make packet data
                rsDetail = (ResultSet) cstmt.getObject(1);
                while (rsDetail.next() && !ATA.isShutdown) {
                    recipientNum = StringUtil.nvl(rsDetail.getString("recipient_num"));
                    sendYn = rsDetail.getString("send_yn");
                    mtSeq = rsDetail.getInt("mt_seq");
                    changeWords.clear();

                    try {
                        //make changeWord list
                        int cntNull = 0;
                        // Reads change_word1 through change_word5. Null or empty words become a
                        // single space, and a word in limittedChangeWords fails the recipient with
                        // E922. For example, "A" with four nulls gives ["A"," "," "," "," "].
                        for (int i = 1; i < 6; i++) {
                            String strChangeWord = rsDetail.getString("change_word" + Integer.toString(i));
                            if (strChangeWord == null) cntNull++;
                            strChangeWord = StringUtil.nvl(strChangeWord);
                            if (strChangeWord.equals("")) {
                                strChangeWord = " ";
                            } else {
                                if (limittedChangeWords.contains(strChangeWord)) {
                                    throw new SysException("E922",
                                            new StringBuilder("Insert reserved word of ChangeWord").append(Integer.toString(i))
                                                    .append(" CK=").append(clientMsgKey).append(", seq=").append(mtSeq).toString());
                                }
                            }
                            changeWords.add(strChangeWord);
                        }
                        // Only when all five columns are null is the list emptied; five empty
                        // strings still yield five spaces because cntNull counts nulls only.
                        if (cntNull == 5) {
                            changeWords.clear();
                        }

                        //callback transform
                        refObj.setData(recipientNum, callback, content, changeWords);
                        if (callbackManager.getUseMttCallback()) {
                            // The per-recipient transformation gets only the recipient and the
                            // change words; callback and content stay as set at group level.
                            refObj.setData(recipientNum, null, null, changeWords);
                            boolean callRet = mttCallback.doSmtTransform(refObj);
                            if (!callRet) {
                                throw new SysException("E918", new StringBuilder("broad mt data transform fail: ")
                                        .append(clientMsgKey).append("/").append(mtSeq).toString());
                            } else {
                                //get transform data
                                recipientNum = refObj.getRecipientNum();
                                changeWords = refObj.getChangeWords();
                            }
                        }

                        //block, duplicate check
                        blockFacade.setServiceType(serviceType);
                        // A block or duplicate hit throws IBException and fails only this
                        // recipient, not the group.
                        blockFacade.checkSpamSmt(recipientNum, callback, content, sendYn);
                        if (dupChecker.checkDo()) {
                            dupChecker.checkDupMsg(recipientNum, content);
                        }

                        //check runtime
                        if (cfRuntimeCheck && (! isWorkingTime)) {
                            throw new SysException("E919", new StringBuilder("BLOCK RUNTIME CK=")
                                    .append(clientMsgKey).append(", seq=").append(mtSeq).toString());
                        }

                        //create ATA packet
                        pRecipientInfo = new IBPduRecipientInfo(pduCharset);
                        pRecipientInfo.makePacket(rsDetail, refObj, cfDbEncodingYn, false, changeWords);
                        pMtSmsReq.addRecipient(pRecipientInfo);

                        //update sent message to CLIENT table
                        updateSmt(cstmtUp, "D", clientMsgKey, mtSeq, "2", "");
                        logger.info("SMT QUE: {}/{}/{}/{}/{}", clientMsgKey, mtSeq,
                                hidePersonalInfoWithStar(recipientNum), hidePersonalInfo(callback), dateClientReq);

                        //duplicate check
                        if (dupChecker.checkDo()) dupChecker.putRecentMsg(recipientNum, content);
                        if (tpsController.useTps()) tpsController.execute();

                        //callback processing after SMT data enqueued
                        try {
                            if (callbackManager.getUseSmtCallback()) {
                                // Uses the same mt_seq value as mtSeq, read again from the current
                                // detail row.
                                smtCallback.doAfterEnque(dbIndex, clientMsgKey, rsDetail.getInt("mt_seq"),
                                        serviceType, recipientNum, callback, content);
                            }
                        } catch (Exception e) {
                            logger.error("Exception occurred when processing SMSMT client callback doAfterEnque()", e);
                        }
                        cntSuccess++;
                    } catch (IBException e) {
                        // A known error marks the recipient "3" with its code, and any other
                        // exception marks it "E999". The batch continues; only a failure of
                        // updateSmt itself escapes to the outer catch.
                        logger.error("IBException occurred when enqueing SMSMT CLIENT, {}", e.getMessage());
                        updateSmt(cstmtUp, "D", clientMsgKey, mtSeq, "3", e.getCode());
                        cntFail++;
                    } catch (Exception e) {
                        logger.error("Exception occurred when enqueing SMSMT CLIENT", e);
                        updateSmt(cstmtUp, "D", clientMsgKey, mtSeq, "3", "E999");
                        cntFail++;
                    }
                } //end inner while() processing

                // A batch is queued and committed only if at least one recipient succeeded. A
                // batch of failures alone is not committed here; its updates are committed by a
                // later batch or by the final commit. An empty batch ends the loop.
                if (cntSuccess > 0) {
                    // put the packets to queue
                    byte[] buf = pMtSmsReq.encodePacket(AtaController.auCryptoMethod);
                    queue.putToTail(buf, buf.length);
                    logger.info("SMT QUE[GROUP]: {}/{}", cntSuccess, clientMsgKey);
                    conn.commit();
                } else {
                    if (cntFail < 1) break;
                }
                // Counts successes and failures across batches: batches of 3+1 failed, then 2,
                // then empty give 6.
                cntEnque += (cntSuccess + cntFail);
            } //end outer while() processing

            if (cntEnque == 0) logger.info("SMT[GROUP]: {} / client is empty.", clientMsgKey);

            // The master row is marked "2" only when the loop was not stopped by shutdown.
            if (! ATA.isShutdown) {
                // update group-key info
                updateSmt(cstmtUp, "M", clientMsgKey, 0, "2", "");
                conn.commit();
            }
        } catch (IBException e) {
            // An IBException already recorded on the master row is rethrown after the rollback of
            // anything uncommitted.
            try { conn.rollback(); } catch (Exception e1) {}
            throw e;
        } catch (SQLException e) {
            try { conn.rollback(); } catch (Exception e1) {}
            throw new SysException(e);
        } catch (Exception e) {
            try { conn.rollback(); } catch (Exception e1) {}
            throw new IBException(e);            
        } finally {
            try { rsDetail.close(); } catch (Exception e) {}
            try { cstmt.close(); } catch (Exception e) {}
            try { cstmtUp.close(); } catch (Exception e) {}
        }
        // Number of recipient rows handled, whether they succeeded or failed; 0 when the group had
        // no detail rows.
        return cntEnque;
    }
}
