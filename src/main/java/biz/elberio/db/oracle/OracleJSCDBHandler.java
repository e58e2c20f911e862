/*
 * Runs the statistics and log-maintenance work of the JSCDBHandler parent as Oracle stored
 * procedure calls, sending each one as an anonymous PL/SQL block over the inherited connection.
 * Each call name is built from the inherited config fields as prefix, package, a dot and the
 * procedure name. Every call turns off autocommit, runs the block, commits and rolls back on
 * failure. The `conn` connection, the config fields and `isConnected()` come from the parent, so
 * they must be set up by `init()` before any call.
 */
package biz.elberio.db.oracle;

import biz.elberio.db.JSCDBHandler;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * Overrides only the Oracle-specific calls and passes construction and init straight to the
 * parent.
 */
public class OracleJSCDBHandler extends JSCDBHandler   {

    /**
     *
     * <pre>
     * Default constructor
     * </pre>
     *
     */
    public OracleJSCDBHandler() {
        super();
    }

    /**
     *
     * <pre>
     * Initialize variables
     * </pre>
     *
     * @param dbIndex
     */
    public OracleJSCDBHandler(int dbIndex) {
        // Passes `dbIndex` to the parent unchanged.
        super(dbIndex);
    }

    /**
     *
     * <pre>
     * Initialize variables
     * </pre>
     *
     */
    @Override
    public void init() throws IBException {
        super.init();
    }

    /**
     * <pre>
     * Create Statistics table
     * </pre>
     *
     */
    @Override
    public boolean createStatisticsTable() throws IBException {

        CallableStatement cstmt = null;

        // With prefix "P.", package "K" and procedure "S", this builds " begin P.K.S; \n  end; \n
        // ", which is a block with no bind parameters.
        String strQuery =
            (new StringBuilder())
                .append(" begin ")
                .append(this.cfDbSpPrefix)
                .append(this.cfPkgSjs)
                .append(".")
                .append(this.cfSpStatCreate)
                .append("; \n ")
                .append(" end; \n ")
                .toString();

        // The check runs before the try block, so this DBException reaches the caller directly and
        // no rollback is tried.
        if(!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try{

            conn.setAutoCommit(false);

            cstmt = conn.prepareCall(strQuery);

            // The timeout is set only when the flag is exactly "Y". JDBC reads the inherited value
            // in seconds.
            if(this.cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(this.cfDbQueryTimeout);
            }

            cstmt.executeUpdate();

            // Autocommit is off, so this commit is what makes the procedure's changes last.
            conn.commit();

        } catch(SQLException e){

            // A rollback failure is swallowed so that the original SQL error is the one rethrown.
            try{ conn.rollback(); } catch(Exception e1){}

            // SQL errors are wrapped as SysException, and any other error is wrapped as
            // IBException below.
            throw new SysException(e);

        } catch(Exception e){

            try{ conn.rollback(); } catch(Exception e1){}

            throw new IBException(e);

        } finally {

            // If `prepareCall` failed, `cstmt` is still null, so this close throws and is ignored.
            // The statement is closed on every path.
            try {   cstmt.close();
            } catch (Exception ex) {}

        }

        // The method returns true only when nothing was thrown. A failure never gives false, it
        // always gives an exception.
        return true;
    }

    /**
     * <pre>
     * Execute statistics for the enabled message types
     * </pre>
     *
     */
    @Override
    public boolean executeStatistics(boolean useSmsMt, boolean useUrlMt, boolean useMmsMt, boolean useSmsMo, boolean useMmsMo) throws IBException {

        CallableStatement cstmt = null;

        String strQuery =
            (new StringBuilder())
                .append(" begin ")
                .append(this.cfDbSpPrefix)
                .append(this.cfPkgSjs)
                .append(".")
                .append(this.cfSpStatExecute)
                .append("(?, ?, ?, ?, ?); \n ")
                .append(" end; \n ")
                .toString();

        if(!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try{

            conn.setAutoCommit(false);

            cstmt = conn.prepareCall(strQuery);

            // The five flags become "Y"/"N" strings in a fixed order. For example, (true, false,
            // false, true, false) binds Y, N, N, Y, N. The order must match the procedure's
            // parameter list.
            cstmt.setString(1, useSmsMt ? "Y" : "N");
            cstmt.setString(2, useUrlMt ? "Y" : "N");
            cstmt.setString(3, useMmsMt ? "Y" : "N");
            cstmt.setString(4, useSmsMo ? "Y" : "N");
            cstmt.setString(5, useMmsMo ? "Y" : "N");

            if(this.cfDbQueryTimeoutCheck.equals("Y")) {
                cstmt.setQueryTimeout(this.cfDbQueryTimeout);
            }

            cstmt.executeUpdate();

            conn.commit();

        } catch(SQLException e){

            try{ conn.rollback(); } catch(Exception e1){}

            throw new SysException(e);

        } catch(Exception e){

            try{ conn.rollback(); } catch(Exception e1){}

            throw new IBException(e);

        } finally {

            try {   cstmt.close();
            } catch (Exception ex) {}

        }

        return true;
    }

    /**
     *
     * <pre>
     * Not performed for this DB; always returns 0
     * </pre>
     *
     */
    @Override
    public int moveSmtToLogPast() throws SysException {

        // No procedure is called here and the connection is not touched, so callers always get a
        // count of 0.
        return 0;
    }

    /**
     *
     * <pre>
     * Move MMT request log to MMT request past log
     * </pre>
     *
     */
    @Override
    public int moveMmtToLogPast() throws SysException {

        CallableStatement cstmt = null;
        String strQuery = null;
        // This adds up what `executeUpdate` reports for each step that runs. It stays 0 when no
        // procedure name is configured.
        int updatedCount = 0;

        try{
            // The connection is checked inside the try, so a DBException thrown here goes through
            // the DBException handler below, which tries a rollback and rethrows it.
            if(conn == null || (conn != null && conn.isClosed())) {
                throw new DBException("DB Connection is not available.");
            }

            // Move the log of MMT table
            if (this.cfSpMmtTranLogMovePast != null && this.cfSpMmtTranLogMovePast.length() > 0) {

                // Each of the five steps runs only if its procedure name is non-null and
                // non-empty. Steps run in a fixed order, and each commits on its own. If a later
                // step fails, only that step is rolled back, and earlier steps stay committed.
                conn.setAutoCommit(false);

                strQuery =
                    (new StringBuilder())
                        .append(" begin ")
                        .append(this.cfDbSpPrefix)
                        .append(this.cfPkgMmt)
                        .append(".")
                        .append(this.cfSpMmtTranLogMovePast)
                        .append("(?); \n ")
                        .append(" end; \n ")
                        .toString();

                cstmt = conn.prepareCall(strQuery);
                // `cfEmmaId` is bound as the only argument for this step. The same is done for the
                // two hybrid log moves and the RCS move.
                cstmt.setString(1, this.cfEmmaId);

                if(this.cfDbQueryTimeoutCheck.equals("Y")) {
                    cstmt.setQueryTimeout(this.cfDbQueryTimeout);
                }

                updatedCount += cstmt.executeUpdate();
                // The statement is closed here before `cstmt` is reused by the next step. The
                // finally block then closes only the last one.
                cstmt.close();

                conn.commit();
            }
            
            if (this.cfSpHybridMtTranLogMovePast != null && this.cfSpHybridMtTranLogMovePast.length() > 0) {

                conn.setAutoCommit(false);

                strQuery =
                    (new StringBuilder())
                        .append(" begin ")
                        .append(this.cfDbSpPrefix)
                        .append(this.cfPkgMmt)
                        .append(".")
                        .append(this.cfSpHybridMtTranLogMovePast)
                        .append("(?); \n ")
                        .append(" end; \n ")
                        .toString();

                cstmt = conn.prepareCall(strQuery);
                cstmt.setString(1, this.cfEmmaId);

                if(this.cfDbQueryTimeoutCheck.equals("Y")) {
                    cstmt.setQueryTimeout(this.cfDbQueryTimeout);
                }

                updatedCount += cstmt.executeUpdate();
                cstmt.close();

                conn.commit();
            }
            
            if (this.cfSpHybridMtBroadcastLogMovePast != null && this.cfSpHybridMtBroadcastLogMovePast.length() > 0) {

                conn.setAutoCommit(false);

                strQuery =
                    (new StringBuilder())
                        .append(" begin ")
                        .append(this.cfDbSpPrefix)
                        .append(this.cfPkgMmt)
                        .append(".")
                        .append(this.cfSpHybridMtBroadcastLogMovePast)
                        .append("(?); \n ")
                        .append(" end; \n ")
                        .toString();

                cstmt = conn.prepareCall(strQuery);
                cstmt.setString(1, this.cfEmmaId);

                if(this.cfDbQueryTimeoutCheck.equals("Y")) {
                    cstmt.setQueryTimeout(this.cfDbQueryTimeout);
                }

                updatedCount += cstmt.executeUpdate();
                cstmt.close();

                conn.commit();
            }

            // Unlike the other steps, this one is called with an empty argument list and binds no
            // `cfEmmaId`.
            if (this.cfSpHybridMtRsltDeletePast != null && this.cfSpHybridMtRsltDeletePast.length() > 0) {

                conn.setAutoCommit(false);

                strQuery =
                    (new StringBuilder())
                        .append(" begin ")
                        .append(this.cfDbSpPrefix)
                        .append(this.cfPkgMmt)
                        .append(".")
                        .append(this.cfSpHybridMtRsltDeletePast)
                        .append("(); \n ")
                        .append(" end; \n ")
                        .toString();

                cstmt = conn.prepareCall(strQuery);

                if(this.cfDbQueryTimeoutCheck.equals("Y")) {
                    cstmt.setQueryTimeout(this.cfDbQueryTimeout);
                }

                updatedCount += cstmt.executeUpdate();
                cstmt.close();

                conn.commit();
            }
            
            // Move the log of RCS table
            if (this.cfSpRCSTranLogMovePast != null && this.cfSpRCSTranLogMovePast.length() > 0) {

                conn.setAutoCommit(false);

                strQuery =
                    (new StringBuilder())
                        .append(" begin ")
                        .append(this.cfDbSpPrefix)
                        .append(this.cfPkgMmt)
                        .append(".")
                        .append(this.cfSpRCSTranLogMovePast)
                        .append("(?); \n ")
                        .append(" end; \n ")
                        .toString();

                cstmt = conn.prepareCall(strQuery);
                cstmt.setString(1, this.cfEmmaId);

                if(this.cfDbQueryTimeoutCheck.equals("Y")) {
                    cstmt.setQueryTimeout(this.cfDbQueryTimeout);
                }

                updatedCount += cstmt.executeUpdate();
                cstmt.close();

                conn.commit();
            }

        } catch(SQLException e){

            // SQL errors and other unexpected errors are both wrapped as SysException, to match
            // this method's throws clause.
            try{ conn.rollback(); } catch(Exception e1){}

            throw new SysException(e);

        } catch(DBException e){

            // The DBException from the connection check is rethrown as it is, not wrapped, after a
            // rollback attempt.
            try{ conn.rollback(); } catch(Exception e1){}

            throw e;

        } catch(Exception e){

            try{ conn.rollback(); } catch(Exception e1){}

            throw new SysException(e);

        } finally {

            try {   cstmt.close();
            } catch (Exception ex) {}

        }

        // The total is returned only after every configured step has been committed.
        return updatedCount;
    }
}
