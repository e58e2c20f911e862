/*
 * Reads pending hybrid MT messages through stored procedures, turns each row into a message and a
 * send request and puts it on a queue; it also looks up the attached files and the broadcast
 * recipients of one message. selectMmtTable opens the select and one shared update call, then
 * hands each row to selectMmtTran. selectMmtTran builds, checks and converts the message, and lets
 * statusUpdateAndEnqueueMessage update and enqueue it inside the transaction that selectMmtTable
 * commits at the end. Row loops stop early once ATA.isShutdown is set. SQL state 08S01 becomes
 * DBException and other SQL errors become SysException.
 */
package biz.elberio.db.mssql;

import biz.elberio.main.ATA;
import biz.elberio.message.Message;
import biz.elberio.message.MessageConverter;
import biz.elberio.message.broadcast.DataFromBroadcastTable;
import biz.elberio.message.decorator.MessageDecorator;
import biz.elberio.message.fileattach.DataFromFileTable;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.pdu.emma.IBPduMtMmsReq;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Hybrid MT variant of MSSQLMMTDBHandler; it overrides the queue-filling select, the per-row
 * processing and the file and broadcast lookups.
 */
public class MSSQLHybridMTDBHandler extends MSSQLMMTDBHandler {
	public MSSQLHybridMTDBHandler(int dbIndex) {
		super(dbIndex);
	}

	@Override
	public int selectMmtTable(IBFlexNIOQue queue, String priority, String ataId) throws IBException {
		CallableStatement cstmt		= null;
		CallableStatement cstmtUp	= null;
		ResultSet rset				= null;
		int enqueCnt				= 0;

		if (!isConnected()) {
			throw new DBException("DB connection is not available.");
		}
		
		// When runtime checking is on, checkRuntime refreshes isWorkingTime. Outside working time
		// the method returns 0 without querying, unless cfOvertimeFail is set, in which case it
		// goes on to read rows.
		if (cfRuntimeCheck) {
			checkRuntime();
			if (!isWorkingTime && !cfOvertimeFail) {
				return 0;
			}
		}
		
		// tpsController.checkRuntime runs only when TPS control is enabled.
		if (tpsController.useTps()) {
			tpsController.checkRuntime();
		}
		
		try {
			conn.setAutoCommit(false);

			String strQuery	= new StringBuilder("{call ")
				.append(cfDbSpPrefix)
				.append(cfSpHybridMtTranSelect)
				.append("(?, ?, ?, ?)}")
				.toString();

			cstmt	= conn.prepareCall(strQuery);
			// The select parameters are bound in order: priority, cfTTL, ataId, cfDbBanCheck.
			cstmt.setString(1, priority);
			cstmt.setInt(2, cfTTL);
			cstmt.setString(3, ataId);
			cstmt.setString(4, cfDbBanCheck);

			rset	= cstmt.executeQuery();

			String sqlUpdate = new StringBuilder("{call ")
				.append(cfDbSpPrefix)
				.append(cfSpHybridMtTranUpdate)
				.append("(?, ?, ?, ?, ?, ?, ?)}")
				.toString();

			// The update call is prepared once and reused for every row, so each row's status
			// update shares the transaction committed below.
			cstmtUp	= conn.prepareCall(sqlUpdate);
			
			// rset.next() is evaluated before the shutdown flag; once shutdown is set the loop
			// stops and the rows handled so far are still committed.
			while (rset.next() && !ATA.isShutdown) {
				enqueCnt += selectMmtTran(queue, rset, cstmtUp);
			}
			
			// This single commit covers the status updates of all processed rows, so those updates
			// are committed only if the loop finishes or is stopped by shutdown.
			conn.commit();
		} catch (IBException e) {
			// A rollback happens only for a non-empty ataId; with a null or empty ataId the
			// exception leaves without a rollback here. IBException is rethrown unchanged.
			if (ataId != null && !ataId.equals("")) {
				try { 
					conn.rollback(); 
				} catch (Exception ee) {}
			}
			throw e;
		} catch (SQLException e) {
			logger.error("SQLException HybridStTranSelect/Update Error", e);
			
			if (ataId != null && !ataId.equals("")) {
				try {	conn.rollback();	} catch (Exception ee) {}
			}
			
			if (e.getSQLState().equals("08S01")) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			if (ataId != null && !ataId.equals("")) {
				try {	conn.rollback();	} catch (Exception ee) {}
			}
			
			throw new IBException(e);
		} finally {
			try {rset.close();		} catch (Exception e) {}
			try {cstmt.close();		} catch (Exception e) {}
			try {cstmtUp.close();	} catch (Exception e) {}
		}
		
		// The count includes rows that failed with IBException and were passed to
		// handleIBException, not only rows that were enqueued.
		return enqueCnt;
	}
	
	@Override
	public int selectMmtTran(IBFlexNIOQue queue, ResultSet rset, CallableStatement cstmtUp) throws IBException {
		IBPduMtMmsReq pMtMmsReq	= null;
		int enqueCnt			= 0;
		
		Message message			= null;
		
		String clientMsgKey		= null;
		
		try {
			// Auto-commit stays off so this row's status update joins the caller's transaction
			// instead of committing on its own.
			conn.setAutoCommit(false);

			// mt_pr is read first, so handleIBException still receives the client key when
			// building the message fails and message is still null.
			clientMsgKey	= rset.getString("mt_pr");
			
			// default message
			message	= getDefaultMessage(rset);
			// The default message built from the row is passed through MessageDecorator together
			// with this handler, and the result replaces it.
			message	= MessageDecorator.getMessage(message, this);
			
			// Send checks run only for non-broadcast messages and use the first recipient's
			// number, or null when there is no recipient list; broadcast messages go straight to
			// validation.
			if (!message.isBroadcast()) {
				// send check
				checkIfSendMessage(message.getServiceType(),
						message.getRecipientInfos() == null ? null
								: message.getRecipientInfos().get(0).getRecipientNum(),
						message.getCallback(),
						message.getContent(),
						message.getSendYn(),
						message.getClientMsgKey());
			}
			validateMessage(message);

			// Pdu converting;
			pMtMmsReq	= MessageConverter.getInstance().getIBPduMtMmsReq(message, dbIndex, cfResponseTimeout);
			
			// update and send to emma
			statusUpdateAndEnqueueMessage(message, pMtMmsReq, cstmtUp, queue);
			
			enqueCnt++;
		} catch (IBException e) {
			// An IBException from checking, validating or converting goes to handleIBException
			// with the shared update call, and the row is still counted, so the caller's loop
			// moves on.
			handleIBException(e, cstmtUp, clientMsgKey, message);
			enqueCnt++;
		} catch (SQLException e) {
			// SQL errors roll back and are rethrown, which ends the loop in selectMmtTable.
			try {conn.rollback();} catch (Exception ee) {}
			if (e.getSQLState().equals("08S01")) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			try {conn.rollback();} catch (Exception ee) {}
			
			throw new IBException(e);
		}
		
		return enqueCnt;
	}
	
	/**
	 * Binds the seven update parameters in order: tableDivi, the fixed flag "N", mtPr, mtSeq,
	 * msgStatus, reportCode and an empty seventh value, then returns the procedure's update count.
	 */
	private int updateHybridMT(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, 
			String msgStatus, String reportCode) throws SQLException {
		cstmt.setString(1, tableDivi);
		cstmt.setString(2, "N");
		cstmt.setString(3, mtPr);
		cstmt.setInt(4, mtSeq);
		cstmt.setString(5, msgStatus);
		cstmt.setString(6, reportCode);
		cstmt.setString(7, "");
		return cstmt.executeUpdate();
	}

	@Override
	public List<DataFromFileTable> selectFileTable(String attachFileGroupKey) throws IBException{
		ResultSet rsFromFileTable			= null;
		CallableStatement cstmt				= null;
		
		List<DataFromFileTable> dataListFromFileTable = null;

		if (!isConnected()){			
			throw new DBException("DB connection is not available.");			
		}
		
		// This method neither changes auto-commit nor commits: the select runs in whatever
		// transaction state conn already has.
		try {
			String sqlSelect	= new StringBuilder("{call ")
								.append(cfDbSpPrefix)
								.append(cfSpHybridMtFileSelect)
								.append("(?)} ")
								.toString();

			cstmt		= conn.prepareCall(sqlSelect);

			cstmt.clearParameters();
			// The key is trimmed before parsing, so " 42 " binds as 42. A null key or non-numeric
			// text fails and surfaces as IBException after a rollback.
			cstmt.setInt(1, Integer.parseInt(attachFileGroupKey.trim()));

			rsFromFileTable = cstmt.executeQuery();

			dataListFromFileTable = new ArrayList<>();
			while (rsFromFileTable.next() && !ATA.isShutdown) {
				String attachFileSeq				= rsFromFileTable.getString("attach_file_seq");
				String attachFilePath				= rsFromFileTable.getString("attach_file_path");
				String attachFileUrl				= rsFromFileTable.getString("attach_file_url");
				String attachFileDownloadKey	= rsFromFileTable.getString("attach_file_download_key");
				int attachFileStatus				= rsFromFileTable.getInt("attach_file_status");
				
				// Each entry stores the key exactly as passed in, untrimmed, and uses the
				// constructor that also carries attach_file_status.
				dataListFromFileTable.add(
						new DataFromFileTable(attachFileGroupKey,
									    attachFileSeq,
									    attachFilePath,
									    attachFileUrl,
									    attachFileDownloadKey,
									    attachFileStatus
									));
			}

		} catch (SQLException e) {
			try { 
				conn.rollback(); 
			} catch (Exception ee) {}
			
			if (e.getSQLState().equals("08S01")) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			try { 
				conn.rollback(); 
			} catch (Exception ee) {}
			
			throw new IBException(e);
		} finally {
			try { 
				rsFromFileTable.close(); 
			} catch (Exception e) {}
			try { 
				cstmt.close(); 
			} catch (Exception e) {}
		}	

		return dataListFromFileTable;
	}

	@Override
	public List<DataFromBroadcastTable> selectBroadcastTable(String clientMsgKey,
																													 String serviceType,
																													 String callback,
																													 String content, 
																													 String sendYn) throws IBException {
		ResultSet rsFromBroadcastTable			= null;
		CallableStatement cstmt					= null;	
		CallableStatement cstmtUp				= null;		
		
		List<DataFromBroadcastTable> dataListFromBroadcastTable = null;
		
		if (!isConnected()) {			
			throw new DBException("DB connection is not available.");
			
		}
		
		try {

			// The update call is prepared before the select so that recipient rows which fail can
			// be recorded through it while rows are still being read.
			String sqlUpdate	= new StringBuilder("{call ")
				.append(cfDbSpPrefix)
				.append(cfSpMmtUpdate)
				.append("(?, ?, ?, ?, ?, ?, ?)}")
				.toString();

			cstmtUp = conn.prepareCall(sqlUpdate);

			String sqlSelect	= new StringBuilder("{call ")
				.append(cfDbSpPrefix)
				.append(cfSpHybridMtBroadcastSelect)
				.append("(?, ?, ?)}")
				.toString();

			cstmt = conn.prepareCall(sqlSelect);
			cstmt.clearParameters();

			// The select parameters are bound in order: clientMsgKey, serviceType, cfDbBanCheck.
			cstmt.setString(1, clientMsgKey);
			cstmt.setString(2, serviceType);
			cstmt.setString(3, cfDbBanCheck);

			rsFromBroadcastTable	= cstmt.executeQuery();

			// A Vector is returned; if shutdown stops the loop, it holds only the recipients read
			// so far.
			dataListFromBroadcastTable	= new Vector<DataFromBroadcastTable>();
			
			while (rsFromBroadcastTable.next() && !ATA.isShutdown) {
				int mtSeq					= rsFromBroadcastTable.getInt("mt_seq");
				// The recipient number is trimmed through getTrimmedString, while the country code
				// is kept as read.
				String recipientNum			= getTrimmedString(rsFromBroadcastTable.getString("recipient_num"));
				String countryCode			= rsFromBroadcastTable.getString("country_code");
				
				// Each recipient is handled in its own try, so a failing row goes to
				// handleBroadcastIBException or handleBroadcastException with its mt_seq, and the
				// loop continues with the next row.
				try {
					addDataIntoDataListFromBroadcastTable(clientMsgKey, serviceType, callback, content, sendYn,
							dataListFromBroadcastTable, mtSeq, recipientNum, countryCode, rsFromBroadcastTable);
				} catch (IBException e) {
					handleBroadcastIBException(e, cstmtUp, clientMsgKey, mtSeq);
				} catch (Exception e) {
					handleBroadcastException(e, cstmtUp, clientMsgKey, mtSeq);
				}
			}
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (Exception ee) {
			}
			if (e.getSQLState().equals("08S01")) {
				throw new DBException(e.getMessage(), e);
			} else {
				throw new SysException(e);
			}
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception ee) {
			}
			throw new IBException(e);
		} finally {
			// The result set, the select statement and the update statement are closed here.
			try { 
				rsFromBroadcastTable.close(); 
			} catch (Exception e) {}
			try { 
				cstmt.close();	
			} catch (Exception e) {}
			try { 
				cstmtUp.close();	
			} catch (Exception e) {}
		}	

		// No commit is issued here; any updates made through cstmtUp stay in the connection's open
		// transaction.
		return dataListFromBroadcastTable;
	}
}
