/*
 * Runs Oracle stored procedures for the RCS message tables and reports results to the rest of the
 * sender. Each procedure is called inside an anonymous PL/SQL block, built from configured prefix,
 * package and procedure names. The setup calls (privilege check, table creation) each run in their
 * own transaction and are committed or rolled back. selectBanList loads two ban-list cursors into
 * the shared block database. selectMmtTable opens a cursor of pending rows and hands each one to
 * selectMmtTran. That method builds, decorates, validates and converts the message, then updates
 * its status and enqueues it through one shared update statement, with a single commit at the end.
 */
package biz.elberio.db.oracle;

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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleTypes;

public class OracleRCSDBHandler extends MMTRCSDBHandler {
public OracleRCSDBHandler() { }
	
	public OracleRCSDBHandler(int dbIndex) {
		super(dbIndex);
	}

	@Override
	public void init() throws IBException {
		super.init();
	}
	
	@Override
	public boolean testDBPrivileges() throws IBException {
		
		// A null or empty procedure name makes the check a no-op that reports success without
		// using the connection.
		if(cfSpCommonCheckPriv == null || cfSpCommonCheckPriv.length() <= 0)
			return true;
		
		CallableStatement cstmt = null;
		
		// The prefix is joined directly to the package name, so any separator between them must be
		// part of cfDbSpPrefix itself.
		String strQuery = new StringBuilder(" begin ")
				.append(cfDbSpPrefix).append(cfPkgCom).append(".")
				.append(cfSpCommonCheckPriv).append("; \n ")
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
				// Reached only when the flag equals "Y" exactly; any other value, such as "y",
				// leaves the driver's default timeout.
				cstmt.setQueryTimeout(cfDbQueryTimeout);			
			}
			
			cstmt.executeUpdate();
			// Auto-commit was turned off above, so this commit, or the rollback in the handlers,
			// closes the call's own transaction.
			this.conn.commit();
			
			
		} catch (SQLException e){
			// SQL failures are rethrown as SysException and any other failure as IBException;
			// errors from the rollback itself are swallowed so the original cause is what the
			// caller sees.
			try {
				this.conn.rollback();
			} catch (Exception e1){}			
			throw new SysException(e);
		} catch (Exception e){
			try {
				this.conn.rollback();
			} catch (Exception e1){}
			throw new IBException(e);
		} finally {
			try {cstmt.close();} catch (Exception e){}						
		}		
		
		return true;
	
	}
	
	@Override
	public boolean createCommonTable() throws IBException{
	
		// As with the privilege check, no configured procedure name means success with no database
		// call.
		if(cfSpCommonCreate == null || cfSpCommonCreate.length() <= 0)
			return true;
		
		CallableStatement cstmt = null;
		
		String strQuery = new StringBuilder(" begin ")
				.append(cfDbSpPrefix).append(cfPkgCom).append(".")
				.append(cfSpCommonCreate).append("; \n ")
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
			this.conn.commit();
			
		} catch (SQLException e){
			try {
				this.conn.rollback();
			} catch (Exception e1){}			
			throw new SysException(e);
		} catch (Exception e){
			try {
				this.conn.rollback();
			} catch (Exception e1){}
			throw new IBException(e);
		} finally {
			try {cstmt.close();} catch (Exception e){}						
		}
		
		return true;
	
	}

	@Override
	public boolean createMmtTable() throws IBException {
		
		// Unlike the two calls above, this procedure is looked up in the cfPkgMmt package, not
		// cfPkgCom.
		if(cfSpRCSCreate == null || cfSpRCSCreate.length() <= 0)
			return true;
		
		CallableStatement cstmt = null;
		
		String strQuery = new StringBuilder(" begin ")
				.append(cfDbSpPrefix).append(cfPkgMmt).append(".")
				.append(cfSpRCSCreate).append("; \n ")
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
			this.conn.commit();
			
		} catch (SQLException e){
			try {
				this.conn.rollback();
			} catch (Exception e1){}			
			throw new SysException(e);
		} catch (Exception e){
			try {
				this.conn.rollback();
			} catch (Exception e1){}
			throw new IBException(e);
		} finally {
			try {cstmt.close();} catch (Exception e){}						
		}

		
		return true;
	
	}
	
	@Override
	public int selectBanList() throws IBException {
		
		// With no procedure configured, nothing is loaded and the count is 0.
		if(cfSpCommonBanlist == null || cfSpCommonBanlist.length() <= 0)
			return 0;
		
		CallableStatement cstmt = null;
		ResultSet rs = null;
		int count = 0;
		String banType = null;
		String content = null;
		String send_yn = null;
		
		if(!this.isConnected())
			throw new DBException("DB Connection is not available.");
		
		String strQuery =  new StringBuilder(" begin ")
				.append(cfDbSpPrefix).append(cfPkgCom).append(".")
				.append(cfSpCommonBanlist).append("(?, ?); \n ")
				.append(" end; \n ")
				.toString();

		// retrieve common ban list
		try {
			cstmt = this.conn.prepareCall(strQuery);
			
			// setup message type
			cstmt.registerOutParameter(1, OracleTypes.CURSOR);
			// The same statement is executed twice, first with "2" and then with "3". The first
			// cursor fills the MMT block lists and the second fills the LMS lists.
			cstmt.setString(2, "2");			
			
			// set timeout
			if(cfDbQueryTimeoutCheck.equals("Y"))
				cstmt.setQueryTimeout(cfDbQueryTimeout);			
			
			// No auto-commit or commit handling is done here, because the procedure is only read
			// through its cursor.
			cstmt.execute();
			rs = (ResultSet) cstmt.getObject(1);
			
			IBBlockDB blockDB = IBBlockDBFactory.getInstance();
			
			if(rs != null){
				while(rs.next()){
					banType = rs.getString("ban_type");
					content = rs.getString("content");
					send_yn = rs.getString("send_yn");
	
					// Rows typed "R", or any type other than "C" and "T", add no block but are
					// still counted.
					if(banType.equals("R")){		
						// ban_type is nothing to do
					} else if(banType.equals("C")){
						blockDB.addMmtCbBlock(content, send_yn);
					} else if(banType.equals("T")){
						blockDB.addMmtMsgBlock(content, send_yn);
					} 
					
					// The count spans both cursors: 4 rows in the first and 2 in the second return
					// 6.
					count++;
				}
				rs.close();
			}
			// Clearing drops the earlier bindings, so the out cursor and type parameter are bound
			// afresh before the second execute.
			cstmt.clearParameters();
			// retrieve LMS ban list
			cstmt.registerOutParameter(1, OracleTypes.CURSOR);
			cstmt.setString(2, "3");			
			
			// set timeout
			if(cfDbQueryTimeoutCheck.equals("Y"))
				cstmt.setQueryTimeout(cfDbQueryTimeout);			
			
			cstmt.execute();
			rs = (ResultSet) cstmt.getObject(1);
			
			if(rs != null){
				while(rs.next()){
					banType = rs.getString("ban_type");
					content = rs.getString("content");
					send_yn = rs.getString("send_yn");
	
					if(banType.equals("R")){		
						// ban_type is nothing to do
					} else if(banType.equals("C")){
						blockDB.addLmsCbBlock(content, send_yn);
					} else if(banType.equals("T")){
						blockDB.addLmsMsgBlock(content, send_yn);
					} 

					count++;
				}
				rs.close();
			}			
			
		} catch (SQLException e){
			throw new SysException(e);
		} finally {
			try { rs.close(); } catch (Exception e){}
			try { cstmt.close(); } catch (Exception e){}
		} 
		
		return count;
	}
	
	@Override
	public boolean selectDbInfo() throws IBException {
		
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		
		// rownum = 1 limits the result to one row, so the loop stores at most one value; with no
		// row, dbVersion keeps whatever it held before.
		String sql = " select * from v$version where rownum = 1 ";
		
		if(!this.isConnected())
			throw new DBException("DB Connection is not available.");
		
		try {
			pstmt = this.conn.prepareStatement(sql);
			rset = pstmt.executeQuery();
			
			while(rset.next()){
				dbVersion = rset.getString(1);
			}
			return true;

		} catch(SQLException e) {
			throw new SysException(e);
		} finally {
			try {rset.close();} catch (Exception e) {}
			try {pstmt.close();} catch (Exception e) {}
		}
		
	}
	
	@Override
	protected boolean updateMmt(
			CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode
	) throws SQLException {
		// Positions 1 to 7 match the seven placeholders of the update procedure prepared in
		// selectMmtTable. The "N" in position 2 is the only difference from updateMmtAll.
		cstmt.setString(1, tableDivi);
		cstmt.setString(2, "N");
		cstmt.setString(3, mtPr);
		cstmt.setInt(4, mtSeq);
		cstmt.setString(5, msgStatus);
		cstmt.setString(6, reportCode);
		cstmt.setString(7, "");
		
		// set timeout
		if(cfDbQueryTimeoutCheck.equals("Y")){
			cstmt.setQueryTimeout(cfDbQueryTimeout);			
		}
		
		// No commit here; the update belongs to the caller's transaction, which selectMmtTable
		// commits once per batch.
		cstmt.executeUpdate();
		return true;
	}
	
	@Override
	protected boolean updateMmtAll(
			CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode
	) throws SQLException {
		cstmt.setString(1, tableDivi);
		// "Y" in position 2 is the only difference from updateMmt.
		cstmt.setString(2, "Y");
		cstmt.setString(3, mtPr);
		cstmt.setInt(4, mtSeq);
		cstmt.setString(5, msgStatus);
		cstmt.setString(6, reportCode);
		cstmt.setString(7, "");
		// set timeout
		if(cfDbQueryTimeoutCheck.equals("Y")){
			cstmt.setQueryTimeout(cfDbQueryTimeout);			
		}
		
		cstmt.executeUpdate();
		return true;
	}
	
	@Override
	public int selectMmtTable(IBFlexNIOQue queue, String priority, String ataId) throws IBException {

		CallableStatement cstmt = null;
		CallableStatement cstmtUp = null;
		ResultSet rset = null;

		int enqueCnt = 0;

		if(!this.isConnected())
			throw new DBException("DB connection is not available.");
		
		// check runtime if isn't working time then return
		if(cfRuntimeCheck){
			// checkRuntime refreshes isWorkingTime. Outside working time, the method returns 0
			// before any database work, unless cfOvertimeFail is set.
			checkRuntime();
			if(!isWorkingTime && !cfOvertimeFail)
				return 0;
		}
		// check tps limit if tps control is used
		if(tpsController.useTps()){
			// Runs before the select whenever TPS control is enabled.
			tpsController.checkRuntime();			
		}
		
		try {

			this.conn.setAutoCommit(false);
			
			// select row from DB
			String strQuery = "";
			strQuery = new StringBuilder(" begin ")
					.append(cfDbSpPrefix).append(cfPkgMmt).append(".")
					.append(cfSpRCSTranSelect).append("(?, ?, ?, ?, ?); \n ")
					.append(" end; \n ")
					.toString();
			
			cstmt = this.conn.prepareCall(strQuery);

			// setup result cursor, priority, ttl, ata id and ban check flag
			cstmt.registerOutParameter(1, OracleTypes.CURSOR);
			// The procedure takes the out cursor, then priority, the configured TTL, the ATA id
			// and the ban-check flag, in that order.
			cstmt.setString(2, priority);			
			cstmt.setInt(3, cfTTL);
			cstmt.setString(4, ataId);
			cstmt.setString(5, cfDbBanCheck);
			
			
			// set timeout
			if(cfDbQueryTimeoutCheck.equals("Y")){
				cstmt.setQueryTimeout(cfDbQueryTimeout);			
			}

			cstmt.execute();
			rset = (ResultSet) cstmt.getObject(1);	

			// created statement will used at update status			
			String sqlUpdate = new StringBuilder("begin ")
					.append(cfDbSpPrefix).append(cfPkgMmt).append(".")
					.append(cfSpRCSTranUpdate).append("(?, ?, ?, ?, ?, ?, ?); \n ")
					.append(" end; \n ")
					.toString();				
			// Prepared once per batch and passed to every selectMmtTran call, so each row binds
			// its status update onto this same statement.
			cstmtUp = this.conn.prepareCall(sqlUpdate);
			
			// build message, validation & ban & block info check and message enqueueing
			while(rset.next() && !ATA.isShutdown){
				// The loop ends at the end of the cursor or as soon as ATA.isShutdown is set; rows
				// already handled are still committed below.
				enqueCnt += selectMmtTran(queue, rset, cstmtUp);
			}

			// One commit covers the status updates of every row processed in this batch.
			conn.commit();
						
		} catch (IBException e) {
			// Rollback happens only when an ATA id is given; with a null or empty id, the
			// exception propagates without a rollback. The two handlers below follow the same
			// rule.
			if(ataId != null && !ataId.equals("")){
				try {
					conn.rollback();
				} catch (Exception e1){}
			}
			throw e;
		} catch (SQLException e) {
			if(ataId != null && !ataId.equals("")){
				try {
					conn.rollback();
				} catch (Exception e1){}
			}
			throw new SysException(e);
			
		} catch(Exception e) {
			if(ataId != null && !ataId.equals("")){
				try {
					conn.rollback();
				} catch (Exception e1){}
			}
			throw new IBException(e);
				
		} finally {
			try { rset.close(); } catch (Exception e) {}
			try { cstmt.close(); } catch (Exception e) {}
			try { cstmtUp.close(); } catch (Exception e) {}
		}

		return enqueCnt;
	}	

	public int selectMmtTran (IBFlexNIOQue queue, ResultSet rset, CallableStatement cstmtUp) throws IBException  { 
		IBPduMtMmsReq pMtMmsReq = null;
		int enqueCnt = 0;
		
		Message message = null;
		String clientMsgKey = null;

		try{
			// Keeps this row's work inside the batch transaction that selectMmtTable commits.
			this.conn.setAutoCommit(false);
			
			// mt_pr is read first so the error handler still has a key if building the message
			// fails.
			clientMsgKey = rset.getString("mt_pr");
			
			// 1. create Message from DB's ResultSet
			message = getDefaultMessage(rset);

			// 2. decorate message
			// build MT message part
			message = MessageDecoratorRCS.getMessage(message, this);
			
			// 3. message validation(or ditail mt message class mapping by service_type)
			// validation test
			// broadcast message skip these validation test
			if(!message.isBroadcast()){
				// Broadcast messages skip checkIfSendMessage but still go through validateMessage.
				// Only the first recipient's number is checked, or null when there is no recipient
				// list.
				checkIfSendMessage(message.getServiceType(), message.getRecipientInfos() == null ? null : message.getRecipientInfos().get(0).getRecipientNum(), 
						message.getCallback(), message.getContent(), message.getSendYn(), message.getClientMsgKey());
			}
			validateMessage(message);
			
			// 4. create MMS pdu for send to EMMAPA 
			// create pdu
			pMtMmsReq = MessageConverter.getInstance().getIBPduMtMmsReq(message, this.dbIndex, cfResponseTimeout);
			
			// 5. enqueue
			statusUpdateAndEnqueueMessage(message, pMtMmsReq, cstmtUp, queue);
			
			// A row counts as handled either way: 1 after a successful enqueue, and also 1 after
			// an IBException handled below.
			enqueCnt++;
			
			// exception 대응작업
		} catch (IBException e) {
			// message may still be null here if getDefaultMessage or the decorator threw.
			handleIBException(e, cstmtUp, clientMsgKey, message);

			enqueCnt++;			
		} catch (SQLException e) {
			// Any other failure rolls back the whole connection transaction, discarding earlier
			// rows' updates from this batch. It then propagates, which also ends the select loop.
			try {conn.rollback();} catch (Exception e1){}							
			throw new SysException(e);		
		} catch (Exception e) {
			try {conn.rollback();} catch (Exception e1){}
			throw new IBException(e);		
		}

		return enqueCnt;		
	}

	/**
	 * Selects the attached file rows of the given file group from the RCS file table.<br>
	 * It is ultimately for send RCS message to emma center.
	 * @param attachFileGroupKey
	 * @return List<DataFromFileTable>
	 * @throws IBException
	 */
	@Override
	public List<DataFromFileTable> selectFileTable(String attachFileGroupKey) throws IBException {
	
		ResultSet rsFromFileTable = null;
		CallableStatement cstmt = null;
		List<DataFromFileTable> dataListFromFileTable = null;
		
		if(!this.isConnected())
			throw new DBException("DB connection is not available.");
		
		try {	
			
			String sqlSelect = new StringBuilder("begin ")
				.append(cfDbSpPrefix).append(cfPkgMmt).append(".")
				.append(cfSpRCSFileSelect).append("(?, ?); \n end; \n ")
				.toString();
			
			cstmt = this.conn.prepareCall(sqlSelect);
			cstmt.clearParameters();			
			cstmt.registerOutParameter(1, OracleTypes.CURSOR);
			// The group key is trimmed and parsed as an int, so " 12 " binds 12. A non-numeric or
			// null key fails here and surfaces as IBException after a rollback.
			cstmt.setInt(2, Integer.parseInt(attachFileGroupKey.trim()));
			
			// set timeout
			if(cfDbQueryTimeoutCheck.equals("Y")){
				cstmt.setQueryTimeout(cfDbQueryTimeout);			
			}
			
			cstmt.execute();
			rsFromFileTable = (ResultSet) cstmt.getObject(1);
			dataListFromFileTable = new ArrayList<DataFromFileTable>();
			
			// No rows give an empty list; a shutdown mid-read returns only the rows read so far.
			while(rsFromFileTable.next() && !ATA.isShutdown){
				String attachFileSeq = rsFromFileTable.getString("attach_file_seq");
				String attachFilePath = rsFromFileTable.getString("attach_file_path");
				String attachFileUrl = rsFromFileTable.getString("attach_file_url");
				String attachFileDownloadKey = rsFromFileTable.getString("attach_file_download_key");
				int attachFileStatus = rsFromFileTable.getInt("attach_file_status");
				
				dataListFromFileTable.add(new DataFromFileTable(attachFileGroupKey, attachFileSeq, 
						attachFilePath, attachFileUrl,
						attachFileDownloadKey, attachFileStatus));
			}

		} catch (SQLException se) {
			try { conn.rollback(); } catch(Exception ex){}
			throw new SysException(se);
		} catch (Exception e) {
			try { conn.rollback(); } catch(Exception ex){}
			throw new IBException(e);

		} finally{
				try { rsFromFileTable.close(); } catch(Exception e) {}
				try { cstmt.close(); } catch(Exception e) {}
		}
	
		return dataListFromFileTable;
	}
}
