/*
 * Handles the MariaDB attachment table for RCS files through stored procedures: it creates the
 * table, lists files not yet uploaded, records a file's download key and result code, and marks
 * expired files. Each method builds a call escape from cfDbSpPrefix and a configured procedure
 * name, checks the connection, turns auto-commit off, runs the procedure and commits. On failure
 * it rolls back. An SQL error with code -1 becomes DBException, other SQL errors become
 * SysException, and any other error becomes IBException.
 */
package biz.elberio.db.mariadb;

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

public class MariaDBRCSFileDBHandler extends RCSFileDBHandler {

	public MariaDBRCSFileDBHandler(int dbIndex) {
		super(dbIndex);
	}

	/**
	 * Create the RCS file table
	 */
	@Override
	public boolean createRcsFileTable() throws IBException {
		CallableStatement cstmt = null;
		// The procedure name is used without an empty check, so the call is always issued.
		String strQuery =  new StringBuilder("{call ").append(cfDbSpPrefix).append(cfSpRcsFileCreate).append("()}").toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			// Every SQL error here becomes SysException; unlike the other methods, there is no
			// separate -1 branch.
			logger.error("SQLException createMmtTable Error", e);
			try {conn.rollback();} catch(Exception e2){}
			throw new SysException(e);
		} catch (Exception e) {
			try {conn.rollback();} catch(Exception e2){}
			throw new IBException(e);
		} finally {
			try {cstmt.close();} catch(Exception e){}
		}

		return true;
	}

	/**
	 * Get the files that have not been uploaded yet
	 */
	@Override
	public List<DataFromFileTable> findFilesNotUploaded() throws IBException {
		CallableStatement cstmt = null;
		ResultSet rs = null;
		List<DataFromFileTable> dataListFromFileTable = null;

		String strQuery =  new StringBuilder("{call ")
								   .append(cfDbSpPrefix)
								   .append(cfSpRcsFileNotUploadedSelect)
								   .append("()}").toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			// Auto-commit is off and a commit follows the read, so even this select runs in its
			// own transaction.
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			rs = cstmt.executeQuery();
			dataListFromFileTable = new ArrayList<>();

			while(rs.next()) {
				String attachFileGroupKey = rs.getString("attach_file_group_key");
				String attachFileSeq = rs.getString("attach_file_seq");
				String attachFilePath = rs.getString("attach_file_path");
				String attachFileUrl = rs.getString("attach_file_url");
				String attachFileDownloadKey = rs.getString("attach_file_download_key");

				// These rows carry no status column, so the five-argument constructor is used.
				dataListFromFileTable.add (
					new DataFromFileTable(attachFileGroupKey
					, attachFileSeq
					, attachFilePath
					, attachFileUrl
					, attachFileDownloadKey
					)
				);
			}
			conn.commit();
		} catch (SQLException e) {
			logger.error("SQLException RCSMtFileNotUploadedSelect Error", e);
			try {conn.rollback();} catch(Exception e2){}

			// Code -1 is logged with SQL state and message and rethrown as DBException; other SQL
			// errors become SysException.
			if (e.getErrorCode() == -1) {
				String errLog = String.format("LastPacket Exception: %s/%s/%s",
						e.getSQLState(), e.getErrorCode(), e.getLocalizedMessage());
				logger.error(errLog, e);
				throw new DBException(e);
			}
			throw new SysException(e);

		} catch (Exception e) {
			try {conn.rollback();} catch(Exception e2){}
			throw new IBException(e);
		} finally {
			try {cstmt.close();} catch(Exception e){}
		}

		return dataListFromFileTable;
	}

	/**
	 * Update the download key and result code of a file
	 * @param fileVoForUpdate
	 */
	@Override
	public boolean updateFileDownloadKeyByFileGroupKeyAndFileSeq(FileVoForUpdate fileVoForUpdate) throws IBException {
		CallableStatement cstmt = null;
		boolean res;
		String strQuery = new StringBuilder("{call ").append(cfDbSpPrefix).append(cfSpRcsFileRsltUpdate).append("(?,?,?,?)}").toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);

			// Group key and sequence are parsed as ints. A non-numeric value throws, is rolled
			// back, and surfaces as IBException.
			cstmt.setInt(1, Integer.parseInt(fileVoForUpdate.getAttachFileGroupKey()));
			cstmt.setInt(2, Integer.parseInt(fileVoForUpdate.getAttachFileSeq()));
			cstmt.setString(3, fileVoForUpdate.getDownloadKey());
			cstmt.setString(4, fileVoForUpdate.getResultCode());
			// True only when the procedure reports more than 0 affected rows. With 0 rows the call
			// still commits but returns false.
			res = cstmt.executeUpdate() > 0;
			conn.commit();
		} catch (SQLException e) {
			logger.error("SQLException RCSMtFileRsltUpdate Error", e);
			try {conn.rollback();} catch(Exception e2){}

			if (e.getErrorCode() == -1) {
				String errLog = String.format("LastPacket Exception: %s/%s/%s",
						e.getSQLState(), e.getErrorCode(), e.getLocalizedMessage());
				logger.error(errLog, e);
				throw new DBException(e);
			}

			throw new SysException(e);
		} catch (Exception e) {
			try {conn.rollback();} catch(Exception e2){}
			throw new IBException(e);
		} finally {
			try {cstmt.close();} catch(Exception e){}
		}
		return res;
	}

	@Override
	public boolean updateExpiredFileStatus() throws IBException {
		CallableStatement cstmt = null;
		boolean res;
		String strQuery =  new StringBuilder("{call ")
								   .append(cfDbSpPrefix)
								   .append(cfSpRcsFileExpiredStatusUpdate)
								   .append("()}").toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			// Returns false when no row was changed, for example when nothing has expired; the
			// transaction is committed either way.
			res = cstmt.executeUpdate() > 0;
			conn.commit();
		} catch (SQLException e) {
			logger.error("SQLException cfSpRCSFileExpiredStatusUpdate Error", e);
			try {conn.rollback();} catch(Exception e2){}
			if (e.getErrorCode() == -1) {
				String errLog = String.format("LastPacket Exception: %s/%s/%s",
						e.getSQLState(), e.getErrorCode(), e.getLocalizedMessage());
				logger.error(errLog, e);
				throw new DBException(e);
			}
			throw new SysException(e);
		} catch (Exception e) {
			try {conn.rollback();} catch(Exception e2){}
			throw new IBException(e);
		} finally {
			try {cstmt.close();} catch(Exception e){}
		}
		return res;
	}
}
