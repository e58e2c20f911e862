/*
 * Runs Oracle stored procedures for the RCS attachment-file table: create the table, list files
 * not yet uploaded, record an upload result, and mark expired files. Each method builds an
 * anonymous PL/SQL block from the configured prefix, package and procedure name. It then turns off
 * auto-commit, calls the procedure and commits. On failure it rolls back and rethrows, as
 * SysException for SQL errors and IBException otherwise. Every method needs an open connection and
 * throws DBException before any work when there is none.
 */
package biz.elberio.db.oracle;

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

import oracle.jdbc.OracleTypes;

public class OracleRCSFileDBHandler extends RCSFileDBHandler {

	
	/**
	 * Constructor
	 * @param dbIndex
	 */
	public OracleRCSFileDBHandler(int dbIndex) {
		super(dbIndex);
	}
	
	/**
	 * rcs file transaction 테이블 생성.
	 * @throws IBException
	 */
	@Override
	public boolean createRcsFileTable() throws IBException {
		
		CallableStatement cstmt = null;
		
		// Unlike the MMT handler's setup calls, there is no empty-name guard, so the procedure
		// call is always attempted.
		String strQuery = new StringBuilder(" begin ")
				.append(cfDbSpPrefix).append(cfPkgMmt).append(".")
				.append(cfSpRcsFileCreate).append("; \n ")
				.append(" end; \n ")
				.toString();
		
		if(!this.isConnected())
			throw new DBException("DB Connection is not available.");
		
		try{
			// setup connection
			this.conn.setAutoCommit(false);
			cstmt = this.conn.prepareCall(strQuery);
			
			// set timeout
			if(cfDbQueryTimeoutCheck.equals("Y")){
				cstmt.setQueryTimeout(cfDbQueryTimeout);			
			}
						
			cstmt.executeUpdate();
			conn.commit();
			
		} catch (SQLException e){
			try {
				conn.rollback();
			} catch (Exception e1){}			
			throw new SysException(e);
		} catch (Exception e){
			try {
				conn.rollback();
			} catch (Exception e1){}
			throw new IBException(e);
		} finally {
			try {cstmt.close();} catch (Exception e){}						
		}
		
		return true;
	}
	
	/**
	 * 파일 전송이 되지 않은 건들을 모두 파일 테이블에서 가져오는 메소드.
	 * @return
	 * @throws IBException
	 */
	@Override
	public List<DataFromFileTable> findFilesNotUploaded() throws IBException {
		
		CallableStatement cstmt = null;
		ResultSet rs = null;		
		List<DataFromFileTable> dataListFromFileTable = null;
		
		// The procedure's only parameter is the out cursor holding the pending files.
		String strQuery = new StringBuilder(" begin ")
				.append(cfDbSpPrefix).append(cfPkgMmt).append(".")
				.append(cfSpRcsFileNotUploadedSelect).append("(?); ")
				.append("end; ")
				.toString();
		
		if(!this.isConnected())
			throw new DBException("DB Connection is not available.");
			
		try{
			// setup connection
			conn.setAutoCommit(false);			
			cstmt = conn.prepareCall(strQuery);
			cstmt.registerOutParameter(1, OracleTypes.CURSOR);
			
			// No query timeout is set for this call or for the two updates below, unlike table
			// creation.
			cstmt.execute();			
			rs = (ResultSet) cstmt.getObject(1);
			
			dataListFromFileTable = new ArrayList<DataFromFileTable>();
			// Each row is built from five columns; the file status is not read here, unlike
			// selectFileTable.
			while(rs.next()){
				String attachFileGroupKey = rs.getString("attach_file_group_key");
				String attachFileSeq = rs.getString("attach_file_seq");
				String attachFilePath = rs.getString("attach_file_path");
				String attachFileUrl = rs.getString("attach_file_url");
				String attachFileDownloadKey = rs.getString("attach_file_download_key");
				
				dataListFromFileTable.add(new DataFromFileTable(attachFileGroupKey, attachFileSeq, 
						attachFilePath, attachFileUrl,
						attachFileDownloadKey));
			}
			

			// Commits the transaction opened by setAutoCommit(false) once the whole cursor has
			// been read.
			conn.commit();
			
		} catch (SQLException e){
			try {
				conn.rollback();
			} catch (Exception e1){}			
			throw new SysException(e);
		} catch (Exception e){
			try {
				conn.rollback();
			} catch (Exception e1){}
			throw new IBException(e);
		} finally {
			try {cstmt.close();} catch (Exception e){}						
		}	
		
		return dataListFromFileTable;
	}	 

	/**
	 * 전송 결과에 변동 사항이 있을시 업데이트 하는 메소드.
	 * @param fileVoForUpdate - file group key, file seq, download key and result code to update
	 *  
	 * @return
	 * @throws IBException
	 */
	@Override
	public boolean updateFileDownloadKeyByFileGroupKeyAndFileSeq(FileVoForUpdate fileVoForUpdate) throws IBException {
		
		CallableStatement cstmt = null;
		
		String strQuery = new StringBuilder(" begin ")
			.append(cfDbSpPrefix).append(cfPkgMmt).append(".")
			.append(cfSpRcsFileRsltUpdate).append("(?,?,?,?); ")
			.append("end; ")
			.toString();
		
		if(!this.isConnected())
			throw new DBException("DB Connection is not available.");
		
		try{
			// setup connection
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);

			// Group key and sequence must be decimal integer strings: "7" binds 7, while "abc"
			// throws NumberFormatException, which leads to a rollback and an IBException.
			cstmt.setInt(1, Integer.parseInt(fileVoForUpdate.getAttachFileGroupKey()));
			cstmt.setInt(2, Integer.parseInt(fileVoForUpdate.getAttachFileSeq()));
			cstmt.setString(3, fileVoForUpdate.getDownloadKey());
			cstmt.setString(4, fileVoForUpdate.getResultCode());
			
			boolean res = (cstmt.executeUpdate() > 0);
			
			conn.commit();
			
		} catch (SQLException e){
			try {
				conn.rollback();
			} catch (Exception e1){}			
			throw new SysException(e);
		} catch (Exception e){
			try {
				conn.rollback();
			} catch (Exception e1){}
			throw new IBException(e);
		} finally {
			try {cstmt.close();} catch (Exception e){}						
		}	
		
		// Returns true whenever the procedure call and commit finish without an exception.
		return true;
		
	}

	@Override
	public boolean updateExpiredFileStatus() throws IBException {
		
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" begin ")
				.append(cfDbSpPrefix).append(cfPkgMmt).append(".")
				.append(cfSpRcsFileExpiredStatusUpdate).append("; ")
				.append("end;")
				.toString();
		
		if(!this.isConnected())
			throw new DBException("DB Connection is not available.");
		
		try{
			// Connection setup
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			
			// The procedure takes no parameters, so the expiry rule lives entirely in the
			// database.
			boolean res = (cstmt.executeUpdate() > 0);
			
			conn.commit();
			
		} catch (SQLException e){
			try {
				conn.rollback();
			} catch (Exception e1){}			
			throw new SysException(e);
		} catch (Exception e){
			try {
				conn.rollback();
			} catch (Exception e1){}
			throw new IBException(e);
		} finally {
			try {cstmt.close();} catch (Exception e){}						
		}
		
		return true;
	}

	
}
