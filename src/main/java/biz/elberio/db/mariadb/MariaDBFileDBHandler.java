/*
 * Runs the file-attachment stored procedures on a MariaDB connection inherited from FileDBHandler:
 * an optional table-creation call, a query listing file rows not yet uploaded, an update that
 * records a download key and result code for one file, and a bulk update of expired file status.
 * Each method builds a JDBC escape string {call <prefix><name>(...)} from the configured prefix
 * and procedure name, requires an open connection, turns auto-commit off and commits its own work.
 * On failure it rolls back and wraps the error: SQLExceptions with error code -1 become
 * DBException in the methods that test for it, other SQLExceptions SysException, anything else
 * IBException.
 */
package biz.elberio.db.mariadb;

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

public class MariaDBFileDBHandler extends FileDBHandler {

	/**
	 * @param dbIndex int
	 */
	public MariaDBFileDBHandler(int dbIndex) {
		super(dbIndex);
	}

	/*
     * (non-Javadoc)
     *
     * @see biz.elberio.db.FileDBHandler#createMmtTable()
     */
	@Override
	public boolean createMmtTable() throws IBException {
		CallableStatement cstmt = null;
		String strQuery = null;

		// A null or empty procedure name means no creation step is configured, so success is
		// reported without touching the database; because this test comes before the connection
		// check, it succeeds even while disconnected.
		if (cfSpMmtCreate == null || cfSpMmtCreate.length() <= 0) {
			// SP of creation undefined. No need of calling SP.
			return true;
		}

		// With prefix p_ and name mk this yields {call p_mk()}; the procedure takes no parameters.
		strQuery = new StringBuilder("{call ").append(cfDbSpPrefix).append(cfSpMmtCreate).append("()}").toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			logger.error("SQLException createMmtTable Error", e);
			try {
				// The rollback is best-effort: its own failure is swallowed so that the original
				// error is the one thrown.
				conn.rollback();
			} catch (Exception er) {
			}
			throw new SysException(e);
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception er) {
			}
			throw new IBException(e);
		} finally {
			try {
				// If prepareCall never ran, cstmt is still null and the NullPointerException from
				// close is absorbed by the empty catch.
				cstmt.close();
			} catch (Exception e) {
			}
		}

		return true;
	}

	/* (non-Javadoc)
     * @see biz.elberio.db.FileDBHandler#findFilesNotUploaded()
     */
	@Override
	public List<DataFromFileTable> findFilesNotUploaded() throws IBException {
		CallableStatement cstmt = null;
		ResultSet rs = null;
		String strQuery = null;
		List<DataFromFileTable> dataListFromFileTable = null;

		strQuery = new StringBuilder("{call ").append(cfDbSpPrefix).append(cfSpHybridMtFileNotUploadedSelect).append("()}").toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			rs = cstmt.executeQuery();
			// The list is created only after the call succeeds, so a result with no rows returns
			// an empty list rather than null.
			dataListFromFileTable = new ArrayList<DataFromFileTable>();

			while (rs.next()) {
				String attachFileGroupKey	= rs.getString("attach_file_group_key");
				String attachFileSeq		= rs.getString("attach_file_seq");
				String attachFilePath		= rs.getString("attach_file_path");
				String attachFileUrl		= rs.getString("attach_file_url");
				String attachFileDownloadKey= rs.getString("attach_file_download_key");

				dataListFromFileTable.add(new DataFromFileTable(
						attachFileGroupKey,
						attachFileSeq,
						attachFilePath,
						attachFileUrl,
						attachFileDownloadKey));
			}
			// The commit ends the transaction opened by setAutoCommit(false), even though this
			// call only reads rows.
			conn.commit();

		} catch (SQLException sqle) {
			logger.error("SQLException HybridMtFileNotUploadedSelect Error", sqle);
			try {
				conn.rollback();
			} catch (Exception e) {}

			// Error code -1 is logged again with SQL state and message and surfaces as
			// DBException; every other SQL error code becomes SysException.
			if (sqle.getErrorCode() == -1) {
				String errLog = String.format("LastPacket Exception: %s/%s/%s", sqle.getSQLState(), sqle.getErrorCode(), sqle.getLocalizedMessage());
				logger.error(errLog, sqle);
				throw new DBException(sqle);
			}

			throw new SysException(sqle);

		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception er) {}

			throw new IBException(e);

		} finally {
			try { cstmt.close(); } catch (Exception e) { }
		}

		return dataListFromFileTable;
	}

	/* (non-Javadoc)
	 * @see biz.elberio.db.FileDBHandler#updateFileDownloadKeyByFileGroupKeyAndFileSeq(biz.elberio.vo.fileuploader.FileVoForUpdate)
	 */
	@Override
	public boolean updateFileDownloadKeyByFileGroupKeyAndFileSeq(FileVoForUpdate fileVoForUpdate) throws IBException {
		CallableStatement cstmt = null;
		String strQuery = null;

		strQuery = new StringBuilder("{call ").append(cfDbSpPrefix).append(cfSpHybridMtFileRsltUpdate).append("(?,?,?,?)}").toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {

			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);
			// Group key and sequence arrive as strings and are parsed to int; a null or
			// non-numeric value throws NumberFormatException, which the generic catch rolls back
			// and wraps in IBException.
			cstmt.setInt					(1, Integer.parseInt(fileVoForUpdate.getAttachFileGroupKey()));
			cstmt.setInt					(2, Integer.parseInt(fileVoForUpdate.getAttachFileSeq()));
			cstmt.setString					(3, fileVoForUpdate.getDownloadKey());
			cstmt.setString					(4, fileVoForUpdate.getResultCode());

			// True only when the procedure reports at least one affected row, so a call that
			// matched nothing yields false rather than an exception.
			boolean res =  (cstmt.executeUpdate() > 0);
			conn.commit();
			return res;


		} catch (SQLException sqle) {
			logger.error("SQLException HybridMtFileRsltUpdate Error", sqle);
			try {
				conn.rollback();
			} catch (Exception e) {}

			if (sqle.getErrorCode() == -1) {
				String errLog = String.format("LastPacket Exception: %s/%s/%s", sqle.getSQLState(), sqle.getErrorCode(), sqle.getLocalizedMessage());
				logger.error(errLog, sqle);
				throw new DBException(sqle);
			}

			throw new SysException(sqle);

		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception er) {}

			throw new IBException(e);

		} finally {
			try { cstmt.close(); } catch (Exception e) { }
		}
	}


	/* (non-Javadoc)
	 * @see biz.elberio.db.FileDBHandler#updateExpiredFileStatus()
	 */
	@Override
	public boolean updateExpiredFileStatus() throws IBException {
		CallableStatement cstmt = null;
		String strQuery = null;

		strQuery = new StringBuilder("{call ").append(cfDbSpPrefix).append(cfSpHybridMtFileExpiredStatusUpdate).append("()}").toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			conn.setAutoCommit(false);

			cstmt = conn.prepareCall(strQuery);

			// As in the download-key update, false means the call reported zero affected rows, for
			// example when nothing was expired.
			boolean res = (cstmt.executeUpdate() > 0);
			conn.commit();
			return res;


		} catch (SQLException sqle) {
			logger.error("SQLException cfSpHybridMtFileExpiredStatusUpdate Error", sqle);
			try {
				conn.rollback();
			} catch (Exception e) {}

			if (sqle.getErrorCode() == -1) {
				String errLog = String.format("LastPacket Exception: %s/%s/%s", sqle.getSQLState(), sqle.getErrorCode(), sqle.getLocalizedMessage());
				logger.error(errLog, sqle);
				throw new DBException(sqle);
			}

			throw new SysException(sqle);

		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception er) {}

			throw new IBException(e);

		} finally {
			try { cstmt.close(); } catch (Exception e) { }
		}
	}

}
