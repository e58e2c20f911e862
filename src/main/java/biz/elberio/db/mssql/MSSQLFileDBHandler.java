/*
 * Runs the file-attachment stored procedures on MSSQL: creating the MMT table, listing attachments
 * not yet uploaded, storing a download key and result, and marking expired files. Apart from the
 * early return in createMmtTable, every method builds a JDBC call string from cfDbSpPrefix plus a
 * configured procedure name, requires isConnected(), turns auto-commit off on the shared conn,
 * executes and commits. On failure a method rolls back, ignores any rollback error and rethrows a
 * wrapped exception. The connection and the configuration fields come from FileDBHandler, so a
 * connection must exist before any call.
 */
package biz.elberio.db.mssql;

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

public class MSSQLFileDBHandler extends FileDBHandler {

	public MSSQLFileDBHandler(int dbIndex) {
		super(dbIndex);
	}

	/*
	******************************************************************
		MMT 테이블 생성 스토어드 프로시저를 수행시킨다.
	@return 실행 결과
	******************************************************************
	 */
	@Override
	public boolean createMmtTable() throws IBException {	   
        
        // A missing or empty procedure name means table creation is not configured, so the method
        // reports success without checking the connection or touching the database.
        if (cfSpMmtCreate == null || cfSpMmtCreate.length() <= 0) {
            return true;
        }
        
		CallableStatement cstmt		= null;

		// With prefix "sp_" and name "mmt_create" the call text is "{call sp_mmt_create()}"; every
		// call in this class is built with the same prefix-plus-name pattern.
		String strQuery	= new StringBuilder("{call ")
			.append(cfDbSpPrefix)
			.append(cfSpMmtCreate)
			.append("()}")
			.toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		
		try {

			// Auto-commit is turned off so the call and the explicit commit below form one
			// transaction that the catch blocks can roll back.
			conn.setAutoCommit(false);
			cstmt	= conn.prepareCall(strQuery);
			cstmt.executeUpdate();

			conn.commit();
			
		} catch (SQLException e) {
			// SQL failures are logged, rolled back and rethrown as SysException; a failing
			// rollback is swallowed so it cannot replace the original error.
			logger.error("SQLException createMmtTable Error", e);
			try {
				conn.rollback();
			} catch (Exception ee) {
			}
			
			throw new SysException(e);
		} catch (Exception e) {
			// Any other failure is rolled back as well, but is wrapped as IBException.
			try {
				conn.rollback();
			} catch (Exception ee) {
			}
			
			throw new IBException(e);
		} finally {
			// The close runs on every path; the empty catch also absorbs the error raised when
			// prepareCall never assigned cstmt.
			try { cstmt.close();	} catch (Exception e) {}
		}
		
		return true;
	}
	
	@Override
	public List<DataFromFileTable> findFilesNotUploaded() throws IBException {
		CallableStatement cstmt		= null;
		ResultSet rs				= null;
		
		List<DataFromFileTable> dataListFromFileTable = null;
		
		String strQuery	= new StringBuilder("{call ")
			.append(cfDbSpPrefix)
			.append(cfSpHybridMtFileNotUploadedSelect)
			.append("()}")
			.toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		
		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			rs = cstmt.executeQuery();

			// The list is created only after the query succeeds, so when the procedure yields no
			// rows the method returns an empty list rather than null.
			dataListFromFileTable = new ArrayList<>();
			while (rs.next()) {
				// Every column is read as a string, including the sequence number, and the five
				// values go into the DataFromFileTable constructor that takes no status.
				String attachFileGroupKey			= rs.getString("attach_file_group_key");
				String attachFileSeq				= rs.getString("attach_file_seq");
				String attachFilePath				= rs.getString("attach_file_path");
				String attachFileUrl				= rs.getString("attach_file_url");
				String attachFileDownloadKey	= rs.getString("attach_file_download_key");
				
				dataListFromFileTable.add(
						new DataFromFileTable(attachFileGroupKey,
									    attachFileSeq,
									    attachFilePath,
									    attachFileUrl,
									    attachFileDownloadKey
									));
			}
			// The commit ends the read transaction opened by setAutoCommit(false).
			conn.commit();
		} catch (SQLException e) {
			logger.error("SQLException HybridMtFileNotUploadedSelect Error", e);
			try { 
				conn.rollback(); 
			} catch (Exception ee) {}
			// SQL state 08S01 is rethrown as DBException carrying the driver message; any other
			// SQL state becomes SysException.
			if (e.getSQLState().equals("08S01")) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			try { 
				conn.rollback(); 
			} catch (Exception ee) {}
			throw new IBException(e);
		} finally {
			try { 
				cstmt.close();	
			} catch (Exception e) {}
		}
		
		return dataListFromFileTable;
	}
	
	@Override
	public boolean updateFileDownloadKeyByFileGroupKeyAndFileSeq(FileVoForUpdate fileVoForUpdate) throws IBException {
        
   		CallableStatement cstmt		= null;
		
		// res stays false unless the procedure reports at least one affected row.
		boolean res  = false;
		
		String strQuery	= new StringBuilder("{call ")
			.append(cfDbSpPrefix)
			.append(cfSpHybridMtFileRsltUpdate)
			.append("(?,?,?,?)}")
			.toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		
		try {
			conn.setAutoCommit(false);	
			cstmt = conn.prepareCall(strQuery);

			// The group key and the sequence arrive as strings and are parsed here, so "12" binds
			// as 12. Text such as "12a" throws NumberFormatException, which the generic catch
			// turns into IBException after a rollback.
			cstmt.setInt(1, Integer.parseInt(fileVoForUpdate.getAttachFileGroupKey()));
			cstmt.setInt(2, Integer.parseInt(fileVoForUpdate.getAttachFileSeq()));
			cstmt.setString(3, fileVoForUpdate.getDownloadKey());
			cstmt.setString(4, fileVoForUpdate.getResultCode());
			
			// true means the procedure reported one or more changed rows; zero rows, for example
			// when no row matches the key pair, gives false but the transaction is still
			// committed.
			res = cstmt.executeUpdate() > 0;
            
			conn.commit();	
		} catch (SQLException e) {
			logger.error("SQLException HybridMtFileRsltUpdate Error", e);
			
			try {
				conn.rollback();
			} catch (Exception ee) {
			}
			if (e.getSQLState().equals("08S01")) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception ee) {
			}
			throw new IBException(e);
		} finally {
			try { 
				cstmt.close();	
			} catch (Exception e) {}
		}
        return res;
	}
	
	@Override
	public boolean updateExpiredFileStatus() throws IBException {
        
   		CallableStatement cstmt	= null;
		boolean res  = false;
		
		String strQuery	= new StringBuilder("{call ")
			.append(cfDbSpPrefix)
			.append(cfSpHybridMtFileExpiredStatusUpdate)
			.append("()}")
			.toString();
		
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		
		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			// The same rule applies here: the result is true only when the expiry procedure
			// reports at least one updated row, so a run with nothing expired returns false
			// without error.
			res = cstmt.executeUpdate() > 0;
			
			conn.commit();	
		} catch (SQLException e) {
			logger.error("SQLException cfSpHybridMtFileExpiredStatusUpdate Error", e);
			
			try {
				conn.rollback();
			} catch (Exception ee) {
			}
			if (e.getSQLState().equals("08S01")) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception ee) {
			}
			throw new IBException(e);
		} finally {
			try { 
				cstmt.close();	
			} catch (Exception e) {}
		}
        return res;
	}
}
