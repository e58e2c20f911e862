/*
 * Runs the DB2 stored procedures for statistics and for moving old message records into past-log
 * tables. Each operation builds a call from cfDbSpPrefix and a configured procedure name and works
 * on the inherited connection with auto-commit off. It commits on success, rolls back on failure
 * and wraps a SQLException as SysException. moveMmtToLogPast chains up to five procedures, each
 * committed separately, and sums their affected row counts.
 */
package biz.elberio.db.db2;

import biz.elberio.db.JSCDBHandler;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class DB2JSCDBHandler extends JSCDBHandler {
    /**
     * This constructor passes no database index and relies on the parent's no-argument
     * constructor.
     */
    public DB2JSCDBHandler() {
    }

    public DB2JSCDBHandler(int dbIndex) {
        super(dbIndex);
    }

    @Override
    public void init() throws IBException {
        // Only delegates to the parent and adds no DB2-specific setup.
        super.init();
    }

    /**
     * Calls the statistics creation procedure without arguments and returns true whenever no
     * exception escapes. Failures surface as SysException or IBException.
     */
    @Override
    public boolean createStatisticsTable() throws IBException {
        CallableStatement cstmt = null;

        StringBuilder sqlQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpStatCreate).append("() ");
        String strQuery = sqlQuery.toString();

        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            conn.setAutoCommit(false);

            // 여기서부터 쿼리 실행부분.
            cstmt = conn.prepareCall(strQuery);

            cstmt.executeUpdate();

            conn.commit();
        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception ex) {
            }
            throw new SysException(e);
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception ex) {
            }
            throw new IBException(e);
        } finally {
            // 자원 해제.
            try {
                cstmt.close();
            } catch (Exception ex) {
            }
        }

        return true;
    }

    @Override
    public boolean executeStatistics(boolean useSmsMt, boolean useUrlMt, boolean useMmsMt, boolean useSmsMo,
            boolean useMmsMo) throws IBException {
        CallableStatement cstmt = null;

        StringBuilder sqlQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpStatExecute)
                .append("(?, ?, ?, ?, ?) ");
        String strQuery = sqlQuery.toString();

        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            conn.setAutoCommit(false);

            // 여기서부터 쿼리 실행부분.
            cstmt = conn.prepareCall(strQuery);
            // Each flag becomes "Y" or "N" in the fixed order SMS MT, URL MT, MMS MT, SMS MO, MMS
            // MO. For example, with only SMS MT and MMS MO enabled, the call sends Y, N, N, N, Y.
            cstmt.setString(1, useSmsMt ? "Y" : "N");
            cstmt.setString(2, useUrlMt ? "Y" : "N");
            cstmt.setString(3, useMmsMt ? "Y" : "N");
            cstmt.setString(4, useSmsMo ? "Y" : "N");
            cstmt.setString(5, useMmsMo ? "Y" : "N");

            cstmt.executeUpdate();

            conn.commit();
        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception ex) {
            }
            throw new SysException(e);
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception ex) {
            }
            throw new IBException(e);
        } finally {
            // 자원 해제.
            try {
                cstmt.close();
            } catch (Exception ex) {
            }
        }

        return true;
    }

    @Override
    public int moveSmtToLogPast() throws SysException {
        // Returns 0 without touching the database, so nothing is moved here by this handler.
        return 0;
    }

    @Override
    public int moveMmtToLogPast() throws SysException {
        CallableStatement cstmt = null;
        String strQuery = null;

        int updatedCount = 0;

        try {
            // The connection is tested directly rather than through isConnected, and the
            // DBException thrown here is caught below and rethrown unchanged.
            if (conn == null || conn.isClosed()) {
                throw new DBException("DB Connection is not available.");
            }

            // Each step runs only when its procedure name is configured and commits on its own. A
            // failure in a later step therefore leaves earlier moves committed, and the rollback
            // in the catches undoes only the step in progress.
            if (cfSpMmtTranLogMovePast != null && cfSpMmtTranLogMovePast.length() > 0) {
                conn.setAutoCommit(false);

                strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpMmtTranLogMovePast).append("(?) ").toString();

                cstmt = conn.prepareCall(strQuery);
                cstmt.setString(1, cfEmmaId);

                // Counts from all steps are added: 3 MMT rows plus 5 hybrid rows, with the other
                // steps unconfigured, return 8.
                updatedCount += cstmt.executeUpdate();

                cstmt.close();

                conn.commit();
            }

            if (cfSpHybridMtTranLogMovePast != null && cfSpHybridMtTranLogMovePast.length() > 0) {
                conn.setAutoCommit(false);

                strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpHybridMtTranLogMovePast).append("(?); ").toString();

                cstmt = conn.prepareCall(strQuery);
                cstmt.setString(1, cfEmmaId);

                updatedCount += cstmt.executeUpdate();

                cstmt.close();

                conn.commit();
            }

            if (cfSpHybridMtBroadcastLogMovePast != null && cfSpHybridMtBroadcastLogMovePast.length() > 0) {
                conn.setAutoCommit(false);

                strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpHybridMtBroadcastLogMovePast).append("(?); ").toString();

                cstmt = conn.prepareCall(strQuery);
                cstmt.setString(1, cfEmmaId);

                updatedCount += cstmt.executeUpdate();

                cstmt.close();

                conn.commit();
            }

            if (cfSpHybridMtRsltDeletePast != null && cfSpHybridMtRsltDeletePast.length() > 0) {
                conn.setAutoCommit(false);

                // The result-delete procedure takes no argument, unlike the other steps, which
                // pass cfEmmaId.
                strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpHybridMtRsltDeletePast).append("(); ").toString();

                cstmt = conn.prepareCall(strQuery);

                updatedCount += cstmt.executeUpdate();

                cstmt.close();

                conn.commit();
            }

            if (cfSpRCSTranLogMovePast != null && cfSpRCSTranLogMovePast.length() > 0) {
                conn.setAutoCommit(false);

                strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpRCSTranLogMovePast).append("(?); ").toString();

                cstmt = conn.prepareCall(strQuery);
                cstmt.setString(1, cfEmmaId);

                updatedCount += cstmt.executeUpdate();

                cstmt.close();

                conn.commit();
            }
        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception ex) {
            }
            throw new SysException(e);
        } catch (DBException e) {
            try {
                conn.rollback();
            } catch (Exception ex) {
            }
            throw e;
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception ex) {
            }
            throw new SysException(e);
        } finally {
            try {
                // cstmt is null, already closed by a completed step, or still open from a failed
                // step. Only the last case needs this close, and any close error is ignored.
                cstmt.close();
            } catch (Exception ex) {
            }
        }

        // Zero when no procedure name is configured or when no rows were affected.
        return updatedCount; // success
    }
}
