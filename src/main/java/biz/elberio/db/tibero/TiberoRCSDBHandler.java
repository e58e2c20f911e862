/*
 * Implements the RCS message handler's database calls by building anonymous blocks of the form "
 * begin prefix+package.procedure(...); end; " and running them through CallableStatement on the
 * inherited connection conn. The setup methods run a configured create or privilege-check
 * procedure and return true; when that procedure name is unset they make no call. selectBanList
 * loads block rules into the shared IBBlockDB. selectMmtTable pulls pending rows through a cursor
 * procedure and hands each row to selectMmtTran, which builds and converts a Message and passes
 * it, with a prepared update statement, to the inherited status-update and enqueue logic.
 * selectFileTable reads the attachment rows for one file group key.
 */
package biz.elberio.db.tibero;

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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TiberoRCSDBHandler extends MMTRCSDBHandler{
    
    
    /**
     * Constructor()
     *
     */
    public TiberoRCSDBHandler() {
        super();
    }

    /**
     * Constructor(int dbIndex)
     *
     *@param dbIndex - dbIndex
     */
    public TiberoRCSDBHandler(int dbIndex) {
        super(dbIndex);
    }
    
    /**
     * Method : void init()
     *
     * @throws IBException
     */
    @Override
    public void init() throws IBException{
        super.init();
    }

    /**
     * Method: DB Privileges Test
     *
     * @return
     * @throws IBException
     */
    @Override
    public boolean testDBPrivileges() throws IBException {
        // Runs only when a privilege-check procedure name is configured; a null or empty name
        // skips the call and still reports success, as does a successful run. Any failure rolls
        // back and is rethrown, SQLException wrapped as SysException and anything else as
        // IBException.
        if (cfSpCommonCheckPriv != null && cfSpCommonCheckPriv.length() > 0) {

            CallableStatement cstmt = null;
            String strQuery = new StringBuilder()
            .append(" begin ")
            .append(cfDbSpPrefix).append(cfPkgCom).append(".").append(cfSpCommonCheckPriv).append("; \n ")
            .append(" end; \n ")
            .toString();

            if (!isConnected()) {
                throw new DBException("DB Connection is not available.");
            }

            try {
                // Auto-commit is turned off so the procedure's work is committed explicitly below
                // or rolled back on failure; nothing here turns auto-commit back on, so the
                // connection stays in manual-commit mode afterwards.
                conn.setAutoCommit(false);

                cstmt = conn.prepareCall(strQuery);
                cstmt.executeUpdate();

                conn.commit();
            } catch(SQLException e){
                try {
                    conn.rollback();
                } catch (Exception e1) {}
                throw new SysException(e);
            } catch(Exception e) {
                try {
                    conn.rollback();
                } catch (Exception e1) {}
                throw new IBException(e);
            } finally {
                try { cstmt.close(); } catch (Exception e) {}
            }
            return true;
        }
        return true;    
    }

    /**
     * Method  : Create commonTable
     *
     * @throws IBException
     */
    @Override
    public boolean createCommonTable() throws IBException{
        // Same pattern as testDBPrivileges, using the common-table create procedure: no call and
        // true when the name is unset, commit on success, rollback and rethrow on failure.
        if(cfSpCommonCreate!=null&&cfSpCommonCreate.length()>0){
            CallableStatement cstmt = null;
            String strQuery = new StringBuilder()
            .append(" begin ")
            .append(cfDbSpPrefix).append(cfPkgCom).append(".").append(cfSpCommonCreate).append("; \n ")
            .append(" end; \n ")
            .toString();

            if(!isConnected()){
                throw new DBException("DB Connection is not available.");
            }

            try{
                conn.setAutoCommit(false);

                cstmt = conn.prepareCall(strQuery);
                cstmt.executeUpdate();

                conn.commit();
            }catch(SQLException e){
                try{
                    conn.rollback();
                }catch(Exception e1){}
                throw new SysException(e);
            }catch(Exception e){
                try{
                    conn.rollback();
                }catch(Exception e1){}
                throw new IBException(e);
            }finally{
                try{cstmt.close();}catch(Exception e){}
            }
            return true;
        }
        return true;
    }

    /**
     * Method  : Create mmtTable
     *
     * @throws IBException
     */
    @Override
    public boolean createMmtTable() throws IBException{
        // Calls the RCS create procedure from the mmt package rather than the common package;
        // otherwise this works the same as createCommonTable.
        if(cfSpRCSCreate!=null&&cfSpRCSCreate.length()>0){
            CallableStatement cstmt = null;
            String strQuery = new StringBuilder()
            .append(" begin ")
            .append(cfDbSpPrefix).append(cfPkgMmt).append(".").append(cfSpRCSCreate).append("; \n ")
            .append(" end; \n ")
            .toString();

            if(!isConnected()){
                throw new DBException("DB Connection is not available.");
            }

            try{
                conn.setAutoCommit(false);

                cstmt = conn.prepareCall(strQuery);
                cstmt.executeUpdate();

                conn.commit();
            }catch(SQLException e){
                try{
                    conn.rollback();
                }catch(Exception e1){}
                throw new SysException(e);
            }catch(Exception e){
                try{
                    conn.rollback();
                }catch(Exception e1){}
                throw new IBException(e);
            }finally{
                try{cstmt.close();}catch(Exception e){}
            }
            return true;
        }
        return true;
    }

    /**
     * Loads ban rules by calling the ban-list procedure twice: first with category "2", filling
     * the MMT block lists, then with "3", filling the LMS block lists. Returns the number of rows
     * read across both calls, or 0 when the procedure name is unset; for example, 4 rows in the
     * first cursor and 2 in the second return 6.
     */
    @Override
    public int selectBanList() throws IBException{
        if(this.cfSpCommonBanlist!=null&&this.cfSpCommonBanlist.length()>0){
            CallableStatement cstmt = null;
            ResultSet rs = null;
            int count = 0;
            String banType=null;
            String content=null;
            String send_yn = null;

            if(!isConnected()){
                throw new DBException("DB Connection is not available.");
            }

            String strQuery = new StringBuilder()
            .append(" begin ")
            .append(cfDbSpPrefix).append(cfPkgCom).append(".")
            .append(cfSpCommonBanlist)
            .append("(?, ?); \n ")
            .append(" end; \n ")
            .toString();

            try {
                cstmt = conn.prepareCall(strQuery);
                // cursor out parameter
                cstmt.registerOutParameter(1, -17);
                cstmt.setString(2, "2");
                cstmt.execute();

                // The cursor comes back as out parameter 1 and is read with getObject; a null
                // cursor skips the loop.
                rs = (ResultSet) cstmt.getObject(1);

                IBBlockDB blockDB = IBBlockDBFactory.getInstance();
                if(rs!=null){
                    while(rs.next()){
                        banType = rs.getString("ban_type");
                        content = rs.getString("content");
                        send_yn = rs.getString("send_yn");
                        // Type C rows go to the callback block list and type T rows to the
                        // message-content block list, each with its send_yn flag; R rows and any
                        // other type are counted but not added anywhere.
                        if(banType.equals("R")){
                        }else if(banType.equals("C")){
                            blockDB.addMmtCbBlock(content, send_yn);
                        }else if(banType.equals("T")){
                            blockDB.addMmtMsgBlock(content, send_yn);
                        }
                        count++;
                    }
                    rs.close();
                }

                // Parameters are cleared and the out parameter registered again so the same
                // statement can run a second time for the next category.
                cstmt.clearParameters();
                cstmt.registerOutParameter(1, -17);
                cstmt.setString(2, "3");
                cstmt.execute();
                rs = (ResultSet) cstmt.getObject(1);

                if(rs!=null){
                    while(rs.next()){
                        banType = rs.getString("ban_type");
                        content = rs.getString("content");
                        send_yn = rs.getString("send_yn");
                        if(banType.equals("R")){
                        }else if(banType.equals("C")){
                            blockDB.addLmsCbBlock(content, send_yn);
                        }else if(banType.equals("T")){
                            blockDB.addLmsMsgBlock(content, send_yn);
                        }
                        count++;
                    }
                    rs.close();
                }
            }catch(SQLException e){
                // Only SQLException is caught and wrapped here; other exceptions, such as those
                // from the block lists, propagate unchanged, and no commit or rollback is issued.
                throw new SysException(e);
            }finally{
                try{rs.close();}catch(Exception e){}
                try{cstmt.close();}catch(Exception e){}
            }

            return count;
        }
        return 0;
    }

    /**
     * Method : select db information
     *
     * @return
     */
    @Override
    public boolean selectDbInfo() throws IBException {
        // Performs no query and always reports success.
        return true;
    }
    
    /**
     * Method : update row(가변언어처리 미지원)
     *
     * @param cstmt
     * @param tableDivi
     * @param mtPr
     * @param mtSeq
     * @param msgStatus
     * @param reportCode
     * @return
     * @throws SQLException
     */
    @Override
    protected boolean updateMmt(CallableStatement cstmt, String tableDivi,
            String mtPr, int mtSeq, String msgStatus, String reportCode) throws SQLException {
        // Binds the seven positional parameters of the update procedure prepared in
        // selectMmtTable: table division, the flag "N" (updateMmtAll passes "Y" in the same slot),
        // message key, sequence, status, report code and an empty service id. Returns true
        // whenever executeUpdate does not throw, regardless of rows affected.
        cstmt.setString(1, tableDivi);
        cstmt.setString(2, "N");
        cstmt.setString(3, mtPr);
        cstmt.setInt(4, mtSeq);
        cstmt.setString(5, msgStatus);
        cstmt.setString(6, reportCode);
        cstmt.setString(7, "");  // service id 가 없음
        
        
        cstmt.executeUpdate();
        return true;
    }

    /**
     * Method : update row(가변언어처리 지원)
     *
     * @param cstmt
     * @param tableDivi
     * @param mtPr
     * @param mtSeq
     * @param msgStatus
     * @param reportCode
     * @return
     * @throws SQLException
     */
    @Override
    protected boolean updateMmtAll(CallableStatement cstmt, String tableDivi,
            String mtPr, int mtSeq, String msgStatus, String reportCode) throws SQLException {
        
        cstmt.setString(1, tableDivi);
        cstmt.setString(2, "Y");
        cstmt.setString(3, mtPr);
        cstmt.setInt(4, mtSeq);
        cstmt.setString(5, msgStatus);
        cstmt.setString(6, reportCode);
        cstmt.setString(7, "");  // service id 가 없음
        
        cstmt.executeUpdate();
        return true;
    }

    /**
     * Method : mmt select
     *
     * @param queue
     * @param priority
     * @param ataId
     *
     * @return
     * @throws IBException
     */
    @Override
    public int selectMmtTable(IBFlexNIOQue queue, String priority, String ataId
        ) throws IBException{
        
        CallableStatement cstmt = null;
        CallableStatement cstmtUp = null;
       
        ResultSet rset = null;
        
        int enqueCnt = 0;
       
        if (!isConnected()) {
            throw new DBException("DB connection is not available.");
        }
        
        // When runtime checking is on, checkRuntime refreshes isWorkingTime. Outside working time
        // the method returns 0 without querying, unless cfOvertimeFail is set, in which case rows
        // are still selected.
        if (this.cfRuntimeCheck) {
            checkRuntime();
            if (!isWorkingTime && !this.cfOvertimeFail) {
                return 0;
            }
        }

        // The TPS controller's own runtime check runs only when TPS control is enabled.
        if (this.tpsController.useTps()) {
            tpsController.checkRuntime();
        }
        
        try {
            conn.setAutoCommit(false);            
            
            String strQuery = "";
            
            strQuery = new StringBuilder()
                    .append(" begin ")
                    .append(cfDbSpPrefix).append(cfPkgMmt).append(".").append(this.cfSpRCSTranSelect)
                    .append("(?, ?, ?, ?, ?); \n ") // 입력파라미터 (out_cursor, i_priority, i_ttl, i_ataId, i_banCheck)    
                    .append(" end; \n ")
                    .toString();
            
            // Parameter 1 is registered as the output cursor; the four inputs that follow are
            // priority, the configured TTL, the gateway id and the ban-check setting.
            cstmt = conn.prepareCall(strQuery);
            cstmt.registerOutParameter(1, -17);
            cstmt.setString(2, priority); // 프로시저 명시적 입력파라미터 (priority)
            cstmt.setInt(3, this.cfTTL); // 프로시저 명시적 입력파라미터 (strTTL)
            cstmt.setString(4, ataId); // 프로시저 명시적 입력파라미터 (gateway name)
            cstmt.setString(5, this.cfDbBanCheck);
            cstmt.execute();

            rset = (ResultSet) cstmt.getObject(1);
            
            String sqlUpdate = new StringBuilder()
            .append("begin ")
            .append(cfDbSpPrefix).append(cfPkgMmt).append(".").append(this.cfSpRCSTranUpdate)
            .append("(?, ?, ?, ?, ?, ?, ?); \n ")
            .append(" end; \n ")
            .toString();
            
            // The update statement is prepared once and reused for every row in the loop, so each
            // row's status update runs in the same uncommitted transaction as the select.
            cstmtUp = conn.prepareCall(sqlUpdate);

            // Stops early when the global shutdown flag is raised; the rows already handled are
            // committed together by the single commit after the loop.
            while (rset.next() && !ATA.isShutdown) {
                
                // 한 행씩 처리
                enqueCnt += selectMmtTran(queue, rset, cstmtUp);

            }
            conn.commit();
        } catch(IBException e) {
            // Rollback is attempted only when ataId is non-null and non-empty; with no gateway id
            // the exception is rethrown without a rollback. IBException is rethrown as is,
            // SQLException is wrapped in SysException and other exceptions in IBException.
            if(ataId!=null && !ataId.equals("")){
                try{conn.rollback();
                }catch(Exception e1){}
            }
            throw e;
        }  catch(SQLException e) {
            if(ataId!=null && !ataId.equals("")){
                try{conn.rollback();
                }catch(Exception e1){}
            }
            throw new SysException(e);
        } catch(Exception e) {
            if(ataId!=null && !ataId.equals("")){
                try{conn.rollback();
                }catch(Exception e1){}
            }
            throw new IBException(e);
        } finally {
            // Each close has its own guard, so a null or failing resource does not stop the others
            // from being closed.
            try{rset.close();}catch(Exception e){}
            try{cstmt.close();}catch(Exception e){}
            try{cstmtUp.close();}catch(Exception e){}
        }

        return enqueCnt;
    }
    
    /**
     * Method : select buffer and write into transaction queue<br>
     *
     * @param queue
     * @param rset
     * @param cstmtUp
     *
     * @return
     */
    public int selectMmtTran(IBFlexNIOQue queue, ResultSet rset, CallableStatement cstmtUp) throws IBException {
         
        // Handles one cursor row and returns 1 whether the row was enqueued or failed with an
        // IBException, so the caller's count covers every row consumed. A SQLException or any
        // other exception rolls back the connection and aborts the whole batch.
        IBPduMtMmsReq pMtMmsReq = null; 
        int enqueCnt = 0;
        
        Message message = null;
        String clientMsgKey = null;
        
        try {
            
            conn.setAutoCommit(false);
            
            // The row's mt_pr value is captured first so that handleIBException can identify the
            // row even if building the Message fails.
            clientMsgKey = rset.getString("mt_pr");
            message = getDefaultMessage(rset);
            
            message = MessageDecoratorRCS.getMessage(message, this);
                           
            //차단번호인지 확인
            if(!message.isBroadcast()){
                // Ban checks run only for non-broadcast messages and use just the first recipient
                // number, or null when there is no recipient list.
                checkIfSendMessage(message.getServiceType(), message.getRecipientInfos()==null?null:message.getRecipientInfos().get(0).getRecipientNum(),  message.getCallback(), message.getContent(), message.getSendYn(), message.getClientMsgKey());
                
            }            
            
            // Validation, conversion with dbIndex and the response timeout, then the status update
            // and enqueue run in this order; an IBException from any step skips the remaining
            // steps and goes to handleIBException.
            this.validateMessage(message);
            /*IBPduMtMmsReq <- Message*/
            pMtMmsReq = MessageConverter.getInstance().getIBPduMtMmsReq(message, this.dbIndex, this.cfResponseTimeout);
            
            statusUpdateAndEnqueueMessage(message, pMtMmsReq, cstmtUp, queue); 
            
            //정상 처리 되었으므로 카운트 증가
            enqueCnt++;
            
        }catch(IBException e){
            handleIBException(e, cstmtUp, clientMsgKey, message);
            
            //DB 오류인 경우에도 카운트 증가
            enqueCnt++;
        }catch(SQLException e) {
            try{conn.rollback();
            }catch(Exception e1){}
            throw new SysException(e);
        } catch(Exception e){
            try{conn.rollback();
            }catch(Exception e1){}
            throw new IBException(e);
        }
        
        return enqueCnt;
    }

    /**
     * Method: select File table
     *
     * @param fileGroupKeyFromMmtTable
     *
     * @return
     */
    @Override
    public List<DataFromFileTable> selectFileTable(String fileGroupKeyFromMmtTable) throws IBException {
        ResultSet rsFromFileTable = null;
        CallableStatement cstmt = null;
        List<DataFromFileTable> dataListFromFileTable = null;

        if (!isConnected()) {
            throw new DBException("DB connection is not available.");
        }

        try {
            
            String sqlSelect = new StringBuilder()
            .append("begin ")
            .append(cfDbSpPrefix).append(cfPkgMmt).append(".")
            .append(this.cfSpRCSFileSelect)
            .append("(?, ?); \n ")
            .append("end; \n ")
            .toString();
            
            cstmt = conn.prepareCall(sqlSelect);
            cstmt.clearParameters();
            cstmt.registerOutParameter(1, -17);
            // The group key arrives as a string and is trimmed and parsed to int; a null or
            // non-numeric key fails here and surfaces as IBException after a rollback.
            cstmt.setInt(2, Integer.parseInt(fileGroupKeyFromMmtTable.trim()));
            cstmt.execute();

            rsFromFileTable = (ResultSet) cstmt.getObject(1);

            dataListFromFileTable = new ArrayList<DataFromFileTable>();

            // Reading stops when shutdown is flagged, so the returned list may hold only some of
            // the group's files; no commit is issued in this method.
            while (rsFromFileTable.next() && !ATA.isShutdown) {

                String attachFileSeq = rsFromFileTable.getString("attach_file_seq");
                String attachFilePath = rsFromFileTable.getString("attach_file_path");
                String attachFileUrl = rsFromFileTable.getString("attach_file_url");
                String attachFileDownloadKey = rsFromFileTable.getString("attach_file_download_key");
                int attachFileStatus = rsFromFileTable.getInt("attach_file_status");
                
                dataListFromFileTable.add(new DataFromFileTable(
                        fileGroupKeyFromMmtTable, attachFileSeq, attachFilePath, attachFileUrl, attachFileDownloadKey, attachFileStatus));
            }

        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception e1) {}
            throw new SysException(e);
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception e1) {}
            throw new IBException(e);
        } finally {
            try { rsFromFileTable.close(); } catch (Exception e) {}
            try { cstmt.close(); } catch (Exception e) {}
        }

        return dataListFromFileTable;
    }
    
}
