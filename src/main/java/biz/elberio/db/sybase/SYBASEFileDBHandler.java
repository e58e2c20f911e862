/*
 * Wraps the stored procedures behind the attachment-file workflow: optionally creating the MMT
 * table, listing files not yet uploaded, recording a file's download key and result code, and
 * marking expired files. Each method follows the same sequence on the inherited connection. It
 * checks the connection, builds a JDBC escape call of the form "{call " + prefix + procedure name
 * + "(...)}", turns auto-commit off, applies the query timeout only when the check flag is "Y",
 * executes, and commits. On failure it rolls back and rethrows as one of the framework's exception
 * types, so callers never see a raw SQLException.
 */
package biz.elberio.db.sybase;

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

public class SYBASEFileDBHandler extends FileDBHandler {
	
	public SYBASEFileDBHandler(int dbIndex) {
		super(dbIndex);
	}

	@Override
	public boolean createMmtTable() throws IBException {
		// An unset or empty procedure name means no table creation is configured; the method
		// reports success without touching the database or checking the connection.
		if (cfSpMmtCreate == null || cfSpMmtCreate.length() <= 0) {
			return true;
		}

		// 요건 정의
		CallableStatement cstmt = null;
		// With prefix "A_" and name "B" this yields "{call A_B()}", a no-argument procedure call.
		String strQuery = "{call " + cfDbSpPrefix + cfSpMmtCreate + "()" + "}";

		// 커넥션 체크
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			// auto commit 플랙 false로 셋팅
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			// stored procedure 실행 timeout 설정값
			if (cfDbQueryTimeoutCheck.equals("Y")) {				
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}

			cstmt.executeUpdate();

			// commit
			conn.commit();
			
		} catch (SQLException e) {
			logger.error("SQLException createMmtTable Error", e);
			
			try {
				conn.rollback();
			} catch (Exception ex) {
			}

			// Unlike the other methods here, every SQLException from this call becomes a
			// SysException; there is no separate HY010 branch.
			throw new SysException(e);
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception ex) {
			}

			// Non-SQL failures also roll back first, then are wrapped in IBException.
			throw new IBException(e);
		} finally {
				try {cstmt.close();} catch(Exception ex){}
		}
	
		
		return true;
	}
	
	@Override
	public List<DataFromFileTable> findFilesNotUploaded() throws IBException {
		
		// 요건 정의
		CallableStatement cstmt = null;
		ResultSet rs = null;
				
		// The procedure takes no arguments; selecting which files count as not uploaded is left
		// entirely to the procedure.
		String strQuery = "{call " + cfDbSpPrefix + cfSpHybridMtFileNotUploadedSelect + "()" + "}";

		List<DataFromFileTable> dataListFromFileTable = null; 

		// 커넥션 체크
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		
		try {
			// auto commit 플랙 false로 셋팅
			conn.setAutoCommit(false);
			
			cstmt = conn.prepareCall(strQuery);
			
			// stored procedure 실행 timeout 설정값
			if (cfDbQueryTimeoutCheck.equals("Y")) {				
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			
			// A procedure that returns no rows yields an empty list, not null.
			rs = cstmt.executeQuery();
			
			// 리스트 초기화
			dataListFromFileTable = new ArrayList<DataFromFileTable>();
			  
			// resultset 이 끝날때 까지 돌림
			while (rs.next()) {
				// Columns are read by name, so the procedure's result set must expose exactly
				// these five column labels.
				String attachFileGroupKey = rs.getString("attach_file_group_key");
				String attachFileSeq = rs.getString("attach_file_seq");
				String attachFilePath = rs.getString("attach_file_path");
				String attachFileUrl = rs.getString("attach_file_url");				
				String attachFileDownloadKey = rs.getString("attach_file_download_key");
				
				dataListFromFileTable.add(new DataFromFileTable(attachFileGroupKey, attachFileSeq, attachFilePath, attachFileUrl, attachFileDownloadKey));
			}	
						
			// commit
			conn.commit();			
			
		} catch (SQLException e) {
			
			logger.error("SQLException HybridMtFileNotUploadedSelect Error", e);
			
			try {
				conn.rollback();
			} catch (Exception ex) {
			}

			// SQLState HY010 is surfaced as a DBException carrying the driver message; all other
			// SQL states become SysException.
			if (e.getSQLState().equals("HY010")) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e); /* SQLException을 SysException 으로 처리(code) */
			}
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception ex) {
			}
			throw new IBException(e);
		} finally {
			try {cstmt.close();} catch(Exception ex){}
		}
		
		// Only reached after a successful commit; every failure path throws instead.
		return dataListFromFileTable;
		
	}
	
	@Override
	public boolean updateFileDownloadKeyByFileGroupKeyAndFileSeq(FileVoForUpdate fileVoForUpdate) throws IBException {
		// 요건 정의
		CallableStatement cstmt = null;				
		// Four positional parameters, bound below as group key, sequence, download key and result
		// code.
		String strQuery = "{call " + cfDbSpPrefix + cfSpHybridMtFileRsltUpdate + "(?,?,?,?)" + "}";
		
		// 커넥션 체크
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			// auto commit 플랙 false로 셋팅
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			
			// 인자셋팅
			
			cstmt.setInt(1, Integer.parseInt(fileVoForUpdate.getAttachFileGroupKey()));
			// Both keys arrive as strings and are parsed to int here. A non-numeric value raises
			// NumberFormatException, which lands in the generic catch, is rolled back and is
			// wrapped in IBException.
			cstmt.setInt(2, Integer.parseInt(fileVoForUpdate.getAttachFileSeq()));
			cstmt.setString(3, fileVoForUpdate.getDownloadKey());
			cstmt.setString(4, fileVoForUpdate.getResultCode());
			
			// stored procedure 실행 timeout 설정값
			if (cfDbQueryTimeoutCheck.equals("Y")) {				
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			
			cstmt.executeUpdate();

			// commit
			conn.commit();
		} catch (SQLException e) {
			
			logger.error("SQLException HybridMtFileRsltUpdate Error", e);
			
			try {
				conn.rollback();
			} catch (Exception ex) {
			}

			if (e.getSQLState().equals("HY010")) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e); /* SQLException을 SysException 으로 처리(code) */
			}
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception ex) {
			}
			throw new IBException(e);
		} finally {
			try {cstmt.close();} catch(Exception ex){}
		}	
		
		// Returns true whenever the procedure completes; the affected row count from executeUpdate
		// is not inspected.
		return true;
		
	}
	
	@Override
	public boolean updateExpiredFileStatus() throws IBException {
		// 요건 정의
		CallableStatement cstmt = null;				
		// Which files are expired, and what status they get, is decided inside the procedure,
		// which takes no arguments.
		String strQuery = "{call " + cfDbSpPrefix + cfSpHybridMtFileExpiredStatusUpdate + "()" + "}";
		
		// 커넥션 체크
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			// auto commit 플랙 false로 셋팅
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			
			// stored procedure 실행 timeout 설정값
			if (cfDbQueryTimeoutCheck.equals("Y")) {				
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			
			cstmt.executeUpdate();
			
			// commit
			conn.commit();
			
		} catch (SQLException e) {
			
			logger.error("SQLException cfSpHybridMtFileExpiredStatusUpdate Error", e);
			
			try {
				conn.rollback();
			} catch (Exception ex) {
			}

			if (e.getSQLState().equals("HY010")) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e); /* SQLException을 SysException 으로 처리(code) */
			}
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception ex) {
			}
			throw new IBException(e);
		} finally {
			try {cstmt.close();} catch(Exception ex){}
		}
		
		
		return true;
	}
	
}
