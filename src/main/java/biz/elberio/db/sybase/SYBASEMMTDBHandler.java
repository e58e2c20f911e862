/*
 * Handles the MMT message table through stored procedures, each named by cfDbSpPrefix plus a
 * configured name. It covers setup calls (privilege check, table creation), loading ban entries
 * into the block store, reading the server version, and polling pending rows. selectMmtTable runs
 * the selection procedure, prepares one status-update statement and hands each non-broadcast row
 * to selectMmtTran. selectMmtTran validates the row, may transform it, builds an MMS request PDU,
 * marks the row status 2, puts the encoded packet on the queue and commits. Rows rejected with an
 * IBException are marked status 3 with its code instead. All methods share the inherited
 * connection and its transaction state, and init must run first because selectMmtTran needs
 * ataTagMaker.
 */
package biz.elberio.db.sybase;

import biz.elberio.block.IBBlockDB;
import biz.elberio.block.IBBlockDBFactory;
import biz.elberio.controller.AtaController;
import biz.elberio.db.MMTDBHandler;
import biz.elberio.main.ATA;
import biz.elberio.message.broadcast.DataFromBroadcastTable;
import biz.elberio.message.fileattach.DataFromFileTable;
import biz.elberio.tag.maker.AtaTagMaker;
import biz.elberio.tag.maker.AtaTagMakerImpl;
import biz.elberio.util.StringUtils;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;
import ib.pdu.emma.IBPduMtMmsReq;
import ib.pdu.emma.IBPduRecipientInfo;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.regex.Pattern;

public class SYBASEMMTDBHandler extends MMTDBHandler {
    /**
     * Written from service_type for every row selectMmtTran reads, so it holds the value of the
     * most recently processed row.
     */
    private String serviceType;
    
    /**
     * Built in init from refObj and callbackManager; selectMmtTran calls it for every row, so init
     * has to run before any selection.
     */
    private AtaTagMaker ataTagMaker;

    public SYBASEMMTDBHandler() {
        super();
    }

    public SYBASEMMTDBHandler(final int dbIndex) {
        super(dbIndex);
    }

    @Override
    public void init() throws IBException {
        super.init();
        ataTagMaker = new AtaTagMakerImpl(refObj, callbackManager);
    }

    @Override
    public boolean testDBPrivileges() throws IBException {

        // An unset or empty procedure name makes the check a no-op that reports success;
        // createCommonTable and createMmtTable open with the same rule.
        if (cfSpCommonCheckPriv==null||cfSpCommonCheckPriv.length()<=0) return true;

        CallableStatement cstmt = null;
        // The call text is the prefix joined to the procedure name with no arguments, e.g. prefix
        // P_ and name X give { call P_X() }.
        final String strQuery = new StringBuilder("{ call ").append(cfDbSpPrefix).append(cfSpCommonCheckPriv).append("() }").toString();

        // The connection check sits outside try, so a DBException here escapes without any
        // rollback.
        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            // Auto-commit is turned off so the explicit commit and rollback below decide the
            // procedure's effect.
            conn.setAutoCommit(false);

            cstmt = conn.prepareCall(strQuery);
            // The timeout is applied only when the flag is exactly "Y"; any other value leaves the
            // driver default.
            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }
            cstmt.executeUpdate();
            conn.commit();
        } catch (SQLException se) {
            logger.error("SQLException CommonCheckPriv Error", se);
            try {
                conn.rollback();
            } catch (Exception e) {
            }
            throw new SysException(se);
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception e1) {
            }
            throw new IBException(e);
        } finally {
            try {
                // cstmt is still null if prepareCall failed; the NullPointerException from close
                // is swallowed here.
                cstmt.close();
            } catch (Exception e) {
            }
        }

        return true;
    }

    @Override
    public boolean createCommonTable() throws IBException {
    	
        if (cfSpCommonCreate==null||cfSpCommonCreate.length()<=0) return true;

        CallableStatement cstmt = null;
        final String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpCommonCreate).append("() } ")
                .toString();

        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            conn.setAutoCommit(false);

            cstmt = conn.prepareCall(strQuery);
            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }
            // Same transaction pattern as testDBPrivileges: one no-argument procedure call,
            // committed on success and rolled back on any exception.
            cstmt.executeUpdate();
            conn.commit();
        } catch (SQLException se) {
            logger.error("SQLException CommonCreate Error", se);
            try {
                conn.rollback();
            } catch (Exception e) {
            }
            throw new SysException(se);
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception e1) {
            }
            throw new IBException(e);
        } finally {
            try {
                cstmt.close();
            } catch (Exception e) {
            }
        }

        return true;
    }

    @Override
    public boolean createMmtTable() throws IBException {
        if (cfSpMmtCreate==null||cfSpMmtCreate.length()<=0) return true;

        CallableStatement cstmt = null;
        // Only the procedure name and the log text differ from createCommonTable.
        final String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpMmtCreate).append("( ) } ")
                .toString();

        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            conn.setAutoCommit(false);

            cstmt = conn.prepareCall(strQuery);
            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }
            cstmt.executeUpdate();
            conn.commit();
        } catch (SQLException se) {
            logger.error("SQLException MmtCreate Error", se);
            try {
                conn.rollback();
            } catch (Exception e) {
            }
            throw new SysException(se);
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception e1) {
            }
            throw new IBException(e);
        } finally {
            try {
                cstmt.close();
            } catch (Exception e) {
            }
        }

        return true;
    }

    @Override
    public int selectBanList() throws IBException {
        // No procedure configured means nothing is loaded and the count is 0.
        if (cfSpCommonBanlist==null||cfSpCommonBanlist.length()<=0) return 0;

        CallableStatement cstmt = null;
        ResultSet rs = null;
        int count = 0;
        String banType = null;
        String content = null;
        String send_yn = null;

        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

         // One statement with a single parameter is executed twice, first with "2" and then with
         // "3".
         String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpCommonBanlist).append("( ? ) } ")
                 .toString();

        try {               
            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, "2");
        	cstmt.execute();
        	rs = cstmt.getResultSet();            
			// The block store from the factory receives every C and T row from both result sets.
			final IBBlockDB blockDB = IBBlockDBFactory.getInstance(); 
			if (rs != null) {
				while (rs.next()) {
					banType = rs.getString("ban_type");
					content = rs.getString("content");
					send_yn = rs.getString("send_yn");    
					// R rows and rows of any other type add no entry but still count.
					if (!banType.equals("R")) {
						if (banType.equals("C")) {					
							blockDB.addMmtCbBlock(content, send_yn);
						} else if (banType.equals("T")) {
							blockDB.addMmtMsgBlock(content, send_yn);
						}
					}
		            count++;
				}		
				rs.close();
			}

			// Parameters are cleared and rebound before the same call runs again; rows from this
			// second call go to the LMS lists instead of the MMT lists.
			cstmt.clearParameters();
			cstmt.setString(1, "3");
			
	        // The timeout is set only here, after the first execution, so it applies to the second
	        // call.
	        if (cfDbQueryTimeoutCheck.equals("Y")) {
	            cstmt.setQueryTimeout(cfDbQueryTimeout);
	        }
	        cstmt.execute();      
	        rs = cstmt.getResultSet();            

			if (rs != null) {
				while (rs.next()) {
					banType = rs.getString("ban_type");
					content = rs.getString("content");
					send_yn = rs.getString("send_yn");   
					if (!banType.equals("R")) {
						if (banType.equals("C")) {
							blockDB.addLmsCbBlock(content, send_yn);
						} else if (banType.equals("T")) {
							blockDB.addLmsMsgBlock(content, send_yn);
						}
					}
					count++;
				}	
			}
			
			// Example: a first set of 3 rows (C, T, R) and a second set of 2 rows (C, T) return 5
			// while adding 4 entries.
			return count;
       
        }  catch (SQLException se) {
            // Only SQLException is caught; this method makes no commit or rollback calls.
            logger.error("SQLException CommonBanlist Error", se);
            throw new SysException(se);
        } finally {
            try {
                // rs may already be closed or null after the loops; either error is ignored.
                rs.close();
            } catch (Exception e) {
            }
            try {
                cstmt.close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean selectDbInfo() throws IBException {
    	PreparedStatement pstmt = null;
    	ResultSet rset = null;
        final String sql=" select @@version ";

        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

    	try {
    		pstmt = conn.prepareStatement(sql);
    		rset = pstmt.executeQuery();
    		// If several rows came back the last one would win; with none, dbVersion keeps its
    		// previous value and true is still returned.
    		while(rset.next()) {
    			this.dbVersion = rset.getString(1);
    		}
    		return true;
        } catch (SQLException e) {
        	throw new SysException(e);
        } finally {
        	try {
        		rset.close();
        	} catch (Exception e) {
        		
        	}
        	try {
        		pstmt.close();
        	} catch (Exception e) {
        		
        	}
        }

    }	
	
    @Override
    protected boolean updateMmt(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq,
			String msgStatus, String reportCode) throws SQLException {
    	final int retryCount = 10;
    	int count = 0;

    	while (true) {
			try {
				// All seven parameters are rebound on each attempt, so one statement can be reused
				// across retries and across rows.
				cstmt.setString(1, tableDivi);
				// The second parameter is "N" here and "Y" in updateMmtAll, the only difference
				// between the two methods.
				cstmt.setString(2, "N");
				// mtPr must be a decimal int string; a NumberFormatException is not a
				// SQLException, so it escapes the retry loop.
				cstmt.setInt(3, Integer.parseInt(mtPr));
				cstmt.setInt(4, mtSeq);
				cstmt.setString(5, msgStatus);
				cstmt.setString(6, reportCode); 
				cstmt.setString(7, "");
				
		        if (cfDbQueryTimeoutCheck.equals("Y")) {
		            cstmt.setQueryTimeout(cfDbQueryTimeout);
		        }
				
		        cstmt.executeUpdate();
				logger.debug("update mmt Completed");
				return true;
			} catch (SQLException e) {
				// Only error code 1205 is retried; other SQL errors are thrown to the caller.
				// With retryCount 10, the tenth deadlock returns false after about 90
				// ms of sleeping.
				if (e.getErrorCode() == 1205) { //DeadLock
					count++;
				} else {
					throw e;
				}
				String errLog = String.format("SQLException occurred when updating msg status of MMSMT TRAN, %s/%s retry=%s",
						e.getMessage(), mtPr, count);
				logger.error(errLog, e);
				if (retryCount <= count) {
					return false;
				} else {						
					ThreadUtil.sleep(10);
				}
			}
		}
    }
    
	@Override
    protected boolean updateMmtAll(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq,
			String msgStatus, String reportCode) throws SQLException {
    	final int retryCount = 10;
    	int count = 0;
    	
    	while (true) {		
			try {
				cstmt.setString(1, tableDivi);
				// "Y" is the single value that differs from updateMmt.
				cstmt.setString(2, "Y");
				cstmt.setInt(3, Integer.parseInt(mtPr));
				cstmt.setInt(4, mtSeq);
				cstmt.setString(5,  msgStatus);
				cstmt.setString(6, reportCode); 
				cstmt.setString(7, "");
	
		        if (cfDbQueryTimeoutCheck.equals("Y")) {
		            cstmt.setQueryTimeout(cfDbQueryTimeout);
		        }
				
		        cstmt.executeUpdate();
				logger.debug("update mmt Completed");
				return true;
			} catch (SQLException e) {
				// Same retry rule as updateMmt. Only 1205 counts toward the limit of 10; other
				// errors are thrown to the caller.
				if (e.getErrorCode() == 1205) { //DeadLock
					count++;
				} else {
					throw e;
				}
				String errLog = String.format("SQLException occurred when updating msg status of MMSMT TRAN, %s/%s retry=%s",
						e.getMessage(), mtPr, count);
				logger.error(errLog, e);
				if (retryCount <= count) {
					return false;
				} else {						
					ThreadUtil.sleep(10);
				}
			}
		}
	}

    @Override
    public List<DataFromFileTable> selectFileTable(String attachFileGroupKey) throws IBException {
        // Returns null for every key, not an empty list.
        return null;
    }

    @Override
    public int selectMmtTable(final IBFlexNIOQue queue, String priority, String ataId) throws IBException {
        CallableStatement cstmt = null;
        CallableStatement cstmtUp = null;
        ResultSet rset = null;
        int enqueCnt = 0;
        String broadCastYn = null;

        if (!isConnected()) {
            throw new DBException("DB connection is not available.");
        }

        // checkRuntime is called before isWorkingTime is read. Outside working time the method
        // returns 0 without querying, unless cfOvertimeFail is set; then rows are still fetched
        // and selectMmtTran rejects each one with E919.
        if (cfRuntimeCheck) {
        	checkRuntime();
        	if (!isWorkingTime && !cfOvertimeFail) {
			    return 0;
			}
        }
        
        if (tpsController.useTps()) {
        	tpsController.checkRuntime();
        }

        try {
            // Transaction control follows ataId: only a non-empty value turns off auto-commit here
            // and enables the final commit and the rollbacks below. A null ataId throws
            // NullPointerException at this line, which ends as IBException.
            if (!ataId.equals("")) {
                conn.setAutoCommit(false);
            }
        	
            final long beforeTime = System.currentTimeMillis();
            
            // The selection procedure takes four inputs: priority, the configured TTL, ataId and
            // the ban-check flag.
            final String strQuery = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpMmtTranSelect).append("(?, ?, ?, ?) } ").toString();
            
            cstmt = conn.prepareCall(strQuery);
           	cstmt.setString(1, priority);
           	cstmt.setInt(2, cfTTL); 
           	
            cstmt.setString(3, ataId);
           	cstmt.setString(4, cfDbBanCheck);
                                
            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }
            
            rset = cstmt.executeQuery();
            // The commit follows the select immediately, before any row is read.
            conn.commit();
            
            if (cfCheckTime) {
                final long afterTime = System.currentTimeMillis();
                final long secDiffTime = (afterTime - beforeTime);
                logger.info(new StringBuilder("##### selectQuery Time => ").append(secDiffTime).append("ms").toString());
            }
            
            // One update statement is prepared for the whole batch and passed to selectMmtTran for
            // every row.
            final String sqlUpdate = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpMmtUpdate).append("(?, ?, ?, ?, ?, ?, ?) } ").toString();
            
            cstmtUp = conn.prepareCall(sqlUpdate);
            // The loop stops early once ATA.isShutdown is set; rows not yet read get no status
            // update in this call.
            while (rset.next() && !ATA.isShutdown) {
				//브로드캐스트가 아닌 건만 처리
            	broadCastYn = StringUtil.nvl(rset.getString("broadcast_yn"));
            	// enqueCnt grows by 1 for each handled row, including rows marked as failed, and
            	// by 0 when the status update gave up on deadlocks.
            	if (broadCastYn.equals("N")) enqueCnt += selectMmtTran(queue, rset, cstmtUp);  
            }

            if (cfCheckTime) logger.info(new StringBuilder("MMT selectMmtTable ").append(priority).append(" Count => ").append(enqueCnt).toString());            
            // The final commit covers any work still pending on the connection after the loop.
            if (!ataId.equals("")) conn.commit();
		} catch (IBException ibe) {
            if (ataId != null && !ataId.equals("")) {
                try {
                    conn.rollback();
                } catch (Exception e) {
                }
            }
			throw ibe;
        } catch (SQLException se) {
            logger.error("SQLException MmtTranSelect/Update Error", se);
            if (ataId != null && !ataId.equals("")) {
                try {
                    conn.rollback();
                } catch (Exception e) {
                }
            }
            // HY010 is mapped to DBException, the type also used when no connection is available;
            // other SQL errors become SysException.
            if (se.getSQLState().equals("HY010")) {
                throw new DBException(se.getMessage(), se);
            }

            throw new SysException(se);
        } catch (Exception e) {
            if (ataId != null && !ataId.equals("")) {
                try {
                    conn.rollback();
                } catch (Exception e1) {
                }
            }
            throw new IBException(e);
        } finally {
            // Each close has its own try, so a failure or a null left by an earlier exception does
            // not skip the others.
            try {
                rset.close();
            } catch (Exception e) {
            }
            try {
                cstmt.close();
            } catch (Exception e) {
            }
            try {
                cstmtUp.close();
            } catch (Exception e) {
            }
        }
        return enqueCnt;
    }
    
  
	@Override
	public List<DataFromBroadcastTable> selectBroadcastTable(final String clientMsgKey
	                                                         , final String serviceType
	                                                         , final String callback
	                                                         , final String content
	                                                         , final String sendYn) throws IBException {
		// Returns null for any arguments, not an empty list.
		return null;
	}

	// 조회된 한 건을 MMS 요청으로 만들어 큐에 넣는다. 상태 갱신 실패 시 0, 그 외에는 1 반환
	@SuppressWarnings({ "resource", "unused" })
	public int selectMmtTran(final IBFlexNIOQue queue, final ResultSet rset, final CallableStatement cstmtUp) throws IBException {
        IBPduMtMmsReq pMtMmsReq = null;
        IBPduRecipientInfo pRecipientInfo = null;
        
        // The finally block adds 1 to this 0, so the method returns 1 when the try completes or an
        // IBException is handled; the early return 0 is evaluated before finally runs, so that
        // path still returns 0.
        int enqueCnt = 0;        
        
        String recipientNum = null;
        String clientMsgKey = null;
        String callback = null;
        String content = null;
        String sendYn = null;
        String pduCharset = null;
        Timestamp dateClientReq = null;
        
        int ttl = 0;
        String senderKey = null;
        String templateCode = null;
        String responseMethod = null;
        String msg_type = null;
        String appUserId = null;
        String kko_btn_info = null;
        
		try {
			// Auto-commit is off for each row so the status update and the enqueue commit
			// together, and a failure after the update can roll it back.
			conn.setAutoCommit(false);

			clientMsgKey = rset.getString("mt_pr");
			recipientNum = StringUtils.remove_nvl(rset.getString("recipient_num"));

			// 수신번호에 적합하지 않는 문자열이 있는 경우 FAIL 처리(MMT)
			if (!callbackManager.getUseMttCallback() && !Pattern.matches("^[0-9]*$", recipientNum)) {
				throw new SysException("E931", "recipient_num FAIL: " + clientMsgKey);
			}

			callback = StringUtils.remove_nvl(rset.getString("callback"));
			content = StringUtil.nvlNoTrim(rset.getString("content"));
			serviceType = StringUtil.nvl(rset.getString("service_type"));
			sendYn = rset.getString("send_yn"); // 스팸여부
			dateClientReq = rset.getTimestamp("date_client_req");
			ttl = rset.getInt("ttl");
			pduCharset = this.pickEncoding(rset.getString("charset"));

			// A row TTL of 0 or less falls back to cfTTL; a positive row TTL is kept.
			if (ttl <= 0) {
				ttl = cfTTL;
			}

			senderKey = rset.getString("sender_key");
			templateCode = rset.getString("template_code");
			responseMethod = rset.getString("response_method");
	        kko_btn_info = this.getDataFromDBByColumnName(rset, "kko_btn_info");
	        msg_type = this.getDataFromDBByColumnName(rset, "msg_type");
	        appUserId = this.getDataFromDBByColumnName(rset, "app_user_id");
	        
			// These checks see the untransformed values; any IBException from them goes to the
			// handler that marks the row status 3.
			checkClientMsgKey(clientMsgKey);
	        checkAndGetSendKey(senderKey);
	        checkAndGetTemplateCode(templateCode, msg_type);
	        // recipientNum takes the value returned by checkAndGetRecipient, which also receives
	        // appUserId.
	        recipientNum = checkAndGetRecipient(recipientNum, appUserId);
	        
	        refObj.setData(recipientNum, callback, content);
	        refObj.setUserField01(kko_btn_info);
	        
	        if (callbackManager.getUseMttCallback()) {
	        	refObj.setData(recipientNum, callback, content);
	        	// On success the transformed recipient, callback, content and button info replace
	        	// the local values used by the spam check, the duplicate check and the logs; false
	        	// fails the row with E918.
	        	final boolean callRet = mttCallback.doMmtTransform(refObj);
	    		if (!callRet) {
	    			throw new SysException("E918", "mt data transform fail: " + clientMsgKey);
	    		} else {
	    			recipientNum = refObj.getRecipientNum();
	    			callback = refObj.getCallback();
	    			content = refObj.getContent();
	    			kko_btn_info = refObj.getUserField01();
	    		}
	        }
			
			// 스팸DB 처리 =========================
			if ("Y".equals(sendYn)) {
				logger.info("SPAM DB recipient: {}", recipientNum);
			} else if ("N".equals(sendYn)) {
				throw new SysException("E917", "SPAM DB recipient: " + recipientNum);
			}
			// 스팸DB처리 // =========================

			// 중복체크
			if (dupChecker.checkDo()) {
				dupChecker.checkDupMsg(recipientNum, content);
			}

			// 시작시간이 설정된 값 이전인 경우 건너 뛴다
			if (cfRuntimeCheck && !isWorkingTime) {
				throw new SysException("E919", "BLOCK RUNTIME CK=" + clientMsgKey);
			}

			pMtMmsReq = new IBPduMtMmsReq();
			pRecipientInfo = new IBPduRecipientInfo(pduCharset);
			// The recipient PDU and the request PDU are both built from the current row and
			// refObj, with the same charset.
			pRecipientInfo.makePacket(rset, refObj, cfDbEncodingYn, true);
			pMtMmsReq.addRecipient(pRecipientInfo);

			final String ataTag = ataTagMaker.makeAtaTag(rset, dbIndex, cfResponseTimeout);
			pMtMmsReq.setEmmaTag(ataTag, pduCharset);
			pMtMmsReq.makePacket(rset, refObj, cfDbEncodingYn, ttl, pduCharset);

			final long beforeTime = System.currentTimeMillis();

			// In normal mode status 2 is written before the message is queued but committed only
			// after putToTail, so a failure in encoding or queueing rolls the update back through
			// the catch blocks.
			if (!cfFailBackMode) {
				final boolean updateRet = this.updateMmt(cstmtUp, "M", clientMsgKey, 0, "2", "");
				if (!updateRet) {
					// The update gave up after repeated deadlocks: the row is neither queued nor
					// committed here, and 0 is returned.
					return 0;
				}
			} else {
				// Fail Backup Mode
				this.updateMmt(cstmtUp, "M", clientMsgKey, 0, "3", "FAIL");
				conn.commit();
				logger.info("MMT FAIL: {}/{}/{}/{}/{}/{}",
						clientMsgKey, this.hidePersonalInfoWithStar(recipientNum), dateClientReq, senderKey, templateCode, responseMethod);
			}

			if (cfCheckTime) {
				final long afterTime = System.currentTimeMillis();
				final long secDiffTime = (afterTime - beforeTime);
				logger.info(new StringBuilder("^^^^^ UpdateQuery Time => ").append(secDiffTime).append("ms").toString());
			}

			final long beforeTime2 = System.currentTimeMillis();

			if (!cfFailBackMode) {
				// The packet is encoded with the controller's shared crypto method and put whole
				// at the tail of the queue.
				final byte[] buf = pMtMmsReq.encodePacket(AtaController.auCryptoMethod);
				queue.putToTail(buf, buf.length);

				if (cfCheckTime) {
					final long afterTime2 = System.currentTimeMillis();
					final long secDiffTime2 = (afterTime2 - beforeTime2);
					logger.info(new StringBuilder(">>>>> SendQue putToTail Time => ").append(secDiffTime2).append("ms").toString());
				}

				logger.info("MMT QUE: {}/0/{}/{}/{}/{}/{}/{}", clientMsgKey, this.hidePersonalInfoWithStar(recipientNum), hidePersonalInfo(callback), dateClientReq, senderKey, templateCode, responseMethod);
				conn.commit();
				
				// 중복체크
                if (dupChecker.checkDo()) {
                	dupChecker.putRecentMsg(recipientNum, content);
                }
                // 중복체크 //				
				 
                if (tpsController.useTps()) {
                	// TPS control runs once per queued message, after the commit.
                	tpsController.execute();
                }
                
                try { 
                	// 큐 입력 콜백 처리
                	if (callbackManager.getUseMmtCallback()) {
                		mmtCallback.doAfterEnque(dbIndex, clientMsgKey, 0, recipientNum, callback, content);
                	}            
                } catch (Exception e) {
            		logger.error("Exception occurred when processing MMSMT tran callback doAfterEnque()", e);
                }

			}
		} catch (IBException ibe) {
			// An IBException fails only this row: status 3 is written with the exception code and
			// committed, and the method still returns 1. If that update throws, the connection is
			// rolled back and the error is dropped.
			logger.error("IBException occurred when enqueing MMSMT TRAN, {}/{} ", ibe.getMessage(), clientMsgKey);
            try {
				updateMmt(cstmtUp, "M", clientMsgKey, 0, "3", ibe.getCode());
				conn.commit();
			} catch (Exception se) {
				try {
					conn.rollback();
				} catch (Exception e1) {
				}
			}

		} catch (SQLException se) {
			// Other SQL errors roll back this row and are rethrown, HY010 as DBException and the
			// rest as SysException, which ends the loop in selectMmtTable.
			try {
				conn.rollback();
			} catch (Exception e) {
			}
			if (se.getSQLState().equals("HY010")) {
				throw new DBException(se.getMessage(), se);
			}
			throw new SysException(se);
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception e1) {
			}
			throw new IBException(e);
		} finally {
			enqueCnt++;
		}

		return enqueCnt;
	}
	
}
