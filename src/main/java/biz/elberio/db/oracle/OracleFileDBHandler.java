/*
 * Runs the file-attachment database operations against Oracle by calling stored procedures through
 * anonymous PL/SQL blocks. Each block names the procedure as the configured prefix plus package
 * name, a dot, and the configured procedure name. Every method first checks the shared connection
 * `conn` and turns autocommit off. It then executes the call and commits. On a SQLException it
 * logs, rolls back and throws SysException; on any other exception it rolls back and throws
 * IBException. The statement is closed in a finally block.
 */
package biz.elberio.db.oracle;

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

import oracle.jdbc.OracleTypes;

public class OracleFileDBHandler extends FileDBHandler {

	public OracleFileDBHandler(int dbIndex) {
		super(dbIndex);
	}
	
	@Override
	public boolean createMmtTable() throws IBException{
		// The create procedure is called only when a procedure name is configured. With a null or
		// empty name nothing runs, and the method still returns true.
		if(cfSpMmtCreate!=null && cfSpMmtCreate.length()>0) {
			CallableStatement cstmt = null;
			
			// Produces a block of the form "begin <prefix><package>.<procedure>; end;", which
			// prepareCall accepts as a callable statement.
			StringBuilder sql = new StringBuilder()
					.append(" begin ")
					.append(cfDbSpPrefix).append(cfPkgMmt).append(".").append(cfSpMmtCreate).append("; \n ")
					.append(" end; \n ");
			String strQuery= sql.toString();
			// The connection check sits outside the try block. A DBException thrown here is
			// therefore neither rolled back nor wrapped.
			if (!isConnected()) {
				throw new DBException("DB Connection is not available.");
			}
			try {

				// With autocommit off, the procedure's changes persist only at the explicit commit
				// below, and the catch blocks can still undo them with a rollback.
				conn.setAutoCommit(false);
				
				cstmt = conn.prepareCall(strQuery);
				// The timeout is applied only when the flag equals "Y" exactly; the comparison is
				// case-sensitive.
				if(cfDbQueryTimeoutCheck.equals("Y")) {
	        	  	cstmt.setQueryTimeout(cfDbQueryTimeout);
				}
				cstmt.executeUpdate();
				conn.commit();
				
			} catch(SQLException e) {
				logger.error("SQLException createMmtTable Error",e);
				// A failing rollback is swallowed so that the SysException wrapping the original
				// SQLException is what reaches the caller.
				try { conn.rollback(); } catch (Exception x) {};
				throw new SysException(e);
	        } catch(Exception e) {
	        	try { conn.rollback(); } catch (Exception x) {};
	        	throw new IBException(e);
	        } finally {
	        	// Exceptions from close are ignored, including when prepareCall failed and `cstmt`
	        	// was never assigned. This keeps the exception already in flight from being
	        	// replaced.
	        	try { cstmt.close(); } catch (Exception x) {}
	        }
		
		}
		// This line is reached only without an exception, so true means either the procedure ran
		// and committed or it was skipped.
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<DataFromFileTable> findFilesNotUploaded() throws IBException {
		
		CallableStatement cstmt = null;
		ResultSet rs = null;
		List<DataFromFileTable> dataListFromFileTable = null;
		
		StringBuilder sql = new StringBuilder()
				.append(" begin ")
				.append(cfDbSpPrefix).append(cfPkgMmt).append(".").append(cfSpHybridMtFileNotUploadedSelect).append("(?); ")
				.append(" end; ");

		String strQuery = sql.toString();
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.registerOutParameter(1, OracleTypes.CURSOR);
			cstmt.execute();
			// The cursor comes back through getObject on parameter 1 only after execute.
			rs = (ResultSet)cstmt.getObject(1);
			// A raw ArrayList is cast to the typed list; this cast is what the method's unchecked
			// suppression covers.
			dataListFromFileTable = (List<DataFromFileTable>) new ArrayList();
			
			while (rs.next()) {
				String attachFileGroupKey = rs.getString("attach_file_group_key");
				String attachFileSeq = rs.getString("attach_file_seq");
				String attachFilePath = rs.getString("attach_file_path");
				String attachFileUrl = rs.getString("attach_file_url");
				String attachFileDownloadKey = rs.getString("attach_file_download_key");
				dataListFromFileTable.add(new DataFromFileTable(attachFileGroupKey,attachFileSeq,attachFilePath,attachFileUrl,attachFileDownloadKey));

			}
			// The commit happens after every row has been read. A cursor with no rows yields an
			// empty list, not null.
			conn.commit();
			return dataListFromFileTable;
		} catch (SQLException e) {
			logger.error("SQLException HybridMtFileNotUploadedSelect Error", e);
			try {
				conn.rollback();
			} catch (Exception x) {
			}
			throw new SysException(e);
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception x) {
			}
			throw new IBException(e);
		} finally {
			try {
				cstmt.close();
			} catch (Exception x) {
			}
		}
		
	}

	@Override
	public boolean updateFileDownloadKeyByFileGroupKeyAndFileSeq(FileVoForUpdate fileVoForUpdate) throws IBException {
		CallableStatement cstmt = null;
		StringBuilder sql = new StringBuilder()
				.append(" begin ")
				.append(cfDbSpPrefix).append(cfPkgMmt).append(".").append(cfSpHybridMtFileRsltUpdate).append("(?,?,?,?); ")
				.append(" end; ");
		String strQuery = sql.toString();
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			conn.setAutoCommit(false);

		    cstmt = conn.prepareCall(strQuery);

	  	    // The group key and sequence must be numeric strings. A null or non-numeric value
	  	    // throws NumberFormatException, which the generic catch rolls back and wraps in
	  	    // IBException.
	  	    cstmt.setInt(1, Integer.parseInt(fileVoForUpdate.getAttachFileGroupKey()));
	  	    cstmt.setInt(2, Integer.parseInt(fileVoForUpdate.getAttachFileSeq()));
	  	    cstmt.setString(3, fileVoForUpdate.getDownloadKey());
	  	    cstmt.setString(4, fileVoForUpdate.getResultCode());

	  	    boolean res = (cstmt.executeUpdate() > 0);

	  	    conn.commit();
			
		}
		catch (SQLException e) {
			logger.error("SQLException HybridMtFileRsltUpdate Error", e);
			try { conn.rollback(); } catch (Exception x) {};
			throw new SysException(e);
	    }
		catch (Exception e) {
			try { conn.rollback(); } catch (Exception x) {};
			throw new IBException(e);
		}
		finally {
			try { cstmt.close(); } catch (Exception x) {}
		}
		
		// True is returned whenever the call and commit finish without an exception, whatever row
		// count executeUpdate reported.
		return true;
	}
	
	@Override
	public boolean updateExpiredFileStatus()  throws IBException {
		CallableStatement cstmt = null;
		
		StringBuilder sql = new StringBuilder()
				.append(" begin ") 
				.append(cfDbSpPrefix).append(cfPkgMmt).append(".").append(cfSpHybridMtFileExpiredStatusUpdate).append("; ")
				.append(" end;");
	
		String strQuery= sql.toString();
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
			
		try {	  
			conn.setAutoCommit(false);
		  
		    cstmt = conn.prepareCall(strQuery);
		    boolean res = (cstmt.executeUpdate() > 0);
		    conn.commit();
		}
		catch (SQLException e) {
			logger.error("SQLException cfSpHybridMtFileExpiredStatusUpdate Error", e);
			try { conn.rollback(); } catch (Exception x) {};
		    throw new SysException(e);
		}
		catch (Exception e) {
			try { conn.rollback(); } catch (Exception x) {};
			throw new IBException(e);
		}
		finally {
			try { cstmt.close(); } catch (Exception x) {}
		}
		return true;
	}
}
