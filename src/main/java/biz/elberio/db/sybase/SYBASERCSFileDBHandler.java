/*
 * Sybase implementation of the RCS attachment-file table operations: each method builds a JDBC
 * call to a configured stored procedure named by cfDbSpPrefix plus the procedure name, runs it
 * with auto-commit off and commits on success. The methods create the file table, list files not
 * yet uploaded, record the download key and result code for one file, and mark expired files. Each
 * one throws DBException at once when no connection is open; SQL failures roll back and become
 * DBException for SQL state HY010 or SysException otherwise, and other failures roll back and
 * become IBException.
 */
package biz.elberio.db.sybase;

import biz.elberio.db.RCSFileDBHandler;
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

public class SYBASERCSFileDBHandler extends RCSFileDBHandler {
	public SYBASERCSFileDBHandler(int dbIndex) {
		super(dbIndex);
	}

	@Override
	public boolean createRcsFileTable() throws IBException {
		// Unlike the create methods in SYBASERCSDBHandler, this one has no guard for an empty
		// procedure name.
		CallableStatement cstmt = null;
		// begin sp query
		String strQuery = new StringBuilder()
			.append("{call ").append(cfDbSpPrefix).append(cfSpRcsFileCreate).append("()}")
			.toString();
		// end sp query
		if (!isConnected()) throw new DBException("DB Connection is not available.");
		try {
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			if (this.cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);
			cstmt.executeUpdate();

			conn.commit();
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception ee) {}
			throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception ee) {}
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch (Exception ee) {}
		}
		return true;
	}
	
	/**
	 * 업로드되지 않은 첨부 파일 목록을 조회한다.
	 * @return 파일 목록
	 * @throws IBException
	 */
	@Override
	public List<DataFromFileTable> findFilesNotUploaded() throws IBException {
		CallableStatement cstmt = null;
		ResultSet rs = null;
		List<DataFromFileTable> dataListFromFileTable = null;
		
		// begin sp query
		String strQuery = new StringBuilder()
			.append("{call ").append(cfDbSpPrefix).append(cfSpRcsFileNotUploadedSelect).append("()}")
			.toString();
		// end sp query
		
		if (!isConnected()) throw new DBException("DB Connection is not available.");
		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			if (this.cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);
			
			rs = cstmt.executeQuery();
			
			// Rows are built with the five-value DataFromFileTable constructor, without the
			// attach_file_status column that selectFileTable reads.
			dataListFromFileTable = new ArrayList<DataFromFileTable>();
			
			while(rs.next()){
				String attachFileGroupKey = rs.getString("attach_file_group_key");
				String attachFileSeq = rs.getString("attach_file_seq");
				String attachFilePath = rs.getString("attach_file_path");
				String attachFileUrl = rs.getString("attach_file_url");
				String attachFileDownloadKey = rs.getString("attach_file_download_key");
				
				dataListFromFileTable.add(new DataFromFileTable(attachFileGroupKey, attachFileSeq, attachFilePath, attachFileUrl, attachFileDownloadKey));
			}
			
			// The commit ends the transaction started by setAutoCommit(false), including any
			// changes the select procedure made.
			conn.commit();
		}
		catch (SQLException e) {
			try { conn.rollback(); } catch (Exception e2) {}
			if (e.getSQLState().equals("HY010")) throw new DBException(e.getMessage(), e);
			else throw new SysException(e);
		}
		catch (Exception e) {
			try { conn.rollback(); } catch (Exception e2) {}
			throw new IBException(e);
		}
		finally {
			try { cstmt.close(); } catch (Exception e) {}
		}
		return dataListFromFileTable;
	}
	
	/**
	 * Response 처리. 다운로드 키와 결과코드 업데이트.
	 * @param fileVoForUpdate
	 * @return true
	 * @throws IBException
	 */
	@Override
	public boolean updateFileDownloadKeyByFileGroupKeyAndFileSeq(FileVoForUpdate fileVoForUpdate) throws IBException {
		CallableStatement cstmt = null;
		// begin sp query
		String strQuery = new StringBuilder()
			.append("{call ").append(cfDbSpPrefix).append(cfSpRcsFileRsltUpdate).append("(?,?,?,?)}")
			.toString();
		// end sp query
		if (!isConnected()) throw new DBException("DB Connection is not available.");
		try {
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			// Group key and sequence must be decimal integers; a parse failure is caught by the
			// generic handler, rolled back and rethrown as IBException.
			cstmt.setInt(1, Integer.parseInt(fileVoForUpdate.getAttachFileGroupKey()));
			cstmt.setInt(2, Integer.parseInt(fileVoForUpdate.getAttachFileSeq()));
			cstmt.setString(3, fileVoForUpdate.getDownloadKey());
			cstmt.setString(4, fileVoForUpdate.getResultCode());
			if (this.cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);
			
			cstmt.executeUpdate();
			conn.commit();
		}
		catch (SQLException e) {
			try { conn.rollback(); } catch (Exception e2) {}
			if (e.getSQLState().equals("HY010")) throw new DBException(e.getMessage(), e);
			else throw new SysException(e);
		}
		catch (Exception e) {
			try { conn.rollback(); } catch (Exception e2) {}
			throw new IBException(e);
		}
		finally {
			try { cstmt.close(); } catch (Exception e) {}
		}
		// Returns true on every path that does not throw, so callers learn of a failure only
		// through exceptions.
		return true;
	}

	@Override
	public boolean updateExpiredFileStatus() throws IBException {
		CallableStatement cstmt = null;
		// begin sp query
		String strQuery = new StringBuilder()
			.append("{call ").append(cfDbSpPrefix).append(cfSpRcsFileExpiredStatusUpdate).append("()}")
			.toString();
		// end sp query
		if (!isConnected()) throw new DBException("DB Connection is not available.");
		try {
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			if (this.cfDbQueryTimeoutCheck.equals("Y")) cstmt.setQueryTimeout(cfDbQueryTimeout);
			
			// The procedure takes no parameters, so which files count as expired is decided
			// entirely inside it.
			cstmt.executeUpdate();
			conn.commit();
		}
		catch (SQLException e) {
			try { conn.rollback(); } catch (Exception e2) {}
			if (e.getSQLState().equals("HY010")) throw new DBException(e.getMessage(), e);
			else throw new SysException(e);
		}
		catch (Exception e) {
			try { conn.rollback(); } catch (Exception e2) {}
			throw new IBException(e);
		}
		finally {
			try { cstmt.close(); } catch (Exception e) {}
		}
		return true;
	}
}
