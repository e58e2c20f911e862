/*
 * Handles hybrid MT messages on Oracle. selectMmtTable opens a cursor of pending transactions for
 * a priority and ATA id, and prepares one update statement. It then passes every row, together
 * with that statement, to selectMmtTran. selectMmtTran builds a Message from the row, decorates
 * and validates it, and converts it to an IBPduMtMmsReq. It then hands the message to
 * statusUpdateAndEnqueueMessage along with the update statement and the queue. All row work shares
 * `conn` with autocommit off and is committed once at the end of the batch. selectFileTable and
 * selectBroadcastTable read attachment rows and broadcast recipient rows. The loops in
 * selectMmtTable, selectFileTable and selectBroadcastTable stop early once ATA.isShutdown is set.
 */
package biz.elberio.db.oracle;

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

import oracle.jdbc.OracleTypes;

public class OracleHybridMTDBHandler extends OracleMMTDBHandler {
	
	public OracleHybridMTDBHandler(int dbIndex) {
		super(dbIndex);
	}
	
	@Override
	public int selectMmtTable(IBFlexNIOQue queue, String priority, String ataId) throws IBException {
		CallableStatement cstmt = null;
		CallableStatement cstmtUp	= null;
		ResultSet rset = null;
		
		String strQuery = null;
		String sqlUpdate = null;
		int enqueCnt = 0;
		
		if (!isConnected()) {
			throw new DBException("DB connection is not available.");
		}
		else {
			// When runtime checking is enabled, outside working hours the method returns 0 without
			// querying, unless cfOvertimeFail is set. In that case it continues and selects rows
			// anyway.
			if (cfRuntimeCheck) {
				checkRuntime();
				if (!isWorkingTime && !cfOvertimeFail) return 0;
			}
			if (tpsController.useTps()) tpsController.checkRuntime();
		}
		
		try {
			conn.setAutoCommit(false);
			
	        // The procedure has five parameters: an OUT cursor, then priority, TTL, ATA id and the
	        // ban-check flag.
	        strQuery = new StringBuilder()
	                .append(" begin ")
	                .append(cfDbSpPrefix).append(cfPkgMmt).append(".").append(cfSpHybridMtTranSelect).append("(?, ?, ?, ?, ?); \n ")
	                .append(" end; \n ").toString();
		    cstmt = conn.prepareCall(strQuery);
		    cstmt.registerOutParameter(1, OracleTypes.CURSOR);
		    cstmt.setString(2, priority);
		    cstmt.setInt(3, cfTTL);
		    cstmt.setString(4, ataId);
		    cstmt.setString(5, cfDbBanCheck);
		    
		    if(cfDbQueryTimeoutCheck.equals("Y")) {
		        cstmt.setQueryTimeout(cfDbQueryTimeout);
		    }
		    
		    cstmt.execute();
	        rset = (ResultSet) cstmt.getObject(1);
	        
		    // The seven-parameter update call is prepared once and reused for every row of the
		    // cursor.
		    sqlUpdate = new StringBuilder()    
					.append("begin ")
					.append(cfDbSpPrefix).append(cfPkgMmt).append(".").append(cfSpHybridMtTranUpdate).append("(?, ?, ?, ?, ?, ?, ?); \n ")
					.append(" end; \n ")
					.toString();
			cstmtUp = conn.prepareCall(sqlUpdate);
	        // rset.next() runs before the shutdown test. A row fetched at shutdown is skipped, and
	        // the rows already handled are committed below.
	        while(rset.next() && !ATA.isShutdown) {
	        	// Each row adds 1 when it is enqueued and also when its IBException was handled. A
	        	// row that raises a SQL or other error aborts the loop instead.
	        	enqueCnt += selectMmtTran(queue, rset, cstmtUp);
			}
	        
	        // One commit covers the status updates of the whole batch. A failing row therefore
	        // rolls back the earlier rows as well.
	        conn.commit();
		} catch(IBException e) {
			// Rollback happens only when an ATA id was given. With a null or empty id, the
			// exception is rethrown without a rollback.
			if(ataId != null && !ataId.equals("")) {
				try{ conn.rollback(); } catch (Exception x) {};
			}
			throw e;
		} catch(SQLException e) {
			logger.error("SQLException HybridStTranSelect/Update Error", e);
			
			if(ataId != null && !ataId.equals("")) {
				try{ conn.rollback(); } catch (Exception x) {};
			}
			throw new SysException(e);
		} catch (Exception e) {
			if(ataId != null && !ataId.equals("")) {
				try{ conn.rollback(); } catch (Exception x) {};
			}
			throw new IBException(e);	  
		} finally {
			try { rset.close(); } catch (Exception x) {}
			try { cstmt.close(); } catch (Exception x) {}
			try { cstmtUp.close(); } catch (Exception x) {}
		}
		
		return enqueCnt;
	}
	
	@Override
	public int selectMmtTran(IBFlexNIOQue queue, ResultSet rset, CallableStatement cstmtUp) throws IBException {
		IBPduMtMmsReq pMtMmsReq = null;
		int enqueCnt = 0;
		
		Message m = null;
		String clientMsgKey = null;
		
		try {
			conn.setAutoCommit(false);
			// The key is read before the message is built, so handleIBException still gets it if
			// getDefaultMessage or decoration fails.
			clientMsgKey = rset.getString("mt_pr");
			m = getDefaultMessage(rset);
			m = MessageDecorator.getMessage(m, this);
			// Send checks run only for non-broadcast messages. They use the first recipient's
			// number, or null when there is no recipient list.
			if(!m.isBroadcast())
			checkIfSendMessage(m.getServiceType(), m.getRecipientInfos() == null ? null : m.getRecipientInfos().get(0).getRecipientNum(), 
			m.getCallback(), m.getContent(), m.getSendYn(), m.getClientMsgKey());
			validateMessage(m);
			pMtMmsReq = MessageConverter.getInstance().getIBPduMtMmsReq(m, dbIndex, cfResponseTimeout);
			statusUpdateAndEnqueueMessage(m, pMtMmsReq, cstmtUp, queue);
			enqueCnt++;
		} catch (IBException e) {
			logger.error("IBException selectMmtTran Error", e);
			// A per-row IBException is passed to handleIBException with the update statement and
			// key. The message may still be null at this point. The row is counted anyway so the
			// batch continues.
			handleIBException(e, cstmtUp, clientMsgKey, m);
			enqueCnt++;
		} catch (SQLException e) {
			logger.error("SQLException selectMmtTran Error", e);
			
			// SQL and other failures roll back and propagate, which ends the caller's loop and
			// skips its commit.
			try { conn.rollback(); } catch (Exception x) {};
			throw new SysException(e);
		}
		catch (Exception e) {
			logger.error("Exception selectMmtTran Error", e);
			
			try { conn.rollback(); } catch (Exception x) {};
			throw new IBException(e);
		}

		return enqueCnt;
	}

	private int updateHybridMT(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, 
		String msgStatus, String reportCode) throws SQLException {

		cstmt.setString(1, tableDivi);
		cstmt.setString(2, "N");
		cstmt.setInt(3, Integer.parseInt(mtPr));
    	cstmt.setInt(4, mtSeq);
		cstmt.setString(5, msgStatus);
		cstmt.setString(6, reportCode);
		
		cstmt.setString(7, "");
		
		if(cfDbQueryTimeoutCheck.equals("Y")) {
			cstmt.setQueryTimeout(cfDbQueryTimeout);
		}

		return cstmt.executeUpdate();
	}
	
	@Override
    public List<DataFromFileTable> selectFileTable(String attachFileGroupKey) throws IBException {
        ResultSet rsFromFileTable = null;
		CallableStatement cstmt = null;
		
		List<DataFromFileTable> dataListFromFileTable	= null;
		
		String sqlSelect = null;
		
		if(!isConnected()) {
			throw new DBException("DB connection is not available.");
		}
		
		try {
			sqlSelect = new StringBuilder()
					.append("begin ")
					.append(cfDbSpPrefix).append(cfPkgMmt).append(".").append(cfSpHybridMtFileSelect).append("(?, ?); \n end; \n ")
					.toString();
			cstmt = conn.prepareCall(sqlSelect);
			cstmt.clearParameters();	
			cstmt.registerOutParameter(1, OracleTypes.CURSOR);
			// The group key is trimmed before parsing, so surrounding spaces such as " 12 " still
			// parse as 12.
			cstmt.setInt(2, Integer.parseInt(attachFileGroupKey.trim()));
			
			if(cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			
            cstmt.execute();
            rsFromFileTable = (ResultSet) cstmt.getObject(1);
            // With no rows, or with shutdown already set, the method returns an empty list. The
            // method issues no commit of its own.
            dataListFromFileTable = new ArrayList<DataFromFileTable>();
            while(rsFromFileTable.next() && !ATA.isShutdown) {
            	String attachFileSeq = rsFromFileTable.getString("attach_file_seq");
                String attachFilePath = rsFromFileTable.getString("attach_file_path");
                String attachFileUrl = rsFromFileTable.getString("attach_file_url");
                String attachFileDownloadKey = rsFromFileTable.getString("attach_file_download_key");
                int attachFileStatus = rsFromFileTable.getInt("attach_file_status");
                // The group key stored in each item is the method argument, not a column of the
                // row; each item also carries the row's integer status.
                dataListFromFileTable.add(new DataFromFileTable(attachFileGroupKey, attachFileSeq, attachFilePath, attachFileUrl, attachFileDownloadKey, attachFileStatus));
            }
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (Exception x) {
			}
			throw new SysException(e);
		}  catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception x) {
			}
			throw new IBException(e);
		} finally {
			try { rsFromFileTable.close(); } catch (Exception x) {}
			try { cstmt.close(); } catch (Exception x) {}
		}
		return dataListFromFileTable;
    }
	
	@Override
	public List<DataFromBroadcastTable> selectBroadcastTable(String clientMsgKey, String serviceType, String callback,
			String content, String sendYn) throws IBException{
        ResultSet rsFromBroadcastTable = null;
		CallableStatement cstmt	 = null;
		CallableStatement cstmtUp = null;
		
		List<DataFromBroadcastTable> dataListFromBroadcastTable	= null;
		
		String sqlUpdate = null;
		String sqlSelect = null;
		
		String recipientNum = null;
		int mtSeq = 0;
		String countryCode = null;
		
		if(!isConnected()) {
			throw new DBException("DB connection is not available.");
		}
		
		try {
					
			sqlUpdate = new StringBuilder()    
					.append("begin ")
					.append(cfDbSpPrefix).append(cfPkgMmt).append(".").append(cfSpMmtUpdate).append("(?, ?, ?, ?, ?, ?, ?); \n end; \n")
					.toString();
							
			// This update statement is used only by the two broadcast error handlers, and it uses
			// the MMT update procedure rather than the hybrid one.
			cstmtUp = conn.prepareCall(sqlUpdate);
			
			sqlSelect = new StringBuilder()
					.append("begin ")
					.append(cfDbSpPrefix).append(cfPkgMmt).append(".").append(cfSpHybridMtBroadcastSelect).append("(?, ?, ?, ?); end;")
					.toString();
			cstmt = conn.prepareCall(sqlSelect);
			cstmt.clearParameters();	
			cstmt.registerOutParameter(1, OracleTypes.CURSOR);
			// Unlike selectFileTable, the client key is parsed without trimming, so surrounding
			// spaces cause a NumberFormatException that is wrapped as IBException.
			cstmt.setInt(2, Integer.parseInt(clientMsgKey));
			cstmt.setString(3, serviceType);
			cstmt.setString(4, cfDbBanCheck);
			
			if(cfDbQueryTimeoutCheck.equals("Y")) {
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}	           
	        cstmt.execute();
	        rsFromBroadcastTable = (ResultSet) cstmt.getObject(1);
            dataListFromBroadcastTable = new Vector<>();
	            while(rsFromBroadcastTable.next() && !ATA.isShutdown) {	                
	            	mtSeq = rsFromBroadcastTable.getInt("mt_seq");	                
	                // The recipient number goes through getTrimmedString before use, while the
	                // country code is taken as returned.
	                recipientNum = getTrimmedString(rsFromBroadcastTable.getString("recipient_num"));	                
	                countryCode = rsFromBroadcastTable.getString("country_code");
	            
	                // Errors while building one recipient's data are handled with that row's
	                // mt_seq, so one bad recipient does not stop the remaining rows. Only cursor
	                // failures reach the outer catches.
	                try {
	                	addDataIntoDataListFromBroadcastTable(clientMsgKey, serviceType, callback, content, sendYn,
	                			dataListFromBroadcastTable, mtSeq, recipientNum, countryCode,
	                			rsFromBroadcastTable);
	                } catch(IBException e) {
                        handleBroadcastIBException(e, cstmtUp, clientMsgKey, mtSeq);
	                } catch(Exception e) {
	                	handleBroadcastException(e, cstmtUp, clientMsgKey, mtSeq);
	                }
	            }	            
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (Exception x) {
			}
			throw new SysException(e);
		}  catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception x) {
			}
			throw new IBException(e);
		} finally {
			try { rsFromBroadcastTable.close(); } catch (Exception x) {}
			
			try { cstmt.close(); } catch (Exception x) {}
			
			try { cstmtUp.close(); } catch (Exception x) {}
		}
		// The list holds only recipients whose data was added without error, and it is empty when
		// no rows were read.
		return dataListFromBroadcastTable;
	}	
}
