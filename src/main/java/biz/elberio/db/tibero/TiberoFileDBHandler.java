/*
 * Keeps the Tibero attachment records of hybrid MT messages through package procedures run in
 * begin … end blocks, covering table creation, the files still to upload, upload results and
 * expiry. Apart from the early return for an empty creation procedure name, each method checks the
 * inherited connection, turns autocommit off, runs one call and commits. An SQLException is rolled
 * back and wrapped in SysException, and anything else is wrapped in IBException. The boolean
 * methods only return true, since every failure is thrown.
 */
package biz.elberio.db.tibero;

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

/**
 * Tibero handler for the hybrid MT attachment table, using the same begin/call/end procedure blocks
 * as the message handler.
 */
public class TiberoFileDBHandler extends FileDBHandler {
    public TiberoFileDBHandler(int dbIndex) {
        super(dbIndex);
    }

    @Override
    public boolean createMmtTable() throws IBException {
        // A null or empty procedure name skips creation and still reports success.
        if (cfSpMmtCreate == null || cfSpMmtCreate.length() <= 0) {
            return true;
        }

        // The name check runs before the connection test, so an empty name returns true even
        // without a connection.
        CallableStatement cstmt = null;
        // Prefix and package are joined with no separator, then a dot and the argument-free
        // procedure name.
        String strQuery = new StringBuilder()
        .append(" begin ")
        .append(cfDbSpPrefix).append(cfPkgMmt).append(".").append(cfSpMmtCreate).append("; \n ")
        .append(" end; \n ")
        .toString();

        if(!isConnected()){
            throw new DBException("DB Connection is not available.");
        }

        try{
            conn.setAutoCommit(false);

            cstmt = conn.prepareCall(strQuery);
            cstmt.executeUpdate();

            conn.commit();
        }catch(SQLException e){
            try{
                conn.rollback();
            }catch(Exception e1){}
            throw new SysException(e);
        }catch(Exception e){
            try{
                conn.rollback();
            }catch(Exception e1){}
            throw new IBException(e);
        }finally{
            // When prepareCall failed, cstmt is null and the NullPointerException from close() is
            // swallowed.
            try{cstmt.close();}catch(Exception e){}
        }
        return true;
    }

    @Override
    public List<DataFromFileTable> findFilesNotUploaded()
            throws IBException {
        CallableStatement cstmt = null;
        ResultSet rs = null;
        List<DataFromFileTable> dataListFromFileTable = null;


        String strQuery = new StringBuilder()
                .append(" begin ")
                .append(cfDbSpPrefix).append(cfPkgMmt).append(".").append(cfSpHybridMtFileNotUploadedSelect).append("(?); end; ")
                .toString();
        if(!isConnected()){
            throw new DBException("DB Connection is not available.");
        }

        try{
            conn.setAutoCommit(false);

            // The only placeholder is the cursor out parameter, so nothing is bound before
            // execute.
            cstmt = conn.prepareCall(strQuery);
            // cursor out parameter
            cstmt.registerOutParameter(1, -17);
            cstmt.execute();
            // getObject(1) yields the cursor as a ResultSet only after execute has run.
            rs = (ResultSet) cstmt.getObject(1);

            dataListFromFileTable = new ArrayList<DataFromFileTable>();
            // Every row is read, with no shutdown check, before the commit; an empty cursor gives
            // an empty list.
            while (rs.next()) {

                // Each row supplies its own group key and no status column is read, so entries use
                // the constructor without a status.
                String attachFileGroupKey = rs.getString("attach_file_group_key");
                String attachFileSeq = rs.getString("attach_file_seq");
                String attachFilePath = rs.getString("attach_file_path");
                String attachFileUrl = rs.getString("attach_file_url");
                String attachFileDownloadKey = rs.getString("attach_file_download_key");

                dataListFromFileTable.add(new DataFromFileTable(
                        attachFileGroupKey, attachFileSeq, attachFilePath, attachFileUrl, attachFileDownloadKey));
            }

            conn.commit();
        }catch(SQLException e){
            try{
                conn.rollback();
            }catch(Exception e1){}
            throw new SysException(e);
        }catch(Exception e){
            try{
                conn.rollback();
            }catch(Exception e1){}
            throw new IBException(e);
        }finally{
            try{cstmt.close();}catch(Exception e){}
        }
        return dataListFromFileTable;
    }

    @Override
    public boolean updateFileDownloadKeyByFileGroupKeyAndFileSeq(FileVoForUpdate fileVoForUpdate) throws IBException{
        CallableStatement cstmt = null;



        String strQuery = new StringBuilder()
                .append(" begin ")
                .append(cfDbSpPrefix).append(cfPkgMmt).append(".").append(this.cfSpHybridMtFileRsltUpdate).append("(?,?,?,?); end; ")
                .toString();

        if(!isConnected()){
            throw new DBException("DB Connection is not available.");
        }

        try{
            conn.setAutoCommit(false);

            cstmt = conn.prepareCall(strQuery);
            // Both keys are parsed untrimmed: a null, padded or non-numeric value throws
            // NumberFormatException before execution, which is rolled back and rethrown as an
            // IBException.
            cstmt.setInt(1, Integer.parseInt(fileVoForUpdate.getAttachFileGroupKey()));
            cstmt.setInt(2, Integer.parseInt(fileVoForUpdate.getAttachFileSeq()));
            cstmt.setString(3, fileVoForUpdate.getDownloadKey());
            cstmt.setString(4, fileVoForUpdate.getResultCode());

            // The method returns true once the commit succeeds, whatever the row count.
            cstmt.executeUpdate();
            conn.commit();
        }catch(SQLException e){
            try{
                conn.rollback();
            }catch(Exception e1){}
            throw new SysException(e);
        }catch(Exception e){
            try{
                conn.rollback();
            }catch(Exception e1){}
            throw new IBException(e);
        }finally{
            try{cstmt.close();}catch(Exception e){}
        }

        return true;

    }

    /* 만료된 파일 데이터의 상태를 변경하는 프로시저 실행 */
    @Override
    public boolean updateExpiredFileStatus() throws IBException {
        CallableStatement cstmt = null;

        // Prefix, package and procedure name are joined as in the other calls; there are no
        // placeholders to bind.
        String strQuery = new StringBuilder()
                .append(" begin ")
                .append(cfDbSpPrefix).append(cfPkgMmt).append(".").append(this.cfSpHybridMtFileExpiredStatusUpdate).append("; end;")
                .toString();

        if(!isConnected()){
            throw new DBException("DB Connection is not available.");
        }

        try{
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);

            // The update count is not read; success means the block ran and the commit went
            // through.
            cstmt.executeUpdate();
            conn.commit();
        }catch(SQLException e){
            try{
                conn.rollback();
            }catch(Exception e1){}
            throw new SysException(e);
        }catch(Exception e){
            try{
                conn.rollback();
            }catch(Exception e1){}
            throw new IBException(e);
        }finally{
            try{cstmt.close();}catch(Exception e){}
        }

        return true;

    }
}
