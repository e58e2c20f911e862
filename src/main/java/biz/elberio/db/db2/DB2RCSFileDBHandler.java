/*
 * Runs the DB2 stored procedures that manage RCS attachment-file records. They create the file
 * table, list files not yet uploaded, record a download key and result code per file, and mark
 * expired files. Each method builds a call from the configured prefix and procedure name, checks
 * the connection, then runs the call with autocommit off. Success commits; SQLException rolls back
 * and surfaces as SysException, and other failures surface as IBException.
 */
package biz.elberio.db.db2;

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

public class DB2RCSFileDBHandler extends RCSFileDBHandler {

	public DB2RCSFileDBHandler(int dbIndex) {
		super(dbIndex);
	}

	/**
	 * Unlike the creation methods in DB2RCSDBHandler, this runs the call without checking whether
	 * the procedure name is set, and returns true when nothing is thrown.
	 */
	public boolean createRcsFileTable() throws IBException
	{

		CallableStatement	cstmt;
		String				strQuery;

		cstmt 	= null;

		strQuery = new	StringBuilder(" call ")
		.append(cfDbSpPrefix)
		.append(cfSpRcsFileCreate)
		.append("(); ")
		.toString();

		if (!isConnected())
			throw new DBException("DB Connection is not available.");

		try
		{
			conn.setAutoCommit(false);
			cstmt	= conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();

		} catch(SQLException se) { 
			try { conn.rollback();	} catch(Exception ie) { }
			throw new SysException(se);

		} catch(Exception e) { 
			try { conn.rollback();	} catch(Exception ie) { }
			throw new IBException(e);

		} finally {
			try { cstmt.close(); }	catch(Exception ignore)		{ }
		}

		return true;

	}

	/**
	 * Each returned entry carries the group key, sequence, path, URL and download key, built
	 * through the five-argument constructor without a status. The list is empty when no rows come
	 * back.
	 */
	public List<DataFromFileTable> findFilesNotUploaded() throws IBException {
		CallableStatement	cstmt;
		ResultSet			rs;
		List<DataFromFileTable> dataListFromFileTable;
		String				strQuery;

		cstmt	= null;
		rs		= null;
		dataListFromFileTable = null;

		strQuery = new	StringBuilder(" call ")
		.append(cfDbSpPrefix)
		.append(cfSpRcsFileNotUploadedSelect)
		.append("(); ")
		.toString();

		if (!isConnected())
			throw new DBException("DB Connection is not available.");

		try
		{
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			rs = cstmt.executeQuery();

			dataListFromFileTable = new ArrayList<DataFromFileTable>();

			while(rs.next())
			{
				String attachFileGroupKey = rs.getString("attach_file_group_key");
				String attachFileSeq	  = rs.getString("attach_file_seq");
				String attachFilePath	  = rs.getString("attach_file_path");
				String attachFileUrl 	  = rs.getString("attach_file_url");
				String attachFileDownloadKey = rs.getString("attach_file_download_key");
				dataListFromFileTable.add(new DataFromFileTable(attachFileGroupKey,attachFileSeq, attachFilePath,attachFileUrl, attachFileDownloadKey));

			}

			conn.commit();

		} catch(SQLException se) { 
			try { conn.rollback();	} catch(Exception ie) { }
			throw new SysException(se);

		} catch(Exception e) { 
			try { conn.rollback();	} catch(Exception ie) { }
			throw new IBException(e);

		} finally {
			// Closing the statement also closes its result set under JDBC.
			try { cstmt.close(); }	catch(Exception ignore)		{ }
		}
		return dataListFromFileTable;

	}

	/**
	 * Group key and sequence are parsed as ints, so "7" and "2" bind as 7 and 2. Non-numeric
	 * values raise NumberFormatException, which is rolled back and wrapped as IBException.
	 */
	public boolean updateFileDownloadKeyByFileGroupKeyAndFileSeq(
			FileVoForUpdate fileVoForUpdate) throws IBException
	{

		CallableStatement	cstmt;
		String				strQuery;

		cstmt 	= null;

		strQuery = new	StringBuilder(" call ")
		.append(cfDbSpPrefix)
		.append(cfSpRcsFileRsltUpdate)
		.append("(?,?,?,?); ")
		.toString();

		if (!isConnected())
			throw new DBException("DB Connection is not available.");

		try
		{
			conn.setAutoCommit(false);


			cstmt = conn.prepareCall(strQuery);
			cstmt.setInt(1, Integer.parseInt(fileVoForUpdate.getAttachFileGroupKey()));
			cstmt.setInt(2, Integer.parseInt(fileVoForUpdate.getAttachFileSeq()));
			cstmt.setString(3, fileVoForUpdate.getDownloadKey());
			cstmt.setString(4, fileVoForUpdate.getResultCode());
			cstmt.executeUpdate();

			conn.commit();

		} catch(SQLException se) { 
			try { conn.rollback();	} catch(Exception ie) { }
			throw new SysException(se);

		} catch(Exception e) { 
			try { conn.rollback();	} catch(Exception ie) { }
			throw new IBException(e);

		} finally {
			try { cstmt.close(); }	catch(Exception ignore)		{ }
		}
		return true;

	}
	/**
	 * Calls the no-argument expiry procedure and returns true when nothing is thrown.
	 */
	public boolean updateExpiredFileStatus() throws IBException
	{
		CallableStatement	cstmt;
		String				strQuery;

		cstmt 	= null;

		strQuery = new	StringBuilder(" call ")
		.append(cfDbSpPrefix)
		.append(cfSpRcsFileExpiredStatusUpdate)
		.append("(); ")
		.toString();

		if (!isConnected())
			throw new DBException("DB Connection is not available.");

		try
		{
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();

		} catch(SQLException se) { 
			try { conn.rollback();	} catch(Exception ie) { }
			throw new SysException(se);

		} catch(Exception e) { 
			try { conn.rollback();	} catch(Exception ie) { }
			throw new IBException(e);

		} finally {
			try { cstmt.close(); }	catch(Exception ignore)		{ }
		}
		return true;
	}

}
