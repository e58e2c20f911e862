/*
 * Applies delivery reports and table maintenance on a MySQL report database by calling stored
 * procedures whose call text is built from the inherited prefix cfDbSpPrefix plus a configured
 * procedure name. All work goes through the inherited connection conn, and each write method turns
 * autocommit off, commits on success and rolls back on failure before rethrowing. updateMtResult
 * picks a result-update procedure from the report type and recipient order, commits, then runs the
 * matching callback. moveMmtToLog runs the configured log-move steps, failbackInsert records a
 * failback row, and validationQuery probes the connection. SQL errors surface as SysException,
 * with SQLState 08S01 or HY000 raised as DBException in the report and move paths.
 */
package biz.elberio.db.mysql;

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
 * Adds no fields of its own; every call string has the form " call <prefix><name>(...); " built
 * from inherited configuration fields.
 */
public class MySQLRPTDBHandler extends RPTDBHandler {

    /**
     * Leaves all setup to the base class.
     */
    public MySQLRPTDBHandler() {
        super();
    }

    /**
     * Passes dbIndex to the base class; the inherited dbIndex is later the first argument of every
     * doAfterDeque callback in updateMtResult.
     */
    public MySQLRPTDBHandler(int dbIndex) {
        super(dbIndex);
    }

    /**
     * Adds no setup beyond the base-class init.
     */
    @Override
    public void init() throws IBException {
        super.init();
    }

    /* SMT */
    @Override
    public boolean createSmtTable() throws IBException {

        // Returns true whenever no exception is thrown; false is never returned, so a caller
        // learns of failure only through the exception.
        CallableStatement cstmt = null;

        String strQuery = new StringBuilder()
                .append(" call ")
                .append(cfDbSpPrefix)
                .append(cfSpSmtCreate)
                .append("(); ")
                .toString();

        // The connection is checked after the query text is built but before any JDBC call, so a
        // missing connection surfaces as DBException rather than SysException or IBException.
        if( !isConnected()){
            throw new DBException( "DB Connection is not available.");
        }

        try {
            // Autocommit is switched off so the procedure's work becomes visible only at the
            // commit below and can be rolled back on failure.
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);

            cstmt.executeUpdate();

            conn.commit();

        } catch(SQLException e) {
            // A failed rollback is swallowed so the original SQLException is the one wrapped and
            // thrown as SysException.
            try {
                conn.rollback();
            } catch (Exception e1){
            }
            throw new SysException( e);
        } catch(Exception e) {
            try {
                conn.rollback();
            } catch (Exception e1){
            }
            throw new IBException( e);
        } finally {
            // The close has its own try, which absorbs close errors and the NullPointerException
            // raised when prepareCall failed and cstmt is still null.
            try {cstmt.close();} catch (Exception e) {}

        }

        return true;

    }
    /* END of SMT */

    /* SMT LOG */
    @Override
    public boolean createSmtLogTable(String yearMonth) throws IBException {

        CallableStatement cstmt = null;

        if( !isConnected()){
            throw new DBException( "DB Connection is not available.");
        }

        String strQuery = new StringBuilder()
                .append(" call ")
                .append(cfDbSpPrefix)
                .append(cfSpSmtLogCreate)
                .append("( ? ); ")
                .toString();

        try {
            conn.setAutoCommit(false);

            cstmt = conn.prepareCall(strQuery);
            // yearMonth is bound as the single procedure argument with no format check here;
            // whatever string the caller passes reaches the procedure unchanged.
            cstmt.setString(1, yearMonth);

            cstmt.executeUpdate();

            conn.commit();

        } catch(SQLException e) {
            try {
                conn.rollback();
            } catch (Exception e1){
            }
            throw new SysException( e);
        } catch(Exception e) {
            try {
                conn.rollback();
            } catch (Exception e1){
            }
            throw new IBException( e);
        } finally {
            try {cstmt.close();} catch (Exception e) {}

        }

        return true;

    }
    /* END of SMT LOG*/


    /* MMT */
    @Override
    public boolean createMmtTable() throws IBException {

        // An unset or empty create-procedure name means there is no MMT create step: the method
        // returns true without touching the connection, even when it is disconnected.
        if( cfSpMmtCreate == null || cfSpMmtCreate.length() <= 0) return true;

        CallableStatement cstmt = null;

        String strQuery = new StringBuilder()
                .append(" call ")
                .append(cfDbSpPrefix)
                .append(cfSpMmtCreate)
                .append("(); ")
                .toString();

        if( !isConnected()){
            throw new DBException( "DB Connection is not available.");
        }

        try {
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);

            cstmt.executeUpdate();

            conn.commit();

        } catch(SQLException e) {
            try {
                conn.rollback();
            } catch (Exception e1){
            }
            throw new SysException( e);
        } catch(Exception e) {
            try {
                conn.rollback();
            } catch (Exception e1){
            }
            throw new IBException( e);
        } finally {
            try {cstmt.close();} catch (Exception e) {}

        }

        return true;

    }
    /* END of MMT */

    /* MMT LOG */
    @Override
    public boolean createMmtLogTable(String yearMonth) throws IBException {

        CallableStatement cstmt = null;

        if( !isConnected()){
            throw new DBException( "DB Connection is not available.");
        }

        String strQuery = new StringBuilder()
                .append(" call ")
                .append(cfDbSpPrefix)
                .append(cfSpMmtLogCreate)
                .append("( ? ); ")
                .toString();

        try {
            conn.setAutoCommit(false);

            cstmt = conn.prepareCall(strQuery);
            cstmt.setString(1, yearMonth);

            cstmt.executeUpdate();

            conn.commit();

        } catch(SQLException e) {
        	// Only this create path logs the SQLException before rolling back; it is still
        	// rethrown as SysException.
        	logger.error("SQLException MmtLogCreate Error", e);
        	
            try {
                conn.rollback();
            } catch (Exception e1){
            }
            throw new SysException( e);
        } catch(Exception e) {
            try {
                conn.rollback();
            } catch (Exception e1){
            }
            throw new IBException( e);
        } finally {
            try {cstmt.close();} catch (Exception e) {}

        }

        return true;

    }
    /* END of MMT LOG*/


    @Override
    public int updateMtResult(IBPduMtReportReq pMtReportReq) throws DBException, SysException, IBException {
        // The result is the row count reported by the chosen result-update procedure; failures
        // throw rather than return a count.
        CallableStatement cstmt = null;
        String strQuery = null;
        String logHead = null;
        int updatedCount = 0;
        int reportType = 1001; // smt=1001, url=1002, mms=1003
        char chBroadcastYn = 'N';
        String clientMsgKey = null;
        String recipientNum = null;
        int recipientOrder = 0;

        try {
            // The connection is tested directly here; the DBException raised is caught below,
            // rolled back and rethrown unchanged.
            if( conn == null || conn.isClosed()){
                throw new DBException( "DB Connection is not available.");
            }

            conn.setAutoCommit(false);

            // beforeTime is taken before the procedure is chosen and prepared, so the logged time
            // covers preparation as well as execution.
            long beforeTime = System.currentTimeMillis();
            reportType = pMtReportReq.getReportType();
            clientMsgKey = StringUtil.nvl(pMtReportReq.getClientMsgKey().getString(true));
            recipientNum = StringUtil.nvl(pMtReportReq.getRecipientNum().getString(true));
            recipientOrder = pMtReportReq.getRecipientOrder();
            // Recipient order 0 selects the per-message procedure and any other order the
            // broadcast one; e.g. order 0 on a 1001 report calls cfSpSmtTranRsltUpdate, while
            // order 3 calls cfSpSmtClientRsltUpdate.
            chBroadcastYn = ( recipientOrder == 0) ? 'N' : 'Y';

            if( reportType == 1001) {
                logHead = "SMT";

                if( chBroadcastYn == 'N') {
                    strQuery = new StringBuilder()
                            .append(" call ")
                            .append(cfDbSpPrefix)
                            .append(cfSpSmtTranRsltUpdate)
                            .append("(?, ?, ?, ?, ?, ?, ?, ?); ")
                            .toString();
                }else {
                    strQuery = new StringBuilder()
                            .append(" call ")
                            .append(cfDbSpPrefix)
                            .append(cfSpSmtClientRsltUpdate)
                            .append("(?, ?, ?, ?, ?, ?, ?, ?); ")
                            .toString();
                }
            } else if( reportType == 1002) {
                // URL reports reuse the SMT procedures and differ from 1001 only in the log
                // prefix.
                logHead = "URL";

                if( chBroadcastYn == 'N') {
                    strQuery = new StringBuilder()
                            .append(" call ")
                            .append(cfDbSpPrefix)
                            .append(cfSpSmtTranRsltUpdate)
                            .append("(?, ?, ?, ?, ?, ?, ?, ?); ")
                            .toString();
                }else {
                    strQuery = new StringBuilder()
                            .append(" call ")
                            .append(cfDbSpPrefix)
                            .append(cfSpSmtClientRsltUpdate)
                            .append("(?, ?, ?, ?, ?, ?, ?, ?); ")
                            .toString();
                }
            } else if( reportType == 1003 || reportType == 1004) {  // MMS_AGENT, MMS
                logHead = "MMT";

                if( chBroadcastYn == 'N') {
                    strQuery = new StringBuilder()
                            .append(" call ")
                            .append(cfDbSpPrefix)
                            .append(cfSpMmtTranRsltUpdate)
                            .append("(?, ?, ?, ?, ?, ?, ?, ?); ")
                            .toString();
                }else {
                    strQuery = new StringBuilder()
                            .append(" call ")
                            .append(cfDbSpPrefix)
                            .append(cfSpMmtClientRsltUpdate)
                            .append("(?, ?, ?, ?, ?, ?, ?, ?); ")
                            .toString();
                }
            } else if( reportType == 1005 ) {  // HYBRID_MT
                logHead = "MMT (HYBRID-MT)";

                if( chBroadcastYn == 'N') {
                    strQuery = new StringBuilder()
                            .append(" call ")
                            .append(cfDbSpPrefix)
                            .append(cfSpHybridMtTranRsltUpdate)
                            .append("(?, ?, ?, ?, ?, ?, ?, ?); ")
                            .toString();
                }else {
                    strQuery = new StringBuilder()
                            .append(" call ")
                            .append(cfDbSpPrefix)
                            .append(cfSpHybridMtBroadcastRsltUpdate)
                            .append("(?, ?, ?, ?, ?, ?, ?, ?); ")
                            .toString();
                }
            } else if( reportType == 1006 ) {	// RCSMT
                // RCS reports ignore the broadcast flag: every recipient order goes through
                // cfSpRCSTranRsltUpdate.
                logHead = "RCS";

                strQuery = new StringBuilder()
                        .append(" call ")
                        .append(cfDbSpPrefix)
                        .append(cfSpRCSTranRsltUpdate)
                        .append("(?, ?, ?, ?, ?, ?, ?, ?); ")
                        .toString();
            }

            // Every branch builds the same eight-placeholder call, so the bindings below are
            // shared whichever procedure was picked.
            cstmt = conn.prepareCall(strQuery);

            cstmt.setString(1, pMtReportReq.getMtReportCodeIB());
            // The second argument is always an empty string.
            cstmt.setString(2, "");
            cstmt.setString(3, pMtReportReq.getRsId());
            cstmt.setString(4, clientMsgKey);
            // Parameter 5 rereads getRecipientOrder, the same value that chose between the
            // per-message and broadcast procedures.
            cstmt.setInt(5, pMtReportReq.getRecipientOrder());
            cstmt.setInt(6, pMtReportReq.getCarrier());
            // The Timestamp constructor reads getDateRslt as epoch milliseconds.
            cstmt.setTimestamp(7, new Timestamp(pMtReportReq.getDateRslt()));
            cstmt.setInt(8, pMtReportReq.getMtResCnt());

            updatedCount = cstmt.executeUpdate();
            // With cfCheckTime on, elapsed wall time is logged; e.g. beforeTime 1000 and afterTime
            // 1035 log "##### Rslt Update Time => 35ms".
            if( cfCheckTime) {
                long afterTime = System.currentTimeMillis();
                long secDiffTime = (afterTime - beforeTime);
                logger.info(new StringBuilder()
                                .append("##### Rslt Update Time => ")
                                .append(secDiffTime)
                                .append("ms")
                                .toString());
            }
            
			// The recipient number reaches the log only through hidePersonalInfoWithStar; the
			// count is logged before the commit, so a logged count can still be followed by a
			// commit failure.
			logger.info("{} RPT: {}/{}/{}/{}", new Object[] { logHead, clientMsgKey, pMtReportReq.getRecipientOrder(),
					hidePersonalInfoWithStar(recipientNum), updatedCount });
			
			// The commit comes before the callbacks, so the result update stays durable even if a
			// callback fails.
			conn.commit();
			
			// Callbacks run in their own try: an exception here is only logged, is not rethrown
			// and does not roll back the committed update.
			try {
				// Callback dispatch mirrors the procedure choice, except that it matches 1003
				// alone, so a 1004 report gets its update but no callback.
				if (reportType == 1001 
					|| reportType == 1002) {
					// Each callback fires only when callbackManager enables its type, and receives
					// the database index, keys, recipient order, report code, carrier and result
					// time.
					if (callbackManager.getUseSmtCallback()) {
						smtCallback.doAfterDeque(dbIndex, clientMsgKey, recipientOrder, recipientNum,
								pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(),
								pMtReportReq.getDateRslt());
					}
				} else if (reportType == 1003) {
					if (callbackManager.getUseMmtCallback()) {
						mmtCallback.doAfterDeque(dbIndex, clientMsgKey, recipientOrder, recipientNum,
								pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(),
								pMtReportReq.getDateRslt());
					}
				} else if (reportType == 1005) {
					if (callbackManager.getUseHybridCallback()) {
						hybridCallback.doAfterDeque(dbIndex, clientMsgKey, recipientOrder, recipientNum,
								pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(),
								pMtReportReq.getDateRslt());
					}
				} else if (reportType == 1006) {
					if (callbackManager.getUseRCSCallback()) {
						rcsCallback.doAfterDeque(dbIndex, clientMsgKey, recipientOrder, recipientNum,
								pMtReportReq.getMtReportCodeIB(), pMtReportReq.getCarrier(),
								pMtReportReq.getDateRslt());
					}
				}
			} catch (Exception e) {
				logger.error("Exception occurred when processing MT REPORT callback doAfterDeque()", e);
			}

        } catch( DBException e) {
            // DBException is caught first so the connection error raised above passes through
            // unchanged instead of being wrapped as IBException.
            try {
                conn.rollback();
            } catch (Exception e1){
            }
            throw e;
        } catch( SQLException e) {
        	logger.error("SQLException RsltUpdate Error", e);
        	
            try {
                conn.rollback();
            } catch (Exception e1){
            }
            //접속에러셋을 추가로 체크한다.
            if( "08S01".equals(e.getSQLState()) || "HY000".equals(e.getSQLState())){
                // SQLState 08S01 or HY000 is rethrown as DBException with the message, the same
                // type used for an unavailable connection; any other SQLState becomes
                // SysException.
                throw new DBException( e.getMessage(), e);
            }
            throw new SysException( e);
        } catch( Exception e) {
            try {
                conn.rollback();
            } catch (Exception e1){
            }
            // Any other failure, such as a null field in the report, is wrapped as IBException
            // after the rollback.
            throw new IBException( e);
        } finally {
            try {cstmt.close();} catch (Exception e) {}
        }
        return updatedCount;
    }

    @Override
    public int moveSmtToLog() throws SysException {
        // No SMT rows are moved by this handler: the method does nothing and always reports 0.
        return 0;
    }

    @Override
    public int moveMmtToLog(boolean cfUseHybridMTCollector) throws SysException {
        // Runs up to five steps in a fixed order: MMT move; then, only when cfUseHybridMTCollector
        // is true, hybrid move, hybrid broadcast move and hybrid result delete; then RCS move. Any
        // step whose procedure name is null or empty is skipped.
        CallableStatement cstmt = null;
        String strQuery = null;
        // Counts from each step are summed; e.g. 3 MMT rows, 2 hybrid, 0 broadcast, 1 deleted and
        // 4 RCS give 10.
        int updatedCount = 0;

        try {
            if( conn == null || conn.isClosed()){
                throw new DBException( "DB Connection is not available.");
            }

            // Each step commits on its own, so when a later step fails the rollback undoes only
            // that step and earlier moves stay committed.
            if( cfSpMmtTranLogMove != null && cfSpMmtTranLogMove.length() > 0 ) {
                conn.setAutoCommit(false);

                strQuery = new StringBuilder()
                        .append(" call ")
                        .append(cfDbSpPrefix)
                        .append(cfSpMmtTranLogMove)
                        .append("(?); ")
                        .toString();

                cstmt = conn.prepareCall(strQuery);
                // The move procedures take cfEmmaId as their only argument.
                cstmt.setString(1, cfEmmaId);
                updatedCount += cstmt.executeUpdate();

                // The statement is closed after each step because cstmt is reused for the next
                // procedure; the finally block closes the last one again.
                cstmt.close();

                conn.commit();
            }

            if( cfUseHybridMTCollector ) {
                if( cfSpHybridMtTranLogMove != null && cfSpHybridMtTranLogMove.length() > 0 ) {
                    conn.setAutoCommit(false);

                    strQuery = new StringBuilder()
                            .append(" call ")
                            .append(cfDbSpPrefix)
                            .append(cfSpHybridMtTranLogMove)
                            .append("(?); ")
                            .toString();

                    cstmt = conn.prepareCall(strQuery);
                    cstmt.setString(1, cfEmmaId);
                    updatedCount += cstmt.executeUpdate();

                    cstmt.close();

                    conn.commit();
                }

                if( cfSpHybridMtBroadcastLogMove != null && cfSpHybridMtBroadcastLogMove.length() > 0 ) {
                    conn.setAutoCommit(false);

                    strQuery = new StringBuilder()
                            .append(" call ")
                            .append(cfDbSpPrefix)
                            .append(cfSpHybridMtBroadcastLogMove)
                            .append("(?); ")
                            .toString();

                    cstmt = conn.prepareCall(strQuery);
                    cstmt.setString(1, cfEmmaId);
                    updatedCount += cstmt.executeUpdate();

                    cstmt.close();

                    conn.commit();
                }

                if( cfSpHybridMtTranRsltDelete != null && cfSpHybridMtTranRsltDelete.length() > 0 ) {
                    conn.setAutoCommit(false);

                    strQuery = new StringBuilder()
                            .append(" call ")
                            .append(cfDbSpPrefix)
                            .append(cfSpHybridMtTranRsltDelete)
                            .append("(); ")
                            .toString();

                    // The hybrid result delete takes no argument, unlike the move steps.
                    cstmt = conn.prepareCall(strQuery);
                    updatedCount += cstmt.executeUpdate();

                    cstmt.close();

                    conn.commit();
                }
            }

            if( cfSpRCSTranLogMove != null && cfSpRCSTranLogMove.length() > 0 ) {
                conn.setAutoCommit(false);

                strQuery = new StringBuilder()
                        .append(" call ")
                        .append(cfDbSpPrefix)
                        .append(cfSpRCSTranLogMove)
                        .append("(?); ")
                        .toString();

                cstmt = conn.prepareCall(strQuery);
                cstmt.setString(1, cfEmmaId);
                updatedCount += cstmt.executeUpdate();

                cstmt.close();

                conn.commit();
            }

        } catch( SQLException e) {
        	// SQLException is caught first here; the DBException for a missing connection is still
        	// rethrown unchanged by its own clause below.
        	logger.error("SQLException LogMove Error", e);
        	
            try {
                conn.rollback();
            } catch (Exception e1){
            }

            //접속에러셋을 추가로 체크한다.
            if( "08S01".equals(e.getSQLState()) || "HY000".equals(e.getSQLState())){
                throw new DBException( e.getMessage(), e);
            }
            throw new SysException( e);
        } catch( DBException e) {
            try {
                conn.rollback();
            } catch (Exception e1){
            }
            throw e;
        } catch( Exception e) {
            try {
                conn.rollback();
            } catch (Exception e1){
            }
            // Other failures become SysException here, not IBException, matching the method's
            // throws clause.
            throw new SysException( e);
        }finally {
            // If every step was skipped, cstmt is still null and the resulting exception is
            // absorbed.
            try { cstmt.close(); } catch (Exception e) {}
        }

        return updatedCount;
    }

    @Override
    public int failbackInsert(IBPduMtReportReq pMtReportReq) throws DBException, SysException, IBException {

        // Returns the row count from the failback procedure, or 0 with no procedure call for
        // hybrid reports.
        CallableStatement cstmt = null;
        String strQuery = null;
        int insertCnt = 0;

        try {
            if( conn == null || conn.isClosed()){
                throw new DBException( "DB Connection is not available.");
            }

            // Hybrid reports (1005) are skipped only after the connection test, so an unavailable
            // connection is still reported for them.
            if( pMtReportReq.getReportType() == 1005 ) return 0;

            conn.setAutoCommit(false);

            // RCS reports use the RCS failback procedure; every other type, 1001 to 1004 included,
            // uses the custom MMT failback procedure with the same three arguments.
            if( pMtReportReq.getReportType() == 1006) {
            	strQuery = new StringBuilder()
                    .append(" call ")
                    .append(cfDbSpPrefix)
                    .append(cfSpRCSFailbackInsert)
                    .append("(?, ?, ?); ")
            		.toString();
            } else {
            	strQuery = new StringBuilder()
                    .append(" call ")
                    .append(cfDbSpPrefix)
                    .append(cfSpMmtCustomFailbackInsert)
                    .append("(?, ?, ?); ")
            		.toString();
            }


            cstmt = conn.prepareCall(strQuery);
            String clientMsgKey = StringUtil.nvl(pMtReportReq.getClientMsgKey().getString(true));

            cstmt.setString(1, clientMsgKey);
            cstmt.setString(2, pMtReportReq.getMtReportCodeIB());            
            // The report type is passed through so the shared custom procedure receives the
            // report's origin.
            cstmt.setInt(3, pMtReportReq.getReportType());

            // A timeout is set only when the flag equals "Y" exactly; setQueryTimeout reads
            // cfDbQueryTimeout as seconds.
            if( cfDbQueryTimeoutCheck.equals( "Y")) {
                cstmt.setQueryTimeout( cfDbQueryTimeout);
            }

            insertCnt = cstmt.executeUpdate();
                        
            // Reports with code "1000" are inserted without a log line; other codes are logged,
            // with an "RCS FB" prefix for type 1006.
            if( !"1000".equals(pMtReportReq.getMtReportCodeIB())) {
            	if( pMtReportReq.getReportType() == 1006) {
                	logger.info("RCS FB: {}/{}/{}", new Object[] { clientMsgKey, pMtReportReq.getMtReportCodeIB(), insertCnt });
            	} else {
            		logger.info("FB: {}/{}/{}", new Object[] { clientMsgKey, pMtReportReq.getMtReportCodeIB(), insertCnt });
            	}
            }

            // The commit follows the log line, so a logged insert count can still be lost if the
            // commit fails.
            conn.commit();

        } catch( DBException e) {
            try {
                conn.rollback();
            } catch (Exception e1){
            }
            throw e;
        } catch( SQLException e) {
        	logger.error("SQLException CustomFailbackInsert Error", e);
        	
            try {
                conn.rollback();
            } catch (Exception e1){
            }
            //접속에러셋을 추가로 체크한다.
            if( "08S01".equals(e.getSQLState()) || "HY000".equals(e.getSQLState())){
                throw new DBException( e.getMessage(), e);
            }
            throw new SysException( e);
        } catch( Exception e) {
            try {
                conn.rollback();
            } catch (Exception e1){
            }
            throw new IBException( e);
        } finally {
            try {cstmt.close();} catch (Exception e) {}
        }
        return insertCnt;
    }

    @Override
    public int validationQuery() throws SysException {
        // Probes the connection with SELECT 1; only whether the query executes matters, and the
        // result set is not read.
        PreparedStatement pstmt = null;
        String validation = "SELECT 1";

        try {
            // The probe runs with autocommit off and commits afterwards, so the connection is left
            // in the manual-commit mode the other methods set.
            conn.setAutoCommit(false);

            pstmt = conn.prepareStatement(validation);
            pstmt.executeQuery();

            conn.commit();
        } catch(SQLException e) {
            // A failure is logged at info level and rethrown as SysException; no rollback is
            // attempted here.
            logger.info(e.getMessage());
            throw new SysException( e.getMessage(), e);
        } finally {
            try {pstmt.close();} catch (Exception e) {}
        }

        // Success always returns 0, so only the exception signals a failed probe.
        return 0;
    }
}
