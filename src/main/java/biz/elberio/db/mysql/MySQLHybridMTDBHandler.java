/*
 * Reads pending hybrid MT messages from MySQL through stored procedures, builds a Message from
 * each row, checks and converts it to an IBPduMtMmsReq, and enqueues it while updating its status.
 * selectMmtTable opens the select call and one reusable update call, then hands each row with that
 * update call to selectMmtTran. All rows of a batch share one transaction, committed only after
 * the loop, and the loop stops early once ATA.isShutdown is set. selectFileTable and
 * selectBroadcastTable fetch the attachment rows and the per-recipient broadcast rows for a single
 * message. SQL states 08S01 and HY000 surface as DBException and other SQL errors as SysException.
 */
package biz.elberio.db.mysql;

import biz.elberio.main.ATA;
import biz.elberio.message.Message;
import biz.elberio.message.MessageConverter;
import biz.elberio.message.broadcast.DataFromBroadcastTable;
import biz.elberio.message.decorator.MessageDecorator;
import biz.elberio.message.fileattach.DataFromFileTable;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.pdu.emma.IBPduMtMmsReq;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class MySQLHybridMTDBHandler extends MySQLMMTDBHandler {

    public MySQLHybridMTDBHandler() {
    }

    public MySQLHybridMTDBHandler(int dbIndex) {
        super(dbIndex);
    }

    public int selectMmtTable(IBFlexNIOQue queue, String priority, String ataId) throws IBException {

        CallableStatement cstmt = null;
        CallableStatement cstmtUp = null;
        ResultSet rset = null;
        int enqueCnt = 0;

        if (!isConnected()) {
            throw new DBException("DB connection is not available.");
        }

        // With the working-time check enabled, checkRuntime sets isWorkingTime; outside working
        // time, and with cfOvertimeFail off, the method returns 0 without touching the database.
        if (cfRuntimeCheck == true) {
            checkRuntime();

            if (isWorkingTime == false && cfOvertimeFail == false) {
                return 0;
            }
        }

        // The TPS controller runs its own runtime check only when TPS limiting is in use.
        if (tpsController.useTps())
            tpsController.checkRuntime();

        try {
            // Auto-commit stays off for the whole batch, so every row's status update is committed
            // or rolled back together.
            conn.setAutoCommit(false);

            String strQuery = new StringBuilder(" call ")
                    .append(cfDbSpPrefix)
                    .append(cfSpHybridMtTranSelect)
                    .append("(?, ?, ?, ?); ")
                    .toString();

            cstmt = conn.prepareCall(strQuery);

            // Parameters are, in order, priority, TTL, the ATA id and the ban-check setting.
            cstmt.setString(1, priority);
            cstmt.setInt(2, cfTTL);
            cstmt.setString(3, ataId);
            cstmt.setString(4, cfDbBanCheck);
            rset = cstmt.executeQuery();

            // The update call is prepared once and passed to selectMmtTran for every row; it uses
            // JDBC escape braces, unlike the select string.
            String sqlUpdate = new StringBuilder("{call ")
                    .append(cfDbSpPrefix)
                    .append(cfSpHybridMtTranUpdate)
                    .append("(?, ?, ?, ?, ?, ?, ?)}")
                    .toString();

            cstmtUp = conn.prepareCall(sqlUpdate);

            // rset.next() runs before the shutdown test, so a row fetched just as shutdown is
            // raised is neither processed nor updated.
            while (rset.next() && !ATA.isShutdown) {
                // selectMmtTran returns 1 for a row that was enqueued and also for one handled as
                // an IBException, so enqueCnt counts processed rows, not only enqueued ones.
                enqueCnt += selectMmtTran(queue, rset, cstmtUp);
            }

            conn.commit();
        } catch (IBException e) {
            try {
                conn.rollback();
            } catch (Exception re) {}

            throw e;
        } catch (SQLException e) {
            logger.error("SQLException HybridStTranSelect/Update Error", e);

            try {
                conn.rollback();
            } catch (Exception re) {}

            if (e.getSQLState().equals("08S01") || e.getSQLState().equals("HY000")) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e.getMessage(), e);
            }
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception re) {}

            throw new IBException(e);
        } finally {
            // Each resource is closed in its own try, so a null or failing close does not stop the
            // others from being closed.
            try {
                rset.close();
            } catch (Exception fe) {}
            try {
                cstmt.close();
            } catch (Exception fe) {}
            try {
                cstmtUp.close();
            } catch (Exception fe) {}
        }

        return enqueCnt;
    }

    @Override
    public int selectMmtTran(IBFlexNIOQue queue, ResultSet rset, CallableStatement cstmtUp) throws IBException {
        IBPduMtMmsReq pMtMmsReq = null;
        int enqueCnt = 0;
        Message message = null;
        String clientMsgKey = null;

        try {
            // Auto-commit is already off when the method is called from selectMmtTable; the row's
            // work joins that batch transaction.
            conn.setAutoCommit(false);
            // mt_pr is read before the message is built, so the error handler still has the row
            // key if building or decorating fails.
            clientMsgKey = rset.getString("mt_pr");
            message = getDefaultMessage(rset);

            message = MessageDecorator.getMessage(message, this);

            // Broadcast messages skip the send check here; for others the first recipient's number
            // is used, or null when there is no recipient list.
            if (!message.isBroadcast()) {
                checkIfSendMessage(message.getServiceType(),
                        message.getRecipientInfos() == null ? null : message.getRecipientInfos().get(0).getRecipientNum(),
                        message.getCallback(),
                        message.getContent(),
                        message.getSendYn(),
                        message.getClientMsgKey());
            }

            validateMessage(message);

            pMtMmsReq = MessageConverter.getInstance().getIBPduMtMmsReq(message, dbIndex, cfResponseTimeout);

            // The status update and the enqueue go through the shared update call; the count rises
            // only after both return.
            statusUpdateAndEnqueueMessage(message, pMtMmsReq, cstmtUp, queue);
            ++enqueCnt;

        } catch (IBException e) {
            // An IBException for one row is handled against that row and counted, and the caller's
            // loop moves on to the next row.
            handleIBException(e, cstmtUp, clientMsgKey, message);
            ++enqueCnt;
        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception re) {}

            if (e.getSQLState().equals("08S01") || e.getSQLState().equals("HY000")) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e.getMessage(), e);
            }
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception re) {}

            throw new IBException(e);
        }

        return enqueCnt;
    }

    /**
     * Binds the seven update parameters in a fixed order: table division, literal "N", mt_pr,
     * sequence, status, report code and an empty string, and returns the update count.
     */
    private int updateHybridMT(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode) throws SQLException {

        cstmt.setString(1, tableDivi);
        cstmt.setString(2, "N");
        cstmt.setString(3, mtPr);
        cstmt.setInt(4, mtSeq);
        cstmt.setString(5, msgStatus);
        cstmt.setString(6, reportCode);
        cstmt.setString(7, "");

        return cstmt.executeUpdate();
    }

    /**
     * select file table
     *
     * @throws IBException
     */
    public List<DataFromFileTable> selectFileTable(String attachFileGroupKey) throws IBException {

        ResultSet rsFromFileTable = null;
        CallableStatement cstmt = null;
        List<DataFromFileTable> dataListFromFileTable = null;
        if (!isConnected()) {
            throw new DBException("DB connection is not available.");
        }

        // This query neither changes auto-commit nor commits; it runs in the connection's current
        // transaction, which it rolls back only on failure.
        try {

            String sqlSelect = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpHybridMtFileSelect)
                    .append("(?); ").toString();

            cstmt = conn.prepareCall(sqlSelect);
            cstmt.clearParameters();

            // The key is trimmed and parsed as an int, so " 42 " binds 42; a non-numeric key
            // throws NumberFormatException and becomes IBException.
            cstmt.setInt(1, Integer.parseInt(attachFileGroupKey.trim()));

            rsFromFileTable = cstmt.executeQuery();
            dataListFromFileTable = new ArrayList<DataFromFileTable>();

            // A shutdown during the loop returns the rows read so far instead of the full set.
            while (rsFromFileTable.next() && !ATA.isShutdown) {
                String attachFileSeq = rsFromFileTable.getString("attach_file_seq");
                String attachFilePath = rsFromFileTable.getString("attach_file_path");
                String attachFileUrl = rsFromFileTable.getString("attach_file_url");
                String attachFileDownloadKey = rsFromFileTable.getString("attach_file_download_key");
                int attachFileStatus = rsFromFileTable.getInt("attach_file_status");

                // Each row stores the caller's group key as passed, untrimmed, not a column value,
                // together with the file status.
                dataListFromFileTable.add(new DataFromFileTable(attachFileGroupKey, attachFileSeq, attachFilePath, attachFileUrl
                        , attachFileDownloadKey, attachFileStatus));
            }

        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception re) {}

            if (e.getSQLState().equals("08S01") || e.getSQLState().equals("HY000")) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e.getMessage(), e);
            }
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception re) {}

            throw new IBException(e);
        } finally {
            try {
                rsFromFileTable.close();
            } catch (Exception fe) {}
            try {
                cstmt.close();
            } catch (Exception fe) {}
        }
        return dataListFromFileTable;
    }

    public List<DataFromBroadcastTable> selectBroadcastTable(String clientMsgKey, String serviceType, String callback, String content, String sendYn) throws IBException {
        ResultSet rsFromBroadcastTable = null;
        CallableStatement cstmt = null;
        CallableStatement cstmtUp = null;
        List<DataFromBroadcastTable> dataListFromBroadcastTable = null;
        if (!isConnected()) {
            throw new DBException("DB connection is not available.");
        }
        try {
            // This update call is not used on the normal path; it is handed to the error handlers
            // when a recipient row fails.
            String sqlUpdate = new StringBuilder(" call ")
                    .append(cfDbSpPrefix)
                    .append(cfSpMmtUpdate)
                    .append("(?, ?, ?, ?, ?, ?, ?); ")
                    .toString();

            cstmtUp = conn.prepareCall(sqlUpdate);

            String sqlSelect = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpHybridMtBroadcastSelect)
                    .append("(?, ?, ?); ").toString();

            cstmt = conn.prepareCall(sqlSelect);
            cstmt.clearParameters();

            // Parameters are the client message key, the service type and the ban-check setting.
            cstmt.setString(1, clientMsgKey);
            cstmt.setString(2, serviceType);
            cstmt.setString(3, cfDbBanCheck);

            rsFromBroadcastTable = cstmt.executeQuery();
            // A Vector backs the returned list; rows are appended in result-set order.
            dataListFromBroadcastTable = new Vector<DataFromBroadcastTable>();
            int mtSeq = 0;

            while (rsFromBroadcastTable.next() && !ATA.isShutdown) {
                mtSeq = rsFromBroadcastTable.getInt("mt_seq");
                String recipientNum = getTrimmedString(rsFromBroadcastTable.getString("recipient_num"));
                String countryCode = rsFromBroadcastTable.getString("country_code");

                // Failures are handled per recipient, with that row's mt_seq, so one bad recipient
                // does not stop the rest; IBException and other exceptions go to different
                // handlers.
                try {
                    addDataIntoDataListFromBroadcastTable(clientMsgKey, serviceType, callback, content, sendYn,
                            dataListFromBroadcastTable, mtSeq, recipientNum, countryCode, rsFromBroadcastTable);
                } catch (IBException e) {
                    handleBroadcastIBException(e, cstmtUp, clientMsgKey, mtSeq);
                } catch (Exception e) {
                    handleBroadcastException(e, cstmtUp, clientMsgKey, mtSeq);
                }
            }
        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception re) {}

            if (e.getSQLState().equals("08S01") || e.getSQLState().equals("HY000")) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e.getMessage(), e);
            }
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception re) {}

            throw new IBException(e);
        } finally {
            try {
                rsFromBroadcastTable.close();
            } catch (Exception fe) {
            }
            try {
                cstmt.close();
            } catch (Exception fe) {
            }
            try {
                cstmtUp.close();
            } catch (Exception fe) {
            }
        }
        return dataListFromBroadcastTable;
    }
}
