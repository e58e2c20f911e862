/*
 * Reads pending message rows from PostgreSQL through configurable stored procedures, turns each
 * row into an IBPduMtMmsReq, appends its encoded bytes to an outgoing queue and writes a status
 * back to the row. Each procedure name is an inherited config value joined to cfDbSpPrefix in JDBC
 * escape syntax, and every call runs on the one inherited connection with autocommit switched off.
 * selectMmtTable calls the select procedure, which hands back a cursor, prepares one update
 * statement and passes both to selectMmtTran for each non-broadcast row; selectMmtTran validates
 * and transforms the row, calls updateMmt, enqueues the bytes and commits once per row. The setup
 * methods each make one call: a privilege check, table creation, loading the ban lists into the
 * block store, and reading the server version. init must run before any row is converted, because
 * it creates the tag maker.
 */
package biz.elberio.db.postgresql;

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

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;
import java.util.regex.Pattern;

/**
 * PostgreSQL variant of MMTDBHandler: cursors come back through a Types.OTHER out parameter, and
 * row status is written through a seven-argument update procedure.
 */
public class PostgreSQLMMTDBHandler extends MMTDBHandler {

    /**
     * Overwritten with service_type from every row selectMmtTran reads, so it holds only the most
     * recent row's value.
     */
    private String serviceType;
    /**
     * Stays null until init() runs; selectMmtTran uses it for every row to build the ata_tag.
     */
    private AtaTagMaker ataTagMaker;

    public PostgreSQLMMTDBHandler() {
        super();
    }

    public PostgreSQLMMTDBHandler(int dbIndex) {
        super(dbIndex);
    }

    @Override
    public void init() throws IBException {
        super.init();
        // Created after super.init(), so it receives whatever refObj and callbackManager hold once
        // base initialisation has finished.
        ataTagMaker = new AtaTagMakerImpl(refObj,callbackManager);

    }

    @Override
    public boolean testDBPrivileges() throws IBException {
        // A null or empty procedure name skips the database completely and reports success.
        if (cfSpCommonCheckPriv == null || cfSpCommonCheckPriv.length() <= 0) return true;

        CallableStatement cstmt = null;
        // With prefix "x_" and name "chk" this builds " { call x_chk() } ".
        String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpCommonCheckPriv).append("() } ").toString();

        if (!isConnected()) throw new DBException("DB Connection is not available.");

        try {
            // The call runs in its own transaction: commit on success, rollback on any failure,
            // and a failed rollback is ignored so the original error still propagates.
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            cstmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            logger.error("SQLException CommonCheckPriv Error", e);
            try { conn.rollback(); } catch (Exception e1) {}
            // SQL errors are wrapped in SysException, and every other exception is wrapped in
            // IBException.
            throw new SysException(e);
        } catch (Exception e) {
            try { conn.rollback(); } catch (Exception e1) {}
            throw new IBException(e);
        } finally {
            // If prepareCall failed, cstmt is still null here; the exception that close raises is
            // swallowed.
            try { cstmt.close(); } catch (Exception e) {}
        }

        return true;
    }

    @Override
    public boolean createCommonTable() throws IBException {
        // Same call, commit and rollback pattern as testDBPrivileges, this time for the
        // common-table creation procedure.
        if (cfSpCommonCreate == null || cfSpCommonCreate.length() <= 0) return true;

        CallableStatement cstmt = null;
        String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpCommonCreate).append("() } ").toString();

        if (!isConnected()) throw new DBException("DB Connection is not available.");

        try {
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            cstmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            logger.error("SQLException CommonCreate Error", e);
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

    @Override
    public boolean createMmtTable() throws IBException {
        // Same pattern again, for the MMT table creation procedure.
        if (cfSpMmtCreate == null || cfSpMmtCreate.length() <= 0) return true;

        CallableStatement cstmt = null;
        String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpMmtCreate).append("() } ").toString();

        if (!isConnected()) throw new DBException("DB Connection is not available.");

        try {
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            cstmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            logger.error("SQLException MmtCreate Error", e);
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

    @Override
    public int selectBanList() throws IBException {
        // Returns 0 without any database access when no ban-list procedure is configured.
        if (cfSpCommonBanlist == null || cfSpCommonBanlist.length() <= 0) return 0;

        CallableStatement cstmt = null;
        ResultSet rs = null;
        int count = 0;
        String banType = null;
        String content = null;
        String send_yn = null;

        if (!isConnected()) throw new DBException("DB Connection is not available.");

        // Function-call form with one input; out parameter 1 is typed OTHER so the PostgreSQL
        // driver returns the refcursor as a ResultSet, which is why autocommit is turned off
        // first.
        String strQuery = new StringBuilder(" { ? = call ").append(cfDbSpPrefix).append(cfSpCommonBanlist).append("( ? ) } ").toString();

        try {
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            cstmt.registerOutParameter(1, Types.OTHER);
            // The same statement runs twice: argument "2" fills the MMT block lists, and the later
            // argument "3" fills the LMS lists.
            cstmt.setString(2, "2");
            cstmt.execute();
            rs = (ResultSet)cstmt.getObject(1);

            IBBlockDB blockDB = IBBlockDBFactory.getInstance();
            if (rs != null) {
                while (rs.next()) {
                    banType = rs.getString("ban_type");
                    content = rs.getString("content");
                    send_yn = rs.getString("send_yn");
                    // Rows of type "C" go to the callback block list and rows of type "T" to the
                    // message block list. Type "R" rows, and any other type, are stored nowhere
                    // but still counted.
                    if (!banType.equals("R")) {
                        if (banType.equals("C")) {
                            blockDB.addMmtCbBlock(content, send_yn);
                        } else if (banType.equals("T")) {
                            blockDB.addMmtMsgBlock(content, send_yn);
                        }
                    }
                    // The count covers every row of both passes, so 3 rows in the first pass and 2
                    // in the second return 5.
                    count++;
                }
                rs.close();
            }

            // Clears the previous binding and re-registers the out parameter before the statement
            // is executed a second time.
            cstmt.clearParameters();

            cstmt.registerOutParameter(1, Types.OTHER);
            cstmt.setString(2, "3");
            cstmt.execute();
            rs = (ResultSet)cstmt.getObject(1);

            if (rs != null) {
                while (rs.next()) {
                    banType = rs.getString("ban_type");
                    content = rs.getString("content");
                    send_yn = rs.getString("send_yn");
                    if (!banType.equals("R")) {
                        if (banType.equals("C")) {
                            blockDB.addLmsCbBlock(content, send_yn);
                        } else if (banType.equals("T")) {
                            blockDB.addLmsMsgBlock(content, send_yn);
                        }
                    }
                    count++;
                }
            }

        } catch (SQLException e) {
            logger.error("SQLException CommonBanlist Error", e);
            throw new SysException(e);
        } finally {
            // The first cursor was already closed after its loop; a close that fails here, or a
            // null rs, is ignored.
            try { rs.close(); } catch (Exception e) {}
            try { cstmt.close(); } catch (Exception e) {}
        }

        return count;
    }

    @Override
    public boolean selectDbInfo() throws IBException {
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        // version() returns the server's version text; the loop keeps the last row, prefixes it
        // with "PostgreSQL " and stores it in dbVersion.
        String sql = " SELECT version() ";

        if (!isConnected()) throw new DBException("DB Connection is not available.");

        try {
            pstmt = conn.prepareStatement(sql);
            rset = pstmt.executeQuery();

            while (rset.next()) {
                dbVersion = new StringBuilder("PostgreSQL ").append(rset.getString(1)).toString();
            }
        } catch (SQLException e) {
            throw new SysException(e);
        } finally {
            try { rset.close(); } catch (Exception e) {}
            try { pstmt.close(); } catch (Exception e) {}
        }

        return true;
    }

    @Override
    protected boolean updateMmt(CallableStatement cstmt,
                                String tableDivi,
                                String mtPr,
                                int mtSeq,
                                String msgStatus,
                                String reportCode)
            throws SQLException {
        // Binds the seven parameters of the update statement prepared in selectMmtTable. Clearing
        // first stops values bound for the previous row from carrying over. The seventh argument
        // is always an empty string.
        cstmt.clearParameters();

        cstmt.setString(1, tableDivi);
        // The "N" flag is the only difference from updateMmtAll, which passes "Y" here.
        cstmt.setString(2, "N");
        cstmt.setString(3, mtPr);
        cstmt.setInt(4, mtSeq);
        cstmt.setString(5, msgStatus);
        cstmt.setString(6, reportCode);
        cstmt.setString(7, "");

        cstmt.executeUpdate();

        return true;
    }

    @Override
    protected boolean updateMmtAll(CallableStatement cstmt,
                                   String tableDivi,
                                   String mtPr,
                                   int mtSeq,
                                   String msgStatus,
                                   String reportCode)
            throws SQLException {
        cstmt.clearParameters();

        cstmt.setString(1, tableDivi);
        cstmt.setString(2, "Y");
        cstmt.setString(3, mtPr);
        cstmt.setInt(4, mtSeq);
        cstmt.setString(5, msgStatus);
        cstmt.setString(6, reportCode);
        cstmt.setString(7, "");

        cstmt.executeUpdate();

        return true;
    }

    @Override
    public List<DataFromFileTable> selectFileTable(String attachFileGroupKey) throws IBException {
        return null;
    }

    @Override
    public int selectMmtTable(IBFlexNIOQue queue, String priority, String ataId) throws IBException {
        CallableStatement cstmt = null;
        CallableStatement cstmtUp = null;
        ResultSet rset = null;
        int enqueCnt = 0;
        String broadCastYn = null;
        String strQuery = null;
        String sqlUpdate = null;
        long beforeTime = 0;
        long afterTime = 0;
        long secDiffTime = 0;

        if (!isConnected()) throw new DBException("DB connection is not available.");

        // 현재 시간을 체크
        if (cfRuntimeCheck) {
            checkRuntime();
            if (!isWorkingTime && !cfOvertimeFail) return 0;
        }

        if (tpsController.useTps()) {
            tpsController.checkRuntime();
        }


        try {
            conn.setAutoCommit(false);
            beforeTime = System.currentTimeMillis();
            // The out cursor sits at position 1, followed by the inputs: priority, default TTL,
            // ataId and the ban-check flag.
            strQuery = new StringBuilder(" { ? = call ").append(cfDbSpPrefix).append(cfSpMmtTranSelect)
                    .append("(?, ?, ?, ?) } ").toString();
            cstmt = conn.prepareCall(strQuery);
            cstmt.registerOutParameter(1, Types.OTHER);
            cstmt.setString(2, priority);
            cstmt.setInt(3, cfTTL);
            cstmt.setString(4, ataId);
            cstmt.setString(5, cfDbBanCheck);
            cstmt.execute();
            rset = (ResultSet)cstmt.getObject(1);
            // Query timing is logged only when cfCheckTime is set.
            if (cfCheckTime) {
                afterTime = System.currentTimeMillis();
                secDiffTime = afterTime - beforeTime;
                logger.info(new StringBuilder("##### selectQuery Time => ").append(secDiffTime).append("ms").toString());
            }

            // Prepared once and shared by every row in this batch; updateMmt rebinds it for each
            // row.
            sqlUpdate = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpMmtUpdate).append("(?, ?, ?, ?, ?, ?, ?) } ").toString();
            cstmtUp = conn.prepareCall(sqlUpdate);

            // Stops as soon as ATA.isShutdown is set, so rows after that point are not handled in
            // this call. Only rows whose broadcast_yn equals "N" are processed, and the rest are
            // skipped without a status update.
            while(rset.next() && !ATA.isShutdown) {
                broadCastYn = StringUtil.nvl(rset.getString("broadcast_yn"));
                if ( broadCastYn.equals("N")) {
                    // selectMmtTran returns 1 each time it returns normally, so enqueCnt counts
                    // rows handled, failed ones included, not just rows queued.
                    enqueCnt += selectMmtTran(queue, rset, cstmtUp);
                }
            }
            if (cfCheckTime) {
                logger.info(new StringBuilder("MMT selectMmtTable ").append(priority).append(" Count => ")
                        .append(enqueCnt).toString());
            }

            // Covers any work left after the last per-row commit made inside selectMmtTran.
            conn.commit();

        } catch (IBException e) {
            try { conn.rollback(); } catch (Exception e1) {}
            throw e;
        } catch (SQLException e) {
            logger.error("SQLException MmtTranSelect/Update Error", e);
            try { conn.rollback(); } catch (Exception e1) {}
            throw new SysException(e);
        } catch(Exception e) {
            try { conn.rollback(); } catch (Exception e1) {}
            throw new IBException(e);
        } finally {
            try { rset.close(); } catch (Exception e) {}
            try { cstmt.close(); } catch (Exception e) {}
            try { cstmtUp.close(); } catch (Exception e) {}
        }

        return enqueCnt;
    }

    @Override
    public List<DataFromBroadcastTable> selectBroadcastTable(String clientMsgKey, String serviceType, String callback, String content, String sendYn) throws IBException {
        return null;
    }

    /**
     * Requires rset to be positioned on a row and cstmtUp to be the prepared update statement. In
     * normal mode it marks the row "2", enqueues the encoded PDU and then commits. In failback
     * mode it marks the row "3"/"FAIL" and enqueues nothing. Any IBException marks the row "3"
     * with that exception's code and is absorbed here.
     */
    public int selectMmtTran(IBFlexNIOQue queue, ResultSet rset, CallableStatement cstmtUp) throws IBException {
        IBPduMtMmsReq pMtMmsReq = null;
        IBPduRecipientInfo pRecipientInfo = null;
        int enqueCnt = 0;
        String recipientNum = null;
        String clientMsgKey = null;
        String callback = null;
        String content = null;
        String sendYn = null;
        String pduCharset = null;
        Timestamp dateClientReq = null;
        int ttl = 0;
        String senderKey = null;
        String templateCode = null;
        String responseMethod = null;
        String msg_type = null;
        byte[] buf = null;
        String appUserId = null;
        String ataTag = null;

        try {
            conn.setAutoCommit(false);

            clientMsgKey = rset.getString("mt_pr");
            recipientNum = StringUtils.remove_nvl(rset.getString("recipient_num"));
            // Skipped when the MTT transform callback is enabled. Otherwise "12345" passes and
            // "12-345" fails with E931; an empty string also passes, because the pattern allows
            // zero digits.
            if (!callbackManager.getUseMttCallback() && !Pattern.matches("^[0-9]*$", recipientNum)) {
                throw new SysException("E931", new StringBuilder("recipient_num FAIL: ").append(clientMsgKey).toString());
            }

            callback = StringUtils.remove_nvl(rset.getString("callback"));
            content = StringUtil.nvlNoTrim(rset.getString("content"));
            serviceType = StringUtil.nvl(rset.getString("service_type"));
            sendYn = rset.getString("send_yn");
            dateClientReq = rset.getTimestamp("date_client_req");
            ttl = rset.getInt("ttl");

            pduCharset = pickEncoding(rset.getString("charset"));
            // A ttl of zero or below falls back to the configured cfTTL.
            if (ttl <= 0) ttl = cfTTL;
            senderKey = rset.getString("sender_key");
            templateCode = rset.getString("template_code");
            responseMethod = rset.getString("response_method");

            String kko_btn_info = getDataFromDBByColumnName(rset, "kko_btn_info");
            msg_type =getDataFromDBByColumnName(rset, "msg_type");
            appUserId =getDataFromDBByColumnName(rset,"app_user_id");

            // mtPr 체크
            checkClientMsgKey(clientMsgKey);
            checkAndGetSendKey(senderKey);
            checkAndGetTemplateCode(templateCode,msg_type);

            recipientNum = checkAndGetRecipient(recipientNum,appUserId);

            // refObj is shared, inherited state; loading the current row into it lets the
            // transform callback and both makePacket calls read the same values.
            refObj.setData(recipientNum, callback, content);
            refObj.setUserField01(kko_btn_info);

            // CUSTOM 콜백 - BEFORE DB
            if (callbackManager.getUseMttCallback()) {
                // The callback may rewrite recipient, callback, content and the button info. A
                // false return fails the row with E918, and otherwise the rewritten values replace
                // the locals.
                refObj.setData(recipientNum, callback, content);
                boolean callRet = mttCallback.doMmtTransform(refObj);
                if (!callRet) {
                    throw new SysException("E918", new StringBuilder("mt data transform fail: ").append(clientMsgKey).toString());
                }

                // 변경된 데이터로 교체
                recipientNum = refObj.getRecipientNum();
                callback = refObj.getCallback();
                content = refObj.getContent();
                kko_btn_info = refObj.getUserField01();
            }

            // SPAM 체크
            if("Y".equals(sendYn)) {
                logger.info("SPAM DB recipient: {}",recipientNum);
            } else if("N".equals(sendYn)) {
                throw new SysException("E917", new StringBuilder("SPAM DB recipient: ").append(recipientNum).toString());
            }

            // 중복 전문 체크
            if (dupChecker.checkDo()) {
                dupChecker.checkDupMsg(recipientNum, content);
            }

            // RUNTIME CHECK
            if (cfRuntimeCheck && !isWorkingTime) {
                throw new SysException("E919", new StringBuilder("BLOCK RUNTIME CK=").append(clientMsgKey).toString());
            }

            pMtMmsReq = new IBPduMtMmsReq();

            // recipient, callback, content
            pRecipientInfo = new IBPduRecipientInfo(pduCharset);
            pRecipientInfo.makePacket(rset, refObj, cfDbEncodingYn, true);
            pMtMmsReq.addRecipient(pRecipientInfo);

            // ata_tag
            ataTag = ataTagMaker.makeAtaTag(rset,dbIndex,cfResponseTimeout);
            pMtMmsReq.setEmmaTag(ataTag,pduCharset);


            pMtMmsReq.makePacket(rset, refObj, cfDbEncodingYn, ttl, pduCharset);

            // UPDATE MMT STATUS
            long beforeTime = System.currentTimeMillis();
            // In normal mode the "2" status is not committed until after the enqueue, so a failure
            // while encoding or queueing rolls it back.
            if (!cfFailBackMode) {
                updateMmt(cstmtUp, "M", clientMsgKey, 0, "2", "");
            } else {
                // FAILBACK 모드에서는 FAIL로 처리함
                updateMmt(cstmtUp, "M", clientMsgKey, 0, "3", "FAIL");
                // In failback mode the "FAIL" status is committed at once, and the queue block
                // below is skipped.
                conn.commit();
                logger.info("MMT FAIL: {}/{}/{}/{}/{}/{}", new Object[]{clientMsgKey, hidePersonalInfoWithStar(recipientNum), dateClientReq, senderKey, templateCode,responseMethod});
            }

            if (cfCheckTime) {
                long afterTime = System.currentTimeMillis();
                long secDiffTime = afterTime - beforeTime;
                logger.info(new StringBuilder("^^^^^ UpdateQuery Time => ").append(secDiffTime).append("ms").toString());
            }

            long beforeTime2 = System.currentTimeMillis();

            if (!cfFailBackMode) {

                // Encoded with the crypto method set on AtaController; the byte length is passed
                // to the queue explicitly.
                buf = pMtMmsReq.encodePacket(AtaController.auCryptoMethod);
                queue.putToTail(buf, buf.length);

                if (cfCheckTime) {
                    long afterTime2 = System.currentTimeMillis();
                    long secDiffTime2 = afterTime2 - beforeTime2;
                    logger.info(new StringBuilder(">>>>> SendQue putToTail Time => ").append(secDiffTime2).append("ms").toString());
                }

                logger.info("MMT QUE: {}/0/{}/{}/{}/{}/{}/{}", new Object[]{clientMsgKey, hidePersonalInfoWithStar(recipientNum),
                        hidePersonalInfo(callback), dateClientReq, senderKey, templateCode,responseMethod});

                conn.commit();

                if (dupChecker.checkDo()) {
                    dupChecker.putRecentMsg(recipientNum, content);
                }

                if (tpsController.useTps()) {
                    tpsController.execute();
                }

                // CUSTOM CALLBACK - AFTER ENQUE
                try {
                    if (callbackManager.getUseMmtCallback()) {
                        mmtCallback.doAfterEnque(dbIndex, clientMsgKey, 0, recipientNum, callback, content);
                    }
                } catch(Exception e) {
                    logger.error("Exception occurred when processing MMSMT tran callback doAfterEnque()", e);
                }
            }
        } catch (IBException e) {
            logger.error("IBException occurred when enqueing MMSMT TRAN, {}/{} ", e.getMessage(), clientMsgKey);
            // The row is marked "3" with the exception's code and committed, and the rollback runs
            // only if that update fails. The exception does not propagate, so the caller's loop
            // moves on to the next row.
            try { updateMmt(cstmtUp, "M", clientMsgKey, 0, "3", e.getCode()); conn.commit(); } catch(Exception se) { try { conn.rollback(); } catch(Exception e1) {} }
        } catch (SQLException e) {
            try { conn.rollback(); } catch (Exception e1) {}
            // SQL errors and unexpected exceptions propagate after the rollback and end the
            // caller's batch, and the caller rolls back as well.
            throw new SysException(e);
        } catch(Exception e) {
            try { conn.rollback(); } catch (Exception e1) {}
            throw new IBException(e);
        } finally {
            // Runs on every exit, so a normal return always yields 1.
            enqueCnt++;
        }

        return enqueCnt;
    }
}
