/*
 * Hybrid-message variant of the Sybase MMT handler. It pulls pending MT rows through a configured
 * select procedure, turns each into a request PDU and enqueues it, and updates status through a
 * second procedure that shares the same transaction. It also reads the attachment rows for a file
 * group and the per-recipient rows for a broadcast message. The batch read opens one select and
 * one update statement and hands both to the per-row method. The whole batch commits once at the
 * end, so a failure partway rolls back every status update made in that batch.
 */
package biz.elberio.db.sybase;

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
import ib.frame.util.ThreadUtil;
import ib.pdu.emma.IBPduMtMmsReq;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * <pre>
 * Hybrid Message 전용
 * SYBASEMMTDBHandler 를 상속받아서 처리한다.
 * 나머지 작업은 상속 받은 클래스의 코드를 사용한다.
 * 
 * </pre>
 */
public class SYBASEHybridMTDBHandler extends SYBASEMMTDBHandler {


	public SYBASEHybridMTDBHandler(int dbIndex) {
		super(dbIndex);
	}

	/**
	 * Returns the number of rows handled in this pass, or 0 when the runtime window check says to
	 * yield.
	 */
	@Override
	public int selectMmtTable(IBFlexNIOQue queue, String priority, String ataId) throws IBException {
		CallableStatement cstmt = null;
		CallableStatement cstmtUp = null;
		ResultSet rset = null;
		
		int enqueCnt = 0;
		// 트랜잭션 DB이므로 connection이 살아 있는지 체크
		if (!isConnected())
			throw new DBException("DB connection is not available.");

		// 설정된 run time 동안만 DB쿼리를 수행
		if (cfRuntimeCheck) {
			// checkRuntime refreshes the working-time state that the following condition reads; it
			// must run before isWorkingTime is tested.
			checkRuntime();

			// run time이 아닌 경우 다른 프로세서에게 실행 기회를 준다.
			if (!isWorkingTime && !cfOvertimeFail) {
				// Outside the working window, and with overtime failing turned off, no query is
				// issued, so other processes can run.
				return 0;
			}
		}

		// TPS 체크
		if (tpsController.useTps()) {
			// Runs before any DB work so that the TPS controller can throttle this pass.
			tpsController.checkRuntime();
		}
		
		try {
			// auto commit mode를 false로 설정
			conn.setAutoCommit(false);

			// select stored procedure 호출
			String strSelectQuery = "{call " + cfDbSpPrefix + cfSpHybridMtTranSelect + "(?, ?, ?, ?)}";
			// Arguments must be bound in this order: priority, TTL, ATA id and the ban-check flag.
			cstmt = conn.prepareCall(strSelectQuery);

			// 인자값 셋팅 * 순서 주의
			cstmt.setString(1, priority);
			cstmt.setInt(2, cfTTL);
			cstmt.setString(3, ataId);
			cstmt.setString(4, cfDbBanCheck); 
			
			// stored procedure 실행 timeout 설정값
			if (cfDbQueryTimeoutCheck.equals("Y")) {				
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}

			// select stored procedure 실행. 
			rset = cstmt.executeQuery();

			// update stored procedure 호출			 
			String sqlUpdate = "{call " + cfDbSpPrefix + cfSpHybridMtTranUpdate + "(?, ?, ?, ?, ?, ?, ?)}";
			// One update statement is prepared per batch and reused for every fetched row; it is
			// closed in the finally block.
			cstmtUp = conn.prepareCall(sqlUpdate);
			
			// resultset이 종료 시까지 record를 fetch
			while (rset.next() && !ATA.isShutdown) {
				// The shutdown flag is checked before each fetch, so a shutdown stops the loop
				// between rows. The rows already processed are still committed.
				enqueCnt += selectMmtTran(queue, rset, cstmtUp);
			}

			// select, update 작업을 commit			
			conn.commit();			
		} 
		catch (IBException e) {
			// A rollback happens only when an ATA id was supplied; with a null or empty id the
			// open transaction is left as is before rethrowing.
			if (ataId!= null && !ataId.equals("")) {
				try {
					conn.rollback();					
				} catch (Exception ex) {
				}
			}
			// IBExceptions raised by row processing are rethrown unchanged rather than wrapped.
			throw e;
		}
		catch (SQLException e) {
			logger.error("SQLException HybridStTranSelect/Update Error", e);
			
			if (ataId!= null && !ataId.equals("")) {
				try {					
					conn.rollback();
				} catch (Exception ex) {
				}
			}
			
			if (e.getSQLState().equals("HY010")) {
				throw new DBException(e.getMessage(), e);
			}
			else {
				throw new SysException(e);
			}
		}
		catch (Exception e) {
			if (ataId != null && !ataId.equals("")) {
				try {
					conn.rollback();					
				} catch (Exception ex) {					
				}
			}
			throw new IBException(e); 
		} 
		finally {
			try {rset.close();} catch (Exception ex) {}
			try {cstmt.close();} catch (Exception ex) {}
			try {cstmtUp.close();} catch (Exception ex) {}
		}
		
		return enqueCnt;
	}
	
	/**
	 * 조회된 한 건을 메시지로 변환하여 상태 갱신 후 큐에 넣는다.
	 */
	@Override
	public int selectMmtTran(IBFlexNIOQue queue, ResultSet rset, CallableStatement cstmtUp) throws IBException {
		// Builds, checks and enqueues one result-set row. It returns 1 whether the row is enqueued
		// or routed to handleIBException, so the caller's total counts rows consumed, not only
		// rows sent.
		IBPduMtMmsReq pMtMmsReq = null;
		int enqueCnt = 0;
		Message message = null;
		String clientMsgKey = null;
		
		try {

			// auto commit mode를 false로 설정
			conn.setAutoCommit(false);
			
			// The key is read before the message is built so that handleIBException still has it
			// when getDefaultMessage or the decorator fails.
			clientMsgKey = rset.getString("mt_pr");
			message = getDefaultMessage(rset);
				
			message = MessageDecorator.getMessage(message, this);
			
			if (!message.isBroadcast()) {
				// Only non-broadcast messages get the send check, using the first recipient's
				// number, or null when there is no recipient list.
				checkIfSendMessage(message.getServiceType(), message.getRecipientInfos() == null ? null : message.getRecipientInfos().get(0).getRecipientNum(),
						message.getCallback(), message.getContent(), message.getSendYn(), message.getClientMsgKey());
			}
			validateMessage(message);
			 
			pMtMmsReq = MessageConverter.getInstance().getIBPduMtMmsReq(message, dbIndex, cfResponseTimeout);
			// Status update and enqueue use the batch's shared update statement. Its changes
			// become durable only when selectMmtTable commits.
			statusUpdateAndEnqueueMessage(message, pMtMmsReq, cstmtUp, queue);
			enqueCnt++;
			
		} 
		catch (IBException e) {
			handleIBException(e, cstmtUp, clientMsgKey, message);
			// A business-rule failure is handled per row and counted, so one bad message does not
			// abort the batch.
			enqueCnt++;
		} catch (SQLException e) {
			// SQL and unexpected errors roll back the whole batch transaction and propagate,
			// ending the caller's loop.
			try {conn.rollback();} catch (Exception ex) {}
	
			if (e.getSQLState().equals("HY010")) {
				throw new DBException(e.getMessage(), e);
			}
			else {
				throw new SysException(e); 
			}
		} catch (Exception e) {
			try {conn.rollback();} catch (Exception ex) {}
			throw new IBException(e); 
		}
		
		return enqueCnt;
	}
	
	/**
	 * Hybrid MT 상태를 갱신한다. deadlock(1205) 발생 시 최대 10회 재시도하며, 실패하면 -1을 반환한다.
	 */
	private int updateHybridMT(CallableStatement cstmt,
			String tableDivi,
			String mtPr,
			int mtSeq,
			String msgStatus,
			String reportCode) throws SQLException {
		// Only error 1205 (deadlock) is retried, up to ten times; any other SQL error is thrown to
		// the caller.
		int retryCount = 10;
		int count = 0;

		while (true) {

			try {
				// 입력 매개변수 초기화
				cstmt.setString(1, tableDivi); // 테이블 구분
				// Parameters 2 and 7 are fixed to "N" and an empty string; only the other five
				// vary per call.
				cstmt.setString(2, "N");
				// A non-numeric mtPr throws NumberFormatException, which the catch below does not
				// intercept, so it escapes without a retry.
				cstmt.setInt(3, Integer.parseInt(mtPr)); // MT 키
				cstmt.setInt(4, mtSeq); // MT 일련번호
				cstmt.setString(5, msgStatus); // Message 상태
				cstmt.setString(6, reportCode); // 리포트 코드
				cstmt.setString(7, "");
				
				// stored procedure 실행 timeout 설정값
				if (cfDbQueryTimeoutCheck.equals("Y")) {				
					cstmt.setQueryTimeout(cfDbQueryTimeout);
				}
				

				// A successful call returns the driver's update count immediately and ends the
				// loop.
				return cstmt.executeUpdate(); 
			} catch (SQLException e) {

				if (e.getErrorCode() == 1205) {
					count++;
				} else {
					throw e;
				}
				String errLog = String
						.format("SQLException occurred when updating msg status of MMSMT TRAN, %s/%s retry=%s",
								e.getMessage(), mtPr, count);
				logger.error(errLog, e); 					

				// If every attempt deadlocks, the procedure runs 10 times with 9 sleeps of 10 ms
				// between them, and then -1 is returned.
				if (retryCount <= count) {
					break;
				}

				// wait 10 millis
				ThreadUtil.sleep(10L);
			}
		}

		return -1;
	}

	/**
	 * <pre>
	 *     첨부파일 테이블 조회
	 * </pre>
	 * @throws IBException
	 * 
	 */
	@Override
	public List<DataFromFileTable> selectFileTable(String attachFileGroupKey) 
			throws IBException {
		
		ResultSet rsFromFileTable = null;
		CallableStatement cstmt = null;						
		List<DataFromFileTable> dataListFromFileTable = null; 		
				
		if (!isConnected()) {
			throw new DBException("DB connection is not available.");
		}
		
		try {
					
			// STORED PROCEDURE 생성
			String sqlSelect = "{call " + cfDbSpPrefix + cfSpHybridMtFileSelect + "(?)} ";
			cstmt = conn.prepareCall(sqlSelect);			
			
			// 입력변수 초기화
			cstmt.clearParameters();
			// The group key is trimmed before parsing, so surrounding spaces are tolerated; any
			// other non-numeric content ends up as an IBException.
			cstmt.setInt(1, Integer.parseInt(attachFileGroupKey.trim()));
			
			// stored procedure 실행 timeout 설정값
			if (cfDbQueryTimeoutCheck.equals("Y")) {				
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
				
			
			// 조회(resultset) 처리
			rsFromFileTable = cstmt.executeQuery();			
			dataListFromFileTable = new ArrayList<DataFromFileTable>();
			
			// Rows are tagged with the caller's group key rather than a column value; a shutdown
			// stops the read early and returns a partial list.
			while (rsFromFileTable.next() && !ATA.isShutdown) {
				
				String attachFileSeq = rsFromFileTable.getString("attach_file_seq");
				String attachFilePath = rsFromFileTable.getString("attach_file_path");
				String attachFileUrl = rsFromFileTable.getString("attach_file_url");				
				String attachFileDownloadKey = rsFromFileTable.getString("attach_file_download_key");
				int attachFileStatus = rsFromFileTable.getInt("attach_file_status");
				
				dataListFromFileTable.add(new DataFromFileTable(attachFileGroupKey, attachFileSeq, attachFilePath, attachFileUrl, attachFileDownloadKey, attachFileStatus));			 
			
			}
						
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (Exception ex) {
			}

			if (e.getSQLState().equals("HY010")) {
				throw new DBException(e.getMessage(), e);
			}
			else {
				throw new SysException(e); /* SQLException을 SysException 으로 처리(code) */
			}		  
		} catch (Exception e) {
			
			try {
				conn.rollback();
			} catch (Exception ex) {
			}

			throw new IBException(e);
			
		} finally {
			try {rsFromFileTable.close();} catch (Exception ex) {}			
			try {cstmt.close();} catch (Exception ex) {}
		}
		
		return dataListFromFileTable;
	}
	
	@Override
	public List<DataFromBroadcastTable> selectBroadcastTable(String clientMsgKey
														   , String serviceType
														   , String callback
														   , String content
														   , String sendYn) 
		throws IBException {

		ResultSet rsFromBroadcastTable = null;
		CallableStatement cstmt = null;
		CallableStatement cstmtUp = null;
		List<DataFromBroadcastTable> dataListFromBroadcastTable = null;
		
		if (!isConnected()) {
			throw new DBException("DB connection is not available.");
		}
		try {
					
			// 실패 시 상태 갱신을 위한 update statement 생성			
			String sqlUpdate = "{call " + cfDbSpPrefix + cfSpMmtUpdate + "(?, ?, ?, ?, ?, ?, ?)}";
			// The update statement is prepared up front so the per-row failure handlers can record
			// a failed status for individual recipients.
			cstmtUp = conn.prepareCall(sqlUpdate);

			// STORED PROCEDURE 생성
			String sqlSelect = "{call " + cfDbSpPrefix + cfSpHybridMtBroadcastSelect + "(?, ?, ?)}";
			cstmt = conn.prepareCall(sqlSelect);
			
			// 입력변수 초기화
			cstmt.clearParameters();
			// The message key is parsed to int for the procedure; serviceType and the ban-check
			// flag are passed as strings.
			cstmt.setInt(1, Integer.parseInt(clientMsgKey));
			cstmt.setString(2, serviceType);
			cstmt.setString(3, cfDbBanCheck);
			
			// stored procedure 실행 timeout 설정값
			if (cfDbQueryTimeoutCheck.equals("Y")) {				
				cstmt.setQueryTimeout(cfDbQueryTimeout);
			}
			
			// 조회(resultset) 처리
			rsFromBroadcastTable = cstmt.executeQuery();
			// The list is a Vector; its element type and per-row contents come from
			// addDataIntoDataListFromBroadcastTable.
			dataListFromBroadcastTable = new Vector<DataFromBroadcastTable>();
			
			while (rsFromBroadcastTable.next() && !ATA.isShutdown) {
				
				int mtSeq = rsFromBroadcastTable.getInt("mt_seq");
				// The recipient number is trimmed before use, while the country code is passed
				// through as read.
				String recipientNum = getTrimmedString(rsFromBroadcastTable.getString("recipient_num"));
				String countryCode = rsFromBroadcastTable.getString("country_code");

				try {
					addDataIntoDataListFromBroadcastTable(clientMsgKey, serviceType, callback, 
															content, sendYn, dataListFromBroadcastTable, mtSeq, 
															recipientNum, countryCode, rsFromBroadcastTable);
				} catch (IBException e) {
					// Failures for one recipient are handled inside the loop with that row's
					// mt_seq, so the remaining recipients are still read.
					handleBroadcastIBException(e, cstmtUp, clientMsgKey, mtSeq);
				} catch (Exception e) {
					handleBroadcastException(e, cstmtUp, clientMsgKey, mtSeq);
				}
			}		
			
		} catch (SQLException e) {
			
			try {
				conn.rollback();
			} catch (Exception ex) {
			}
	
			if (e.getSQLState().equals("HY010")) {
				throw new DBException(e.getMessage(), e);
			}
			else {
				throw new SysException(e); /* SQLException을 SysException 으로 처리(code) */
			}
				
		} catch (Exception e) {
						
			try {
				conn.rollback();
			} catch (Exception ex) {
			}
	
			throw new IBException(e);
			
		} finally {
			try {rsFromBroadcastTable.close();} catch (Exception ex) {}
			try {cstmt.close();} catch (Exception ex) {}
			try {cstmtUp.close();} catch (Exception ex) {}
		}
		
		// With no matching rows the result is an empty list; nothing is committed in this method.
		return dataListFromBroadcastTable;
	}
}
