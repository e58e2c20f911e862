/*
 * Reads MMS send requests from database stored procedures, turns each one into an encoded request
 * packet on a send queue, and loads spam block lists into the block store. Every call builds an
 * anonymous " begin <prefix><package>.<procedure>(...); end; " block from configured names and
 * runs it on the shared connection conn. selectMmtTable opens the select cursor and prepares the
 * status-update call once, then passes each row whose broadcast_yn is "N" to selectMmtTran.
 * selectMmtTran checks, transforms, packs, updates and commits that row by itself. init must run
 * before selectMmtTran, because selectMmtTran builds each packet's tag with ataTagMaker, which
 * init creates.
 */
package biz.elberio.db.tibero;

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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.regex.Pattern;

public class TiberoMMTDBHandler extends MMTDBHandler {
    /**
     * Overwritten with each processed row's service_type, so it holds the value from the last row.
     */
    private String serviceType;

    /**
     * Created in init from refObj and callbackManager; stays null until init has run.
     */
    private AtaTagMaker ataTagMaker;

    public TiberoMMTDBHandler() { }

    public TiberoMMTDBHandler(int dbIndex) {
        super(dbIndex);
    }

    public void init() throws IBException {
        super.init();
        ataTagMaker = new AtaTagMakerImpl(refObj, callbackManager);
    }

    /**
     * Runs the configured common privilege-check procedure once. A null or empty procedure name
     * skips the database and returns true. An SQLException is logged, rolled back and rethrown as
     * SysException, and any other failure is rethrown as IBException, so the true result only
     * means the call finished without an error.
     */
    public boolean testDBPrivileges() throws IBException {

        if (cfSpCommonCheckPriv == null || cfSpCommonCheckPriv.length() <= 0)
            return true;

        CallableStatement cstmt = null;

        String strQuery = new StringBuilder()
                .append(" begin ")                                          .append(cfDbSpPrefix)
                .append(cfPkgCom).append(".").append(cfSpCommonCheckPriv)   .append("; \n ")
                .append(" end; \n ")
                .toString();

        if (!isConnected())
            throw new DBException("DB Connection is not available.");

        try {
            // Auto-commit is turned off so the explicit commit and rollback below take effect, and
            // it is left off when the method returns.
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            cstmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            logger.error("SQLException CommonCheckPriv Error", e);
            try {
                conn.rollback();
            } catch (Exception ignore) {}
            throw new SysException(e);
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception ignore) {}
            throw new IBException(e);
        } finally {
            // cstmt is still null if prepareCall failed, and the exception that close then throws
            // is swallowed here.
            try {
                cstmt.close();
            } catch (Exception ignore) {}
        }
        return true;
    }

    /**
     * Same flow as testDBPrivileges, but calls the common table-creation procedure; an empty name
     * returns true with no database work.
     */
    public boolean createCommonTable() throws IBException {
        if (cfSpCommonCreate == null || cfSpCommonCreate.length() <= 0)
            return true;

        CallableStatement cstmt = null;

        String strQuery = new StringBuilder()
                .append(" begin ")                                      .append(cfDbSpPrefix)
                .append(cfPkgCom).append(".").append(cfSpCommonCreate)  .append("; \n ")
                .append(" end; \n ")
                .toString();

        if (!isConnected())
            throw new DBException("DB Connection is not available.");
        try {
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            cstmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            logger.error("SQLException CommonCreate Error", e);
            try {
                conn.rollback();
            } catch (Exception e1) {}
            throw new SysException(e);
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception ignore) {}
            throw new IBException(e);
        } finally {
            try {
                cstmt.close();
            } catch (Exception ignore) {}
        }
        return true;
    }

    /**
     * Same flow again, but calls the MMT package's table-creation procedure.
     */
    public boolean createMmtTable() throws IBException {
        if (cfSpMmtCreate == null || cfSpMmtCreate.length() <= 0)
            return true;
        CallableStatement cstmt = null;

        String strQuery = new StringBuilder()
                .append(" begin ")                                  .append(cfDbSpPrefix)
                .append(cfPkgMmt).append(".").append(cfSpMmtCreate) .append("; \n ")
                .append(" end; \n ")
                .toString();

        if (!isConnected())
            throw new DBException("DB Connection is not available.");

        try {
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            cstmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            logger.error("SQLException MmtCreate Error", e);
            try {
                conn.rollback();
            } catch (Exception e1) {}
            throw new SysException(e);
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception e1) {}
            throw new IBException(e);
        } finally {
            try {
                cstmt.close();
            } catch (Exception ignore) {}
        }
        return true;
    }

    /**
     * Calls the ban-list procedure twice on one statement: second argument "2" fills the MMT block
     * lists and "3" fills the LMS block lists. The result counts every row read from both cursors,
     * including "R" rows and rows of any other type that are not added. For example, 3 rows plus 2
     * rows returns 5. A null or empty procedure name returns 0 without touching the database.
     */
    public int selectBanList() throws IBException {
        if (cfSpCommonBanlist == null || cfSpCommonBanlist.length() <= 0) {
            return 0;
        }

        CallableStatement cstmt = null;
        ResultSet rs = null;

        int count = 0;
        String banType = null;
        String content = null;
        String send_yn = null;

        if (!isConnected())
            throw new DBException("DB Connection is not available.");

        String strQuery = new StringBuilder()
                .append(" begin ")                                              .append(cfDbSpPrefix)
                .append(cfPkgCom).append(".").append(cfSpCommonBanlist)     .append("(?, ?); \n ")
                .append(" end; \n ")
                .toString();

        try {
            cstmt = conn.prepareCall(strQuery);
            cstmt.registerOutParameter(1, -17);    // 커서 OUT 파라미터
            cstmt.setString(2, "2");
            cstmt.execute();

            rs = (ResultSet)cstmt.getObject(1);

            IBBlockDB blockDB = IBBlockDBFactory.getInstance();

            if (rs != null) {
                while (rs.next()) {
                    banType = rs.getString("ban_type");
                    content = rs.getString("content");
                    send_yn = rs.getString("send_yn");

                    // ban_type "C" goes to the callback block list and "T" to the message block
                    // list, paired with the row's send_yn; "R" and any other value are only
                    // counted.
                    if (!banType.equals("R")) {
                        if (banType.equals("C"))
                            blockDB.addMmtCbBlock(content, send_yn);
                        else if (banType.equals("T"))
                            blockDB.addMmtMsgBlock(content, send_yn);
                    }

                    ++count;
                }
                rs.close();
            }

            // The same statement is reused for the second call, so its parameters are cleared and
            // the cursor OUT parameter is registered again first.
            cstmt.clearParameters();
            cstmt.registerOutParameter(1, -17);    // 커서 OUT 파라미터
            cstmt.setString(2, "3");
            cstmt.execute();

            rs = (ResultSet)cstmt.getObject(1);

            if (rs != null) {
                while (rs.next()) {
                    banType = rs.getString("ban_type");
                    content = rs.getString("content");
                    send_yn = rs.getString("send_yn");

                    if (!banType.equals("R")) {
                        if (banType.equals("C"))
                            blockDB.addLmsCbBlock(content, send_yn);
                        else if (banType.equals("T"))
                            blockDB.addLmsMsgBlock(content, send_yn);
                    }

                    ++count;
                }
                rs.close();
            }
        } catch (SQLException e) {
            logger.error("SQLException CommonBanlist Error", e);
            throw new SysException(e);
        } finally {
            try {
                rs.close();
            } catch (Exception e2) {

            }
            try {
                cstmt.close();
            } catch (Exception e1) {

            }
        }

        return count;
    }

    /**
     * Does no database work and returns true.
     */
    public boolean selectDbInfo() throws IBException {
        return true;
    }

    /**
     * Binds the seven update arguments in order: table division, "N", message key, sequence,
     * status, report code and an empty string. It executes without committing, so the caller
     * decides when the change becomes permanent.
     */
    @Override
    protected boolean updateMmt(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode) throws SQLException {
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

    /**
     * Identical to updateMmt except that the second argument is "Y".
     */
    @Override
    protected boolean updateMmtAll(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode) throws SQLException {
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

    /**
     * Returns null in place of a list.
     */
    @Override
    public List<DataFromFileTable> selectFileTable(String attachFileGroupKey) throws IBException {
        return null;
    }

    /**
     * Returns how many non-broadcast rows were handed to selectMmtTran, which counts rows that
     * failed as well as rows that were queued. When runtime checking is on, time is outside
     * working hours and cfOvertimeFail is false, it returns 0 without querying. With
     * cfOvertimeFail true, rows are still selected and each one then fails in selectMmtTran with
     * E919.
     */
    @Override
    public int selectMmtTable(IBFlexNIOQue queue, String priority, String ataId) throws IBException {
        CallableStatement cstmt = null;
        CallableStatement cstmtUp = null;
        ResultSet rset = null;

        int enqueCnt = 0;

        String broadCastYn = null;

        long beforeTime;
        long afterTime;
        long secDiffTime;

        if (!isConnected())
            throw new DBException("DB connection is not available.");

        //시간체크
        if (cfRuntimeCheck) {
            checkRuntime();
            if (!isWorkingTime && !cfOvertimeFail) {
                return 0;
            }
        }
        // TPS 체크
        if (tpsController.useTps()) {
            tpsController.checkRuntime();
        }

        try {
            // Commit and rollback at this level happen only when ataId is non-empty; selectMmtTran
            // disables auto-commit on every row anyway.
            if (!ataId.equals(""))
                conn.setAutoCommit(false);

            beforeTime = System.currentTimeMillis(); //수행 시작 시간

            String strQuery = new StringBuilder()
                    .append(" begin ")                                              .append(cfDbSpPrefix)
                    .append(cfPkgMmt).append(".").append(cfSpMmtTranSelect)     .append("(?, ?, ?, ?, ?); \n ")
                    .append(" end; \n ")
                    .toString();

            cstmt = conn.prepareCall(strQuery);

            // The select arguments are the cursor, priority, the configured TTL, ataId and the
            // ban-check setting.
            cstmt.registerOutParameter(1, -17);    // 커서 OUT 파라미터
            cstmt.setString(2, priority);
            cstmt.setInt(3, cfTTL);
            cstmt.setString(4, ataId);
            cstmt.setString(5, cfDbBanCheck);

            cstmt.execute();

            rset = (ResultSet)cstmt.getObject(1);

            if (cfCheckTime) {
                afterTime = System.currentTimeMillis() ;
                secDiffTime = afterTime - beforeTime;
                logger.info("##### selectQuery Time => " + secDiffTime + "ms");
            }

            // 아래는 성공여부 업데이트용 sp
            String sqlUpdate = new StringBuilder()
                    .append(" begin ")                                              .append(cfDbSpPrefix)
                    .append(cfPkgMmt).append(".").append(cfSpMmtUpdate)         .append("(?, ?, ?, ?, ?, ?, ? ); \n ")
                    .append(" end; \n ")
                    .toString();

            // Prepared once and passed to selectMmtTran for every row, so all status updates share
            // one statement.
            cstmtUp = conn.prepareCall(sqlUpdate);

            while (rset.next()) {
                // The shutdown flag is checked before each row; rows already processed have been
                // committed by selectMmtTran and stay committed.
                if (ATA.isShutdown)
                    break;

                broadCastYn = StringUtil.nvl(rset.getString("broadcast_yn"));

                // broadcast_yn 이 'N' 인 레코드만 직접 큐에 넣는다.
                if (broadCastYn.equals("N"))
                    enqueCnt += selectMmtTran(queue, rset, cstmtUp);
            }

            if (cfCheckTime)
                logger.info("MMT selectMmtTable " + priority + " Count => " + enqueCnt);

            // Commits anything not already committed per row.
            if (!ataId.equals(""))
                conn.commit();

        } catch (IBException ie) {
            // The null check here guards a rollback that the earlier ataId.equals call would
            // already have reached.
            if (ataId != null && !ataId.equals("")) {
                try {
                    conn.rollback();
                } catch (Exception ignore) {}
            }
            throw ie;
        } catch (SQLException sqle) {
            logger.error("SQLException MmtTranSelect/Update Error", sqle);
            if (ataId != null && !ataId.equals("")) {
                try {
                    conn.rollback();
                } catch (Exception ignore) {}
            }
            throw new SysException(sqle);
        } catch (Exception e) {
            if (ataId != null && !ataId.equals("")) {
                try {
                    conn.rollback();
                } catch (Exception ignore) {}
            }
            throw new IBException(e);
        } finally {
            // Any of the three may still be null after an early failure; errors from closing them
            // are ignored.
            try{rset.close();} catch(Exception ignore){}
            try{cstmt.close();} catch(Exception ignore){}
            try{cstmtUp.close();} catch(Exception ignore){}
        }

        return enqueCnt;
    }

    /**
     * Returns null in place of a list.
     */
    @Override
    public List<DataFromBroadcastTable> selectBroadcastTable(String clientMsgKey, String serviceType, String callback, String content, String sendYn) throws IBException {
        return null;
    }

    /**
     * Handles one cursor row and returns 1 whenever it returns normally, because the finally block
     * adds 1 on every path. An IBException marks the row with status "3" and the exception's code
     * in its own commit. An SQLException or other exception rolls back and propagates, so no count
     * is returned.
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
        String appUserId = null;

        long beforeTime;
        long afterTime;
        long secDiffTime;

        try {
            conn.setAutoCommit(false);

            clientMsgKey = rset.getString("mt_pr");
            recipientNum = StringUtils.remove_nvl(rset.getString("recipient_num"));

            // 매체사 콜백을 사용하지 않으면 수신번호는 숫자만 허용한다.
            if (!callbackManager.getUseMttCallback() && !Pattern.matches("^[0-9]*$", recipientNum)) throw new SysException("E931", "recipient_num FAIL: " + clientMsgKey);

            callback = StringUtils.remove_nvl(rset.getString("callback"));
            content = StringUtil.nvlNoTrim(rset.getString("content"));

            serviceType = StringUtil.nvl(rset.getString("service_type"));

            sendYn = rset.getString("send_yn");
            dateClientReq = rset.getTimestamp("date_client_req");

            ttl = rset.getInt("ttl");

            pduCharset = pickEncoding(rset.getString("charset"));

            // A row TTL of zero or less falls back to the configured cfTTL; for example, a row ttl
            // of 0 with cfTTL 86400 sends 86400.
            if (ttl <= 0) {
                ttl = cfTTL;
            }

            senderKey = rset.getString("sender_key");
            templateCode = rset.getString("template_code");
            responseMethod = rset.getString("response_method");
            String kko_btn_info = getDataFromDBByColumnName(rset, "kko_btn_info");
            msg_type = getDataFromDBByColumnName(rset, "msg_type");
            appUserId = getDataFromDBByColumnName(rset, "app_user_id");

            // These checks run before the packet is built, so a row that fails them is never
            // queued.
            checkClientMsgKey(clientMsgKey);
            checkAndGetSendKey(senderKey);
            checkAndGetTemplateCode(templateCode, msg_type);
            recipientNum = checkAndGetRecipient(recipientNum, appUserId);

            // refObj is one shared object reused for every row; it carries recipient, callback,
            // content and the button info in user field 01.
            refObj.setData(recipientNum, callback, content);
            refObj.setUserField01(kko_btn_info);  // kko_btn_info 값 설정

            if (callbackManager.getUseMttCallback()) {
                refObj.setData(recipientNum, callback, content);
                // The transform can rewrite all four values, which are read back so the checks and
                // packet below use the transformed data.
                boolean callRet = mttCallback.doMmtTransform(refObj);
                if (!callRet) throw new SysException("E918", "mt data transform fail: " + clientMsgKey);
                recipientNum    = refObj.getRecipientNum();
                callback        = refObj.getCallback();
                content         = refObj.getContent();
                kko_btn_info    = refObj.getUserField01();
            }

            // send_yn 을 확인하여 스팸정책에 의해 발송 차단.
            if ("Y".equals(sendYn))
                logger.info("SPAM DB recipient: {}", recipientNum);
            else if ("N".equals(sendYn))
                throw new SysException("E917", "SPAM DB recipient: " + recipientNum);

            // DUPLICATION CHECK
            if (dupChecker.checkDo())
                dupChecker.checkDupMsg(recipientNum, content);

            // isWorkingTime was set by checkRuntime in selectMmtTable, so in overtime-fail mode
            // each row fails here with E919.
            if (cfRuntimeCheck && !isWorkingTime) {
                throw new SysException("E919", "BLOCK RUNTIME CK=" + clientMsgKey);
            }

            pMtMmsReq = new IBPduMtMmsReq();
            pRecipientInfo = new IBPduRecipientInfo(pduCharset);

            // 셋팅된 정보로 패킷 생성.
            pRecipientInfo.makePacket(rset, refObj, cfDbEncodingYn, true);				// 수신자 패킷 만들기.

            pMtMmsReq.addRecipient(pRecipientInfo);										// 수신자 추가

            // The tag is built from the whole row, this handler's dbIndex and the response
            // timeout, and is set on the request before the request packet is made.
            String ataTag = ataTagMaker.makeAtaTag(rset, dbIndex, cfResponseTimeout);
            pMtMmsReq.setEmmaTag(ataTag, pduCharset);

            pMtMmsReq.makePacket(rset, refObj, cfDbEncodingYn, ttl, pduCharset);

            // DB 연동 부분.
            // 업데이트.
            beforeTime = System.currentTimeMillis(); //수행 시작 시간

            // In normal mode, status "2" stays uncommitted until the packet is on the queue, so a
            // failure before that commit rolls the update back. In fail-back mode, status "3" with
            // "FAIL" is committed at once and nothing is queued.
            if (!cfFailBackMode) {
                updateMmt(cstmtUp, "M", clientMsgKey, 0, "2", "");
            } else {
                updateMmt(cstmtUp, "M", clientMsgKey, 0, "3", "FAIL");
                conn.commit();
                logger.info("MMT FAIL: {}/{}/{}/{}/{}/{}",
                        clientMsgKey, hidePersonalInfoWithStar(recipientNum), dateClientReq, senderKey, templateCode, responseMethod);
            }

            if (cfCheckTime) {
                afterTime = System.currentTimeMillis() ;
                secDiffTime = afterTime - beforeTime;
                logger.info("^^^^^ UpdateQuery Time => " + secDiffTime + "ms");
            }

            long beforeTime2 = System.currentTimeMillis(); //수행 시작 시간
            if (!cfFailBackMode) {
                // The packet is encoded with the controller's crypto method and added to the tail
                // of the queue before the commit.
                byte[] buf = pMtMmsReq.encodePacket(AtaController.auCryptoMethod);
                queue.putToTail(buf, buf.length);

                if (cfCheckTime) {
                    long afterTime2 = System.currentTimeMillis() ;
                    long secDiffTime2 = afterTime2 - beforeTime2;
                    logger.info(">>>>> SendQue putToTail Time => " + secDiffTime2 + "ms");
                }

                logger.info("MMT QUE: {}/0/{}/{}/{}/{}/{}/{}",
                        clientMsgKey, hidePersonalInfoWithStar(recipientNum), hidePersonalInfo(callback), dateClientReq, senderKey, templateCode, responseMethod);

                // The duplicate record, TPS accounting and after-enqueue callback all run only
                // after this commit succeeds.
                conn.commit();

                if (dupChecker.checkDo())
                    dupChecker.putRecentMsg(recipientNum, content);

                if (tpsController.useTps()) {
                    tpsController.execute();
                }

                // A failing callback is only logged; the row stays queued and committed.
                try {
                    if (callbackManager.getUseMmtCallback())
                        mmtCallback.doAfterEnque(dbIndex, clientMsgKey, 0, recipientNum, callback, content);
                } catch (Exception e) {
                    logger.error("Exception occurred when processing MMSMT tran callback doAfterEnque()", e);
                }
            }
        } catch (IBException e) {
            logger.error("IBException occurred when enqueing MMSMT TRAN, {}/{} ", e.getMessage(), clientMsgKey);
            // The failure status is written and committed right away; if writing it fails, the
            // transaction is rolled back and the exception is dropped.
            try {
                updateMmt(cstmtUp, "M", clientMsgKey, 0, "3", e.getCode());
                conn.commit();
            } catch (Exception se) {
                try{conn.rollback();} catch (Exception e1) { }
            }
        } catch (SQLException e) {
            try{conn.rollback();} catch (Exception e1) { }
            throw new SysException(e);
        } catch (Exception e) {
            try{conn.rollback();} catch (Exception e1) { }
            throw new IBException(e);
        } finally {
            // Adds 1 even when the row failed and was marked with status "3".
            ++enqueCnt;
        }

        return enqueCnt;
    }
}
