/*
 * Runs the PostgreSQL stored procedures behind the RCS message tables: table setup, privilege
 * checks, ban-list loading, reading the version, and fetching and updating pending messages. Each
 * procedure is called through JDBC call escape syntax, with its name made of cfDbSpPrefix plus a
 * configured name. Procedures that return rows register out parameter 1 as Types.OTHER and read it
 * back as a ResultSet, the way the PostgreSQL driver hands back a refcursor. selectMmtTable opens
 * one transaction on the inherited conn and prepares one update statement. It passes that
 * statement to selectMmtTran for each row, so the status updates of a whole batch commit or roll
 * back together.
 */
package biz.elberio.db.postgresql;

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
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class PostgreSQLRCSDBHandler extends MMTRCSDBHandler {
	
	public PostgreSQLRCSDBHandler() {	}
	public PostgreSQLRCSDBHandler(int dbIndex) {
		super(dbIndex);		
	}
		
	@Override
	public void init() throws IBException {
		super.init();
	}
	

	@Override
	public boolean testDBPrivileges() throws IBException {
		// A null or empty procedure name skips the call entirely, and the method still reports
		// success.
		if (this.cfSpCommonCheckPriv != null && this.cfSpCommonCheckPriv.length() > 0) {
			CallableStatement cstmt = null;
			// With prefix "p_" and name "chk", the query becomes " { call p_chk() } ".
			String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpCommonCheckPriv).append("() } ").toString();
			
			// The connection is checked before any JDBC use, and a dead connection throws
			// DBException instead of returning false.
			if (!isConnected()) {
				throw new DBException("DB Connection is not available.");
			}
			try {					
				// commit이 필요 없다고 생각하지만 혹시 모르니;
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
				// The empty catch also covers the case where prepareCall failed and cstmt is still
				// null.
				try { cstmt.close(); } catch (Exception e) { }					
			}
		}
		return true; // 만일 procedure 가 없는 경우 그냥 true return
	}
	
	@Override
	public boolean createCommonTable() throws IBException {
		if (this.cfSpCommonCreate != null && this.cfSpCommonCreate.length() > 0) {
			CallableStatement cstmt = null;
			String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpCommonCreate).append("() } ").toString();
			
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
		}
		return true; // 만일 procedure 가 없는 경우 그냥 true return
	}
	

	
	@Override
	public boolean createMmtTable() throws IBException {
		if (this.cfSpRCSCreate != null && this.cfSpRCSCreate.length() > 0) {
			CallableStatement cstmt = null;
			String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpRCSCreate).append("() } ").toString();
			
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
		}
		return true; // 만일 procedure 가 없는 경우 그냥 true return
	}
	
	
	@Override
	public int selectBanList() throws IBException {
		if (this.cfSpCommonBanlist != null && this.cfSpCommonBanlist.length() > 0) {
			CallableStatement cstmt = null;
			ResultSet rs = null;
			
			int count = 0;
			
			String banType = null;
			String content = null;
			String send_yn = null;
			
			if (!isConnected()) {
				throw new DBException("DB Connection is not available.");
			}
			
			// The function's return value is bound to the first placeholder, so its single input
			// is parameter 2.
			String strQuery = new StringBuilder(" { ? = call ").append(cfDbSpPrefix).append(cfSpCommonBanlist).append("( ? ) } ").toString();

			try {
				// Autocommit is turned off because a PostgreSQL refcursor stays readable only
				// inside the transaction that opened it.
				conn.setAutoCommit(false);
							
				cstmt = conn.prepareCall(strQuery);				
				cstmt.registerOutParameter(1, Types.OTHER);
				// The first pass is called with "2" and fills the Mmt block lists; the second pass
				// is called with "3" and fills the Lms lists.
				cstmt.setString(2, "2");
				
				cstmt.execute();
				rs = (ResultSet) cstmt.getObject(1);
				
				IBBlockDB blockDB = IBBlockDBFactory.getInstance();
				
				if (rs != null) {
					while (rs.next()) {
						banType = rs.getString("ban_type");
						content = rs.getString("content");
						send_yn = rs.getString("send_yn");
						
						// Rows of type "R", and any type other than "C" or "T", are only counted
						// and never added to the block database.
						if (banType.equals("R"))  {
							// skip
						} else if (banType.equals("C")) {
							blockDB.addMmtCbBlock(content, send_yn);
						} else if (banType.equals("T")) {
							blockDB.addMmtMsgBlock(content, send_yn);
						}
						// The count includes skipped rows, so the result is the total number of
						// rows from both passes; for example, 3 rows and then 2 rows returns 5.
						count++;
					}
					rs.close();
				}
				
	            // The same statement is reused, so parameters are cleared and the out parameter is
	            // registered again before the second execute.
	            cstmt.clearParameters();
				cstmt.registerOutParameter(1, Types.OTHER);

				cstmt.setString(2, "3");
				cstmt.execute();
				
				// The second result is read with getObject(1), as in the first
				// pass, so the two passes see the same shape of result.
				rs = (ResultSet) cstmt.getObject(1);
				if (rs != null) {
					while (rs.next()) {
						banType = rs.getString("ban_type");
						content = rs.getString("content");
						send_yn = rs.getString("send_yn");
						
						if (banType.equals("R"))  {
							// skip
						} else if (banType.equals("C")) {
							blockDB.addLmsCbBlock(content, send_yn);
						} else if (banType.equals("T")) {
							blockDB.addLmsMsgBlock(content, send_yn);
						}
						count++;
					}
				}				
			} catch (SQLException e) {
				throw new SysException(e);
			} finally {
				try { rs.close(); } catch (Exception e) { }
				try { cstmt.close(); } catch (Exception e) { }					
			}
			return count;
		}
		return 0; // 만일 procedure 가 없는 경우 그냥 0 return
	}
	
	/**
	 * DB 정보를 조회한다.
	 */
	@Override
	public boolean selectDbInfo() throws IBException {
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		// version() returns one row holding the server's version text.
		String sql = " SELECT version() "; 
		
		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}
		
		try {
			pstmt = conn.prepareStatement(sql);
            rset = pstmt.executeQuery();

            while (rset.next()) {
            	// The stored text gets a "PostgreSQL " prefix; if several rows came back, the last
            	// one would win.
            	dbVersion = new StringBuilder("PostgreSQL ").append(rset.getString(1)).toString();
            }						
		} catch (SQLException e) {
			throw new SysException(e);
		} finally {				
			try { rset.close(); } catch (Exception ex) { }
			try { pstmt.close(); } catch (Exception ex) { }					
		}					
		// The method returns true even when no row was read and dbVersion was left unchanged.
		return true;
	}

    /**
     * Expects a statement with seven placeholders in this order, like the update statement
     * prepared in selectMmtTable; parameter 7 is always an empty string.
     */
    @Override
    protected boolean updateMmt(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, String msgStatus,	String reportCode) throws SQLException { 
		// The statement is reused across rows, so clearing stops values left over from the
		// previous row being sent.
		cstmt.clearParameters();
		cstmt.setString(1, tableDivi);
		cstmt.setString(2, "N"); // mt_all 을 N으로
		cstmt.setString(3, mtPr);
		cstmt.setInt(4, mtSeq);
		cstmt.setString(5, msgStatus);
		cstmt.setString(6, reportCode);
		cstmt.setString(7, "");
		cstmt.executeUpdate();
		
		return true;
	}
	
	/**
	 * Identical to updateMmt except for the flag in parameter 2.
	 */
	@Override
	protected boolean updateMmtAll(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, String msgStatus,	String reportCode) throws SQLException {
		cstmt.clearParameters();			
		
		cstmt.setString(1, tableDivi);
		cstmt.setString(2, "Y"); // mt_all 을 Y으로
		cstmt.setString(3, mtPr);
		cstmt.setInt(4, mtSeq);
		cstmt.setString(5, msgStatus);
		cstmt.setString(6, reportCode);
		cstmt.setString(7, "");
		cstmt.executeUpdate();
		
		return true;
	}
	
	@Override
	public int selectMmtTable(IBFlexNIOQue queue, String priority, String ataId) throws IBException {
		CallableStatement cstmt = null;
		CallableStatement cstmtUp = null;
		ResultSet rset = null;
		int enqueCnt = 0;
					
		if (!isConnected()) {
			throw new DBException("DB connection is not available.");
		}
		
		// Outside working time, when overtime failure is disabled, the method returns 0 before
		// querying anything.
		if(cfRuntimeCheck) {
			checkRuntime();
			if(!isWorkingTime && !cfOvertimeFail) return 0;
		}
		if(tpsController.useTps()) {
			tpsController.checkRuntime();
		}
		
		try {
			// Autocommit stays off for the whole batch, which keeps the refcursor open and lets
			// the single commit below cover every row's update.
			conn.setAutoCommit(false);			
			String strQuery = new StringBuilder(" { ? = call " ).append(cfDbSpPrefix).append(cfSpRCSTranSelect).append("(?, ?, ?, ?) } ").toString();
			cstmt = conn.prepareCall(strQuery);
			
			cstmt.registerOutParameter(1, Types.OTHER);
			cstmt.setString(2, priority); 		// 우선순위
			cstmt.setInt(3, cfTTL);				// mtttl
			cstmt.setString(4, ataId);			// ata
			cstmt.setString(5, cfDbBanCheck);	// cfDbBanCheck

			cstmt.execute();
			
			rset = (ResultSet) cstmt.getObject(1); // 조회결과
			
			// The update statement is prepared once here and shared by every row that
			// selectMmtTran handles.
			String sqlUpdate = new StringBuilder("{ call ").append(cfDbSpPrefix).append(cfSpRCSTranUpdate).append("(?, ?, ?, ?, ?, ?, ?) } ").toString();
			cstmtUp = conn.prepareCall(sqlUpdate);
			
			// The loop ends at the last row or when shutdown is flagged; rows processed before a
			// shutdown are still committed.
			while (rset.next() && !ATA.isShutdown) {
				enqueCnt += selectMmtTran(queue, rset, cstmtUp);
			}

			conn.commit();
		} catch (IBException e) {
			try { conn.rollback(); } catch (Exception ex) { }
			throw e;
		} catch (SQLException e) {
			try { conn.rollback(); } catch (Exception ex) { }		
			throw new SysException(e);
		} catch (Exception e) {
			try { conn.rollback(); } catch (Exception ex) { }		
			throw new IBException(e);
		} finally {
			try { rset.close(); } catch (Exception e) { }
			try { cstmt.close(); } catch (Exception e) { }
			try { cstmtUp.close(); } catch (Exception e) { }					
		}
		return enqueCnt;
	}
	
	/**
	 * Handles the current cursor row only. It returns 1 both when the message is enqueued and when
	 * an IBException is passed to handleIBException, so the caller's count includes rows that
	 * failed validation. A SQLException rolls back the caller's whole batch, because both use the
	 * same connection.
	 */
	public int selectMmtTran(IBFlexNIOQue queue, ResultSet rset, CallableStatement cstmtUp) throws IBException {
		IBPduMtMmsReq pMtMmsReq  = null;
		int enqueCnt = 0;		
		
		Message message = null;
		String clientMsgKey = null;

		try {			
			try {
				conn.setAutoCommit(false);
				
				// The key is read before anything can fail, so handleIBException still receives it
				// when building or checking the message throws.
				clientMsgKey = rset.getString("mt_pr");
				message = getDefaultMessage(rset);
				
				// The decorator may return a different message object, so the result replaces the
				// plain one.
				message = MessageDecoratorRCS.getMessage(message, this);
				
				// Broadcast messages skip the per-recipient send check; other messages are checked
				// against the first recipient, or against null when there is no recipient list.
				if (!message.isBroadcast()) {
					checkIfSendMessage(message.getServiceType(), message.getRecipientInfos() == null ? null : message.getRecipientInfos().get(0).getRecipientNum(), 
							message.getCallback(), message.getContent(), message.getSendYn(), message.getClientMsgKey());
				}					
				validateMessage(message);				
				pMtMmsReq = MessageConverter.getInstance().getIBPduMtMmsReq(message, dbIndex, cfResponseTimeout);
				
				statusUpdateAndEnqueueMessage(message, pMtMmsReq, cstmtUp, queue);				
				enqueCnt++;
			} catch (IBException e) {
				handleIBException(e, cstmtUp, clientMsgKey, message);
				++enqueCnt;
			} catch (SQLException e) {
				try { conn.rollback(); } catch (Exception ex) { }
				throw new SysException(e.getMessage(), e);
			} catch (Exception e) { 
				try { conn.rollback(); } catch (Exception ex) { }
                throw new IBException(e);
			} 			
			return enqueCnt;
		} catch (Throwable e) {
			enqueCnt++;
			throw e;
		}
	}
	
	/**
	 * RCS 파일MMS Table에서 attachFileGroupKey에 해당하는 데이터를 가져온다.
	 */
	@Override
	public List<DataFromFileTable> selectFileTable(String attachFileGroupKey) throws IBException {
		ResultSet rsFromFileTable = null;
		CallableStatement cstmt = null;
		List<DataFromFileTable> dataListFromFileTable = null;
		
        if (!isConnected()) {
        	throw new DBException("DB connection is not available.");
        }
        
        try {
			// The function returns a refcursor that is read back through out parameter 1.
			String sqlSelect = new StringBuilder(" { ? =call ").append(cfDbSpPrefix).append(cfSpRCSFileSelect).append("(?) } ").toString();			
			cstmt = conn.prepareCall(sqlSelect);
			cstmt.clearParameters();
			cstmt.registerOutParameter(1, Types.OTHER);
			// The group key is trimmed and parsed as an int, so a non-numeric or null key fails
			// before the call and comes out as IBException after a rollback.
			cstmt.setInt(2, Integer.parseInt(attachFileGroupKey.trim()));
			cstmt.execute();
			
			rsFromFileTable = (ResultSet) cstmt.getObject(1);
			// The list is created only after a successful execute, so a group with no files
			// returns an empty list rather than null.
			dataListFromFileTable = new ArrayList<>();
			
			// A shutdown stops the loop early and returns only the files read so far.
			while (rsFromFileTable.next() && !ATA.isShutdown){
				String attachFileSeq = rsFromFileTable.getString("attach_file_seq");
				String attachFilePath = rsFromFileTable.getString("attach_file_path");							
				String attachFileUrl = rsFromFileTable.getString("attach_file_url");
				String attachFileDownloadKey = rsFromFileTable.getString("attach_file_download_key");
				int attachFileStatus = rsFromFileTable.getInt("attach_file_status");
				
				dataListFromFileTable.add(new DataFromFileTable(attachFileGroupKey, attachFileSeq, attachFilePath, attachFileUrl, attachFileDownloadKey, attachFileStatus));				
			}	
      } catch (SQLException e) {
    	  try { conn.rollback(); } catch (Exception ex) { }			
    	  throw new SysException(e);			
      } catch (Exception e) { 
    	  try { conn.rollback(); } catch (Exception ex) { }
    	  throw new IBException(e);			
      } finally {
    	  try { rsFromFileTable.close(); } catch (Exception e) { }
    	  try { cstmt.close(); } catch (Exception e) { }
      }
		return dataListFromFileTable;
	}

}
