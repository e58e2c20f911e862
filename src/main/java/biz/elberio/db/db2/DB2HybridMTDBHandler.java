/*
 * Reads hybrid MT messages through DB2 stored procedures and pushes them onto a send queue, and
 * also reads the attached-file and broadcast-recipient rows that belong to a message.
 * selectMmtTable runs the selection procedure, prepares one status-update statement and calls
 * selectMmtTran for each row. selectMmtTran builds, decorates, validates and converts the row to
 * an MMS request before statusUpdateAndEnqueueMessage stores it and queues it. All rows of one
 * selectMmtTable call share one transaction on the inherited connection, committed once after the
 * loop. Each loop over a result set stops early when ATA.isShutdown is set.
 */
package biz.elberio.db.db2;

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

public class DB2HybridMTDBHandler extends DB2MMTDBHandler {
    public DB2HybridMTDBHandler(int dbIndex) {
        super(dbIndex);
    }

    @Override
    public int selectMmtTable(IBFlexNIOQue queue, String priority, String ataId) throws IBException {
        CallableStatement cstmt = null;
        CallableStatement cstmtUp = null;
        ResultSet rset = null;

        int enqueCnt = 0;

        if (!isConnected()) {
            throw new DBException("DB connection is not available.");
        }

        // With runtime checking on, checkRuntime refreshes isWorkingTime. Outside working time the
        // method returns 0 before touching the database, unless cfOvertimeFail is set, in which
        // case selection goes on.
        if (cfRuntimeCheck) {
            checkRuntime();
            if (!isWorkingTime && !cfOvertimeFail) { // 시간 지났으면 그만둔다.
                return 0;
            }
        }

        // When TPS control is active, its own runtime check runs before the selection.
        if (tpsController.useTps()) {
            tpsController.checkRuntime();
        }

        try {
            conn.setAutoCommit(false); // Change to transaction mode.

            String strQuery = new StringBuilder(" call ").append(this.cfDbSpPrefix)
                    .append(this.cfSpHybridMtTranSelect)
                    .append("(?, ?, ?, ?); ")
                    .toString();

            cstmt = conn.prepareCall(strQuery);
            // The arguments are the priority, the configured TTL, the caller's ataId and the
            // ban-check setting, matching the four placeholders.
            cstmt.setString(1, priority);
            cstmt.setInt(2, cfTTL);
            cstmt.setString(3, ataId);
            cstmt.setString(4, cfDbBanCheck);

            rset = cstmt.executeQuery();
            // The update uses the JDBC escape form with braces, while the select uses a bare call.
            // It is prepared once, reused for every row and handed to selectMmtTran so each row's
            // status can be written.
            strQuery = new StringBuilder("{call ").append(this.cfDbSpPrefix)
                    .append(this.cfSpHybridMtTranUpdate)
                    .append("(?, ?, ?, ?, ?, ?, ?)}")
                    .toString();
            cstmtUp = conn.prepareCall(strQuery);

            // rset.next() is evaluated first, so on shutdown the row it just fetched is left
            // unprocessed, while rows already handled are still committed below.
            while (rset.next() && !ATA.isShutdown) { // Messaging Server 그만하라는 명령이 들어오면 바로 리턴한다.
                // selectMmtTran returns 1 per row, whether the row was queued or handled as an
                // IBException, so five rows with one rejected still give 5.
                enqueCnt += selectMmtTran(queue, rset, cstmtUp);
            }

            conn.commit();

        } catch (IBException e) {
            try {
                conn.rollback();
            } catch (Exception ex) {
            }

            // IBException is caught before the generic branch so it is rethrown unchanged rather
            // than wrapped again.
            throw e;
        } catch (SQLException e) {
            logger.error("SQLException HybridStTranSelect/Update Error", e);
            try {
                conn.rollback();
            } catch (Exception ex) {
            }

            // For error codes -4470 and -99999 the exception is only logged at debug level and not
            // rethrown, so after the rollback the method returns the count reached so far.
            if (e.getErrorCode() == -4470 || e.getErrorCode() == -99999) {
                logger.debug("errorcode={}, sqlstat={}", e.getErrorCode(), e.getSQLState());
            } else {
                logger.error("errorcode={}, sqlstat={}", e.getErrorCode(), e.getSQLState());
                throw new SysException(e.getMessage(), e);
            }
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception ex) {
            }

            throw new IBException(e);
        } finally {
            // 자원 해제.
            try {
                // Any of the three objects may still be null if the failure came early. Each close
                // sits in its own try so one failure does not skip the others.
                rset.close();
            } catch (Exception ex) {
            }
            try {
                cstmt.close();
            } catch (Exception ex) {
            }
            try {
                cstmtUp.close();
            } catch (Exception ex) {
            }
        }

        return enqueCnt;
    } // selectMmtTable() end


    // Builds a message from the current row, validates it and enqueues it;
    // an IBException is handled per message and still counted.
    @Override
    public int selectMmtTran(IBFlexNIOQue queue, ResultSet rset, CallableStatement cstmtUp) throws IBException {
        IBPduMtMmsReq pMtMmsReq = null;

        int enqueCnt = 0;

        /* Stays null if the exception occurs before the message is built. */
        Message message = null;

        String clientMsgKey = null;

        try {
            conn.setAutoCommit(false);

            // The key is read before the message is built so handleIBException can still identify
            // the row when message is null.
            clientMsgKey = rset.getString("mt_pr");

            message = getDefaultMessage(rset);

            // The decorator receives this handler and returns the message used from here on, which
            // may be a different object.
            message = MessageDecorator.getMessage(message, this);

            // Only non-broadcast messages get the send check, using the first recipient's number,
            // or null when there is no recipient list.
            if (!message.isBroadcast()) {
                // SendYN validation
                checkIfSendMessage(message.getServiceType(),
                        (message.getRecipientInfos() == null) ? null : message.getRecipientInfos().get(0)
                                .getRecipientNum(), message.getCallback(), message.getContent(), message
                                .getSendYn(), message.getClientMsgKey());
            }

            validateMessage(message);

            // The conversion uses this handler's dbIndex and the configured response timeout.
            pMtMmsReq = MessageConverter.getInstance()
                    .getIBPduMtMmsReq(message, dbIndex, cfResponseTimeout);

            statusUpdateAndEnqueueMessage(message, pMtMmsReq, cstmtUp, queue);

            enqueCnt++;
        } catch (IBException e) {
            // handleIBException gets the update statement, the key and a possibly null message.
            // The row still counts, so one bad row does not stop the batch.
            handleIBException(e, cstmtUp, clientMsgKey, message);

            enqueCnt++;
        } catch (SQLException e) {
            // SQL and other failures roll back the whole open transaction, including rows already
            // updated in this batch, and propagate to selectMmtTable.
            try {
                conn.rollback();
            } catch (Exception ex) {
            }
            throw new SysException(e.getMessage(), e);
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception ex) {
            }
            throw new IBException(e);
        }

        return enqueCnt;
    }//selectMmtTran end

    /**
     * Binds the seven placeholders of the hybrid update call prepared in selectMmtTable and
     * returns the affected row count. Parameter 2 is fixed to "N" and parameter 7 to an empty
     * string. Every parameter is overwritten on each call, so one statement can serve many rows.
     */
    private int updateHybridMT(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq,
            String msgStatus, String reportCode) throws SQLException {
        cstmt.setString(1, tableDivi); //table_divi
        cstmt.setString(2, "N");
        cstmt.setString(3, mtPr); //mt_pr
        cstmt.setInt(4, mtSeq); //mt_seq
        cstmt.setString(5, msgStatus); //msg_status
        cstmt.setString(6, reportCode); //report_code
        cstmt.setString(7, "");

        return cstmt.executeUpdate();
    }//updateHybridMT() end

    @Override
    public List<DataFromFileTable> selectFileTable(String attachFileGroupKey) throws IBException {
        ResultSet rsFromFileTable = null;
        CallableStatement cstmt = null;

        List<DataFromFileTable> dataListFromFileTable = null;

        if (!isConnected()) {
            throw new DBException("DB connection is not available.");
        }

        // No auto-commit change or commit happens here, so the query runs in whatever mode the
        // connection is already in.
        try {
            String sqlSelect = new StringBuilder(" call ").append(cfDbSpPrefix)
                    .append(cfSpHybridMtFileSelect)
                    .append("(?); ").toString();
            cstmt = conn.prepareCall(sqlSelect);

            cstmt.clearParameters();

            // The group key is trimmed and parsed as an integer, so " 12 " binds 12. A null or
            // non-numeric key ends in the generic catch as IBException.
            cstmt.setInt(1, Integer.parseInt(attachFileGroupKey.trim()));

            rsFromFileTable = cstmt.executeQuery();

            dataListFromFileTable = new ArrayList<>();

            while (rsFromFileTable.next() && !ATA.isShutdown) {
                String attachFileSeq;

                String attachFilePath;
                String attachFileUrl;
                String attachFileDownloadKey;
                int attachFileStatus;
                attachFileSeq = rsFromFileTable.getString("attach_file_seq");
                attachFilePath = rsFromFileTable.getString("attach_file_path");
                attachFileUrl = rsFromFileTable.getString("attach_file_url");
                attachFileDownloadKey = rsFromFileTable.getString("attach_file_download_key");
                attachFileStatus = rsFromFileTable.getInt("attach_file_status");

                // The group key comes from the argument, not from a column, and the six-argument
                // constructor carries the status read from attach_file_status.
                dataListFromFileTable.add(new DataFromFileTable(attachFileGroupKey, attachFileSeq, attachFilePath, attachFileUrl, attachFileDownloadKey, attachFileStatus));
            }
        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception ex) {
            }

            throw new SysException(e);
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception ex) {
            }

            throw new IBException(e);
        } finally {
            try {
                rsFromFileTable.close();
            } catch (Exception ex) {
            }
            try {
                cstmt.close();
            } catch (Exception ex) {
            }
        }

        // Returns the rows read so far, which may be fewer than match if shutdown was signalled;
        // the list is empty when none match.
        return dataListFromFileTable;

    } // selectFileTable() end

    @Override
    public List<DataFromBroadcastTable> selectBroadcastTable(String clientMsgKey, String serviceType, String callback, String content, String sendYn) throws IBException {

        ResultSet rsFromBroadcastTable = null;
        CallableStatement cstmt = null;
        CallableStatement cstmtUp = null;

        List<DataFromBroadcastTable> dataListFromBroadcastTable = null;

        if (!isConnected()) {
            throw new DBException("DB connection is not available.");
        }

        try {
            // The message update statement is prepared before the select so the per-recipient
            // error handlers can write a status for a failing row.
            String sqlUpdate = new StringBuilder(" call ").append(this.cfDbSpPrefix)
                    .append(this.cfSpMmtUpdate)
                    .append("(?, ?, ?, ?, ?, ?, ?); ").toString();
            cstmtUp = conn.prepareCall(sqlUpdate);

            String sqlSelect = new StringBuilder(" call ").append(this.cfDbSpPrefix)
                    .append(this.cfSpHybridMtBroadcastSelect)
                    .append("(?, ?, ?); ").toString();
            cstmt = conn.prepareCall(sqlSelect);
            cstmt.clearParameters();

            // The procedure selects recipients by client message key and service type, with the
            // configured ban check as the third argument.
            cstmt.setString(1, clientMsgKey);
            cstmt.setString(2, serviceType);
            cstmt.setString(3, this.cfDbBanCheck);

            rsFromBroadcastTable = cstmt.executeQuery();

            // The result list is a Vector, which the caller receives as a List.
            dataListFromBroadcastTable = new Vector<>();

            int mtSeq = 0;
            String recipientNum = null;
            String countryCode = null;

            while (rsFromBroadcastTable.next() && !ATA.isShutdown) { // Messaging Server 그만하라는 명령이 들어오면 바로 리턴한다.
                mtSeq = rsFromBroadcastTable.getInt("mt_seq");
                // Recipient numbers are trimmed through getTrimmedString, while the country code
                // is used as read.
                recipientNum = getTrimmedString(rsFromBroadcastTable.getString("recipient_num"));
                countryCode = rsFromBroadcastTable.getString("country_code");

                // Errors for a single recipient are handled here with that row's mt_seq and the
                // loop continues, so one bad recipient does not abort the broadcast. Failures
                // outside this call, such as reading the cursor, reach the outer catches.
                try {
                    addDataIntoDataListFromBroadcastTable(clientMsgKey, serviceType, callback, content, sendYn, dataListFromBroadcastTable, mtSeq, recipientNum, countryCode, rsFromBroadcastTable);
                } catch (IBException e) {
                    handleBroadcastIBException(e, cstmtUp, clientMsgKey, mtSeq);
                } catch (Exception e) {
                    handleBroadcastException(e, cstmtUp, clientMsgKey, mtSeq);
                }
            }// while() end
        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception ex) {
            }
            throw new SysException(e);
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception ex) {
            }
            throw new IBException(e);
        } finally {
            try {
                rsFromBroadcastTable.close();
            } catch (Exception ex) {
            }
            try {
                cstmt.close();
            } catch (Exception ex) {
            }
            try {
                cstmtUp.close();
            } catch (Exception ex) {
            }
        }

        return dataListFromBroadcastTable;
    } //selectBroadcastTable() end
}
