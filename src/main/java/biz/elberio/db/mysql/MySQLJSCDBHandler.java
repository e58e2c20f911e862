/*
 * Runs MySQL stored procedures for statistics and log upkeep: it creates the statistics table,
 * runs the statistics procedure with Y/N flags per message kind, and moves old rows into past-log
 * tables. Each call is built as " call <prefix><procedure>" from inherited configuration and runs
 * with auto-commit off, then commits. Failures roll back and surface as SysException or
 * IBException, or as DBException when there is no connection. moveMmtToLogPast runs up to five
 * optional procedures, each committed on its own, and returns the sum of their update counts;
 * moveSmtToLogPast does no database work.
 */
package biz.elberio.db.mysql;

import biz.elberio.db.JSCDBHandler;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class MySQLJSCDBHandler extends JSCDBHandler {

    public MySQLJSCDBHandler() {
    }

    public MySQLJSCDBHandler(int dbIndex) {
        super(dbIndex);
    }

    /**
     * Only delegates to the JSCDBHandler initialisation; no MySQL-specific setup is added.
     */
    public void init() throws IBException {
        super.init();
    }

    public boolean createStatisticsTable() throws IBException {
        CallableStatement cstmt = null;
        String strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpStatCreate)
                .append("(); ").toString();

        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);

            cstmt.executeUpdate();

            conn.commit();
        } catch (SQLException e) {
            try {conn.rollback();} catch (Exception re) {}
            // Every SQL error becomes SysException here, whatever its SQL state.
            throw new SysException(e);
        } catch (Exception e) {
            try {conn.rollback();} catch (Exception re) {}
            throw new IBException(e);
        } finally {
            try {
                cstmt.close();
            } catch (Exception fe) {}
        }

        return true;
    }

    public boolean executeStatistics(boolean useSmsMt, boolean useUrlMt, boolean useMmsMt, boolean useSmsMo, boolean useMmsMo) throws IBException {
        CallableStatement cstmt = null;
        String strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpStatExecute)
                .append("(?, ?, ?, ?, ?); ").toString();

        if (!isConnected()) {
            throw new DBException("DB Connection is not available.");
        }

        try {
            conn.setAutoCommit(false);
            cstmt = conn.prepareCall(strQuery);

            // Each flag is passed as "Y" or "N" in the order SMS MT, URL MT, MMS MT, SMS MO, MMS
            // MO; for example (true, false, true, false, false) binds Y, N, Y, N, N.
            cstmt.setString(1, useSmsMt ? "Y" : "N");
            cstmt.setString(2, useUrlMt ? "Y" : "N");
            cstmt.setString(3, useMmsMt ? "Y" : "N");

            cstmt.setString(4, useSmsMo ? "Y" : "N");
            cstmt.setString(5, useMmsMo ? "Y" : "N");

            cstmt.executeUpdate();

            conn.commit();
        } catch (SQLException e) {
            try {conn.rollback();} catch (Exception re) {}
            throw new SysException(e);
        } catch (Exception e) {
            try {conn.rollback();} catch (Exception re) {}
            throw new IBException(e);
        } finally {
            try {
                cstmt.close();
            } catch (Exception fe) {}
        }

        // Returns true whenever no exception was thrown; the procedure's update count is not
        // checked.
        return true;
    }

    /**
     * Always returns 0 without touching the database.
     */
    @Override
    public int moveSmtToLogPast() throws SysException {
        return 0;
    }

    @Override
    public int moveMmtToLogPast() throws SysException {
        CallableStatement cstmt = null;
        String strQuery = null;
        int updatedCount = 0;

        try {
            // The connection check sits inside the try, so its DBException passes through the
            // DBException catch, which rolls back and rethrows it unchanged.
            if (conn == null || conn.isClosed()) {
                throw new DBException("DB Connection is not available.");
            }

            // Each block runs only when its procedure name is configured; with none configured the
            // method returns 0.
            if (cfSpMmtTranLogMovePast != null && cfSpMmtTranLogMovePast.length() > 0) {
                conn.setAutoCommit(false);

                strQuery = new StringBuilder(" call ")
                        .append(cfDbSpPrefix)
                        .append(cfSpMmtTranLogMovePast)
                        .append("(?); ").toString();

                cstmt = conn.prepareCall(strQuery);

                cstmt.setString(1, cfEmmaId);
                // Update counts add up across blocks; for example, 3 rows from this procedure and
                // 5 from the next return 8.
                updatedCount += cstmt.executeUpdate();
                cstmt.close();

                // Each procedure commits on its own, so a failure in a later block rolls back only
                // that block and earlier moves stay committed.
                conn.commit();
            }

            if (cfSpHybridMtTranLogMovePast != null && cfSpHybridMtTranLogMovePast.length() > 0) {
                conn.setAutoCommit(false);

                strQuery = new StringBuilder(" call ")
                        .append(cfDbSpPrefix)
                        .append(cfSpHybridMtTranLogMovePast)
                        .append("(?); ").toString();

                cstmt = conn.prepareCall(strQuery);

                cstmt.setString(1, cfEmmaId);
                updatedCount += cstmt.executeUpdate();
                cstmt.close();

                conn.commit();
            }

            if (cfSpHybridMtBroadcastLogMovePast != null && cfSpHybridMtBroadcastLogMovePast.length() > 0) {
                conn.setAutoCommit(false);

                strQuery = new StringBuilder(" call ")
                        .append(cfDbSpPrefix)
                        .append(cfSpHybridMtBroadcastLogMovePast)
                        .append("(?); ").toString();

                cstmt = conn.prepareCall(strQuery);

                cstmt.setString(1, cfEmmaId);
                updatedCount += cstmt.executeUpdate();
                cstmt.close();

                conn.commit();
            }

            // Unlike the other four procedures, this delete takes no argument.
            if (cfSpHybridMtRsltDeletePast != null && cfSpHybridMtRsltDeletePast.length() > 0) {
                conn.setAutoCommit(false);

                strQuery = new StringBuilder(" call ")
                        .append(cfDbSpPrefix)
                        .append(cfSpHybridMtRsltDeletePast)
                        .append("(); ").toString();

                cstmt = conn.prepareCall(strQuery);
                updatedCount += cstmt.executeUpdate();
                cstmt.close();

                conn.commit();
            }

            if (cfSpRCSTranLogMovePast != null && cfSpRCSTranLogMovePast.length() > 0) {
                conn.setAutoCommit(false);

                strQuery = new StringBuilder(" call ")
                        .append(cfDbSpPrefix)
                        .append(cfSpRCSTranLogMovePast)
                        .append("(?); ").toString();

                cstmt = conn.prepareCall(strQuery);

                cstmt.setString(1, cfEmmaId);
                updatedCount += cstmt.executeUpdate();
                cstmt.close();

                conn.commit();
            }
        } catch (SQLException e) {
            try {conn.rollback();} catch (Exception re) {}
            // SQL errors and any other failure are wrapped as SysException, the only checked type
            // this method declares.
            throw new SysException(e);
        } catch (DBException e) {
            try {conn.rollback();} catch (Exception re) {}
            throw e;
        } catch (Exception e) {
            try {conn.rollback();} catch (Exception re) {}
            throw new SysException(e);
        } finally {
            try {
                // On success the statement was already closed in its block; closing a closed JDBC
                // statement has no effect, and a null statement's error is swallowed.
                cstmt.close();
            } catch (Exception fe) {}
        }

        return updatedCount;
    }
}
