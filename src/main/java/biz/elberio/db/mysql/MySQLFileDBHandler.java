/*
 * Runs the MySQL stored procedures that track attached files: it can create a table, list files
 * not yet uploaded, store a download key and result code for one file, and mark expired files.
 * Each method builds a " call <prefix><procedure>" string from configuration fields inherited from
 * FileDBHandler and checks the inherited connection first. It then turns off auto-commit, runs the
 * call and commits, and closes the statement in finally. On failure it rolls back; SQL errors with
 * state 08S01 or HY000 become DBException, other SQL errors SysException, and any other exception
 * IBException, except in createMmtTable, which maps every SQL error to SysException.
 */
package biz.elberio.db.mysql;

import biz.elberio.db.FileDBHandler;
import biz.elberio.message.fileattach.DataFromFileTable;
import biz.elberio.vo.fileuploader.FileVoForUpdate;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MySQLFileDBHandler extends FileDBHandler {

    public MySQLFileDBHandler(int dbIndex) {
        super(dbIndex);
    }

    public boolean createMmtTable() throws IBException {
        CallableStatement cstmt = null;

        // When no procedure name is configured, the call is skipped and true is still returned, so
        // a skipped create looks the same to callers as a successful one.
        if (cfSpMmtCreate != null && cfSpMmtCreate.length() > 0) {
            String strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpMmtCreate)
                    .append("(); ").toString();

            if (!isConnected()) {
                throw new DBException("DB Connection is not available.");
            }

            try {
                // Turning off auto-commit makes the call part of an explicit transaction that the
                // commit below, or the rollback in a catch, ends.
                conn.setAutoCommit(false);
                cstmt = conn.prepareCall(strQuery);

                cstmt.executeUpdate();

                conn.commit();
            } catch (SQLException e) {
                logger.error("SQLException createMmtTable Error", e);

                try {
                    conn.rollback();
                } catch (Exception re) {}

                throw new SysException(e);
            } catch (Exception e) {
                try {
                    conn.rollback();
                } catch (Exception re) {}

                throw new IBException(e);
            } finally {
                try {
                    // cstmt is still null if prepareCall failed; the resulting exception is
                    // swallowed here along with any close error.
                    cstmt.close();
                } catch (Exception fe) {}
            }
        }
        return true;
    }

    /**
     *
     * Select all records not uploaded
     * @return List<DataFromFileTable>
     */
    @Override
    public List<DataFromFileTable> findFilesNotUploaded() throws IBException {

        CallableStatement cstmt = null;
        ResultSet rs = null;
        List<DataFromFileTable> dataListFromFileTable = null;
        // The procedure takes no arguments; each returned row must carry the five attach_file_*
        // columns read below, or getString raises SQLException.
        String strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpHybridMtFileNotUploadedSelect)
                .append("(); ").toString();

        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {

            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            rs = cstmt.executeQuery();
            // The list is created only after the query runs, so an empty result set returns an
            // empty list rather than null.
            dataListFromFileTable = new ArrayList<DataFromFileTable>();
            while (rs.next()) {
                String attachFileGroupKey = rs.getString("attach_file_group_key");
                String attachFileSeq = rs.getString("attach_file_seq");
                String attachFilePath = rs.getString("attach_file_path");
                String attachFileUrl = rs.getString("attach_file_url");
                String attachFileDownloadKey = rs.getString("attach_file_download_key");

                dataListFromFileTable
                        .add(new DataFromFileTable(attachFileGroupKey, attachFileSeq, attachFilePath, attachFileUrl, attachFileDownloadKey));
            }
            // The commit ends the transaction opened by setAutoCommit(false), even though only
            // rows were read.
            conn.commit();

            return dataListFromFileTable;
        } catch (SQLException e) {
            logger.error("SQLException HybridMtFileNotUploadedSelect Error", e);

            try {
                conn.rollback();
            } catch (Exception re) {}

            // Only these two SQL states are reported as DBException with the driver message; every
            // other SQL state is wrapped as SysException.
            if (e.getSQLState().equals("08S01") || e.getSQLState().equals("HY000")) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e);
            }
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception re) {}

            throw new IBException(e);
        } finally {
            try {
                cstmt.close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean updateFileDownloadKeyByFileGroupKeyAndFileSeq(FileVoForUpdate fileVoForUpdate) throws IBException {
        boolean res;
        CallableStatement cstmt = null;
        String strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpHybridMtFileRsltUpdate)
                .append("(?,?,?,?); ").toString();

        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);

            // Group key and sequence are bound as ints; a null or non-numeric value throws
            // NumberFormatException, which lands in the generic catch, rolls back and becomes
            // IBException.
            cstmt.setInt(1, Integer.parseInt(fileVoForUpdate.getAttachFileGroupKey()));
            cstmt.setInt(2, Integer.parseInt(fileVoForUpdate.getAttachFileSeq()));
            cstmt.setString(3, fileVoForUpdate.getDownloadKey());
            cstmt.setString(4, fileVoForUpdate.getResultCode());

            // True only when the driver reports at least one affected row; an update count of 0
            // gives false, but the transaction is still committed.
            res = cstmt.executeUpdate() > 0;
            conn.commit();
        } catch (SQLException e) {
            logger.error("SQLException HybridMtFileRsltUpdate Error", e);

            try {
                conn.rollback();
            } catch (Exception re) {
            }

            if (e.getSQLState().equals("08S01") || e.getSQLState().equals("HY000")) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e);
            }
        } catch (Exception e) {

            try {
                conn.rollback();
            } catch (Exception re) {
            }

            throw new IBException(e);
        } finally {
            try {
                cstmt.close();
            } catch (Exception e) {
            }
        }

        // Every catch rethrows, so res is always assigned when this line is reached.
        return res;
    }

    public boolean updateExpiredFileStatus() throws IBException {

        boolean res;
        CallableStatement cstmt = null;
        String strQuery = new StringBuilder(" call ").append(cfDbSpPrefix)
                .append(cfSpHybridMtFileExpiredStatusUpdate).append("(); ").toString();

        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);

            // The procedure takes no arguments; the result is true when at least one row was
            // changed and false otherwise.
            res = cstmt.executeUpdate() > 0;
            conn.commit();
        } catch (SQLException e) {
            logger.error("SQLException cfSpHybridMtFileExpiredStatusUpdate Error", e);

            try {
                conn.rollback();
            } catch (Exception re) {}

            if (e.getSQLState().equals("08S01") || e.getSQLState().equals("HY000")) {
                throw new DBException(e.getMessage(), e);
            } else {
                throw new SysException(e);
            }
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception re) {}

            throw new IBException(e);
        } finally {
            try {
                cstmt.close();
            } catch (Exception e) {}
        }

        return res;
    }
}
