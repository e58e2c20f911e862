/*
 * Manages the SQL Server table of RCS attachment files through stored procedures: it creates the
 * table, lists files still to be uploaded, records an upload's download key and result code, and
 * marks expired files. Each method requires a live connection, builds its call from cfDbSpPrefix
 * plus a configured procedure name, and runs it with autocommit off. On success the method
 * commits; on failure it rolls back and maps the error: SQLState 08S01 to DBException, other SQL
 * errors to SysException, and anything else to IBException. createRcsFileTable is the exception
 * and maps every SQL error to SysException.
 */
package biz.elberio.db.mssql;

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

public class MSSQLRCSFileDBHandler extends RCSFileDBHandler {

	public MSSQLRCSFileDBHandler(int dbIndex) {
		super(dbIndex);
	}
	
	@Override
	public boolean createRcsFileTable() throws IBException {
		CallableStatement cstmt = null;

		// Unlike the table-creation calls in MSSQLRCSDBHandler, there is no check for an empty
		// procedure name, so the procedure is always called.
		String strQuery = (new StringBuilder("{call ").append(cfDbSpPrefix).append(cfSpRcsFileCreate).append("()}")).toString();
		
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		
		try {
			conn.setAutoCommit(false);
			
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			
			conn.commit();
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception e2) {}
			throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e2) {}
			throw new IBException(e);
		} finally {
			try { cstmt.close();  } catch (Exception e) {}
		}

		return true;
	}

	@Override
	public List<DataFromFileTable> findFilesNotUploaded() throws IBException {
		CallableStatement cstmt = null;
		ResultSet rs = null;
		List<DataFromFileTable> dataListFromFileTable = null;

		String strQuery = (new StringBuilder("{call ").append(cfDbSpPrefix).append(cfSpRcsFileNotUploadedSelect)
				.append("()}")).toString();
		
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		
		try {
			conn.setAutoCommit(false);
			
			cstmt = conn.prepareCall(strQuery);
			rs = cstmt.executeQuery();
			
			dataListFromFileTable = new ArrayList<>();
			
			// The file status column is not read here, so the five-argument DataFromFileTable
			// constructor is used.
			while (rs.next()) {
				String attachFileGroupKey = rs.getString("attach_file_group_key");
				String attachFileSeq = rs.getString("attach_file_seq");
				String attachFilePath = rs.getString("attach_file_path");
				String attachFileUrl = rs.getString("attach_file_url"); // for RCS
				String attachFileDownloadKey = rs.getString("attach_file_download_key"); // for RCS
				dataListFromFileTable.add(new DataFromFileTable(attachFileGroupKey, attachFileSeq, attachFilePath, attachFileUrl, attachFileDownloadKey));
			}
			// The commit is needed because autocommit was turned off, even though the call only
			// reads data.
			conn.commit();
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception e2) {}
			if ("08S01".equals(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e2) {}
			throw new IBException(e);
		} finally {
			// Closing the statement also closes its current ResultSet, as JDBC specifies.
			try { cstmt.close();  } catch (Exception e) {}
		}
		return dataListFromFileTable;
	}

	@Override
	public boolean updateFileDownloadKeyByFileGroupKeyAndFileSeq(FileVoForUpdate fileVoForUpdate) throws IBException {
		CallableStatement cstmt = null;
		boolean res = false;
		
		String strQuery = (new StringBuilder("{call ").append(cfDbSpPrefix).append(cfSpRcsFileRsltUpdate).append("(?,?,?,?)}")).toString();
		
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		

		try {
			conn.setAutoCommit(false);
			
			cstmt = conn.prepareCall(strQuery);
			// Group key and sequence are parsed as ints; a non-numeric value throws
			// NumberFormatException, which is rolled back and rethrown as IBException.
			cstmt.setInt   (1, Integer.parseInt(fileVoForUpdate.getAttachFileGroupKey()));
			cstmt.setInt   (2, Integer.parseInt(fileVoForUpdate.getAttachFileSeq()));
			cstmt.setString(3, fileVoForUpdate.getDownloadKey());
			cstmt.setString(4, fileVoForUpdate.getResultCode());
			
			// Returns true only when the procedure reports at least one updated row; an update
			// count of 0 still commits and returns false.
			res = (cstmt.executeUpdate() > 0) ? true : false;
			
			conn.commit();
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception e2) {}
			if ("08S01".equals(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e2) {}
			throw new IBException(e);
		} finally {
			try { cstmt.close();  } catch (Exception e) {}
		}
		
		return res;
	}

	@Override
	public boolean updateExpiredFileStatus() throws IBException {
		CallableStatement cstmt = null;
		boolean res = false;
		
		String strQuery = (new StringBuilder("{call ").append(cfDbSpPrefix).append(cfSpRcsFileExpiredStatusUpdate).append("()}")).toString();
		
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		
		try {
			conn.setAutoCommit(false);
			
			cstmt = conn.prepareCall(strQuery);
			
			// Returns true when at least one file row was marked expired and false when none were.
			res = (cstmt.executeUpdate() > 0) ? true : false;
			
			conn.commit();
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception e2) {}
			if ("08S01".equals(e.getSQLState())) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception e2) {}
			throw new IBException(e);
		} finally {
			try { cstmt.close();  } catch (Exception e) {}
		}
		
		return res;
	}
}
