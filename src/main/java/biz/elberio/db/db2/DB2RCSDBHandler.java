/*
 * Runs DB2 database work for RCS messages by calling stored procedures, each named by the
 * configured prefix plus a configured procedure name. The setup methods (privilege check and table
 * creation) run one call inside a manual transaction and return true without touching the database
 * when their procedure name is unset. selectMmtTable is the polling path. It runs the select
 * procedure and prepares one update statement, then feeds each row to selectMmtTran, which builds,
 * checks and converts a message and passes it to statusUpdateAndEnqueueMessage with that shared
 * statement. The outer method commits once after the loop. selectBanList loads ban entries into
 * the block store, and selectFileTable reads the attachment rows of one group key.
 */
package biz.elberio.db.db2;

import biz.elberio.block.IBBlockDB;
import biz.elberio.block.IBBlockDBFactory;
import biz.elberio.db.MMTRCSDBHandler;
import biz.elberio.main.ATA;
import biz.elberio.message.Message;
import biz.elberio.message.MessageConverter;
import biz.elberio.message.decorator.MessageDecoratorRCS;
import biz.elberio.message.fileattach.DataFromFileTable;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.pdu.emma.IBPduMtMmsReq;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DB2RCSDBHandler extends MMTRCSDBHandler {

	public DB2RCSDBHandler()
	{
		super();
	}

	public DB2RCSDBHandler(int dbIndex) {
		super(dbIndex);
	}

	public void init() throws IBException
	{
		super.init();
	}

	/**
	 * Runs the configured privilege-check procedure with no arguments. SQL failures roll back and
	 * surface as SysException, and any other failure as IBException. The result is true whenever
	 * nothing is thrown, including when no procedure is configured.
	 */
	public boolean testDBPrivileges() throws IBException
	{
		if (cfSpCommonCheckPriv != null && cfSpCommonCheckPriv.length()>0)
		{
			CallableStatement	cstmt;
			String				strQuery;

			cstmt	= null;

			strQuery = new	StringBuilder(" call ")
			.append(cfDbSpPrefix)
			.append(cfSpCommonCheckPriv)
			.append("() ")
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
				// cstmt is still null if prepareCall failed, and the exception from closing it is
				// swallowed here.
				try { cstmt.close(); }	catch(Exception ignore)		{ }
			}

			return true;
		} else
			return true;
	}

	/**
	 * Same call pattern as testDBPrivileges, using the common-table creation procedure.
	 */
	public boolean createCommonTable() throws IBException
	{
		if (cfSpCommonCreate != null && cfSpCommonCreate.length()>0)
		{
			CallableStatement	cstmt;
			String				strQuery;

			cstmt	= null;

			strQuery = new	StringBuilder(" call ")
			.append(cfDbSpPrefix)
			.append(cfSpCommonCreate)
			.append("() ")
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
		} else
			return true;
	}

	/**
	 * Same call pattern as testDBPrivileges, using the RCS table creation procedure.
	 */
	public boolean createMmtTable() throws IBException
	{
		if (cfSpRCSCreate != null && cfSpRCSCreate.length()>0)
		{
			CallableStatement	cstmt;
			String				strQuery;

			cstmt	= null;

			strQuery = new	StringBuilder(" call ")
			.append(cfDbSpPrefix)
			.append(cfSpRCSCreate)
			.append("() ")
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
		} else
			return true;
	}

	/**
	 * Calls the ban-list procedure twice on one statement, with "2" for SMS and then "3" for LMS,
	 * and registers rows into the IBBlockDB singleton. The returned count covers every row of both
	 * calls, including rows that are not registered. It returns 0 when no procedure is configured.
	 * No transaction is opened here.
	 */
	public int selectBanList() throws IBException
	{
		if (cfSpCommonBanlist != null && cfSpCommonBanlist.length()>0)
		{
			CallableStatement	cstmt;
			ResultSet			rs;
			int					count;
			String strQuery ;
			String ban_type	 ;
			String content	;
			String send_yn	;

			cstmt	= null;
			rs		= null;
			count	= 0;
			ban_type	= null;
			content		= null;
			send_yn		= null;

			if (!isConnected())
				throw new DBException("DB Connection is not available.");
			
			strQuery = new	StringBuilder(" call ")
			.append(cfDbSpPrefix)
			.append(cfSpCommonBanlist)
			.append("( ? ) ")
			.toString();
			
			try
			{
				cstmt	= conn.prepareCall(strQuery);
				//1. SMS
				cstmt.setString(1, "2");
				cstmt.execute();

				rs	= cstmt.getResultSet();

				IBBlockDB blockDB	= IBBlockDBFactory.getInstance();

				if (rs != null)
				{
					while(rs.next())
					{
						ban_type	= rs.getString("ban_type");
						content		= rs.getString("content");
						send_yn		= rs.getString("send_yn");

						// Type "C" rows become callback blocks and "T" rows become message blocks.
						// "R" rows and any other type are only counted.
						if(	!ban_type.equals("R")) 
						{
							if	( 	ban_type.equals("C")) 
							{
								blockDB.addMmtCbBlock(content, send_yn);
							}
							else if	( 	ban_type.equals("T")) 
							{
								blockDB.addMmtMsgBlock(content, send_yn);
							}
						}
						count++;
					}
					rs.close();
					rs = null;
				}
				
				//2.LMS
				cstmt.clearParameters();
				cstmt.setString(1, "3");
				cstmt.execute();
				rs	= cstmt.getResultSet();
				
				if (rs != null)
				{
					while(rs.next())
					{
						ban_type	= rs.getString("ban_type");
						content		= rs.getString("content");
						send_yn		= rs.getString("send_yn");

						if(	!ban_type.equals("R")) 
						{
							if	( 	ban_type.equals("C")) 
							{
								blockDB.addLmsCbBlock(content, send_yn);
							}
							else if	( 	ban_type.equals("T")) 
							{
								blockDB.addLmsMsgBlock(content, send_yn);
							}
						}
						count++;
					}
					rs.close();
					rs = null;
				}

			} catch(SQLException e) { 
				throw new SysException(e);
				
			} finally {
				try { rs.close(); }		catch(Exception ignore)		{ }
				try { cstmt.close(); }	catch(Exception ignore)		{ }
			}

			return count;
		} else
			return 0;
	}

	/**
	 * Stores the driver-reported product version in dbVersion. It returns true or throws
	 * SysException.
	 */
	public boolean selectDbInfo() throws IBException
	{
		DatabaseMetaData dbmd;
		dbmd = null;

		if (!isConnected())
			throw new DBException("DB Connection is not available.");

		try {
			dbmd = conn.getMetaData();

			// databaseProductVersion
			dbVersion = dbmd.getDatabaseProductVersion();
			return true;

		} catch (SQLException se) {
			throw new SysException(se);
		}
	}

	/**
	 * Binds the seven parameters of the update procedure prepared in selectMmtTable, with the all
	 * flag "N" and an empty request type, and executes it. Nothing is committed here, so the
	 * caller's transaction decides whether the change stays.
	 */
	protected boolean	updateMmt(
			CallableStatement cstmt, 
			String tableDivi, 
			String mtPr,
			int mtSeq,
			String msgStatus,
			String reportCode) throws SQLException
	{	
		cstmt.setString(1, tableDivi);			//partition table 구분
		cstmt.setString(2, "N");				//All flag
		cstmt.setString(3, mtPr);				//mt_pr
		cstmt.setInt(4, mtSeq);					//mt_seq
		cstmt.setString(5, msgStatus);			//메시지 상태
		cstmt.setString(6, reportCode);			//리포트 code
		cstmt.setString(7, "");					//rcs 요청 타입
		cstmt.executeUpdate();
		return true;
	}

	/**
	 * Identical to updateMmt except that the all flag is "Y".
	 */
	protected boolean	updateMmtAll(
			CallableStatement cstmt, 
			String tableDivi,  
			String mtPr,
			int mtSeq,
			String msgStatus,
			String reportCode ) throws SQLException
	{		
		cstmt.setString(1, tableDivi);			//partition table 구분
		cstmt.setString(2, "Y");				//All flag
		cstmt.setString(3, mtPr);				//mt_pr
		cstmt.setInt(4, mtSeq);					//mt_seq
		cstmt.setString(5, msgStatus);			//메시지 상태
		cstmt.setString(6, reportCode);			//리포트 code
		cstmt.setString(7, "");					//rcs 요청 타입
		cstmt.executeUpdate();
		return true;
	}

	/**
	 * Polls one batch of messages for a priority and ataId, and returns how many rows were
	 * handled.
	 */
	public int selectMmtTable(IBFlexNIOQue queue, String priority, String ataId) throws IBException 
	{
		CallableStatement		cstmt, cstmtUp;
		ResultSet				rset;
		int						enqueCnt;

		cstmt		= null;
		cstmtUp		= null;
		rset		= null;
		enqueCnt	= 0;		

		if (!isConnected())
			throw new DBException("DB connection is not available.");

		// Outside working time the method returns 0 unless cfOvertimeFail is set, in which case
		// the batch still runs.
		if (cfRuntimeCheck) {
			checkRuntime();
			if (!isWorkingTime && !cfOvertimeFail) 
				return 0; //isWorkingTime 확인
		}

		//CHECK TPS 
		if (tpsController.useTps())
			tpsController.checkRuntime(); 

		try {

			// With autocommit off, every status update made for this batch becomes permanent only
			// at the single commit after the loop.
			conn.setAutoCommit(false);

			String strQuery = new StringBuilder(" call ")
			.append(cfDbSpPrefix)
			.append(cfSpRCSTranSelect)
			.append("(?, ?, ?, ?); ")
			.toString();

			//실제 sql 수행
			cstmt = conn.prepareCall(strQuery);

			// The select procedure takes the priority, the cfTTL setting, the ataId and the
			// cfDbBanCheck flag, in that order.
			cstmt.setString(1, priority);	
			cstmt.setInt(2, cfTTL);
			cstmt.setString(3, ataId);
			cstmt.setString(4, cfDbBanCheck);

			rset = cstmt.executeQuery();

			String sqlUpdate = new StringBuilder(" call ")
			.append(cfDbSpPrefix)
			.append(cfSpRCSTranUpdate)
			.append("(?, ?, ?, ?, ?, ?, ?); ")
			.toString();

			// Prepared once and shared by every row's selectMmtTran call; it is closed only in the
			// finally block below.
			cstmtUp  = conn.prepareCall(sqlUpdate);

			//처리할 메시지 존재 유무 확인하여 데이터(select 결과) Enque
			while(rset.next() && !ATA.isShutdown) 
			{
				//기본메시지 저장
				enqueCnt += selectMmtTran(queue, rset, cstmtUp);
			}

			// Reached only when the loop ends normally, either because rows ran out or because
			// shutdown was flagged.
			conn.commit();

		} catch(IBException ie){
			try { conn.rollback();	} catch(Exception ee) {}
			throw ie;

		} catch (SQLException se) { 
			try { conn.rollback(); } catch(Exception ignore)		{ }

			// Error codes -4470 and -99999 are logged at debug level and not rethrown. The batch
			// is rolled back, and the method returns enqueCnt as counted before the error.
			if ((se.getErrorCode())== -4470||se.getErrorCode()== -99999) {
				logger.debug("errorcode={}, sqlstat={}", se.getErrorCode(), se.getSQLState()); //db-rs error
			} else {
				logger.error("errorcode={}, sqlstat={}", se.getErrorCode(), se.getSQLState());
				throw new SysException(se.getMessage(), se); 
			}

		} catch (Exception e) { 
			try { conn.rollback(); } catch(Exception ignore)		{ }
			throw new IBException(e); 

		} finally { 
			// Any of these may still be null after an early failure; the resulting exceptions are
			// ignored.
			try { rset.close(); }	catch(Exception ignore) { }
			try { cstmt.close(); }	catch(Exception ignore) { }
			try { cstmtUp.close(); }	catch(Exception ignore) { }
		}

		return enqueCnt;
	}

	
	
	/**
	 * 조회된 한 건을 메시지로 변환하여 상태 갱신 후 Q에 넣음
	 *
	 */
	public int selectMmtTran(IBFlexNIOQue queue, ResultSet rset, CallableStatement cstmtUp) throws IBException 
	{
		IBPduMtMmsReq	pMtMmsReq	= null;
		int enqueCnt = 0;
		Message message = null;
		String clientMsgKey=null;

		try 
		{
			conn.setAutoCommit(false);

			// The key is read before conversion so that handleIBException receives it even when
			// building the message fails.
			clientMsgKey	=rset.getString("mt_pr");
			message	= getDefaultMessage(rset);
			//문자 컨텐츠 부모클래스 재정의
			message = MessageDecoratorRCS.getMessage(message, this);

			// Broadcast messages skip checkIfSendMessage. Others pass the first recipient's
			// number, or null when there is no recipient list.
			if(!message.isBroadcast())
				checkIfSendMessage(
						message.getServiceType(), 
						message.getRecipientInfos() == null ? null : message.getRecipientInfos().get(0).getRecipientNum(), 
						message.getCallback(), 
						message.getContent(), 
						message.getSendYn(), 
						message.getClientMsgKey());
			
			validateMessage(message);

			pMtMmsReq	= MessageConverter.getInstance().
			getIBPduMtMmsReq(
					message,
					dbIndex, 
					cfResponseTimeout);;

					// Gives the converted PDU and the shared update statement to the parent
					// handler, and the row counts as 1.
					statusUpdateAndEnqueueMessage(message, pMtMmsReq, cstmtUp, queue);
					enqueCnt++;

		} catch(IBException e) {
			// A rejected or unconvertible row is passed on with its key and still counts as 1, so
			// the outer loop continues. message is null here if getDefaultMessage threw.
			handleIBException(e,cstmtUp, clientMsgKey, message);
			enqueCnt++;

		} catch (SQLException se) { 
			// SQL errors roll back and propagate, which ends the outer polling loop.
			try { conn.rollback(); } catch(Exception ignore)	{ }
			throw new SysException(se.getMessage(), se);

		} catch (Exception e) {
			try { conn.rollback(); } catch(Exception ignore)	{ } 
			throw new IBException(e);

		} finally {
			// DON'T close cstmt cstmtUp here
		}

		return enqueCnt;
	}
	
	/**
	 * Returns one entry per attachment row of the group, stopping early if shutdown is flagged;
	 * the list is empty when no rows match. No transaction is started or committed here.
	 */
	@Override
	public List<DataFromFileTable> selectFileTable(String attachFileGroupKey)
			throws IBException 
	{
		ResultSet				rsFromFileTable;
		CallableStatement		cstmt;
		List<DataFromFileTable> dataListFromFileTable;

		rsFromFileTable = null;
		cstmt			= null;
		dataListFromFileTable = null;

		if (!isConnected())
			throw new DBException("DB connection is not available.");
		try 
		{
			//file SELECT
			String sqlSelect = new StringBuilder(" call ")
			.append(cfDbSpPrefix)
			.append(cfSpRCSFileSelect)
			.append("(?); ")
			.toString();

			cstmt = conn.prepareCall(sqlSelect);

			cstmt.clearParameters();

			// The key is trimmed and parsed as an int, so " 12 " binds as 12. A non-numeric key
			// raises NumberFormatException, which is wrapped as IBException after a rollback.
			cstmt.setInt(1,Integer.parseInt(attachFileGroupKey.trim())); 	//file 그룹키
			rsFromFileTable	= cstmt.executeQuery();

			dataListFromFileTable = new ArrayList<DataFromFileTable>();

			while(rsFromFileTable.next() && !ATA.isShutdown) 
			{
				String attachFileSeq	= rsFromFileTable.getString("attach_file_seq");
				String attachFilePath	= rsFromFileTable.getString("attach_file_path");
				String attachFileUrl	= rsFromFileTable.getString("attach_file_url");
				String attachFileDownloadKey	= rsFromFileTable.getString("attach_file_download_key");
				int attachFileStatus	= rsFromFileTable.getInt("attach_file_status");

				dataListFromFileTable.add(new DataFromFileTable(attachFileGroupKey, attachFileSeq, attachFilePath, attachFileUrl,attachFileDownloadKey, attachFileStatus));
			}

		} catch(SQLException se) 
		{ 
			try { conn.rollback();	} catch(Exception ignore) { }
			throw new SysException(se); 

		} catch(Exception e) 
		{ 
			try { conn.rollback();	} catch(Exception ignore) { }
			throw new IBException(e); 

		} finally
		{
			try { rsFromFileTable.close(); } catch(Exception ignore)	{ }
			try { cstmt.close(); }			 catch(Exception ignore)	{ }
		}

		return dataListFromFileTable;
	}
}
