/*
 * Reads pending MMT send rows from DB2 through stored procedures and turns each one into an
 * encoded request on the send queue. Each setup call runs one configured procedure in its own
 * transaction, and selectBanList fills the shared block store from two list passes. selectMmtTable
 * runs the select procedure, prepares the update procedure once, and hands each single-message row
 * to selectMmtTran. selectMmtTran checks the row, builds the request packet, marks the row through
 * updateMmt and queues the bytes. All calls share the inherited connection with auto-commit off,
 * and selectMmtTran commits each row itself.
 */
package biz.elberio.db.db2;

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
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.regex.Pattern;

/**
 * DB2 handler for MMT (KakaoTalk) send rows, and parent of DB2HybridMTDBHandler.
 */
public class DB2MMTDBHandler extends MMTDBHandler {

    /**
     * Builds the tag string for each request packet; it is created in init, so init must run
     * before selectMmtTran or makeAtaTag is called on null.
     */
    private AtaTagMaker ataTagMaker;

    public DB2MMTDBHandler() {
        super();
    }

    public DB2MMTDBHandler(int dbIndex) {
        super(dbIndex);
    }

    @Override
    public void init() throws IBException {
        super.init();
        // Created after super.init() so that the parent's setup has run before refObj and
        // callbackManager are handed to the tag maker.
        ataTagMaker = new AtaTagMakerImpl(refObj, callbackManager);
    }

    @Override
    public boolean testDBPrivileges() throws IBException {
        // An unset or empty procedure name skips the privilege check and reports success, so the
        // check is optional per install.
        if (cfSpCommonCheckPriv == null || cfSpCommonCheckPriv.length() <= 0) {
            return true;
        }

        CallableStatement cstmt = null;
        // DB2 call text without JDBC escape braces; with prefix "app_" and name "check_priv" it
        // reads " call app_check_priv() ".
        String strQuery = new StringBuilder(" call ").append(cfDbSpPrefix)
                .append(cfSpCommonCheckPriv).append("() ").toString();

        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            // Auto-commit is off so that the procedure's work is committed as one unit, or rolled
            // back by the handlers below.
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            cstmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            // SQL failures are logged, rolled back and rethrown as SysException; any other
            // exception is rolled back and wrapped in IBException.
            logger.error("SQLException CommonCheckPriv Error", e);
            try {conn.rollback();} catch(Exception e2){}
            throw new SysException(e);
        } catch (Exception e) {
            try {conn.rollback();} catch(Exception e2){}
            throw new IBException(e);
        } finally {
            // Close errors are dropped so they cannot replace the result or the exception already
            // in flight.
            try {cstmt.close();} catch(Exception e){}
        }

        return true;
    }

    @Override
    public boolean createCommonTable() throws IBException {
        // Same shape as testDBPrivileges: an empty procedure name means no table is created and
        // true is returned.
        if (cfSpCommonCreate == null || cfSpCommonCreate.length() <= 0) {
            return true;
        }

        CallableStatement cstmt = null;
        String strQuery = new StringBuilder(" call ").append(cfDbSpPrefix)
                .append(cfSpCommonCreate).append("() ").toString();

        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            cstmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            logger.error("SQLException CommonCreate Error", e);
            try {conn.rollback();} catch(Exception e2){}
            throw new SysException(e);
        } catch (Exception e) {
            try {conn.rollback();} catch(Exception e2){}
            throw new IBException(e);
        } finally {
            try {cstmt.close();} catch(Exception e){}
        }

        return true;
    }

    @Override
    public boolean createMmtTable() throws IBException {
        // Same pattern for the MMT table: no configured procedure means nothing runs and the
        // method reports success.
        if (cfSpMmtCreate == null || cfSpMmtCreate.length() <= 0) {
            return true;
        }

        CallableStatement cstmt = null;
        String strQuery = new StringBuilder(" call ").append(cfDbSpPrefix)
                .append(cfSpMmtCreate).append("() ").toString();

        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            cstmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            logger.error("SQLException MmtCreate Error", e);
            try {conn.rollback();} catch(Exception e2){}
            throw new SysException(e);
        } catch (Exception e) {
            try {conn.rollback();} catch(Exception e2){}
            throw new IBException(e);
        } finally {
            try {cstmt.close();} catch(Exception e){}
        }

        return true;
    }

    // ban list 수집
    @Override
    public int selectBanList() throws IBException {
        // With no list procedure configured, nothing is loaded into the block store and 0 is
        // returned.
        if (cfSpCommonBanlist == null || cfSpCommonBanlist.length() <= 0) {
            return 0;
        }

        CallableStatement cstmt = null;
        ResultSet rs = null;
        int count = 0;
        String banType = null;
        String content = null;
        String send_yn = null;

        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        // One input parameter picks which list the procedure returns; the statement is run twice
        // with different values.
        String strQuery = new StringBuilder(" call ").append(cfDbSpPrefix)
                .append(cfSpCommonBanlist).append("( ? ) ").toString();

        try {
            cstmt = conn.prepareCall(strQuery);
            // "2" reads the MMT lists, "3" the LMS lists.
            cstmt.setString(1, "2");
            cstmt.execute();

            // After execute the rows are read through getResultSet; a null result skips that pass
            // without error.
            rs = cstmt.getResultSet();
            // Both passes write into the same block store instance returned by the factory.
            IBBlockDB blockDB = IBBlockDBFactory.getInstance();

            if (rs != null) {
                while (rs.next()) {
                    banType = rs.getString("ban_type");
                    content = rs.getString("content");
                    send_yn = rs.getString("send_yn");

                    // "C" rows go to the callback block list and "T" rows to the message-text
                    // block list; "R" rows and any other kind add nothing but are still counted.
                    if (banType.equals("R")) {
                    } else if (banType.equals("C")) {
                        blockDB.addMmtCbBlock(content, send_yn);
                    } else if (banType.equals("T")) {
                        blockDB.addMmtMsgBlock(content, send_yn);
                    }
                    // The count covers every row of both passes, e.g. 3 MMT rows and 2 LMS rows
                    // return 5.
                    count++;
                }
                rs.close();
            }

            // The same statement is reused, so its parameters are cleared before "3" is bound for
            // the LMS pass.
            cstmt.clearParameters();
            cstmt.setString(1, "3");
            cstmt.execute();

            // This second result set is not closed in the loop; the finally block closes it.
            rs = cstmt.getResultSet();

            if (rs != null) {
                while (rs.next()) {
                    banType = rs.getString("ban_type");
                    content = rs.getString("content");
                    send_yn = rs.getString("send_yn");

                    if (banType.equals("R")) {
                    } else if (banType.equals("C")) {
                        blockDB.addLmsCbBlock(content, send_yn);
                    } else if (banType.equals("T")) {
                        blockDB.addLmsMsgBlock(content, send_yn);
                    }
                    count++;
                }
            }
        } catch (SQLException e) {
            logger.error("SQLException CommonBanlist Error", e);
            throw new SysException(e);
        } finally {
            try{rs.close();}catch(Exception e){}
            try{cstmt.close();}catch(Exception e){}
        }

        return count;
    }

    // Database 정보 출력
    @Override
    public boolean selectDbInfo() throws IBException {
        DatabaseMetaData dbmd = null;

        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            dbmd = conn.getMetaData();
            // dbVersion takes the driver's product version string; nothing else from the metadata
            // is kept.
            dbVersion = dbmd.getDatabaseProductVersion();
        } catch (SQLException e) {
            throw new SysException(e);
        }

        return true;
    }

    // mmt 테이블 update
    @Override
    protected boolean updateMmt(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode) throws SQLException {
        // Binds the update procedure's seven inputs in order: table divider, the all-rows flag
        // "N", message key, sequence, status, report code and an empty last value. It does not
        // commit; callers decide when.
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

    // mmt 테이블 update
    @Override
    protected boolean updateMmtAll(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode) throws SQLException {
        cstmt.setString(1, tableDivi);
        // The only difference from updateMmt is "Y" in the second parameter.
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
        // The hybrid subclass reads the file table; this handler has none.
        return null;
    }

    // mmt_tran 수집
    @Override
    public int selectMmtTable(IBFlexNIOQue queue, String priority, String ataId) throws IBException {
        // Collects one batch for a priority: runs the select procedure, passes each row to
        // selectMmtTran, then commits and returns how many rows were handled.
        CallableStatement cstmt = null, cstmtUp = null;
        ResultSet rset = null;
        int enqueCnt = 0;
        String broadCastYn = null;

        // connection 점검
        if (!isConnected()) {
            throw new DBException("DB connection is not available.");
        }

        // 처리가능 시간인지 체크 설정된경우 처리
        if (cfRuntimeCheck) {
            // checkRuntime refreshes isWorkingTime. Outside working hours the batch is skipped
            // with 0 unless cfOvertimeFail is set, in which case rows are still read so
            // selectMmtTran can mark each one failed with E919.
            checkRuntime();
            if (!isWorkingTime && !cfOvertimeFail) {
                return 0;
            }
        }

        // tps 제한 체크
        if (tpsController.useTps()) {
            // The TPS runtime check runs once per batch here; tpsController.execute is called per
            // queued row in selectMmtTran.
            tpsController.checkRuntime();
        }

        try {
            // Auto-commit stays off for the whole batch; selectMmtTran commits per row, and the
            // commit at the end closes any work left open.
            conn.setAutoCommit(false);
            long beforeTime = System.currentTimeMillis(); // 코드 실행전에 시간 받아오기

            // Inputs to the select procedure: priority, the default TTL, the ATA id and the
            // ban-check setting.
            String strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpMmtTranSelect).append("(?, ?, ?, ?) ").toString();
            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, priority);
            cstmt.setInt(2, cfTTL);
            cstmt.setString(3, ataId);
            cstmt.setString(4, cfDbBanCheck);
            rset = cstmt.executeQuery();

            if (cfCheckTime) {
                long afterTime = System.currentTimeMillis(); // 코드 실행 후에 시간 받아오기
                long secDiffTime = afterTime - beforeTime; // 두 시간에 차 계산
                logger.info(new StringBuilder("##### selectQuery Time => ").append(secDiffTime).append("ms").toString());
            }

            // Select 조회 결과가 적용되었는지의 여부를 update 한다.
            String sqlUpdate = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpMmtUpdate).append("(?, ?, ?, ?, ?, ?, ?) ").toString();
            // The update statement is prepared once and shared by every row through selectMmtTran.
            cstmtUp = conn.prepareCall(sqlUpdate);

            // next() runs before the shutdown flag is read, so on shutdown the cursor has moved
            // but that row is not handled; rows left unhandled keep their status.
            while (rset.next() && !ATA.isShutdown) {
                // Only single messages (broadcast_yn "N") are handled here.
                broadCastYn = StringUtil.nvl(rset.getString("broadcast_yn"));
                // Rows with any flag other than "N" are skipped without being marked or counted.
                if (broadCastYn.equals("N")) {
                    enqueCnt += selectMmtTran(queue, rset, cstmtUp);
                }
            }

            if (cfCheckTime) {
                logger.info(new StringBuilder("MMT selectMmtTable ").append(priority).append(" Count => ").append(enqueCnt).toString());
            }

            conn.commit();
        } catch (IBException e) {
            // An IBException from a row handler aborts the batch; rows already committed by
            // selectMmtTran stay committed.
            try {conn.rollback();} catch(Exception e2){}
            throw e;
        } catch (SQLException e) {
            logger.error("SQLException MmtTranSelect/Update Error", e);
            try {conn.rollback();} catch(Exception e2){}

            // As in the other DB2 handlers, -4470 and -99999 are only logged and the count so far
            // is returned.
            if (e.getErrorCode() == -4470 || e.getErrorCode() == -99999) {
                logger.debug("errorcode={}, sqlstat={}", e.getErrorCode(), e.getSQLState());
            } else {
                // Every other SQL error code is logged at error level and rethrown as
                // SysException.
                logger.error("errorcode={}, sqlstat={}", e.getErrorCode(), e.getSQLState());
                throw new SysException(e.getMessage(), e);
            }
        } catch (Exception e) {
            try {conn.rollback();} catch(Exception e2){}
            throw new IBException(e);
        } finally {
            // Each close is tried on its own so one failure does not stop the others.
            try{rset.close();}catch(Exception e){}
            try{cstmt.close();}catch(Exception e){}
            try{cstmtUp.close();}catch(Exception e){}
        }

        // Counts rows handled, whether queued or marked failed.
        return enqueCnt;
    }

    @Override
    public List<DataFromBroadcastTable> selectBroadcastTable(String clientMsgKey, String serviceType, String callback, String content, String sendYn) throws IBException {
        // DO NOTHING
        return null;
    }

    /**
     * Handles the row the cursor sits on and returns 1, whether the row was queued or marked
     * failed.
     */
    public int selectMmtTran(IBFlexNIOQue queue, ResultSet rset, CallableStatement cstmtUp) throws IBException {
        // Runs in two phases: first the row is read and checked, and any IBException marks it
        // status "3" with its code and returns 1 at once. Then the packet is built, the row is
        // marked and the bytes are queued.
        IBPduMtMmsReq pMtMmsReq = null;
        IBPduRecipientInfo pRecipientInfo = null;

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
        String appUserId = null;

        try {
            conn.setAutoCommit(false);
            clientMsgKey = rset.getString("mt_pr");
            recipientNum = StringUtils.remove_nvl(rset.getString("recipient_num"));
            if (!callbackManager.getUseMttCallback()) {
                // Digits only, and only when the MTT callback is off; "01012345678" passes,
                // "010-1234" fails with E931, and an empty string passes because of the *.
                if (!Pattern.matches("^[0-9]*$", recipientNum)) {
                    throw new SysException("E931", "recipient_num FAIL: " + clientMsgKey);
                }
            }
            callback = StringUtils.remove_nvl(rset.getString("callback"));
            content = StringUtil.nvlNoTrim(rset.getString("content"));
            sendYn = rset.getString("send_yn");
            dateClientReq = rset.getTimestamp("date_client_req");
            ttl = rset.getInt("ttl");
            pduCharset = pickEncoding(rset.getString("charset"));

            // getInt gives 0 for SQL NULL, so a missing ttl also takes cfTTL.
            if (ttl <= 0) {
                ttl = cfTTL; // 각 MT건의 DB TTL정보가 설정되지 않았으면, 설치 환경설정 값 대입
            }

            senderKey = rset.getString("sender_key");
            templateCode = rset.getString("template_code");
            responseMethod = rset.getString("response_method");

            String kko_btn_info = getDataFromDBByColumnName(rset, "kko_btn_info");
            msg_type = getDataFromDBByColumnName(rset, "msg_type");
            appUserId = getDataFromDBByColumnName(rset, "app_user_id");

            // An IBException from any of these checks is caught below and its code becomes the
            // row's report code; the recipient may be replaced by the value checkAndGetRecipient
            // returns.
            checkClientMsgKey(clientMsgKey);
            checkAndGetSendKey(senderKey);
            checkAndGetTemplateCode(templateCode, msg_type);
            recipientNum = checkAndGetRecipient(recipientNum, appUserId);

            // refObj is shared handler state; the packet builders below read it along with rset,
            // so it must hold this row's values first.
            refObj.setData(recipientNum, callback, content);
            refObj.setUserField01(kko_btn_info);

            if (callbackManager.getUseMttCallback()) {
                refObj.setData(recipientNum, callback, content);
                // The transform edits refObj in place; a false result rejects the row with E918,
                // otherwise the edited values are read back.
                boolean callRet = mttCallback.doMmtTransform(refObj);

                if (!callRet) {
                    throw new SysException("E918", "mt data transform fail: " + clientMsgKey);
                }

                recipientNum = refObj.getRecipientNum();
                callback = refObj.getCallback();
                content = refObj.getContent();
                kko_btn_info = refObj.getUserField01();
            }

            // "Y" is only logged and the row goes on; "N" rejects it with E917; null or any other
            // value passes without a log.
            if ("Y".equals(sendYn)) {
                logger.info("SPAM DB recipient: {}", recipientNum);
            } else if ("N".equals(sendYn)) {
                /* SPAM DB에서 조회결과 해당번호가 있음 -> 전송거부처리 */
                throw new SysException("E917", "SPAM DB recipient: " + recipientNum);
            }

            if (dupChecker.checkDo()) {
                // The duplicate check runs before sending; the message is recorded with
                // putRecentMsg only after a successful enqueue.
                dupChecker.checkDupMsg(recipientNum, content);
            }

            // 시간 체크 옵션이 있을 경우 비업무시간에 메시지 처리시 SysException 발생.
            if (cfRuntimeCheck && !isWorkingTime) {
                // Reached outside working hours only when cfOvertimeFail let selectMmtTable
                // continue, so each row is marked failed instead of being left pending.
                throw new SysException("E919", "BLOCK RUNTIME CK=" + clientMsgKey);
            }
        } catch (IBException e) {
            logger.error("IBException occurred when enqueing MMSMT TRAN, {}/{} ", e.getMessage(), clientMsgKey);
            try {
                // Marks the row failed with the exception's code and commits at once so the mark
                // persists; if that fails it is rolled back, and 1 is still returned.
                updateMmt(cstmtUp, "M", clientMsgKey, 0, "3", e.getCode());
                conn.commit();
            } catch (Exception se) {
                try {conn.rollback();} catch(Exception e2){}
            }
            return 1;
        } catch (SQLException e) {
            // An SQL error while reading the row aborts the whole batch: it is rolled back here
            // and rethrown to selectMmtTable.
            try {conn.rollback();} catch(Exception e2){}
            throw new SysException(e.getMessage(), e);
        } catch (Exception e) {
            try {conn.rollback();} catch(Exception e2){}
            throw new IBException(e);
        }

        try {
            pMtMmsReq = new IBPduMtMmsReq();
            pRecipientInfo = new IBPduRecipientInfo(pduCharset);

            // The recipient part is built and added before the tag and the request body are set.
            pRecipientInfo.makePacket(rset, refObj, cfDbEncodingYn, true); // 수신자 데이터 만들기
            pMtMmsReq.addRecipient(pRecipientInfo); // 생성된 수신자 데이터를 추가하기

            // The tag is made from the row, this handler's DB index and the response timeout.
            String ataTag = ataTagMaker.makeAtaTag(rset, dbIndex, cfResponseTimeout);
            pMtMmsReq.setEmmaTag(ataTag, pduCharset);

            pMtMmsReq.makePacket(rset, refObj, cfDbEncodingYn, ttl, pduCharset);

            long beforeTime = System.currentTimeMillis();
            if (!cfFailBackMode) {
                // In normal mode the row is marked "2" but not yet committed; the commit waits
                // until the packet is queued, so a failure in encoding or queueing rolls the mark
                // back.
                updateMmt(cstmtUp, "M", clientMsgKey, 0, "2", "");
            } else {
                // In failback mode the row is marked "3" with "FAIL" and committed, and the packet
                // is never queued.
                updateMmt(cstmtUp, "M", clientMsgKey, 0, "3", "FAIL");
                conn.commit();
                logger.info("MMT FAIL: {}/{}/{}/{}/{}/{}", clientMsgKey, hidePersonalInfoWithStar(recipientNum), dateClientReq, senderKey, templateCode, responseMethod);
            }
            if (cfCheckTime) {
                long afterTime = System.currentTimeMillis();
                long secDiffTime = afterTime - beforeTime;
                logger.info(new StringBuilder("^^^^^ UpdateQuery Time => ").append(secDiffTime).append("ms").toString());
            }

            if (!cfFailBackMode) {
                long beforeTime2 = System.currentTimeMillis(); // 코드 실행전에 시간 받아오기
                // The packet is encoded with the crypto method held by AtaController.
                byte[] buf = pMtMmsReq.encodePacket(AtaController.auCryptoMethod);
                queue.putToTail(buf, buf.length);
                if (cfCheckTime) {
                    long afterTime2 = System.currentTimeMillis(); // 코드 실행 후에 시간 받아오기
                    long secDiffTime2 = afterTime2 - beforeTime2; // 두 시간에 차 계산
                    logger.info(new StringBuilder(">>>>> SendQue putToTail Time => ").append(secDiffTime2).append("ms").toString());
                }
                logger.info("MMT QUE: {}/0/{}/{}/{}/{}/{}/{}", clientMsgKey, hidePersonalInfoWithStar(recipientNum), hidePersonalInfo(callback), dateClientReq, senderKey, templateCode, responseMethod);
                // This commit makes the "2" mark durable only once the bytes are already on the
                // queue.
                conn.commit();

                // failback 모드가 아닐 경우 중복 및 tps 처리와 콜백을 처리한다.
                if (dupChecker.checkDo()) {
                    dupChecker.putRecentMsg(recipientNum, content);
                }

                // tps 제한 체크
                if (tpsController.useTps()) {
                    // Counts this sent row against the TPS limit after the commit.
                    tpsController.execute();
                }

                try {
                    // Enque 후 콜백을 처리.
                    if (callbackManager.getUseMmtCallback()) {
                        // A failing after-enqueue callback is only logged; the row stays committed
                        // as queued.
                        mmtCallback.doAfterEnque(dbIndex, clientMsgKey, 0, recipientNum, callback, content);
                    }
                } catch (Exception e2) {
                    logger.error("Exception occurred when processing MMSMT tran callback doAfterEnque()", e2);
                }
            }
        } catch (IBException e) {
            logger.error("IBException occurred when enqueing MMSMT TRAN, {}/{} ", e.getMessage(), clientMsgKey);
            try {
                // A packet-phase IBException marks the row failed with its code and commits;
                // control then falls through to return 1.
                updateMmt(cstmtUp, "M", clientMsgKey, 0, "3", e.getCode());
                conn.commit();
            } catch (Exception se) {
                try {conn.rollback();} catch(Exception e2){}
            }
        } catch (SQLException e) {
            try {conn.rollback();} catch(Exception e2){}
            throw new SysException(e.getMessage(), e);
        } catch (Exception e) {
            try {conn.rollback();} catch(Exception e2){}
            throw new IBException(e);
        }

        return 1;
    }
}
