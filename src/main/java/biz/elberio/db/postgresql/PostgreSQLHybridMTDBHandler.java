/*
 * Pulls pending MT rows from PostgreSQL stored functions and puts each one into the send queue as
 * an MMS request PDU, and loads the attachment and broadcast-recipient rows that a message refers
 * to. selectMmtTable drives a batch: it opens a transaction, obtains the cursor of pending rows,
 * prepares one update call and passes each row with that call to selectMmtTran, then commits once.
 * All methods use the inherited connection and cf* settings, stop their row loops once
 * ATA.isShutdown is set, and roll back before throwing on SQL or unexpected failures.
 */
package biz.elberio.db.postgresql;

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
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Hybrid MT variant of the PostgreSQL MMT handler. Selects are functions returning a refcursor
 * ({ ? = call f(...) }), updates are called with { call f(...) }.
 */
public class PostgreSQLHybridMTDBHandler extends PostgreSQLMMTDBHandler {

    public PostgreSQLHybridMTDBHandler(int dbIndex) {
        super(dbIndex);
    }

    /**
     * Returns the number of cursor rows handled, queued or rejected alike, or 0 before the select
     * runs when outside working time and overtime sending is off. Example: 5 rows with 2 rejected
     * returns 5 after one commit.
     */
    @Override
    public int selectMmtTable(IBFlexNIOQue queue, String priority, String ataId) throws IBException {
        CallableStatement cstmt = null;
        CallableStatement cstmtUp = null;
        ResultSet rset = null;
        int enqueCnt = 0;

        // The connection test comes first, so a lost connection throws even outside working time.
        if (!isConnected()) throw new DBException("DB connection is not available.");

        if (cfRuntimeCheck) {
            checkRuntime();
            if (!isWorkingTime && !cfOvertimeFail) return 0;
        }

        if (tpsController.useTps()) {
            tpsController.checkRuntime();
        }

        try {
            // pgjdbc keeps a returned refcursor open only inside a transaction, so autocommit goes
            // off before the call; this also holds every row's writes until the commit below.
            conn.setAutoCommit(false);

            String strQuery = new StringBuilder(" { ? = call ").append(cfDbSpPrefix).append(cfSpHybridMtTranSelect)
                    .append("(?, ?, ?, ?) } ").toString();
            cstmt = conn.prepareCall(strQuery);
            // Placeholder 1 is the function's return value, read back as a ResultSet, so the
            // inputs bind from index 2.
            cstmt.registerOutParameter(1, Types.OTHER);
            cstmt.setString(2, priority);
            cstmt.setInt(3, cfTTL);
            cstmt.setString(4, ataId);
            cstmt.setString(5, cfDbBanCheck);
            cstmt.execute();
            rset = (ResultSet) cstmt.getObject(1);

            // Prepared once and shared by every row; the single commit below covers all rows.
            String sqlUpdate = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpHybridMtTranUpdate)
                    .append("(?, ?, ?, ?, ?, ?, ?) } ").toString();
            cstmtUp = conn.prepareCall(sqlUpdate);

            // Stopping on shutdown still commits the rows already handled; an exception escaping
            // selectMmtTran skips the commit instead.
            while (rset.next() && !ATA.isShutdown) {
                enqueCnt += selectMmtTran(queue, rset, cstmtUp);
            }

            conn.commit();
        } catch (IBException e) {
            // A failing rollback is ignored so it cannot hide the original error, which is
            // rethrown unchanged.
            try { conn.rollback(); } catch (Exception e1) {}
            throw e;
        } catch (SQLException e) {
            logger.error("SQLException HybridStTranSelect/Update Error", e);
            try { conn.rollback(); } catch (Exception e1) {}
            throw new SysException(e);
        } catch (Exception e) {
            try { conn.rollback(); } catch (Exception e1) {}
            throw new IBException(e);
        } finally {
            // A resource is still null when an earlier step failed; the NullPointerException from
            // close() is swallowed, so each close is tried separately.
            try { rset.close(); } catch (Exception e) {}
            try { cstmt.close(); } catch (Exception e) {}
            try { cstmtUp.close(); } catch (Exception e) {}
        }

        return enqueCnt;
    }

    /**
     * Builds, checks and enqueues the message of one row. Returns 1 whether the row was queued or
     * rejected (a rejected row is marked through cstmtUp).
     */
    @Override
    public int selectMmtTran(IBFlexNIOQue queue, ResultSet rset, CallableStatement cstmtUp) throws IBException {
        IBPduMtMmsReq pMtMmsReq = null;
        int enqueCnt = 0;
        Message message = null;
        String clientMsgKey = null;

        try {
            conn.setAutoCommit(false);
            // The key is read before anything that can throw, so handleIBException gets it even
            // when building the message fails, with message then still null.
            clientMsgKey = rset.getString("mt_pr");
            message = getDefaultMessage(rset);

            message = MessageDecorator.getMessage(message, this);

            // Broadcast messages skip this check; others check only the first recipient's number,
            // or null without a recipient list, and an empty list throws from get(0) into the
            // generic handler below.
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

            statusUpdateAndEnqueueMessage(message, pMtMmsReq, cstmtUp, queue);
            ++enqueCnt;
        } catch (IBException e) {
            // An IBException from any step rejects only this row; it still counts, so the batch
            // goes on.
            handleIBException(e, cstmtUp, clientMsgKey, message);
            ++enqueCnt;
        } catch (SQLException e) {
            // These roll back the whole batch, earlier rows included, and propagate to
            // selectMmtTable.
            try { conn.rollback(); } catch (Exception e1) {}
            throw new SysException(e);
        } catch (Exception e) {
            try { conn.rollback(); } catch (Exception e1) {}
            throw new IBException(e);
        }

        return enqueCnt;
    }

    /**
     * An empty cursor gives an empty list; a shutdown mid-loop returns the rows read so far.
     */
    @Override
    public List<DataFromFileTable> selectFileTable(String attachFileGroupKey) throws IBException {
        ResultSet rsFromFileTable = null;
        CallableStatement cstmt = null;
        List<DataFromFileTable> dataListFromFileTable = null;

        if (!isConnected()) throw new DBException("DB connection is not available.");

        try {
            String sqlSelect = new StringBuilder(" { ? = call ").append(cfDbSpPrefix).append(cfSpHybridMtFileSelect)
                    .append("(?) } ").toString();
            cstmt = conn.prepareCall(sqlSelect);
            cstmt.clearParameters();
            cstmt.registerOutParameter(1, Types.OTHER);
            // Only the bind is trimmed: " 42 " binds 42 while every entry keeps " 42 ". A null or
            // non-numeric key throws before execution and leaves as an IBException.
            cstmt.setInt(2, Integer.parseInt(attachFileGroupKey.trim()));
            cstmt.execute();

            rsFromFileTable = (ResultSet) cstmt.getObject(1);
            dataListFromFileTable = new ArrayList<DataFromFileTable>();

            while (rsFromFileTable.next() && !ATA.isShutdown) {
                String attachFileSeq = rsFromFileTable.getString("attach_file_seq");
                String attachFilePath = rsFromFileTable.getString("attach_file_path");
                String attachFileUrl = rsFromFileTable.getString("attach_file_url");
                String attachFileDownloadKey = rsFromFileTable.getString("attach_file_download_key");
                int attachFileStatus = rsFromFileTable.getInt("attach_file_status");

                dataListFromFileTable.add(new DataFromFileTable(attachFileGroupKey, attachFileSeq, attachFilePath, attachFileUrl,
                        attachFileDownloadKey, attachFileStatus));
            }
        } catch (SQLException e) {
            try { conn.rollback(); } catch (Exception e1) {}
            throw new SysException(e);
        } catch (Exception e) {
            try { conn.rollback(); } catch (Exception e1) {}
            throw new IBException(e);
        } finally {
            try { rsFromFileTable.close(); } catch (Exception e) {}
            try { cstmt.close(); } catch (Exception e) {}
        }

        return dataListFromFileTable;
    }

    /**
     * A failing recipient is marked through cfSpMmtUpdate ("D") and skipped; only SQL or
     * unexpected errors outside the per-row handlers abort the list.
     */
    @Override
    public List<DataFromBroadcastTable> selectBroadcastTable(String clientMsgKey, String serviceType, String callback, String content, String sendYn) throws IBException {
        ResultSet rsFromBroadcastTable = null;
        CallableStatement cstmt = null;
        CallableStatement cstmtUp = null;
        List<DataFromBroadcastTable> dataListFromBroadcastTable = null;

        if (!isConnected()) throw new DBException("DB connection is not available.");

        try {
            String sqlUpdate = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpMmtUpdate)
                    .append("(?, ?, ?, ?, ?, ?, ?) } ").toString();
            // Prepared before the select so the per-recipient handlers below can mark a failing
            // row through it.
            cstmtUp = conn.prepareCall(sqlUpdate);

            String sqlSelect = new StringBuilder(" { ? = call ").append(cfDbSpPrefix).append(cfSpHybridMtBroadcastSelect)
                    .append("(?, ?, ?) } ").toString();
            cstmt = conn.prepareCall(sqlSelect);
            cstmt.clearParameters();
            cstmt.registerOutParameter(1, Types.OTHER);
            cstmt.setString(2, clientMsgKey);
            cstmt.setString(3, serviceType);
            cstmt.setString(4, cfDbBanCheck);
            cstmt.execute();

            rsFromBroadcastTable = (ResultSet) cstmt.getObject(1);
            dataListFromBroadcastTable = new Vector<DataFromBroadcastTable>();
            int mtSeq = 0;

            while (rsFromBroadcastTable.next() && !ATA.isShutdown) {
                // Read outside the inner try: a failure here reaches the outer catch and ends the
                // whole call, while mt_seq lets a failing recipient be reported by its own row.
                mtSeq = rsFromBroadcastTable.getInt("mt_seq");
                String recipientNum = getTrimmedString(rsFromBroadcastTable.getString("recipient_num"));
                String countryCode = rsFromBroadcastTable.getString("country_code");

                try {
                    addDataIntoDataListFromBroadcastTable(clientMsgKey, serviceType, callback, content, sendYn,
                            dataListFromBroadcastTable, mtSeq, recipientNum, countryCode, rsFromBroadcastTable);
                } catch (IBException e) {
                    // The loop continues after a handled recipient; an exception thrown by a
                    // handler itself goes to the outer catch blocks, which roll back and end the
                    // call.
                    handleBroadcastIBException(e, cstmtUp, clientMsgKey, mtSeq);
                } catch (Exception e) {
                    handleBroadcastException(e, cstmtUp, clientMsgKey, mtSeq);
                }
            }
        } catch (SQLException e) {
            try { conn.rollback(); } catch (Exception e1) {}
            throw new SysException(e);
        } catch (Exception e) {
            try { conn.rollback(); } catch (Exception e1) {}
            throw new IBException(e);
        } finally {
            try { rsFromBroadcastTable.close(); } catch (Exception e) {}
            try { cstmt.close(); } catch (Exception e) {}
            try { cstmtUp.close(); } catch (Exception e) {}
        }

        return dataListFromBroadcastTable;
    }
}
