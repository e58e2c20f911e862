/*
 * Runs the configured PostgreSQL procedures for the hybrid MT file table: optional table creation,
 * a function that returns a cursor of files still to upload, a per-file update of download key and
 * result code, and a bulk expiry update. SQL errors are rethrown as SysException and other errors
 * as IBException, each after a best-effort rollback whose failure is ignored.
 */
package biz.elberio.db.postgresql;

import biz.elberio.db.FileDBHandler;
import biz.elberio.message.fileattach.DataFromFileTable;
import biz.elberio.vo.fileuploader.FileVoForUpdate;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * PostgreSQL handler for the hybrid MT file attachment table; each operation calls a configured
 * stored procedure in its own committed transaction.
 */
public class PostgreFileDBHandler extends FileDBHandler {

	public PostgreFileDBHandler(int dbIndex) {
		super(dbIndex);
	}

	@Override
	public boolean createMmtTable() throws IBException {
		// SP of creation undefined. No need of calling SP.
		if (cfSpMmtCreate == null || cfSpMmtCreate.length() <= 0) {
			return true;
		}

		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpMmtCreate).append("() } ").toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception ex) { }
			throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception ex) { }
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch (Exception e) { }
		}
		return true;
	}

	/**
	 * 파일 전송이 되지 않은 fileVo를 파일MMS 테이블로 부터 가져온다.
	 */
	@Override
	public List<DataFromFileTable> findFilesNotUploaded() throws IBException {
		CallableStatement cstmt = null;
		ResultSet rs = null;
		List<DataFromFileTable> dataListFromFileTable = null;

		// The { ? = call } form registers the function's return value as an out parameter of
		// Types.OTHER, which the PostgreSQL driver hands back as a ResultSet for a refcursor.
		String strQuery = new StringBuilder(" { ? = call ").append(cfDbSpPrefix).append(cfSpHybridMtFileNotUploadedSelect).append("() } ").toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try{
			// Auto-commit must be off here: a PostgreSQL refcursor can only be read inside the
			// transaction that opened it.
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.registerOutParameter(1, Types.OTHER);

			cstmt.execute();

			rs = (ResultSet) cstmt.getObject(1);
			// No rows give an empty list, not null.
			dataListFromFileTable = new ArrayList<>();

			while(rs.next()){
				String attachFileGroupKey = rs.getString("attach_file_group_key");
				String attachFileSeq = rs.getString("attach_file_seq");
				String attachFilePath = rs.getString("attach_file_path");
				String attachFileUrl = rs.getString("attach_file_url");
				String attachFileDownloadKey = rs.getString("attach_file_download_key");
				dataListFromFileTable.add(new DataFromFileTable(attachFileGroupKey, attachFileSeq, attachFilePath, attachFileUrl, attachFileDownloadKey));
			}

			// The commit comes only after every row is copied into the list, because ending the
			// transaction closes the cursor.
			conn.commit();
			return dataListFromFileTable;

		}catch(SQLException e){
			try { conn.rollback(); } catch (Exception ex) { }
			throw new SysException(e);
		}catch(Exception e){
			try { conn.rollback(); } catch (Exception ex) { }
			throw new IBException(e);
		}finally{
			try { cstmt.close(); } catch (Exception e) { }
		}
	}

	/**
	 * The group key and sequence are parsed as integers, so non-numeric values fail before the
	 * call with IBException. Always returns true on success: executeUpdate on a PostgreSQL
	 * function reports 0 rows.
	 */
	@Override
	public boolean updateFileDownloadKeyByFileGroupKeyAndFileSeq(FileVoForUpdate fileVoForUpdate) throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpHybridMtFileRsltUpdate).append("(?,?,?,?) } ").toString();

		if(!isConnected()){
			throw new DBException("DB Connection is not available.");
		}

		try{
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);

			// For example, group key "12" and sequence "3" are bound as integers 12 and 3.
			cstmt.setInt(1, Integer.parseInt(fileVoForUpdate.getAttachFileGroupKey()));
			cstmt.setInt(2, Integer.parseInt(fileVoForUpdate.getAttachFileSeq()));
			cstmt.setString(3, fileVoForUpdate.getDownloadKey());
			cstmt.setString(4, fileVoForUpdate.getResultCode());

			cstmt.executeUpdate();
			conn.commit();
		}catch(SQLException e){
			try { conn.rollback(); } catch (Exception ex) { }
		  throw new SysException(e);
		}catch(Exception e){
			try { conn.rollback(); } catch (Exception ex) { }
		  throw new IBException(e);
		}finally{
			try { cstmt.close(); } catch (Exception e) { }
		}
		return true;
	}

	@Override
	public boolean updateExpiredFileStatus() throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpHybridMtFileExpiredStatusUpdate).append("() } ").toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			// The procedure takes no arguments, so which rows count as expired is decided inside
			// it.
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception ex) { }
			throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception ex) { }
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch (Exception e) { }
		}
		return true;
	}


}
