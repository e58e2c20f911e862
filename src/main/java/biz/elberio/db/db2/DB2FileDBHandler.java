/*
 * Runs the DB2 stored procedures for attached-file records: creating the message table, listing
 * files not yet uploaded, storing a download key and result code for one file, and marking expired
 * files. Each method builds a call string from cfDbSpPrefix followed by the configured procedure
 * name, checks the inherited connection, turns off auto-commit and commits after the call. On
 * failure it rolls back and rethrows a SQLException as SysException and any other exception as
 * IBException. The statement is closed in finally, and close errors are ignored. The connection
 * conn and its auto-commit setting belong to the parent handler and are shared by every method.
 */
package biz.elberio.db.db2;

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

public class DB2FileDBHandler extends FileDBHandler {
    public DB2FileDBHandler(int dbIndex) {
        super(dbIndex);
    }

    @Override
    public boolean createMmtTable() throws IBException {
        // When no procedure name is configured, the method returns true without checking the
        // connection or calling the database, so an unconfigured table setup counts as success.
        if (cfSpMmtCreate != null && cfSpMmtCreate.length() > 0) {
            CallableStatement cstmt = null;

            // For a prefix of P_ and a name of MMT_CREATE this yields " call P_MMT_CREATE(); ",
            // and the procedure takes no arguments.
            StringBuilder sqlQuery = new StringBuilder( " call " ).append( cfDbSpPrefix ).append( cfSpMmtCreate ).append( "(); " ) ;
            String strQuery = sqlQuery.toString();

            if (!isConnected()) {
                throw new DBException("DB Connection is not available.");
            }

            try {
                // Auto-commit is turned off so the commit below, or the rollback in a catch,
                // decides the outcome; the setting stays off on the shared connection after
                // return.
                conn.setAutoCommit(false);

                // 여기서부터 쿼리 실행부분.
                cstmt = conn.prepareCall(strQuery);
                cstmt.executeUpdate();
                conn.commit();
            } catch (SQLException e) {
                logger.error("SQLException createMmtTable Error", e);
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
                // 자원 해제.
                try {
                    // If the failure came before prepareCall, cstmt is still null and this close
                    // throws, which the empty catch absorbs along with any other close error.
                    cstmt.close();
                } catch (Exception ex) {
                }
            }
        }

        // Reached only when no exception escaped, so true means either success or nothing
        // configured; failures surface as exceptions instead.
        return true;
    }//createMmtTable() end

    @Override
    public List<DataFromFileTable> findFilesNotUploaded() throws IBException {
        CallableStatement cstmt = null;
        ResultSet rs = null;

        List<DataFromFileTable> dataListFromFileTable = null;
        StringBuilder sqlQuery = new StringBuilder( " call " ).append( cfDbSpPrefix ).append( cfSpHybridMtFileNotUploadedSelect ).append( "(); " ) ;
        String strQuery = sqlQuery.toString();
        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            conn.setAutoCommit(false);

            // 여기서부터 쿼리 실행부분.
            cstmt = conn.prepareCall(strQuery);
            rs = cstmt.executeQuery();

            // The list is created only after the query succeeds, so an empty result set gives an
            // empty list, never null.
            dataListFromFileTable = new ArrayList<>();
            while(rs.next()){
                String attachFileGroupKey = rs.getString("attach_file_group_key");
                String attachFileSeq = rs.getString("attach_file_seq");
                String attachFilePath = rs.getString("attach_file_path");
                String attachFileUrl = rs.getString("attach_file_url");
                String attachFileDownloadKey = rs.getString("attach_file_download_key");
                // The five-argument constructor is used, so no file status is read here, unlike
                // selectFileTable in the hybrid handler.
                dataListFromFileTable.add(new DataFromFileTable(attachFileGroupKey,attachFileSeq,attachFilePath,attachFileUrl,attachFileDownloadKey));
            }

            // The commit ends the transaction the procedure ran in before the rows, already copied
            // into the list, are returned.
            conn.commit();

            return dataListFromFileTable;
        } catch (SQLException e) {
            logger.error("SQLException HybridMtFileNotUploadedSelect Error", e);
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
            // 자원 해제.
            try {
                cstmt.close();
            } catch (Exception ex) {
            }
        }
    }//findFilesNotUploaded() end

    @Override
    public boolean updateFileDownloadKeyByFileGroupKeyAndFileSeq(FileVoForUpdate fileVoForUpdate) throws IBException {
        CallableStatement cstmt = null;

        StringBuilder sqlQuery = new StringBuilder( " call " ).append( cfDbSpPrefix ).append( cfSpHybridMtFileRsltUpdate ).append( "(?,?,?,?); " ) ;
        String strQuery = sqlQuery.toString();

        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }


        try {
            conn.setAutoCommit(false);

            // 여기서부터 쿼리 실행부분.
            cstmt = conn.prepareCall(strQuery);
            // Group key and sequence arrive as strings and are bound as integers. A null or
            // non-numeric value throws from parseInt, and the generic catch rolls back and
            // rethrows it as IBException.
            cstmt.setInt(1, Integer.parseInt(fileVoForUpdate.getAttachFileGroupKey()));
            cstmt.setInt(2, Integer.parseInt(fileVoForUpdate.getAttachFileSeq()));
            // Parameters three and four are the download key and the result code, in the order of
            // the procedure's placeholders.
            cstmt.setString(3,fileVoForUpdate.getDownloadKey());
            cstmt.setString(4,fileVoForUpdate.getResultCode());
            cstmt.executeUpdate();

            conn.commit();

        } catch (SQLException e) {
            logger.error("SQLException HybridMtFileRsltUpdate Error", e);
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
            // 자원 해제.
            try {
                cstmt.close();
            } catch (Exception ex) {
            }
        }

        return true;
    }//updateFileDownloadKeyByFileGroupKeyAndFileSeq() end

    @Override
    public boolean updateExpiredFileStatus() throws IBException {
        CallableStatement cstmt = null;

        // The expiry procedure takes no arguments, so which rows count as expired is decided
        // entirely inside the database.
        StringBuilder sqlQuery = new StringBuilder( " call " ).append( cfDbSpPrefix ).append( cfSpHybridMtFileExpiredStatusUpdate ).append( "(); " ) ;
        String strQuery = sqlQuery.toString();
        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            conn.setAutoCommit(false);

            // 여기서부터 쿼리 실행부분.
            cstmt = conn.prepareCall(strQuery);
            cstmt.executeUpdate();
            conn.commit();

        } catch (SQLException e) {
            logger.error("SQLException cfSpHybridMtFileExpiredStatusUpdate Error", e);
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
            // 자원 해제.
            try {
                cstmt.close();
            } catch (Exception ex) {
            }
        }

        return true;
    }//updateExpiredFileStatus() end
}
