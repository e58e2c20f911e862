/*
 * Runs the report database's stored procedures on Sybase through JDBC callable statements,
 * building each call as " { call <prefix><procedure>(...) } " from the inherited prefix and
 * procedure-name settings. The creation methods build result and monthly log tables.
 * updateMtResult writes one delivery report and then fires the matching callback. moveMmtToLog
 * moves finished rows into log tables, failbackInsert records failback rows, and validationQuery
 * probes the connection. The methods share the inherited connection, configuration fields, logger
 * and callbacks. Most of them set autocommit off, execute, commit, roll back on failure and close
 * the statement in finally, so a shared connection is left with autocommit off afterwards.
 */
package biz.elberio.db.sybase;

import biz.elberio.db.RPTDBHandler;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;
import ib.pdu.emma.IBPduMtReportReq;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 *  <li>설  명 : Sybase RPTDBHandler 클래스</li>
 *
 */
public class SYBASERPTDBHandler extends RPTDBHandler {

    /**
     * Adds nothing beyond the superclass constructor; the inherited configuration fields read
     * below are not set here.
     */
    public SYBASERPTDBHandler() {
        super();
    }

    /**
     * @param dbIndex
     */
    public SYBASERPTDBHandler(int dbIndex) {
        // The index goes unchanged to the superclass; updateMtResult later passes an inherited
        // dbIndex field to every callback.
        super(dbIndex);
    }

    /**
     * Only delegates, so the inherited state that the stored-procedure calls below depend on is
     * whatever the superclass init prepares.
     */
    @Override
    public void init() throws IBException {
        super.init();
    }
    
    /**
     * <li>설    명: SMT_TRAN_RSLT Table을 생성한다.</li>
     *
     * @return
     * @throws IBException
     */
    @Override
    public boolean createSmtTable() throws IBException {
        // With prefix P and procedure name N the call text becomes " { call PN() } ", the JDBC
        // escape syntax for a stored procedure with no parameters.
        CallableStatement cstmt = null;
        String strQuery
        = new StringBuilder(" { call ")
                              .append(cfDbSpPrefix).append(cfSpSmtCreate)
                              .append("() } ").toString();
        
        // The check runs before the try block, so this DBException reaches the caller directly,
        // without wrapping and without a rollback attempt.
        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }
        
        try {
            // Autocommit is turned off so the procedure's work becomes permanent only at the
            // explicit commit, and the catch blocks can roll it back.
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            // The timeout is applied only when the flag equals exactly "Y"; the flag is
            // dereferenced, so it must not be null.
            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }
            cstmt.executeUpdate();
            conn.commit();
        } catch(SQLException e) {
            // SQL failures are wrapped as SysException and all other failures as IBException; a
            // failing rollback is swallowed so the original cause is the one that propagates.
            try { conn.rollback(); } catch(Exception se) {}
            throw new SysException(e);
        } catch(Exception e) {
            try { conn.rollback(); } catch(Exception se) {}
            throw  new IBException(e);
        } finally {
            // cstmt is still null if prepareCall threw; the exception that close then raises is
            // swallowed here.
            try { cstmt.close(); } catch (Exception se) {}
        }
        // Success is only ever reported as true, and every failure arrives as an exception, so
        // callers cannot get false.
        return true;
    }
    
    /**
     * <li>설    명: SMT_TRAN_RSLT_LOG Table을 생성한다.</li>
     *
     * @return
     * @throws IBException
     */
    @Override
    public boolean createSmtLogTable(String yearMonth) throws IBException {
        CallableStatement cstmt = null;
        
        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }
        
        String strQuery
        = new StringBuilder(" { call ")
                              .append(cfDbSpPrefix).append(cfSpSmtLogCreate)
                              .append("( ? ) } ").toString();        
        try {
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            // yearMonth is bound unchanged as the procedure's single string argument; its format
            // is settled between the caller and the procedure.
            cstmt.setString(1, yearMonth);
            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }
            cstmt.executeUpdate();
            conn.commit();
        } catch(SQLException e) {
            try { conn.rollback(); } catch(Exception se) {}
            throw new SysException(e);
        } catch(Exception e) {
            try { conn.rollback(); } catch(Exception se) {}
            throw  new IBException(e);
        } finally {
            try { cstmt.close(); } catch (Exception se) {}
        }
        return true;
    }

    /**
     * <li>설    명: MMT_TRAN_RSLT Table을 생성한다.</li>
     *
     * @return
     * @throws IBException
     */
    @Override
    public boolean createMmtTable() throws IBException {
        // Creating the MMT table is optional. A null or empty procedure name returns true at once,
        // before the connection check, so this succeeds even when disconnected.
        if (cfSpMmtCreate == null || cfSpMmtCreate.length() <= 0) {
            return true;
        }
        
        CallableStatement cstmt = null;
        String strQuery
        = new StringBuilder(" { call ")
                              .append(cfDbSpPrefix).append(cfSpMmtCreate)
                              .append("() } ").toString();
        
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
        } catch(SQLException e) {
            try { conn.rollback(); } catch(Exception se) {}
            throw new SysException(e);
        } catch(Exception e) {
            try { conn.rollback(); } catch(Exception se) {}
            throw  new IBException(e);
        } finally {
            try { cstmt.close(); } catch (Exception se) {}
        }
        return true;
    }
    
    /**
     * <li>설    명: MMT_TRAN_RSLT_LOG Table을 생성한다.</li>
     *
     * @return
     * @throws IBException
     */
    @Override
    public boolean createMmtLogTable(String yearMonth) throws IBException {
        CallableStatement cstmt = null;
        
        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }
        
        String strQuery
        = new StringBuilder(" { call ")
                              .append(cfDbSpPrefix).append(cfSpMmtLogCreate)
                              .append("( ? ) } ").toString();
        try {
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, yearMonth);
            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }
            cstmt.executeUpdate();
            conn.commit();
        } catch(SQLException e) {
            // Among the creation methods only this one logs the SQLException before wrapping it,
            // so the other creation failures show up only through the caller.
            logger.error("SQLException MmtLogCreate Error", e);
            try { conn.rollback(); } catch(Exception se) {}
            throw new SysException(e);
        } catch(Exception e) {
            try { conn.rollback(); } catch(Exception se) {}
            throw  new IBException(e);
        } finally {
            try { cstmt.close(); } catch (Exception se) {}
        }
        return true;
    }

    /**
     * Chooses one eight-argument result-update procedure from the report type and broadcast flag,
     * binds the report fields, commits, and then notifies the callback for that type. It returns
     * the driver's update count.
     */
    @Override
    public int updateMtResult(final IBPduMtReportReq pMtReportReq)
            throws DBException, SysException, IBException {
        CallableStatement cstmt = null;
        String strQuery = null;
        int updatedCount = 0;
        int reportType = 1001;
        char chBroadcastYn = 'N';
        String clientMsgKey = null;
        String recipientNum = null;
        String logHead = null;
        int recipientOrder = 0;

        try {
            // The check sits inside the try block, so the DBException handler below attempts a
            // rollback and then rethrows the same exception unchanged.
            if (conn == null || conn.isClosed()) {
                throw new DBException("DB Connection is not available.");
            }
            
            conn.setAutoCommit(false);
            // The measured time also covers building and preparing the statement, and it is only
            // logged when cfCheckTime is set.
            long beforeTime = System.currentTimeMillis();
            
            reportType = pMtReportReq.getReportType();
            // The key is later bound with Integer.parseInt, so it must be numeric text; anything
            // else fails there and surfaces as IBException after a rollback.
            clientMsgKey = StringUtil.nvl(pMtReportReq.getClientMsgKey().getString(true));
            recipientNum = StringUtil.nvl(pMtReportReq.getRecipientNum().getString(true));
            recipientOrder = pMtReportReq.getRecipientOrder();
            // A recipient order of 0 marks a single-recipient report. Any other value selects the
            // client or broadcast procedure; for example, order 3 with type 1001 calls
            // cfSpSmtClientRsltUpdate.
            chBroadcastYn = recipientOrder == 0 ? 'N' : 'Y';
            
            if (logger.isTraceEnabled()) {
                logger.trace("reportType: {}", reportType);
                logger.trace("ClientMsgKey: {}", clientMsgKey);
                // The recipient number is masked before it is logged, both here and in the info
                // line after the update.
                logger.trace("recipientNum: {}", hidePersonalInfoWithStar(recipientNum));
                logger.trace("recipientOrder: {}", recipientOrder);
                logger.trace("chBroadcastYn: {}", chBroadcastYn);
            }
             
            // Types 1001 and 1002 call the same SMT procedures and differ only in the log label.
            // Types 1003 and 1004 share the MMT procedures. Type 1006 ignores the broadcast flag.
            if (reportType == 1001) {
                // SMT Result Update 
                logHead = "SMT";
                if (chBroadcastYn == 'N') {
                    strQuery = new StringBuilder(" { call ")
                                          .append(cfDbSpPrefix).append(cfSpSmtTranRsltUpdate)
                                          .append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
                } else {
                    // SMT CLIENT Rslt Update
                    strQuery = new StringBuilder(" { call ")
                                          .append(cfDbSpPrefix).append(cfSpSmtClientRsltUpdate)
                                          .append("(?, ?, ?, ?, ?, ?, ?, ?) }").toString();
                }
            } else if (reportType == 1002) {
                // URL reports reuse the SMT procedure names, so changing cfSpSmtTranRsltUpdate or
                // cfSpSmtClientRsltUpdate affects both 1001 and 1002.
                logHead = "URL";
                if (chBroadcastYn == 'N') {
                    // URL Result Update
                    strQuery = new StringBuilder(" { call ")
                            .append(cfDbSpPrefix).append(cfSpSmtTranRsltUpdate)
                            .append("(?, ?, ?, ?, ?, ?, ?, ?) }").toString();
                } else {
                    // URL CLIENT Rslt Update
                    strQuery = new StringBuilder(" { call ")
                            .append(cfDbSpPrefix).append(cfSpSmtClientRsltUpdate)
                            .append("(?, ?, ?, ?, ?, ?, ?, ?) }").toString();
                }
            } else if ((reportType == 1003
                    || reportType == 1004)) {
                // MMT Result Update 
                logHead = "MMT";
                if (chBroadcastYn == 'N') {
                    strQuery = new StringBuilder(" { call ")
                                          .append(cfDbSpPrefix).append(cfSpMmtTranRsltUpdate)
                                          .append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
                } else {
                    // MMT CLIENT Rslt Update
                    strQuery = new StringBuilder(" { call ")
                                          .append(cfDbSpPrefix).append(cfSpMmtClientRsltUpdate)
                                          .append("(?, ?, ?, ?, ?, ?, ?, ?) }").toString();
                }
            } else if (reportType == 1005) {
                // HYBRID-MT = MT Master 타입의 다건
                logHead = "MMT (HYBRID-MT)";
                // The hybrid type has its own broadcast procedure instead of a client-result
                // procedure.
                if (chBroadcastYn == 'N') {
                    strQuery = new StringBuilder(" { call ")
                                          .append(cfDbSpPrefix).append(cfSpHybridMtTranRsltUpdate)
                                          .append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
                } else {
                    // HYBRID-MT Broadcast Client Rslt Update
                    strQuery = new StringBuilder(" { call ")
                                          .append(cfDbSpPrefix).append(cfSpHybridMtBroadcastRsltUpdate)
                                          .append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
                }
            } else if (reportType == 1006) { // RCS MT Result update
                // RCS has a single procedure, so its recipient order is still bound as argument 5
                // but does not change which procedure runs.
                logHead = "RCS";
                strQuery = new StringBuilder(" { call ")
                        .append(cfDbSpPrefix).append(cfSpRCSTranRsltUpdate)
                        .append("(?, ?, ?, ?, ?, ?, ?, ?) } ").toString();
            }
            
            // Every branch uses the same argument order: report code, an empty string, rsId,
            // numeric key, recipient order, carrier, result time and result count. All the
            // procedures must accept that order.
            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, pMtReportReq.getMtReportCodeIB());
            // The second argument is always bound as an empty string.
            cstmt.setString(2, "");
            cstmt.setString(3, pMtReportReq.getRsId());
            cstmt.setInt(4, Integer.parseInt(clientMsgKey));
            cstmt.setInt(5, pMtReportReq.getRecipientOrder());
            cstmt.setInt(6, pMtReportReq.getCarrier());
            // getDateRslt is passed to Timestamp(long), which reads it as milliseconds since the
            // epoch.
            cstmt.setTimestamp(7, new Timestamp(pMtReportReq.getDateRslt()));
            cstmt.setInt(8, pMtReportReq.getMtResCnt());
            
            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }
            
            // This count is the method's return value; zero means no row matched, which is not
            // treated as an error here.
            updatedCount = cstmt.executeUpdate();
            
            if (cfCheckTime) {
                long afterTime = System.currentTimeMillis();
                long secDiffTime = afterTime - beforeTime;
                logger.info(new StringBuilder("##### Rslt Update Time => ")
                        .append(secDiffTime).append("ms").toString());
            }
            
            // Logged as label, key, recipient order, masked number and updated row count.
            logger.info("{} RPT: {}/{}/{}/{}", logHead, clientMsgKey
                    , pMtReportReq.getRecipientOrder()
                    , hidePersonalInfoWithStar(recipientNum), updatedCount);
            
            // The commit comes before the callbacks, so a failing callback cannot undo a stored
            // result.
            conn.commit();
            
            // Callback failures are logged and swallowed. Types 1001 and 1002 share the SMT
            // callback, and type 1004 has no callback branch.
            try {
                if(reportType == 1001 || reportType == 1002) {
                    if(callbackManager.getUseSmtCallback()) {
                        smtCallback.doAfterDeque(dbIndex, clientMsgKey, recipientOrder, recipientNum, pMtReportReq.getMtReportCodeIB(), 
                                pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
                    }    
                } else if(reportType == 1003) {
                    if (callbackManager.getUseMmtCallback()) {
                        mmtCallback.doAfterDeque(dbIndex, clientMsgKey, recipientOrder, recipientNum, pMtReportReq.getMtReportCodeIB() , 
                                pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
                    }
                } else if(reportType == 1005) {
                    if (callbackManager.getUseHybridCallback()) {
                        hybridCallback.doAfterDeque(dbIndex, clientMsgKey, recipientOrder, recipientNum, pMtReportReq.getMtReportCodeIB(), 
                                pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
                    }
                } else if(reportType == 1006) {
                    if (callbackManager.getUseRCSCallback()) {
                        rcsCallback.doAfterDeque(dbIndex, clientMsgKey, recipientOrder, recipientNum, pMtReportReq.getMtReportCodeIB(), 
                                pMtReportReq.getCarrier(), pMtReportReq.getDateRslt());
                    }
                }
            } catch(Exception ce) {
                logger.error("Exception occurred when processing MTREPORT callback doAfterDeque()", ce);
            }
            
        } catch (DBException e) {
            // A connection-unavailable DBException is rethrown as is after the rollback attempt,
            // unlike other failures, which are wrapped.
            try { conn.rollback(); } catch(Exception se) {}
            throw e;
        } catch (SQLException e) {
            logger.error("SQLException RsltUpdate Error", e);
            try { conn.rollback(); } catch(Exception se) {}
            // SQLState HY010 and HYT00 become DBException, so callers see them like an unavailable
            // connection. Every other SQLState becomes SysException.
            if (e.getSQLState().equals("HY010")) {
                throw new DBException(e.getMessage(), e);
            }
            if (e.getSQLState().equals("HYT00")) {
                throw new DBException(e.getMessage(), e);
            }
            throw new SysException(e);
        } catch (Exception e) {
            try { conn.rollback(); } catch(Exception se) {}
            throw new IBException(e);
        } finally {
            try { cstmt.close(); } catch (Exception ex) {}
        }
        
        return updatedCount;
    }

    /**
     * Sybase has no SMT log move here; it always reports zero rows moved.
     */
    @Override
    public int moveSmtToLog() throws SysException {
        return 0;
    }

    /**
     * Runs up to five configured procedures in turn and adds their update counts together. A step
     * runs only when its procedure name is non-empty, and the hybrid steps also need the flag.
     */
    @Override
    public int moveMmtToLog(boolean cfUseHybridMTCollector) throws SysException {
        CallableStatement cstmt = null;
        String strQuery = null;
        int updatedCount = 0;
        
        try {
            if (conn == null || conn.isClosed()) {
                throw new DBException("DB Connection is not available.");
            }
             
            if (cfSpMmtTranLogMove != null && cfSpMmtTranLogMove.length() > 0) {
                // Autocommit is on, so each procedure commits by itself. If a later step fails,
                // the earlier moves stay in place and the rollback in the catch blocks cannot undo
                // them.
                conn.setAutoCommit(true);
                strQuery = new StringBuilder(" { call ")
                                      .append(cfDbSpPrefix).append(cfSpMmtTranLogMove)
                                      .append("(?) } ").toString();
                cstmt = conn.prepareCall(strQuery);
                // Each move procedure except the hybrid delete receives cfEmmaId as its only
                // argument.
                cstmt.setString(1, cfEmmaId);
                if (cfDbQueryTimeoutCheck.equals("Y")) {
                    cstmt.setQueryTimeout(cfDbQueryTimeout);
                }
                updatedCount += cstmt.executeUpdate();
                // The statement is closed after every step before cstmt is reused. The finally
                // block closes the last one again, which JDBC treats as a no-op on a closed
                // statement.
                cstmt.close();
                
                // The logged count is the running total so far, not this step's own rows.
                logger.debug("Done {} : cnt={}", cfSpMmtTranLogMove, updatedCount);
            }
             
            // The three hybrid steps run only when the caller asks for the hybrid collector, even
            // if their procedure names are configured.
            if (cfUseHybridMTCollector) {
                if (cfSpHybridMtTranLogMove != null && cfSpHybridMtTranLogMove.length() > 0) {
                    conn.setAutoCommit(true);
                    strQuery = new StringBuilder(" { call ")
                                          .append(cfDbSpPrefix).append(cfSpHybridMtTranLogMove)
                                          .append("(?) } ").toString();
                    cstmt = conn.prepareCall(strQuery);
                    cstmt.setString(1, cfEmmaId);
                    if (cfDbQueryTimeoutCheck.equals("Y")) {
                        cstmt.setQueryTimeout(cfDbQueryTimeout);
                    }
                    updatedCount += cstmt.executeUpdate();
                    cstmt.close();
                    
                    logger.debug("Done {} : cnt={}", cfSpHybridMtTranLogMove, updatedCount);
                }

                if (cfSpHybridMtBroadcastLogMove != null && cfSpHybridMtBroadcastLogMove.length() > 0) {
                    conn.setAutoCommit(true);
                    strQuery = new StringBuilder(" { call ")
                                          .append(cfDbSpPrefix).append(cfSpHybridMtBroadcastLogMove)
                                          .append("(?) } ").toString();
                    cstmt = conn.prepareCall(strQuery);
                    cstmt.setString(1, cfEmmaId);
                    if (cfDbQueryTimeoutCheck.equals("Y")) {
                        cstmt.setQueryTimeout(cfDbQueryTimeout);
                    }
                    updatedCount += cstmt.executeUpdate();
                    cstmt.close();
                    
                    logger.debug("Done {} : cnt={}", cfSpHybridMtBroadcastLogMove, updatedCount);
                }
                
                // The delete procedure takes no arguments, and the rows it deletes are added to
                // the same total as the moved rows.
                if (cfSpHybridMtTranRsltDelete != null && cfSpHybridMtTranRsltDelete.length() > 0) {
                    conn.setAutoCommit(true);
                    strQuery = new StringBuilder(" { call ")
                                          .append(cfDbSpPrefix).append(cfSpHybridMtTranRsltDelete)
                                          .append("() } ").toString();
                    cstmt = conn.prepareCall(strQuery);
                    if (cfDbQueryTimeoutCheck.equals("Y")) {
                        cstmt.setQueryTimeout(cfDbQueryTimeout);
                    }
                    updatedCount += cstmt.executeUpdate();
                    cstmt.close();
                    
                    logger.debug("Done {} : cnt={}", cfSpHybridMtTranRsltDelete, updatedCount);
                }
            }
            
            // The RCS move runs whether or not the hybrid flag is set, and unlike the other steps
            // it writes no debug line.
            if (cfSpRCSTranLogMove != null && cfSpRCSTranLogMove.length() > 0) {
                conn.setAutoCommit(true);
                strQuery = new StringBuilder(" { call ")
                                      .append(cfDbSpPrefix).append(cfSpRCSTranLogMove)
                                      .append("(?) } ").toString();
                cstmt = conn.prepareCall(strQuery);
                cstmt.setString(1, cfEmmaId);
                if (cfDbQueryTimeoutCheck.equals("Y")) {
                    cstmt.setQueryTimeout(cfDbQueryTimeout);
                }
                updatedCount += cstmt.executeUpdate();
                cstmt.close();
            }
        } catch (SQLException e) {
            // SQL failures are sorted by SQLState as in updateMtResult.
            logger.error("SQLException LogMove Error", e);
            try { conn.rollback(); } catch(Exception se) {}
            if (e.getSQLState().equals("HY010")) {
                throw new DBException(e.getMessage(), e);
            }
            if (e.getSQLState().equals("HYT00")) {
                throw new DBException(e.getMessage(), e);
            }
            throw new SysException(e);
        } catch (DBException e) {
            try { conn.rollback(); } catch(Exception se) {}
            throw e;
        } catch (Exception e) {
            try { conn.rollback(); } catch(Exception se) {}
            // Non-SQL failures here become SysException rather than the IBException the other
            // methods use.
            throw new SysException(e);
        } finally {
            try { cstmt.close(); } catch (Exception ex) {}
        }
            
        return updatedCount;
    }

    /**
     * Records one failback row through a three-argument procedure and returns the driver's insert
     * count.
     */
    @Override
    public int failbackInsert(IBPduMtReportReq pMtReportReq)
            throws DBException, SysException, IBException {
        CallableStatement cstmt = null;
        String strQuery = null;
        int insertCnt = 0;
        try {
            if (conn == null || conn.isClosed()) {
                throw new DBException("DB Connection is not available.");
            }

            // Hybrid reports (type 1005) return 0 without any database call, though only after the
            // connection check has passed.
            if (pMtReportReq.getReportType() == 1005) {
                return 0;
            }

            conn.setAutoCommit(false);
            
            // Type 1006 uses the RCS failback procedure, and every other non-hybrid type uses the
            // custom MMT failback procedure.
            if(pMtReportReq.getReportType() == 1006) { // RCS FB Insert
                strQuery = new StringBuilder(" { call ")
                        .append(cfDbSpPrefix).append(cfSpRCSFailbackInsert)
                        .append("(?, ?, ?) }").toString();
            } else {
                strQuery = new StringBuilder(" { call ")
                        .append(cfDbSpPrefix).append(cfSpMmtCustomFailbackInsert)
                        .append("(?, ?, ?) }").toString();
            }
            
            cstmt = conn.prepareCall(strQuery);
            
            String clientMsgKey = StringUtil.nvl(pMtReportReq.getClientMsgKey().getString(true));
            // The arguments are the numeric message key, the report code and the report type; a
            // non-numeric key fails here and ends as IBException.
            cstmt.setInt(1, Integer.parseInt(clientMsgKey));
            cstmt.setString(2, pMtReportReq.getMtReportCodeIB());
            cstmt.setInt(3, pMtReportReq.getReportType());

            if (cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(cfDbQueryTimeout);
            }

            insertCnt = cstmt.executeUpdate();
            
            // A report code of "1000" only skips the log line; the insert and the commit still
            // take place.
            if ("1000".equals(pMtReportReq.getMtReportCodeIB())) {
                // Ignore
            } else if(pMtReportReq.getReportType() == 1006) {
                logger.info("RCS FB: {}/{}/{}", clientMsgKey
                        , pMtReportReq.getMtReportCodeIB(), insertCnt);
            } else {
                logger.info("FB: {}/{}/{}", clientMsgKey
                        , pMtReportReq.getMtReportCodeIB(), insertCnt);
            }
                    
            // The commit comes after logging, so the count in the log line may belong to a
            // transaction that is later rolled back if the commit fails.
            conn.commit();
        } catch (DBException e) {
            try { conn.rollback(); } catch(Exception se) {}
            throw e;
        } catch (SQLException e) {
            logger.error("SQLException CustomFailbackInsert Error", e);
            try { conn.rollback(); } catch(Exception se) {}
            if (e.getSQLState().equals("HY010")) {
                throw new DBException(e.getMessage(), e);
            }
            if (e.getSQLState().equals("HYT00")) {
                throw new DBException(e.getMessage(), e);
            }
            throw new SysException(e);
        } catch (Exception e) {
            try { conn.rollback(); } catch(Exception se) {}
            throw new IBException(e);
        } finally {
            try { cstmt.close(); } catch (Exception ex) {}
        }
        
        return insertCnt;
    }

    /**
     * Runs SELECT 1 as a liveness probe and always returns 0 when it succeeds. There is no
     * connection check first, and the result set is never read.
     */
    @Override
    public int validationQuery() throws SysException {
        PreparedStatement pstmt = null;
        String validation = "SELECT 1";
        try {
            // The probe runs inside an explicit transaction that is committed right after, leaving
            // autocommit off on the connection.
            conn.setAutoCommit(false);
            
            pstmt = conn.prepareStatement(validation);
            pstmt.executeQuery();
            
            conn.commit();
        } catch (SQLException e) {
            // Failures are logged at info level only and rethrown as SysException carrying the
            // driver's message.
            logger.info(e.getMessage());
            throw new SysException(e.getMessage(), e);
        } finally {
            try { pstmt.close(); } catch (Exception e) {}
        }
        return 0;
    }
}
