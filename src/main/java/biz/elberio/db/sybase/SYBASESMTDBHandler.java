/*
 * Reads pending SMS-MT rows from a Sybase database through configured stored procedures, builds
 * each into an IBPduMtSmsReq packet, appends the encoded bytes to a send queue and writes the
 * outcome back through an update procedure. selectSmtTable is the entry point: it runs the select
 * procedure and hands each row to selectSmtTran when broadcast_yn is "N" (one recipient) or to
 * selectSmtClient otherwise (recipients read in passes from a client procedure). Both paths share
 * the inherited connection conn in manual-commit mode, along with refObj, blockFacade, dupChecker,
 * tpsController and the callbacks. Status writes go through updateSmt and the two updateSmtList
 * overloads, which retry on error 1205. The other public methods run setup procedures, load ban
 * lists into the block database and read the server version.
 */
package biz.elberio.db.sybase;

import biz.elberio.block.IBBlockDB;
import biz.elberio.block.IBBlockDBFactory;
import biz.elberio.controller.AtaController;
import biz.elberio.db.SMTDBHandler;
import biz.elberio.main.ATA;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;
import ib.pdu.emma.IBPduMtSmsReq;
import ib.pdu.emma.IBPduRecipientInfo;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * SYBASE DB Handler
 */
public class SYBASESMTDBHandler extends SMTDBHandler
{
    /** 
     * Creates a new instance of SYBASESMTDBHandler */
    public SYBASESMTDBHandler()
    {
        
    }

    /** 
     * Creates a new instance of SYBASESMTDBHandler
     *@param dbIndex DB 인덱스
     */
    public SYBASESMTDBHandler(int dbIndex)
    {
        // Passes the DB index to the base class; dbIndex is later written into every packet's EMMA
        // tag by the two enqueue paths.
        super(dbIndex);
    }
    
    /**
     * 초기화
     */
    public void init()
    throws IBException
    {
        // Only delegates to SMTDBHandler.init; nothing Sybase-specific is prepared here.
        super.init();
    }


    /**
     * 실행 권한 테스트
     * @return 성공 여부
     * @throws IBException
     */
    public boolean testDBPrivileges()
    throws IBException
    {
        // 권한 체크 프로시져를 실행한다.
        if(cfSpCommonCheckPriv == null || cfSpCommonCheckPriv.length() <= 0) return true;

        CallableStatement cstmt = null;

        // Builds a JDBC escape call with no parameters, e.g. prefix "dbo." and name "sp_chk" give
        // "{ call dbo.sp_chk() }".
        String strQuery = new StringBuilder("{ call ").append(cfDbSpPrefix).append(cfSpCommonCheckPriv).append("() }").toString();
        // The connection is checked before any statement exists, so a missing connection surfaces
        // as DBException rather than through the catch blocks below.
        if(!isConnected()) throw new DBException("DB Connection is not available.");
        try
        {
            // Manual commit makes the procedure's work one unit that is either committed below or
            // rolled back in the catch blocks.
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            // The timeout is applied only when the flag is exactly "Y"; any other value leaves the
            // driver's default timeout.
            if(cfDbQueryTimeoutCheck.equals("Y"))    cstmt.setQueryTimeout(cfDbQueryTimeout);

            cstmt.executeUpdate();
            conn.commit();
        }
        catch(SQLException e)
        {
            // Rollback errors are swallowed so that the original SQLException is the one reported,
            // wrapped in SysException.
            try { conn.rollback(); } catch(Exception e1) { }
            throw new SysException(e);
        }
        catch(Exception e)
        {
            // Failures other than SQLException are rolled back the same way but wrapped in
            // IBException.
            try { conn.rollback(); } catch(Exception e1) { }
            throw new IBException(e);
        }
        finally
        {
            // If prepareCall failed, cstmt is still null and close throws; the empty catch absorbs
            // that.
            try { cstmt.close(); } catch(Exception e) { }
        }

        // Reaching this line means the procedure ran and was committed; every failure path throws
        // instead of returning false.
        return true;
    }

    /**
     * 공통 작업용 테이블 CREATE
     * @return 성공 여부
     * @throws IBException
     */
    public boolean createCommonTable()
    throws IBException
    {
        // 공통 테이블 생성 프로시져를 실행한다.
        if(cfSpCommonCreate == null || cfSpCommonCreate.length() <= 0) return true;

        CallableStatement cstmt = null;

        // Same call shape and error handling as testDBPrivileges, with the common-table procedure;
        // an unset or empty name skips the call and reports success.
        String strQuery = new StringBuilder("{ call ").append(cfDbSpPrefix).append(cfSpCommonCreate).append("() }").toString();
        if(!isConnected()) throw new DBException("DB Connection is not available.");
        try
        {
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            if(cfDbQueryTimeoutCheck.equals("Y"))    cstmt.setQueryTimeout(cfDbQueryTimeout);

            cstmt.executeUpdate();
            conn.commit();
        }
        catch(SQLException e)
        {
            try { conn.rollback(); } catch(Exception e1) { }
            throw new SysException(e);
        }
        catch(Exception e)
        {
            try { conn.rollback(); } catch(Exception e1) { }
            throw new IBException(e);
        }
        finally
        {
            try { cstmt.close(); } catch(Exception e) { }
        }

        return true;
    }

    /**
     * SMT관련 테이블 CREATE
     * @return 성공 여부
     * @throws IBException
     */
    public boolean createSmtTable()
    throws IBException
    {
        // SMT 테이블 생성 프로시져를 실행한다.
        CallableStatement cstmt = null;

        // Unlike the two methods above, there is no empty-name check here; the SMT creation
        // procedure name is used to build the call as configured.
        String strQuery = new StringBuilder("{ call ").append(cfDbSpPrefix).append(cfSpSmtCreate).append("() }").toString();
        if(!isConnected()) throw new DBException("DB Connection is not available.");
        try
        {
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            if(cfDbQueryTimeoutCheck.equals("Y"))    cstmt.setQueryTimeout(cfDbQueryTimeout);

            cstmt.executeUpdate();
            conn.commit();
        }
        catch(SQLException e)
        {
            try { conn.rollback(); } catch(Exception e1) { }
            throw new SysException(e);
        }
        catch(Exception e)
        {
            try { conn.rollback(); } catch(Exception e1) { }
            throw new IBException(e);
        }
        finally
        {
            try { cstmt.close(); } catch(Exception e) { }
        }

        return true;
    }

    /**
     * 차단리스트 로딩
     *@return 차단 항목 갯수        (1로딩 항목 + 2로딩 항목)
     *@throws IBException
     */
    public int selectBanList()
    throws IBException
    {
        // 차단리스트 프로시져를 실행한다.
        if(cfSpCommonBanlist == null || cfSpCommonBanlist.length() <= 0) return 0;

        CallableStatement cstmt = null;
        ResultSet rs = null;
        // count grows for every row read from both result sets, including R rows and rows of any
        // other ban type that are not stored.
        int count = 0;
        String banType = null;

        if(!isConnected()) throw new DBException("DB Connection is not available.");

        // The single input parameter picks the list: "0" returns SMT bans, "1" returns URL bans,
        // both through the same procedure.
        String strQuery = new StringBuilder("{ call ").append(cfDbSpPrefix).append(cfSpCommonBanlist).append("(?) }").toString();
        try
        {
            // No autocommit change, commit or rollback is done here; the procedure is only
            // executed and its rows read.
            cstmt = conn.prepareCall(strQuery);

            // 첫번째 쿼리 : SMT 차단 목록 (0)
            cstmt.setString(1, "0");
            if(cfDbQueryTimeoutCheck.equals("Y"))    cstmt.setQueryTimeout(cfDbQueryTimeout);

            cstmt.execute();
            rs = cstmt.getResultSet();

            // All rows from both lists are added to the block database returned by
            // IBBlockDBFactory.getInstance, each with its content and send_yn values.
            IBBlockDB blockDB = IBBlockDBFactory.getInstance();

            if(rs != null)
            {
                while(rs.next())
                {
                    banType = rs.getString("ban_type");
                    // Type C goes to the Cb list and T to the Msg list; R and unknown types add
                    // nothing but are still counted. Example: first list rows C, T, R and second
                    // list rows T, T return 5 with four entries added.
                    if(banType.equals("R"))
                    {
                        // R 타입은 처리하지 않음
                    }
                    else if(banType.equals("C"))
                    {
                        blockDB.addSmtCbBlock(rs.getString("content"), rs.getString("send_yn"));
                    }
                    else if(banType.equals("T"))
                    {
                        blockDB.addSmtMsgBlock(rs.getString("content"), rs.getString("send_yn"));
                    }

                    count++;
                }
                rs.close();
            }

            // The same statement is reused for the URL list, so parameters are cleared and reset
            // before the second execute.
            cstmt.clearParameters();

            // 두번째 쿼리 : URL 차단 목록 (1)
            cstmt.setString(1, "1");

            if(cfDbQueryTimeoutCheck.equals("Y"))    cstmt.setQueryTimeout(cfDbQueryTimeout);

            cstmt.execute();

            // This result set replaces the first one, which was closed inside the if above; the
            // finally block closes whichever is current.
            rs = cstmt.getResultSet();

            if(rs != null)
            {
                while(rs.next())
                {
                    banType = rs.getString("ban_type");
                    if(banType.equals("R"))
                    {
                        // R 타입은 처리하지 않음
                    }
                    else if(banType.equals("C"))
                    {
                        blockDB.addUrlCbBlock(rs.getString("content"), rs.getString("send_yn"));
                    }
                    else if(banType.equals("T"))
                    {
                        blockDB.addUrlMsgBlock(rs.getString("content"), rs.getString("send_yn"));
                    }

                    count++;
                }
            }
        }
        catch(SQLException e)
        {
            throw new SysException(e);
        }
        finally
        {
            // rs may be null or already closed here; the empty catches absorb either case.
            try { rs.close(); } catch(Exception e) { }
            try { cstmt.close(); } catch(Exception e) { }
        }

        return count;
    }


    /**
     * SELECT DB VERSION
     *@return 성공 여부
     *@throws IBException
     */
    public boolean selectDbInfo()
    throws IBException
    {
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        // @@version is the Sybase global variable holding the server version text, so the query
        // needs no FROM clause.
        String sql = " select @@version ";

        if (!isConnected()) throw new DBException("DB Connection is not available.");
        try
        {
            pstmt = conn.prepareStatement(sql);
            rset = pstmt.executeQuery();
            // If several rows come back the last one wins; if none come back, dbVersion keeps
            // whatever value it had before.
            while (rset.next())
            {
                this.dbVersion = rset.getString(1);
            }
        }
        catch (SQLException e)
        {
            throw new SysException(e);
        }
        finally
        {
            try { rset.close(); } catch (Exception e) {}
            try { pstmt.close(); } catch (Exception e) {}
        }
        // Returns true whenever the query ran; SQL failures are thrown as SysException instead.
        return true;
    }


    /**
     * SMT 메시지 상태 갱신 (단건)
     *@param cstmt 갱신용 cstmt
     *@param tableDivi 테이블 구분 ('M':master, 'D':detail)
     *@param mtPr mt_pr
     *@param mtSeq mt_seq
     *@param msgStatus 메시지 상태
     *@param reportCode 결과 코드
     *@return 성공 여부
     *@throws SQLException
     */
    private boolean updateSmt(CallableStatement cstmt, String tableDivi, String mtPr, int mtSeq, String msgStatus, String reportCode)
    throws SQLException
    {
        // 락 timeout에 대한 retry횟수 설정
        int retryCount = 10;
        int count = 0;
        // Only error code 1205, which Sybase and SQL Server use for a deadlock victim, is retried,
        // every 10 ms up to ten times. Any other SQLException ends the loop at once and returns
        // false.
        while(true)
        {
            try
            {
                // The seven positional parameters follow the update procedure: table kind, a fixed
                // "N", mt_pr, mt_seq, status, report code and a fixed empty string.
                cstmt.setString(1, tableDivi);            // 'M':master, 'D':detail
                cstmt.setString(2, "N");
                // mtPr must parse as an int; a NumberFormatException is not an SQLException, so it
                // escapes the retry loop and the method.
                cstmt.setInt(3, Integer.parseInt(mtPr));                        // mt_pr
                cstmt.setInt(4, mtSeq);                        // mt_seq
                cstmt.setString(5, msgStatus);            // 메시지 상태
                cstmt.setString(6, reportCode);                // 결과 코드
                cstmt.setString(7, "");

                if(cfDbQueryTimeoutCheck.equals("Y"))    cstmt.setQueryTimeout(cfDbQueryTimeout);

                cstmt.executeUpdate();
                logger.debug("update smt Completed");
                break;
            }
            // 에러코드 1205인 경우에만 retry 횟수를 증가시킴
            catch (SQLException e)
            {
                // Example: three deadlocks and then a success give count 3 and three 10 ms sleeps
                // before the update breaks out; ten deadlocks in a row reach count 10 and return
                // false without a further sleep.
                if(e.getErrorCode() == 1205)
                {
                    count++;
                }
                else
                {
                    // Setting count to the limit makes the check below return false on the first
                    // error that is not a deadlock.
                    count = retryCount;
                }
                String errLog = String.format("SQLException occurred when updating msg status of SMSMT TRAN, %s/%s retry=%s", e.getMessage(), mtPr, count);
                logger.error(errLog, e);

                if(retryCount <= count)
                {
                    return false;
                }

                ThreadUtil.sleep(10);
            }
        }

        // true only means the procedure call returned without an exception; the caller still owns
        // the commit or rollback.
        return true;
    }

    /**
     * SMT 메시지 상태 갱신 (목록, 동일 결과 코드)
     *@param cstmt 갱신용 cstmt
     *@param tableDivi 테이블 구분 ('M':master, 'D':detail)
     *@param mtPr mt_pr
     *@param mtSeqList mt_seq 목록
     *@param msgStatus 메시지 상태
     *@param reportCode 결과 코드
     *@return 성공 여부
     *@throws SQLException
     */
    private boolean updateSmtList(CallableStatement cstmt, String tableDivi, String mtPr, ArrayList<Integer> mtSeqList, String msgStatus, String reportCode)
    throws SQLException
    {
        // 락 timeout에 대한 retry횟수 설정
        int retryCount = 10;
        int count = 0;
        while(true)
        {
            try
            {
                // Each mt_seq becomes one batched call carrying the same status and report code;
                // an empty list adds no calls to the batch.
                for(int i = 0; i < mtSeqList.size(); i++)
                {
                    cstmt.setString(1, tableDivi);                    // 'M':master, 'D':detail
                    cstmt.setString(2, "N");
                    cstmt.setInt(3, Integer.parseInt(mtPr));        // mt_pr
                    cstmt.setInt(4, mtSeqList.get(i));                // mt_seq
                    cstmt.setString(5, msgStatus);                    // 메시지 상태
                    cstmt.setString(6, reportCode);                // 결과 코드
                    cstmt.setString(7, "");
                    cstmt.addBatch();
                }

                logger.debug("update smt client Start");

                if(cfDbQueryTimeoutCheck.equals("Y"))     cstmt.setQueryTimeout(cfDbQueryTimeout);

                // The whole list runs as one batch; clearBatch empties it on success so the shared
                // statement can take the next list.
                cstmt.executeBatch();
                cstmt.clearBatch();
                logger.debug("update smt client Completed");
                break;
            } catch (SQLException e) {
                // Same 1205 retry rule as updateSmt; each attempt sets the parameters again
                // starting from the first mt_seq.
                if(e.getErrorCode() == 1205)
                {
                    count++;
                }
                else
                {
                    count = retryCount;
                }
                // The log carries only the master key, since a single batch covers many mt_seq
                // values.
                String errLog = String.format("SQLException occurred when updating msg status of SMSMT CLIENT, %s/%s retry=%s", e.getMessage(), mtPr, count);
                logger.error(errLog, e);

                if(retryCount <= count)
                {
                    return false;
                }

                ThreadUtil.sleep(10);
            }
        }

        // true only after executeBatch returned; the per-row update counts it produces are not
        // inspected.
        return true;
    }

    /**
     * SMT 메시지 상태 갱신 (목록, 건별 결과 코드)
     *@param cstmt 갱신용 cstmt
     *@param tableDivi 테이블 구분 ('M':master, 'D':detail)
     *@param mtPr mt_pr
     *@param mtSeqList mt_seq 목록
     *@param msgStatus 메시지 상태
     *@param mtSeqListSendFailCode mt_seq별 결과 코드 목록
     *@return 성공 여부
     *@throws SQLException
     */
    private boolean updateSmtList(CallableStatement cstmt, String tableDivi, String mtPr, ArrayList<Integer> mtSeqList, String msgStatus, ArrayList<String> mtSeqListSendFailCode)
    throws SQLException
    {
        // 락 timeout에 대한 retry횟수 설정
        int retryCount = 10;
        int count = 0;
        while(true)
        {
            try
            {
                // mtSeqListSendFailCode is read with the same index as mtSeqList, so it must hold
                // at least as many entries; selectSmtClient adds one entry to each list per failed
                // recipient.
                for(int i = 0; i < mtSeqList.size(); i++)
                {
                    cstmt.setString(1, tableDivi);                    // 'M':master, 'D':detail
                    cstmt.setString(2, "N");
                    cstmt.setInt(3, Integer.parseInt(mtPr));        // mt_pr
                    cstmt.setInt(4, mtSeqList.get(i));                // mt_seq
                    cstmt.setString(5, msgStatus);                    // 메시지 상태
                    // Example: mt_seq 7 at index 0 with code E918 at index 0 sends status "3" and
                    // report code E918 for seq 7.
                    cstmt.setString(6, mtSeqListSendFailCode.get(i));                // 결과 코드
                    cstmt.setString(7, "");
                    cstmt.addBatch();
                }

                logger.debug("update smt client Start");

                if(cfDbQueryTimeoutCheck.equals("Y"))    cstmt.setQueryTimeout(cfDbQueryTimeout);

                cstmt.executeBatch();
                cstmt.clearBatch();
                logger.debug("update smt client Completed");
                break;
            } catch (SQLException e) {
                // Deadlocks are retried up to ten times as in the other overload; any other SQL
                // error gives up at once and returns false.
                if(e.getErrorCode() == 1205)
                {
                    count++;
                }
                else
                {
                    count = retryCount;
                }
                String errLog = String.format("SQLException occurred when updating msg status of SMSMT CLIENT, %s/%s retry=%s", e.getMessage(), mtPr, count);
                logger.error(errLog, e);

                if(retryCount <= count)
                {
                    return false;
                }

                ThreadUtil.sleep(10);
            }
        }

        return true;

    }

    /**
     * 대기 대상의 SMT를 읽어서 전송용 큐(송신 큐)에 넣는다.
     * SMT SELECT
     *@param queue 전송용 큐(송신 큐)
     *@return 큐에 넣은 SMT 갯수
     *@throws IBException
     */
    public int selectSmtTable(IBFlexNIOQue queue, boolean useSmsMt, boolean useUrlMt, String priority, String ataId)
    throws IBException
    {
        CallableStatement cstmt = null;
        CallableStatement cstmtUp = null;
        ResultSet rset = null;
        String strQuery = null;
        // enqueCnt sums what selectSmtTran and selectSmtClient return, and both count rows marked
        // failed as well as rows queued.
        int enqueCnt = 0;
        String inServiceType = null;
        String broadCastYn = null;
        String serviceType = null;
        if(!isConnected()) throw new DBException("DB connection is not available.");

        // checkRuntime refreshes isWorkingTime; outside working time the method returns 0 without
        // querying unless cfOvertimeFail is set, in which case rows are still read and each row
        // handler marks them failed with E919.
        if(cfRuntimeCheck)
        {
            checkRuntime();
            if( !isWorkingTime && !cfOvertimeFail ) return 0;
        }
        
        if(tpsController.useTps()) tpsController.checkRuntime();

        try
        {
            // autocommit false 설정
            if(!ataId.equals(""))    conn.setAutoCommit(false);

            // SMT Select
            
            inServiceType = getServiceType(useSmsMt, useUrlMt);

            // Five inputs: the service type getServiceType derives from the SMS and URL flags,
            // priority, default TTL, the ATA id and the ban-check flag. With an empty ataId,
            // autocommit is left as it was and the final commit is skipped.
            strQuery = new StringBuilder("{ call ").append(cfDbSpPrefix).append(cfSpSmtTranSelect).append("(?, ?, ?, ?, ?) }").toString();
            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, inServiceType); // IN service_type
            cstmt.setString(2, priority); // IN priority
            cstmt.setInt(3, cfTTL); // IN deafult ttl
            cstmt.setString(4, ataId); // IN id
            cstmt.setString(5, cfDbBanCheck); // IN check banlist
            
            if(cfDbQueryTimeoutCheck.equals("Y"))    
                cstmt.setQueryTimeout(cfDbQueryTimeout);

            rset = cstmt.executeQuery();
            // Commits whatever the select procedure did before any row is handled; the row
            // handlers then commit their own status updates as they go.
            conn.commit();
            // cstmtUp is prepared once and shared by every single-recipient row; selectSmtClient
            // prepares and closes its own update statement.
            String sqlUpdate = new StringBuilder("{ call ").append(cfDbSpPrefix).append(cfSpSmtUpdate).append("(?, ?, ?, ?, ?, ?, ?) } ").toString();

            cstmtUp = conn.prepareCall(sqlUpdate);

            // Shutdown is checked between rows, so a row in progress finishes but no further rows
            // are taken.
            while(rset.next() && ATA.isShutdown == false)
            {
                broadCastYn = StringUtil.nvl(rset.getString("broadcast_yn"));
                serviceType = StringUtil.nvl(rset.getString("service_type"));
                // Only an exact "N" goes to the single-recipient path; every other broadcast_yn
                // value is treated as multi-recipient.
                if(broadCastYn.equals("N"))
                {
                    enqueCnt += selectSmtTran(queue, rset, cstmtUp);
                }
                else
                {
                    enqueCnt += selectSmtClient(queue, rset, serviceType);
                }
            }

            // The final commit runs only in the manual-commit case set up at the top of the try.
            if( !ataId.equals("") )
            {
                conn.commit();
            }
        }
        catch ( IBException e )
        {
            // IBExceptions from the row handlers are rethrown unchanged after the rollback.
            if(ataId != null && !ataId.equals(""))    try { conn.rollback(); } catch(Exception e1) { }
            throw e;
        }
        catch( SQLException e )
        {
            if(ataId != null && !ataId.equals(""))    try { conn.rollback(); } catch(Exception e1) { }

            // SQLSTATE HY010 is reported as DBException; any other SQL error is logged with its
            // vendor code and wrapped in SysException.
            if(e.getSQLState().equals("HY010")) throw new DBException(e.getMessage(), e);
            else
            {
                String errLog = String.format("SQLException occurred code=%s", e.getErrorCode());
                logger.error(errLog, e);
                throw new SysException(e);
            }
        }
        catch(Exception e)
        {
            if(ataId != null && !ataId.equals(""))    try { conn.rollback(); } catch(Exception e1) { }
            throw new IBException(e);
        }
        finally
        {
            // Each close has its own guard, so a null or failing resource does not stop the others
            // from being closed.
            try { rset.close(); } catch (Exception e) { }
            try { cstmt.close(); } catch (Exception e) { }
            try { cstmtUp.close(); } catch (Exception e) { }
        }
        
        return enqueCnt;
    }


    /**
     * 대기 대상의 SMT TRAN를 읽어서 전송용 큐(송신 큐)에 넣는다.
     *@param queue 전송용 큐(송신 큐)
     *@param rset SMT의 rset
     *@param cstmtUp 갱신용 cstmt
     *@return 처리한 SMT TRAN 갯수
     *@throws IBException
     */
    public int selectSmtTran(IBFlexNIOQue queue, ResultSet rset, CallableStatement cstmtUp)
    throws IBException
    {
        IBPduMtSmsReq pMtSmsReq = null;
        IBPduRecipientInfo pRecipientInfo = null;
        int enqueCnt = 0;
        String recipientNum = null;
        String clientMsgKey = null;
        String callback = null;
        String content = null;
        String serviceType = null;
        String sendYn =null;
        String pduCharset = null;
        Timestamp dateClientReq = null;
        int ttl = 0;

        try
        {
            // The method commits or rolls back on its own, so manual commit is forced here even if
            // the caller left autocommit on.
            conn.setAutoCommit(false);

            clientMsgKey    = rset.getString("mt_pr");
            recipientNum    = StringUtil.nvl(rset.getString("recipient_num"));
            callback        = StringUtil.nvl(rset.getString("callback"));
            content            = StringUtil.nvlNoTrim(rset.getString("content"));
            serviceType     = StringUtil.nvl(rset.getString("service_type"));
            sendYn            = rset.getString("send_yn");
            dateClientReq     = rset.getTimestamp("date_client_req");

            // pickEncoding turns the row's charset column into the charset used for both the
            // recipient info and the packet below.
            pduCharset        = pickEncoding(rset.getString("charset"));

            ttl                = rset.getInt("ttl");
            // A stored ttl of zero or less falls back to the default, e.g. ttl 0 with cfTTL 60
            // yields 60.
            if(ttl <= 0)    ttl = cfTTL;

            refObj.setData(recipientNum, callback, content);
            if(callbackManager.getUseMttCallback())
            {
                refObj.setData(recipientNum, callback, content);

                // With the MTT callback on, number, callback and content are taken back from
                // refObj after the transform; a false result throws SysException with code E918
                // for this row.
                boolean callRet = mttCallback.doSmtTransform(refObj);
                if(!callRet)    throw new SysException("E918", (new StringBuilder("mt data transform fail: ")).append(clientMsgKey).toString());
                recipientNum     = refObj.getRecipientNum();
                callback         = refObj.getCallback();
                content         = refObj.getContent();
            }

            blockFacade.setServiceType(serviceType);
            // Ban, duplicate and runtime checks all run before any packet is built, so a row that
            // fails them is never queued.
            blockFacade.checkSpamSmt(recipientNum, callback, content,  sendYn);

            // 중복 체크
            if(dupChecker.checkDo())        dupChecker.checkDupMsg(recipientNum, content);

            if( cfRuntimeCheck  && !isWorkingTime )
                throw new SysException("E919", (new StringBuilder("BLOCK RUNTIME CK=")).append(clientMsgKey).toString());

            pMtSmsReq = new IBPduMtSmsReq();
            pRecipientInfo = new IBPduRecipientInfo(pduCharset);

            // 해당 레코드를 PDU로 조립
            pRecipientInfo.makePacket(rset, refObj, cfDbEncodingYn, true);
            pMtSmsReq.addRecipient(pRecipientInfo);

            // EMMA 태그 기록
            pMtSmsReq.setEmmaTag(StringUtil.fillChar(dbIndex, 4, 2, '0'));

            pMtSmsReq.makePacket(rset, refObj, cfDbEncodingYn, ttl, pduCharset);

            // The master row is set to status "2" before the packet is queued; if that update
            // gives up, the method returns 0 and nothing is queued for the row.
            boolean updateRet = updateSmt(cstmtUp, "M", clientMsgKey, 0, "2", "");


            if(!updateRet)
            {
                return 0;
            }

            // The packet is encoded with the controller's crypto method and queued before the
            // commit that follows.
            byte[] buf = pMtSmsReq.encodePacket(AtaController.auCryptoMethod);
            queue.putToTail(buf, buf.length);
            logger.info("SMT QUE: {}/0/{}/{}/{}", clientMsgKey, hidePersonalInfoWithStar(recipientNum), hidePersonalInfo(callback), dateClientReq); // clientMsgKey, seq, receiver, callback, date
            conn.commit();

            // The recent-message record and tpsController.execute run only for rows that reached
            // the queue and were committed.
            if(dupChecker.checkDo())        dupChecker.putRecentMsg(recipientNum, content);
            
            if(tpsController.useTps()) tpsController.execute();

            try
            {
                // Callback errors are logged and swallowed, so they cannot undo a row that is
                // already queued and committed.
                if(callbackManager.getUseSmtCallback())    smtCallback.doAfterEnque(dbIndex, clientMsgKey, 0, serviceType, recipientNum, callback, content);
            }
            catch(Exception e)
            {
                logger.error("Exception occurred when processing SMSMT tran callback doAfterEnque()", e);
            }
        }
        catch(IBException e)
        {
            // A row that failed with an IBException is marked status "3" with that exception's
            // code and committed; the method still returns 1 for it.
            logger.error("IBException occurred when enqueing SMSMT TRAN, {} ", e.getMessage());

            try
            {
                updateSmt(cstmtUp, "M", clientMsgKey, 0, "3", e.getCode());

                conn.commit();
            }
            catch(Exception se)
            {
                try { conn.rollback(); } catch(Exception e1) { }
            }
        }
        catch(SQLException e)
        {
            try { conn.rollback(); } catch(Exception e1) { }
            // SQL errors roll back and propagate, which ends the caller's row loop.
            if(e.getSQLState().equals("HY010")) throw new DBException(e.getMessage(), e);
            else throw new SysException(e);
        }
        catch(Exception e)
        {
            try { conn.rollback(); } catch(Exception e1) { }
            throw new IBException(e);
        }

        // 큐 적재 성공, 실패 처리 모두 1건으로 집계
        enqueCnt++;
        // The result is therefore 0 or 1.
        return enqueCnt;
    }


    /**
     * 대기 대상의 SMT CLIENT를 읽어서 전송용 큐(송신 큐)에 넣는다.
     * SMT_CLIENT SELECT
     *@param queue 전송용 큐(송신 큐)
     *@param rsMaster SMT_MASTER 결과
     *@return 처리한 SMT CLIENT 갯수
     *@throws IBException
     */
    private int selectSmtClient(IBFlexNIOQue queue, ResultSet rsMaster, String serviceType)
    throws IBException
    {
        // Per master row: transform and build the packet header once, then read recipients in
        // passes from the client procedure, queueing one grouped packet per pass that had any
        // success, until a pass returns no rows.
        CallableStatement cstmt = null;
        CallableStatement cstmtUp = null;
        ResultSet rsDetail = null;
        IBPduMtSmsReq pMtSmsReq = null;
        IBPduRecipientInfo pRecipientInfo = null;
        int cntEnque = 0;
        int cntSuccess = 0;
        int cntFail = 0;
        int mtSeq = 0;
        String recipientNum = null;
        String clientMsgKey = null;
        String callback = null;
        String sendYn = null;
        String content = null;
        String pduCharset = null;
        Timestamp dateClientReq = null;
        int ttl = 0;
        // changeWords holds the five per-recipient substitution values and is rebuilt for every
        // detail row.
        List<String> changeWords = new ArrayList<>();


        if(!isConnected()) throw new DBException("DB connection is not available.");

        try
        {
            // autocommit false 설정
            conn.setAutoCommit(false);

            // A separate update statement is prepared here instead of the caller's, and it is
            // closed in the finally block.
            String sqlUpdate = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpSmtUpdate).append("(?, ?, ?, ?, ?, ?, ?) } ").toString();

            cstmtUp = conn.prepareCall(sqlUpdate);

            // callback, content는 master에서 가져옴
            callback        = StringUtil.nvl(rsMaster.getString("callback"));
            content            = StringUtil.nvlNoTrim(rsMaster.getString("content"));
            dateClientReq     = rsMaster.getTimestamp("date_client_req");
            clientMsgKey    = rsMaster.getString("mt_pr");

            pduCharset        = pickEncoding(rsMaster.getString("charset"));

            ttl                = rsMaster.getInt("ttl");
            if(ttl <= 0)    ttl = cfTTL;

            refObj.setData(recipientNum, callback, content);
            if(callbackManager.getUseMttCallback())
            {
                // At master level only callback and content are transformed; recipient numbers are
                // transformed per detail row below.
                refObj.setData(null, callback, content);

                boolean callRet = mttCallback.doSmtTransform(refObj);
                if(!callRet)
                {
                    // The master is marked "3" with E918 and committed before the throw, so that
                    // status survives the rollback in the outer catch.
                    updateSmt(cstmtUp, "M", clientMsgKey, 0, "3", "E918");
                    conn.commit();
                    throw new SysException("E918", (new StringBuilder("mt data transform fail: ")).append(clientMsgKey).toString());
                }
                callback         = refObj.getCallback();
                content         = refObj.getContent();
            }

            try
            {
                pMtSmsReq = new IBPduMtSmsReq();

                clientMsgKey = rsMaster.getString("mt_pr");

                // EMMA 태그 기록
                pMtSmsReq.setEmmaTag(StringUtil.fillChar(dbIndex, 4, 2, '0'));
                // The header is built once from the master row; each pass only clears and re-adds
                // recipients.
                pMtSmsReq.makePacket(rsMaster, refObj, cfDbEncodingYn, ttl, pduCharset);
            }
            catch(IBException e)
            {
                logger.error("IBException occurred when enqueing SMSMT CLIENT.", e);
                // A header build failure is likewise committed as status "3" with the exception's
                // code before being rethrown.
                updateSmt(cstmtUp, "M", clientMsgKey, 0, "3", e.getCode());
                conn.commit();
                throw e;
            }

            // Three inputs: mt_pr as an int, service type and the ban-check flag.
            String sqlSelect = new StringBuilder(" { call ").append(cfDbSpPrefix).append(cfSpSmtClientSelect).append("(?, ?, ?) } ").toString();
            cstmt = conn.prepareCall(sqlSelect);


            // 더 이상 처리할 client가 없을 때까지 반복
            while(ATA.isShutdown == false)
            {
                // Per-pass counters reset here, while cntEnque keeps the running total across
                // passes.
                cntSuccess = 0;
                cntFail = 0;
                // clearRecipient drops the previous pass's recipients so each packet carries only
                // its own pass.
                pMtSmsReq.clearRecipient();
                conn.setAutoCommit(false);

                if(rsDetail != null)
                {
                    try { rsDetail.close(); rsDetail = null; } catch(Exception e) { }
                }
                // client 레코드를 읽기 위해 프로시져를 실행
                cstmt.clearParameters();

                // mt_pr is read as an int from the master row here, while the update calls parse
                // the string form.
                cstmt.setInt(1, rsMaster.getInt("mt_pr"));    // IN mt_pr
                cstmt.setString(2, serviceType);    // IN service_type
                cstmt.setString(3, cfDbBanCheck); // IN check banlist

                if(cfDbQueryTimeoutCheck.equals("Y"))    cstmt.setQueryTimeout(cfDbQueryTimeout);

                rsDetail = cstmt.executeQuery();

                // Successes, IBException failures with their codes kept in a parallel list, and
                // all other failures, which are later reported as E999.
                ArrayList<Integer> mtSeqListSucc = new ArrayList<>();
                ArrayList<Integer> mtSeqListSendFail = new ArrayList<>();
                ArrayList<String> mtSeqListSendFailCode = new ArrayList<>();
                ArrayList<Integer> mtSeqListETCFail = new ArrayList<>();

                while(rsDetail.next() && ATA.isShutdown == false)
                {
                    recipientNum    = StringUtil.nvl(rsDetail.getString("recipient_num")); // 수신번호
                    sendYn            = rsDetail.getString("send_yn"); // 차단여부
                    mtSeq             = rsDetail.getInt("mt_seq");
                    changeWords.clear();

                    try
                    {
                        // 수신번호별 치환문자 (change_word1 ~ change_word5)
                        int cntNull = 0;
                        // Reads columns change_word1 to change_word5 by name.
                        for(int i = 1; i < 6; i++)
                        {
                            String strChangeWordOrg = rsDetail.getString(new StringBuilder("change_word").append(Integer.toString(i)).toString());

                            if(strChangeWordOrg == null)
                            {
                                cntNull++;
                            }

                            String strChangeWord = StringUtil.nvl(strChangeWordOrg);

                            if(strChangeWord.equals(""))
                            {
                                // 빈 치환문자는 ' '(공백)으로 대체
                                strChangeWord = " ";
                            }
                            else
                            {
                                // A value found in limittedChangeWords fails this recipient with
                                // E922, naming the column index.
                                if ( limittedChangeWords.contains(strChangeWord) )
                                {
                                    throw new SysException("E922", (new StringBuilder("Insert reserved word of ChangeWord")).append(Integer.toString(i)).append(" CK=").append(clientMsgKey).append(", seq=").append(mtSeq).toString());
                                }
                            }

                            changeWords.add(strChangeWord);
                        }

                        // 치환문자가 모두 null이면 치환문자 없음으로 처리
                        if(cntNull == 5)    changeWords.clear();

                        // Example: change_word1 "A1" and the other four null give cntNull 4 and
                        // the list ["A1", " ", " ", " ", " "]; all five null empties the list; an
                        // empty string is not null, so it still becomes " ".
                        refObj.setData(recipientNum, callback, content, changeWords);
                        if(callbackManager.getUseMttCallback())
                        {
                            // 수신번호와 치환문자만 변환함
                            refObj.setData(recipientNum, null, null, changeWords);

                            // A false result fails only this recipient with E918; the pass goes on
                            // with the next row.
                            boolean callRet = mttCallback.doSmtTransform(refObj);
                            if(!callRet)    throw new SysException("E918", (new StringBuilder("broad mt data transform fail: ")).append(clientMsgKey).append("/").append(mtSeq).toString());
                            recipientNum     = refObj.getRecipientNum();
                            changeWords     = refObj.getChangeWords();
                        }

                        blockFacade.setServiceType(serviceType);
                        blockFacade.checkSpamSmt(recipientNum, callback, content, sendYn);

                        // 중복 체크
                        if(dupChecker.checkDo())        dupChecker.checkDupMsg(recipientNum, content);

                        // Outside working time each recipient fails with E919 and lands in the
                        // send-fail list.
                        if( cfRuntimeCheck && !isWorkingTime )
                            throw new SysException("E919", "BLOCK RUNTIME CK=" + clientMsgKey + ", seq=" + mtSeq);

                        pRecipientInfo = new IBPduRecipientInfo(pduCharset);
                        pRecipientInfo.makePacket(rsDetail, refObj, cfDbEncodingYn, false, changeWords);
                        pMtSmsReq.addRecipient(pRecipientInfo);
                        // The seq counts as a success once it is in the packet; the packet itself
                        // is queued after the loop.
                        mtSeqListSucc.add(mtSeq);
                        logger.info("SMT QUE: {}/{}/{}/{}/{}", clientMsgKey, mtSeq, hidePersonalInfoWithStar(recipientNum), hidePersonalInfo(callback), dateClientReq); // clientMsgKey, seq, receiver, callback, date

                        if(dupChecker.checkDo())    // 중복체크용 최근 메시지 등록
                            dupChecker.putRecentMsg(recipientNum, content);
                        
                        if(tpsController.useTps()) tpsController.execute();

                        try
                        {
                            // mt_seq is read again from the current row here, giving the same
                            // value as mtSeq.
                            if(callbackManager.getUseSmtCallback())    smtCallback.doAfterEnque(dbIndex, clientMsgKey, rsDetail.getInt("mt_seq"), serviceType, recipientNum, callback, content);
                        }
                        catch(Exception e)
                        {
                            logger.error("Exception occurred when processing SMSMT client callback doAfterEnque()", e);
                        }

                        cntSuccess++;
                    }
                    catch(IBException e)
                    {
                        logger.error("IBException occurred when enqueing SMSMT CLIENT, {}", e.getMessage());

                        // Seq and code are added together so that index i in both lists refers to
                        // the same recipient, as the per-code updateSmtList requires.
                        mtSeqListSendFail.add(mtSeq);
                        mtSeqListSendFailCode.add(e.getCode());

                        cntFail++;
                    }
                    catch(Exception e)
                    {
                        logger.error("Exception occurred when enqueing SMSMT CLIENT", e);
                        // Non-IB failures keep no code; the whole list is updated with E999 below.
                        mtSeqListETCFail.add(mtSeq);
                        cntFail++;
                    }
                }

                // 처리 결과를 목록 단위로 갱신
                updateSmtList(cstmtUp, "D", clientMsgKey, mtSeqListSucc, "2","");
                // Return values are not checked, so a batch that gave up does not stop the pass.
                updateSmtList(cstmtUp, "D", clientMsgKey, mtSeqListSendFail, "3", mtSeqListSendFailCode);
                updateSmtList(cstmtUp, "D", clientMsgKey, mtSeqListETCFail, "3", "E999");

                // A pass with successes queues one packet and commits the detail updates; a pass
                // with only failures commits nothing here, leaving them to the master commit; a
                // pass with no rows ends the loop. Example: 3 ok and 1 failed recipient, then an
                // empty pass, give cntEnque 4.
                if(cntSuccess > 0)
                {
                    byte[] buf = pMtSmsReq.encodePacket(AtaController.auCryptoMethod);
                    queue.putToTail(buf, buf.length);
                    logger.info("SMT QUE[GROUP]: {}/{}", cntSuccess, clientMsgKey);
                    conn.commit();
                }
                else
                {
                    if(cntFail < 1)    // 처리할 client가 더 없으면 종료
                    {
                        break;
                    }
                }

                cntEnque += (cntSuccess + cntFail);
            }

            // Zero means the first pass already returned no recipients.
            if(cntEnque == 0)
            {
                logger.info("SMT[GROUP]: {} / client is empty.", clientMsgKey);
            }

            // master 레코드 상태 갱신
            if(ATA.isShutdown == false)
            {
                // The master is marked "2" only when not shutting down; after a shutdown it is
                // left without this update and commit.
                updateSmt(cstmtUp, "M", clientMsgKey, 0, "2", "");

                conn.commit();
            }
        }
        catch ( IBException e )
        {
            // The rollback undoes only uncommitted detail updates; passes already committed stay
            // in place.
            try { conn.rollback(); } catch(Exception e1) { }
            throw e;
        }
        catch( SQLException e )
        {
            try { conn.rollback(); } catch(Exception e1) { }
            // Same HY010 mapping as selectSmtTable, after the rollback.
            if(e.getSQLState().equals("HY010")) throw new DBException(e.getMessage(), e);
            else throw new SysException(e);
        }
        catch(Exception e)
        {
            try { conn.rollback(); } catch(Exception e1) { }
            throw new IBException(e);
        }
        finally
        {
            try { rsDetail.close(); } catch (Exception e) { }
            try { cstmt.close(); } catch (Exception e) { }
            try { cstmtUp.close(); } catch (Exception e) { }
        }

        // Counts queued and failed recipients over all passes, not packets.
        return cntEnque;
    }
}
