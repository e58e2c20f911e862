/*
 * Runs the Oracle side of message-result bookkeeping by calling PL/SQL stored procedures through
 * anonymous begin/end blocks. Each block's name is built from the inherited prefix, package and
 * procedure-name settings. The methods create the message and monthly log tables, write
 * per-message report results, insert failback rows, and move finished rows into log tables. After
 * a report result is committed, the matching registered callback runs. All methods share the
 * inherited connection `conn`. Most switch auto-commit off, then commit on success or roll back on
 * failure. SQLExceptions are wrapped as SysException, other failures mostly as IBException.
 */
package biz.elberio.db.oracle;

import biz.elberio.db.RPTDBHandler;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;
import ib.pdu.emma.IBPduMtReportReq;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Custom RPTDBHandler for Oracle-dependent features like stored procedures
 */
public class OracleRPTDBHandler extends RPTDBHandler {

  public OracleRPTDBHandler() {
    super();
  }

  public OracleRPTDBHandler(int dbId) {
    super(dbId);
  }

  /**
   * Initialize for Oracle
   *
   * @throws IBException
   */
  @Override
  public void init() throws IBException {
    // Adds no Oracle-specific setup; all initialisation comes from the parent handler.
    super.init();
  }

  /**
   * Function for creating smtTable
   *
   * @return boolean
   */
  @Override
  public boolean createSmtTable() throws IBException {
    CallableStatement cstmt = null;
    // Builds an anonymous PL/SQL block that calls a package procedure. For example, prefix "X_",
    // package "PKG" and procedure "MAKE" give " begin X_PKG.MAKE; end;".
    String strQuery = new StringBuilder()
        .append(" begin ")
        .append(cfDbSpPrefix).append(cfPkgSmt).append(".").append(cfSpSmtCreate).append("; \n ")
        .append(" end; \n ")
        .toString();

    //check connection
    if (this.isConnected() == false) {
      // This check runs outside the try, so the DBException reaches the caller unwrapped and no
      // rollback is attempted.
      throw new DBException("DB Connection is not available.");
    }

    try {
      // With auto-commit off, the procedure's changes become visible only through the explicit
      // commit below, and the rollback paths can undo them.
      conn.setAutoCommit(false);
      cstmt = conn.prepareCall(strQuery);
      // The timeout is applied only when the flag is exactly "Y". JDBC's setQueryTimeout takes
      // seconds, so cfDbQueryTimeout is a count of seconds.
      if (cfDbQueryTimeoutCheck.equals("Y")) {
        cstmt.setQueryTimeout(cfDbQueryTimeout);
      }
      cstmt.executeUpdate();
      conn.commit();
    } catch (SQLException e) {
      try {
        // Errors from the rollback itself are swallowed, so the original SQLException is what
        // surfaces, wrapped in SysException.
        conn.rollback();
      } catch (Exception ee) {
      }
      throw new SysException(e);
    } catch (Exception e) {
      try {
        conn.rollback();
      } catch (Exception ee) {
      }
      // Any non-SQL failure, such as a runtime exception during prepare, is wrapped as IBException
      // after the same rollback attempt.
      throw new IBException(e);
    } finally {
      try {
        // A failed close is ignored. This includes the NullPointerException raised when
        // prepareCall never assigned cstmt.
        cstmt.close();
      } catch (Exception ee) {
      }
    }
    // Every path that does not throw returns true, so callers learn of failure only through the
    // exceptions above.
    return true;
  }

  /**
   * Function for creating smtLogTable
   *
   * @param yearMonth
   * @return boolean
   */
  @Override
  public boolean createSmtLogTable(String yearMonth) throws IBException {
    CallableStatement cstmt = null;
    if (this.isConnected() == false) {
      throw new DBException("DB Connection is not available.");
    }

    // The log-table procedure takes yearMonth as its single bind parameter. The value is passed
    // through unchanged and is not checked for format here.
    String strQuery = new StringBuilder()
        .append(" begin ")
        .append(cfDbSpPrefix).append(cfPkgSmt).append(".").append(cfSpSmtLogCreate)
        .append("( ? ); \n ")
        .append(" end; \n ")
        .toString();

    try {
      conn.setAutoCommit(false);
      cstmt = conn.prepareCall(strQuery);
      cstmt.setString(1, yearMonth);
      if (cfDbQueryTimeoutCheck.equals("Y")) {
        cstmt.setQueryTimeout(cfDbQueryTimeout);
      }
      cstmt.executeUpdate();
      conn.commit();
    } catch (SQLException e) {
      try {
        conn.rollback();
      } catch (Exception ee) {
      }
      throw new SysException(e);
    } catch (Exception e) {
      try {
        conn.rollback();
      } catch (Exception ee) {
      }
      throw new IBException(e);
    } finally {
      try {
        cstmt.close();
      } catch (Exception ee) {
      }
    }

    return true;
  }

  /**
   * Function for creating smtTable
   *
   * @return boolean
   */
  public boolean createSmtTempTable() throws IBException {
    CallableStatement cstmt = null;

    // Calls the same configured procedure, cfSpSmtCreate, inside the same package as
    // createSmtTable, with identical transaction and error handling.
    String strQuery = new StringBuilder()
        .append(" begin ")
        .append(cfDbSpPrefix).append(cfPkgSmt).append(".").append(cfSpSmtCreate).append("; \n ")
        .append(" end; \n ")
        .toString();

    //check connection
    if (this.isConnected() == false) {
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
    } catch (SQLException e) {
      try {
        conn.rollback();
      } catch (Exception ee) {
      }
      throw new SysException(e);
    } catch (Exception e) {
      try {
        conn.rollback();
      } catch (Exception ee) {
      }
      throw new IBException(e);
    } finally {
      try {
        cstmt.close();
      } catch (Exception ee) {
      }
    }
    return true;
  }

  /**
   * Function for creating mmtTable
   *
   * @return boolean
   */
  @Override
  public boolean createMmtTable() throws IBException {
    // When no MMT create procedure is configured, the method reports success without checking the
    // connection or touching the database.
    if (cfSpMmtCreate == null || cfSpMmtCreate.length() <= 0) {
      return true;
    }

    CallableStatement cstmt = null;

    String strQuery = new StringBuilder()
        .append(" begin ")
        .append(cfDbSpPrefix).append(cfPkgMmt).append(".").append(cfSpMmtCreate).append("; \n ")
        .append(" end; \n ")
        .toString();

    //check connection
    if (this.isConnected() == false) {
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
    } catch (SQLException e) {
      try {
        conn.rollback();
      } catch (Exception ee) {
      }
      throw new SysException(e);
    } catch (Exception e) {
      try {
        conn.rollback();
      } catch (Exception ee) {
      }
      throw new IBException(e);
    } finally {
      try {
        cstmt.close();
      } catch (Exception ee) {
      }
    }
    return true;
  }

  /**
   * Function for creating MT LogTable
   *
   * @param yearMonth
   * @return boolean
   */
  @Override
  public boolean createMmtLogTable(String yearMonth) throws IBException {
    CallableStatement cstmt = null;
    if (this.isConnected() == false) {
      throw new DBException("DB Connection is not available.");
    }

    String strQuery = new StringBuilder()
        .append(" begin ")
        .append(cfDbSpPrefix).append(cfPkgMmt).append(".").append(cfSpMmtLogCreate)
        .append("( ? ); \n ")
        .append(" end; \n ")
        .toString();

    try {
      conn.setAutoCommit(false);
      cstmt = conn.prepareCall(strQuery);
      // yearMonth is bound as a string exactly as the caller supplied it.
      cstmt.setString(1, yearMonth);
      if (cfDbQueryTimeoutCheck.equals("Y")) {
        cstmt.setQueryTimeout(cfDbQueryTimeout);
      }
      cstmt.executeUpdate();
      conn.commit();
    } catch (SQLException e) {
      // Of the table-creation methods, only this one logs the SQLException before wrapping it.
      logger.error("SQLException MmtLogCreate Error", e);
      try {
        conn.rollback();
      } catch (Exception ee) {
      }
      throw new SysException(e);
    } catch (Exception e) {
      try {
        conn.rollback();
      } catch (Exception ee) {
      }
      throw new IBException(e);
    } finally {
      try {
        cstmt.close();
      } catch (Exception ee) {
      }
    }

    return true;
  }

  /**
   * Update MT result by report type and run the registered callback
   *
   * @param pMtReportReq
   * @return int
   */
  @Override
  public int updateMtResult(IBPduMtReportReq pMtReportReq) throws DBException, SysException, IBException {
    // Picks one result-update procedure from the report type and the broadcast flag, binds eight
    // values from the report, executes it and commits. It then calls the callback registered for
    // that type and returns the update count reported by executeUpdate.
    CallableStatement cstmt = null;
    String strQuery = null;
    int updatedCount = 0;

    // These defaults are overwritten from the report before use. They only matter if reading the
    // report throws.
    int reportType = 1001;
    char chBroadcastYn = 'N';
    String clientMsgKey = null;
    String recipientNum = null;
    int recipientOrder = 0;

    String logHead = null;

    try {
      // The check sits inside the try, so the DBException handler below attempts a rollback and
      // rethrows this exception unchanged.
      if (conn == null || conn.isClosed()) {
        throw new DBException("DB Connection is not available.");
      }

      conn.setAutoCommit(false);

      // The start time is taken before the procedure is chosen, so the logged duration covers
      // building, preparing and executing the call.
      long beforeTime = System.currentTimeMillis();

      reportType = pMtReportReq.getReportType();
      clientMsgKey = StringUtil.nvl(pMtReportReq.getClientMsgKey().getString(true));
      recipientNum = StringUtil.nvl(pMtReportReq.getRecipientNum().getString(true));
      recipientOrder = pMtReportReq.getRecipientOrder();

      // Recipient order 0 marks a single send ('N'), which uses the Tran procedure. Any other
      // order, for example 3, gives 'Y', which uses the Client or Broadcast procedure.
      chBroadcastYn = (recipientOrder == 0 ? 'N' : 'Y');

      // Types 1001 and 1002 use the same SMT procedures and differ only in the log tag. Types 1003
      // and 1004 share the MMT procedures, and 1005 uses the hybrid procedures.
      if (reportType == 1001) {
        logHead = "SMT";
        if (chBroadcastYn == 'N') {
          strQuery = new StringBuilder()
              .append(" begin ")
              .append(cfDbSpPrefix).append(cfPkgSmt).append(".").append(cfSpSmtTranRsltUpdate)
              .append("(?, ?, ?, ?, ?, ?, ?, ?); \n ")
              .append(" end; \n ")
              .toString();
        } else {
          strQuery = new StringBuilder()
              .append(" begin ")
              .append(cfDbSpPrefix).append(cfPkgSmt).append(".").append(cfSpSmtClientRsltUpdate)
              .append("(?, ?, ?, ?, ?, ?, ?, ?); \n ")
              .append(" end; \n ")
              .toString();
        }
      } else if (reportType == 1002) {
        logHead = "URL";
        if (chBroadcastYn == 'N') {
          strQuery = new StringBuilder()
              .append(" begin ")
              .append(cfDbSpPrefix).append(cfPkgSmt).append(".").append(cfSpSmtTranRsltUpdate)
              .append("(?, ?, ?, ?, ?, ?, ?, ?); \n ")
              .append(" end; \n ")
              .toString();
        } else {
          strQuery = new StringBuilder()
              .append(" begin ")
              .append(cfDbSpPrefix).append(cfPkgSmt).append(".").append(cfSpSmtClientRsltUpdate)
              .append("(?, ?, ?, ?, ?, ?, ?, ?); \n ")
              .append(" end; \n ")
              .toString();
        }
      } else if (reportType == 1003 || reportType == 1004) {
        logHead = "MMT";
        if (chBroadcastYn == 'N') {
          strQuery = new StringBuilder()
              .append(" begin ")
              .append(cfDbSpPrefix).append(cfPkgMmt).append(".").append(cfSpMmtTranRsltUpdate)
              .append("(?, ?, ?, ?, ?, ?, ?, ?); \n ")
              .append(" end; \n ")
              .toString();
        } else {
          strQuery = new StringBuilder()
              .append(" begin ")
              .append(cfDbSpPrefix).append(cfPkgMmt).append(".").append(cfSpMmtClientRsltUpdate)
              .append("(?, ?, ?, ?, ?, ?, ?, ?); \n ")
              .append(" end; \n ")
              .toString();
        }
      } else if (reportType == 1005) {
        logHead = "MMT (HYBRID-MT)";
        if (chBroadcastYn == 'N') {
          strQuery = new StringBuilder()
              .append(" begin ")
              .append(cfDbSpPrefix).append(cfPkgMmt).append(".").append(cfSpHybridMtTranRsltUpdate)
              .append("(?, ?, ?, ?, ?, ?, ?, ?); \n ")
              .append(" end; \n ")
              .toString();
        } else {
          strQuery = new StringBuilder()
              .append(" begin ")
              .append(cfDbSpPrefix).append(cfPkgMmt).append(".").append(cfSpHybridMtBroadcastRsltUpdate)
              .append("(?, ?, ?, ?, ?, ?, ?, ?); \n ")
              .append(" end; \n ")
              .toString();
        }
      } else if (reportType == 1006) {
        logHead = "RCS";
        // RCS uses a single procedure whatever the recipient order, so the broadcast flag is
        // ignored for type 1006.
        strQuery = new StringBuilder()
            .append(" begin ")
            .append(cfDbSpPrefix).append(cfPkgMmt).append(".").append(cfSpRCSTranRsltUpdate)
            .append("(?, ?, ?, ?, ?, ?, ?, ?); \n ")
            .append(" end; \n ")
            .toString();
      }

      cstmt = conn.prepareCall(strQuery);

      // Bind order must match the procedure's signature: report code, an empty string, rsId,
      // client key, recipient order, carrier, result time and result count.
      cstmt.setString(1, pMtReportReq.getMtReportCodeIB());
      cstmt.setString(2, "");
      cstmt.setString(3, pMtReportReq.getRsId());
      cstmt.setString(4, clientMsgKey);
      cstmt.setInt(5, pMtReportReq.getRecipientOrder());
      cstmt.setInt(6, pMtReportReq.getCarrier());
      // The Timestamp constructor reads getDateRslt as milliseconds since the epoch.
      cstmt.setTimestamp(7, new Timestamp(pMtReportReq.getDateRslt()));
      cstmt.setInt(8, pMtReportReq.getMtResCnt());

      if (cfDbQueryTimeoutCheck.equals("Y")) {
        cstmt.setQueryTimeout(cfDbQueryTimeout);
      }

      updatedCount = cstmt.executeUpdate();

      if (cfCheckTime) {
        long afterTime = System.currentTimeMillis();
        // The difference is in milliseconds, as the log text states.
        long secDiffTime = (afterTime - beforeTime);
        logger.info("##### Rslt Update Time => " + secDiffTime + "ms");
      }

      // Logs tag, client key, recipient order, the recipient number after
      // hidePersonalInfoWithStar, and the update count, separated by slashes.
      logger.info("{} RPT: {}/{}/{}/{}",
          logHead,
          clientMsgKey,
          pMtReportReq.getRecipientOrder(),
          hidePersonalInfoWithStar(recipientNum),
          updatedCount
      );

      // The commit happens before any callback, so a failing callback cannot undo the stored
      // result.
      conn.commit();

      // Now call callback if any registered.
      try {
        // Only types 1001, 1002, 1003, 1005 and 1006 have callbacks. A type 1004 report is stored
        // but triggers none. Each callback runs only when callbackManager has it enabled.
        if (reportType == 1001 || reportType == 1002) {
          if (callbackManager.getUseSmtCallback()) {
            smtCallback.doAfterDeque(
                this.dbIndex,
                clientMsgKey,
                recipientOrder,
                recipientNum,
                pMtReportReq.getMtReportCodeIB(),
                pMtReportReq.getCarrier(),
                pMtReportReq.getDateRslt()
            );
          }
        } else if (reportType == 1003) {
          if (callbackManager.getUseMmtCallback()) {
            mmtCallback.doAfterDeque(
                this.dbIndex,
                clientMsgKey,
                recipientOrder,
                recipientNum,
                pMtReportReq.getMtReportCodeIB(),
                pMtReportReq.getCarrier(),
                pMtReportReq.getDateRslt()
            );
          }
        } else if (reportType == 1005) {
          if (callbackManager.getUseHybridCallback()) {
            hybridCallback.doAfterDeque(
                this.dbIndex,
                clientMsgKey,
                recipientOrder,
                recipientNum,
                pMtReportReq.getMtReportCodeIB(),
                pMtReportReq.getCarrier(),
                pMtReportReq.getDateRslt()
            );
          }
        } else if (reportType == 1006) {
          if (callbackManager.getUseRCSCallback()) {
            rcsCallback.doAfterDeque(
                this.dbIndex,
                clientMsgKey,
                recipientOrder,
                recipientNum,
                pMtReportReq.getMtReportCodeIB(),
                pMtReportReq.getCarrier(),
                pMtReportReq.getDateRslt()
            );
          }
        }
      } catch (Exception e) {
        // Callback failures are logged and swallowed, so the method still returns the update
        // count.
        logger.error("Exception occurred when processing MT REPORT callback doAfterDeque()", e);
      }
    } catch (DBException e) {
      try {
        // conn may be null here if the connection check failed; the resulting exception from
        // rollback is swallowed.
        conn.rollback();
      } catch (Exception ee) {
      }
      throw e;
    } catch (SQLException e) {
      logger.error("SQLException RsltUpdate Error", e);
      try {
        conn.rollback();
      } catch (Exception ee) {
      }
      // Only the first nine characters of the message are compared. ORA-01013, Oracle's
      // cancelled-operation error raised when a query timeout fires, becomes a DBException; every
      // other SQL error becomes a SysException.
      if (e.getLocalizedMessage().substring(0, 9).equals("ORA-01013")) {
        throw new DBException(e);
      } else {
        throw new SysException(e);
      }
    } catch (Exception e) {
      try {
        conn.rollback();
      } catch (Exception ee) {
      }
      throw new IBException(e);
    } finally {
      try {
        cstmt.close();
      } catch (Exception e) {
      }
    }

    return updatedCount;
  }

  /**
   * Failback(결과누락) 처리
   *
   * @param pMtReportReq
   * @return
   */
  @Override
  public int failbackInsert(IBPduMtReportReq pMtReportReq) throws DBException, SysException, IBException {
    // Records a failback row for a report through a three-argument procedure and returns the count
    // executeUpdate reports. Transaction and error handling match updateMtResult.
    CallableStatement cstmt = null;
    String strQuery = null;
    int insertCnt = 0;

    try {
      if (conn == null || conn.isClosed()) {
        throw new DBException("DB Connection is not available.");
      }

      // Hybrid reports (type 1005) return 0 after the connection check, without changing
      // auto-commit or calling the database.
      if (pMtReportReq.getReportType() == 1005) {
        return 0;
      }

      conn.setAutoCommit(false);

      // RCS reports use their own failback procedure. Every other type, including SMT and MMT,
      // goes to the custom MMT failback procedure.
      if (pMtReportReq.getReportType() == 1006) {
        strQuery = new StringBuilder()
            .append(" begin ")
            .append(cfDbSpPrefix).append(cfPkgMmt).append(".").append(cfSpRCSFailbackInsert)
            .append("(?, ?, ?); \n ")
            .append(" end; \n ")
            .toString();
      } else {
        strQuery = new StringBuilder()
            .append(" begin ")
            .append(cfDbSpPrefix).append(cfPkgMmt).append(".").append(cfSpMmtCustomFailbackInsert)
            .append("(?, ?, ?); \n ")
            .append(" end; \n ")
            .toString();
      }

      cstmt = conn.prepareCall(strQuery);

      String clientMsgKey = StringUtil.nvl(pMtReportReq.getClientMsgKey().getString(true));
      cstmt.setString(1, clientMsgKey);
      cstmt.setString(2, pMtReportReq.getMtReportCodeIB());
      // The report type is the third argument, so a single procedure can tell SMT from MMT rows.
      cstmt.setInt(3, pMtReportReq.getReportType());

      if (cfDbQueryTimeoutCheck.equals("Y")) {
        cstmt.setQueryTimeout(cfDbQueryTimeout);
      }

      insertCnt = cstmt.executeUpdate();

      // The row is inserted for every report code, but the log line is skipped when the code is
      // "1000".
      if (!"1000".equals(pMtReportReq.getMtReportCodeIB())) {
        if (pMtReportReq.getReportType() == 1006) {
          logger.info("RCS FB: {}/{}/{}",
              clientMsgKey,
              pMtReportReq.getMtReportCodeIB(),
              insertCnt
          );
        } else {
          logger.info("FB: {}/{}/{}",
              clientMsgKey,
              pMtReportReq.getMtReportCodeIB(),
              insertCnt
          );
        }
      }

      // The commit comes after logging, so a logged count can still be rolled back if the commit
      // fails.
      conn.commit();
    } catch (DBException e) {
      try {
        conn.rollback();
      } catch (Exception ee) {
      }
      throw e;
    } catch (SQLException e) {
      logger.error("SQLException CustomFailbackInsert Error", e);
      try {
        conn.rollback();
      } catch (Exception ee) {
      }
      // Mirrors updateMtResult: a timeout cancellation becomes a DBException, and any other SQL
      // error becomes a SysException.
      if (e.getLocalizedMessage().substring(0, 9).equals("ORA-01013")) {
        throw new DBException(e);
      } else {
        throw new SysException(e);
      }
    } catch (Exception e) {
      try {
        conn.rollback();
      } catch (Exception ee) {
      }

      throw new IBException(e);
    } finally {
      try {
        cstmt.close();
      } catch (Exception e) {
      }
    }

    return insertCnt;
  }

  /**
   * SMT log move is not done for Oracle; always returns 0
   *
   * @return int
   */
  @Override
  public int moveSmtToLog() throws SysException {
    // No procedure is called and nothing is moved; the result is 0 on every call.
    int moveCount = 0;

    return moveCount;
  }

  /**
   * Execute moveMMSTran
   *
   * @param cfUseHybridMTCollector
   * @return int
   */
  @Override
  public int moveMmtToLog(boolean cfUseHybridMTCollector) throws SysException {
    // Runs up to five configured log-move steps in order: MMT, then the three hybrid steps only
    // when cfUseHybridMTCollector is true, then RCS. It returns the sum of their reported counts.
    CallableStatement cstmt = null, cstmt1 = null;
    String strQuery = null;
    int updatedCount = 0;
    ResultSet rs = null;

    try {
      if (conn == null || conn.isClosed()) {
        throw new DBException("DB Connection is not available.");
      }

      // Each step is skipped when its procedure name is null or empty, so any subset can be
      // configured.
      if (cfSpMmtTranLogMove != null && cfSpMmtTranLogMove.length() > 0) {
        conn.setAutoCommit(false);

        strQuery = new StringBuilder()
            .append(" begin ")
            .append(cfDbSpPrefix).append(cfPkgMmt).append(".").append(cfSpMmtTranLogMove)
            .append("(?); \n ")
            .append(" end; \n ")
            .toString();
        cstmt = conn.prepareCall(strQuery);
        // Every move procedure except the hybrid result delete receives cfEmmaId as its single
        // argument.
        cstmt.setString(1, this.cfEmmaId);

        if (cfDbQueryTimeoutCheck.equals("Y")) {
          cstmt.setQueryTimeout(cfDbQueryTimeout);
        }

        // For example, counts of 5, 2, 0, 1 and 3 from the five steps give a return value of 11.
        updatedCount += cstmt.executeUpdate();

        // The statement is closed before cstmt is reassigned, so each step releases its own
        // statement.
        cstmt.close();

        // Each step commits on its own. If a later step fails, only that step is rolled back; rows
        // moved by earlier steps stay committed.
        conn.commit();
      }

      if (cfUseHybridMTCollector) {
        if (cfSpHybridMtTranLogMove != null && cfSpHybridMtTranLogMove.length() > 0) {
          // Auto-commit is switched off again before every step. Repeating the call has no effect
          // once it is already off.
          conn.setAutoCommit(false);

          strQuery = new StringBuilder()
              .append(" begin ")
              .append(cfDbSpPrefix).append(cfPkgMmt).append(".").append(cfSpHybridMtTranLogMove)
              .append("(?); \n ")
              .append(" end; \n ")
              .toString();
          cstmt = conn.prepareCall(strQuery);
          cstmt.setString(1, this.cfEmmaId);

          if (cfDbQueryTimeoutCheck.equals("Y")) {
            cstmt.setQueryTimeout(cfDbQueryTimeout);
          }

          updatedCount += cstmt.executeUpdate();

          cstmt.close();

          conn.commit();
        }

        if (cfSpHybridMtBroadcastLogMove != null && cfSpHybridMtBroadcastLogMove.length() > 0) {
          conn.setAutoCommit(false);

          strQuery = new StringBuilder()
              .append(" begin ")
              .append(cfDbSpPrefix).append(cfPkgMmt).append(".").append(cfSpHybridMtBroadcastLogMove)
              .append("(?); \n ")
              .append(" end; \n ")
              .toString();
          cstmt = conn.prepareCall(strQuery);
          cstmt.setString(1, this.cfEmmaId);

          if (cfDbQueryTimeoutCheck.equals("Y")) {
            cstmt.setQueryTimeout(cfDbQueryTimeout);
          }

          updatedCount += cstmt.executeUpdate();

          cstmt.close();

          conn.commit();
        }

        // The hybrid result delete takes no arguments and runs only under the hybrid flag.
        if (cfSpHybridMtTranRsltDelete != null && cfSpHybridMtTranRsltDelete.length() > 0) {
          conn.setAutoCommit(false);

          strQuery = new StringBuilder()
              .append(" begin ")
              .append(cfDbSpPrefix).append(cfPkgMmt).append(".").append(cfSpHybridMtTranRsltDelete)
              .append("(); \n ")
              .append(" end; \n ")
              .toString();
          cstmt = conn.prepareCall(strQuery);

          if (cfDbQueryTimeoutCheck.equals("Y")) {
            cstmt.setQueryTimeout(cfDbQueryTimeout);
          }

          updatedCount += cstmt.executeUpdate();

          cstmt.close();

          conn.commit();
        }
      }

      // The RCS move runs whether or not the hybrid collector is enabled.
      if (cfSpRCSTranLogMove != null && cfSpRCSTranLogMove.length() > 0) {
        conn.setAutoCommit(false);

        strQuery = new StringBuilder()
            .append(" begin ")
            .append(cfDbSpPrefix).append(cfPkgMmt).append(".").append(cfSpRCSTranLogMove)
            .append("(?); \n ")
            .append(" end; \n ")
            .toString();
        cstmt = conn.prepareCall(strQuery);
        cstmt.setString(1, this.cfEmmaId);

        if (cfDbQueryTimeoutCheck.equals("Y")) {
          cstmt.setQueryTimeout(cfDbQueryTimeout);
        }

        updatedCount += cstmt.executeUpdate();

        cstmt.close();

        conn.commit();
      }
    } catch (SQLException e) {
      // SQLExceptions and any unexpected exceptions become SysException. A DBException from the
      // connection check is rethrown as is.
      logger.error("SQLException LogMove Error", e);
      try {
        conn.rollback();
      } catch (Exception e2) {
      }
      throw new SysException(e);
    } catch (DBException e) {
      try {
        conn.rollback();
      } catch (Exception e2) {
      }
      throw e;
    } catch (Exception e) {
      try {
        conn.rollback();
      } catch (Exception e2) {
      }
      throw new SysException(e);
    } finally {
      try {
        rs.close();
      } catch (Exception e) {
      }
      try {
        // Under JDBC, closing an already closed statement has no effect, so closing it again after
        // a completed step does nothing.
        cstmt.close();
      } catch (Exception e) {
      }
      try {
        cstmt1.close();
      } catch (Exception e) {
      }
    }

    // A return value of 0 means either that nothing was configured or that every configured
    // procedure reported zero rows.
    return updatedCount;
  }

  /**
   * Function for validation
   *
   * @return int
   */
  @Override
  public int validationQuery() throws SysException {
    // Checks that the connection still answers. Unlike the other methods, it performs no
    // availability check first.
    PreparedStatement pstmt = null;
    String validation = "SELECT 1 FROM DUAL";

    try {
      conn.setAutoCommit(false);
      pstmt = conn.prepareStatement(validation);
      // The result set is never read. The check passes as soon as the query executes without an
      // SQLException.
      pstmt.executeQuery();
      conn.commit();
    } catch (SQLException e) {
      logger.info(e.getMessage());
      // The driver's message is logged at info level and carried into the SysException together
      // with the cause.
      throw new SysException(e.getMessage(), e);

    } finally {
      try {
        pstmt.close();
      } catch (Exception ee) {
      }
    }
    // Returns 0 whenever the query succeeds, so callers detect failure only through the exception.
    return 0;
  }
}
