/*
 * Runs the MySQL side of RCS message storage by calling stored procedures named by the configured
 * prefix plus a configured procedure name, using the connection and settings inherited from
 * MMTRCSDBHandler. The setup methods call no-argument procedures in one committed transaction, and
 * they return true at once when the procedure name is unset. selectMmtTable runs the
 * transmit-select procedure and prepares the update procedure once. It then hands each row,
 * together with that update statement, to selectMmtTran, which builds, checks, converts and
 * enqueues one message; the whole batch is committed after the loop. Ban-list rows are registered
 * in the shared block DB, and attachment rows come back as DataFromFileTable lists.
 */
package biz.elberio.db.mysql;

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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MySQLRCSDBHandler extends MMTRCSDBHandler
{

	public MySQLRCSDBHandler()
	{
		super();
	}

	public MySQLRCSDBHandler(int dbIndex)
	{
		super(dbIndex);
	}

	public void init() throws IBException
	{
		super.init();
	}

	/**
	 * An unset or empty procedure name skips the check and counts as success. Otherwise the
	 * procedure runs in one transaction. On failure the transaction is rolled back, and the error
	 * is rethrown as SysException for SQL errors or IBException for others. A returned true only
	 * means the call did not throw.
	 */
	@Override
	public boolean testDBPrivileges() throws IBException {
		if (cfSpCommonCheckPriv == null || cfSpCommonCheckPriv.length() <= 0)
		{
			return true;
		}

		CallableStatement cstmt = null;
		// With prefix "p_" and name "chk" this builds " call p_chk(); ".
		String strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpCommonCheckPriv).append("(); ").toString();

		if (!isConnected())
		{
			throw new DBException("DB Connection is not available.");
		}

		try
		{
			// With auto-commit off, the explicit commit decides when the procedure's changes
			// persist, and a failure can still be rolled back.
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall (strQuery);
			cstmt.executeUpdate();
			conn.commit();
		}
		catch (SQLException e)
		{
			try {conn.rollback();} catch (Exception exp) {}
			throw new SysException (e);
		}
		catch (Exception e)
		{
			try {conn.rollback();} catch (Exception exp) {}
			throw new IBException(e);
		}
		finally
		{
			// cstmt is still null if prepareCall failed; the empty catch swallows that along with
			// any close error.
			try {cstmt.close();} catch (Exception e) {}
		}

		return true;
	}

	/**
	 * Uses the same call-commit-rollback pattern as testDBPrivileges with the common-table
	 * procedure; an unset name means there is nothing to create.
	 */
	@Override
	public boolean createCommonTable() throws IBException {

		if (this.cfSpCommonCreate == null || this.cfSpCommonCreate.length() <= 0) {
			return true;
		}

		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" call ").append(this.cfDbSpPrefix)
				.append(this.cfSpCommonCreate).append("(); ").toString();

		if (!this.isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			this.conn.setAutoCommit(false);
			cstmt = this.conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			this.conn.commit();
		} catch (SQLException e) {
			try {
				this.conn.rollback();
			} catch (Exception exp) {
			}
			throw new SysException(e);
		} catch (Exception e) {
			try {
				this.conn.rollback();
			} catch (Exception exp) {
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

	/**
	 * Uses the same pattern with the RCS table procedure, and is likewise skipped when its name is
	 * unset.
	 */
	@Override
	public boolean createMmtTable() throws IBException {
		if (this.cfSpRCSCreate == null || this.cfSpRCSCreate.length() <= 0) {
			return true;
		}

		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" call ").append(this.cfDbSpPrefix)
				.append(this.cfSpRCSCreate).append("(); ").toString();

		if (!this.isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			this.conn.setAutoCommit(false);
			cstmt = this.conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			this.conn.commit();
		} catch (SQLException e) {
			try {
				this.conn.rollback();
			} catch (Exception exp) {}
			throw new SysException(e);
		} catch (Exception e) {
			try {
				this.conn.rollback();
			} catch (Exception exp) {}
			throw new IBException(e);
		} finally {
			try {
				cstmt.close();
			} catch (Exception e) {}
		}
		return true;
	}
	/**
	 * Calls the ban-list procedure twice on one statement: first with "2", whose rows go to the
	 * Mmt block lists, then with "3", whose rows go to the Lms block lists. It returns the rows
	 * read from both calls, or 0 without touching the DB when the procedure name is unset. For
	 * ban_type "C" a row is added through the Cb method, for "T" through the Msg method, and any
	 * other type only adds to the count. Example: rows C, T, R from the first call and two rows
	 * from the second give 5.
	 */
	@Override
	public int selectBanList()	throws IBException
	{
		if (cfSpCommonBanlist == null || cfSpCommonBanlist.length() <= 0)
		{
			return 0;
		}

		CallableStatement cstmt = null;
		ResultSet rs = null;
		int count = 0;
		String banType =null;
		String content =null;
		String send_yn=null;

		if (!isConnected())
		{
			throw new DBException("DB Connection is not available.");
		}

		String strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpCommonBanlist).append("( ? ); ").toString();
		try
		{
			cstmt = conn.prepareCall(strQuery);

			cstmt.setString(1, "2");

			cstmt.execute();
			rs = cstmt.getResultSet();

			IBBlockDB blockDB = IBBlockDBFactory.getInstance();

			if (rs != null)
			{
				while (rs.next())
				{
					banType	= rs.getString("ban_type");
					content		= rs.getString("content");
	        send_yn  = rs.getString("send_yn");

					if (banType.equals("R"))
					{
						// "R" entries are counted but not registered
					}
					else if (banType.equals("C"))
					{
						blockDB.addMmtCbBlock(content, send_yn);
					}
					else if (banType.equals("T"))
					{
						blockDB.addMmtMsgBlock(content, send_yn);
					}
					count++;
				}
        // The first result set is closed here before the statement is reused; only the second one
        // is left for the finally block.
        rs.close();
			}

      // Drops the "2" binding so the second execution runs with "3" only.
      cstmt.clearParameters();

      cstmt.setString(1, "3");

			cstmt.execute();
			rs = cstmt.getResultSet();

			if (rs != null)
			{
				while (rs.next())
				{
					banType		= rs.getString("ban_type");
					content		= rs.getString("content");
					send_yn = rs.getString("send_yn");

					if (banType.equals("R"))
					{
						// "R" entries are counted but not registered
					}
					else if (banType.equals("C"))
					{
						blockDB.addLmsCbBlock(content, send_yn);
					}
					else if (banType.equals("T"))
					{
						blockDB.addLmsMsgBlock(content, send_yn);
					}
					count++;
				}
			}
		}
		catch (SQLException e)
		{
			throw new SysException (e);
		}
		finally
		{
			// A null or failing result set is swallowed so the statement below still gets closed.
			try {rs.close();} catch (Exception e) {}
			try {cstmt.close();} catch (Exception e) {}
		}
		return count;
	}


	/**
	 * Stores the server version, prefixed with "MySQL ", in dbVersion. If several rows came back
	 * the last one would win; the selected current_date is not read.
	 */
	@Override
	public boolean selectDbInfo()	throws IBException
	{
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		String sql = " SELECT version(), current_date ";


		if (!isConnected())
		{
			throw new DBException("DB Connection is not available.");
		}

		try
		{
			pstmt           = conn.prepareStatement(sql);
			rset            = pstmt.executeQuery();
			while(rset.next())
			{
	    	dbVersion = new StringBuilder("MySQL ").append(rset.getString(1)).toString();
			}
		}
		catch (SQLException e)
		{
			throw new SysException (e);
		}
		finally
		{
			try {rset.close();} catch (Exception e) {}
			try {pstmt.close();} catch (Exception e) {}
		}
		return true;
	}

	/**
	 * Binds the seven arguments of the transmit-update procedure for one row and executes it. The
	 * second argument is "N" here and "Y" in updateMmtAll, and the seventh is an empty string. The
	 * caller owns both the statement and the transaction, so nothing is committed here.
	 */
	protected boolean updateMmt(CallableStatement cstmt,
          String tableDivi,
          String mtPr,
          int mtSeq,
          String msgStatus,
          String reportCode
          )
			throws SQLException
	{

		cstmt.setString(1, tableDivi);
		cstmt.setString(2, "N");
		cstmt.setString(3, mtPr);
		cstmt.setInt(4, mtSeq);
		cstmt.setString(5, msgStatus);
		cstmt.setString(6, reportCode);
		cstmt.setString(7, "");
		cstmt.executeUpdate();
		return true;
	}

	/**
	 * Same binding as updateMmt except that the second argument is "Y".
	 */
	protected boolean updateMmtAll(CallableStatement cstmt,
          String tableDivi,
          String mtPr,
          int mtSeq,
          String msgStatus,
          String reportCode
          )
			throws SQLException
	{

		cstmt.setString(1, tableDivi);
		cstmt.setString(2, "Y");
		cstmt.setString(3, mtPr);
		cstmt.setInt(4, mtSeq);
		cstmt.setString(5, msgStatus);
		cstmt.setString(6, reportCode);
		cstmt.setString(7, "");
		cstmt.executeUpdate();
		return true;
	}

	/**
	 * Returns the number of rows handled in this poll, counting rows whose IBException was dealt
	 * with per row. When the runtime check is on and it is outside working time, it returns 0
	 * unless cfOvertimeFail is set. With TPS control in use, the controller's runtime check runs
	 * before the select.
	 */
	@Override
	public int selectMmtTable(IBFlexNIOQue queue, String priority, String ataId) throws IBException
	{
		CallableStatement cstmt = null;
		CallableStatement cstmtUp = null;
		ResultSet rset = null;
		int enqueCnt = 0;

		if (!isConnected())
		{
			throw new DBException("DB connection is not available.");
		}

		if (cfRuntimeCheck)
		{
			checkRuntime();

			if (!isWorkingTime && !cfOvertimeFail)
			{
				return 0;
			}
		}

		if (tpsController.useTps())
		{
			tpsController.checkRuntime();
		}

		try
		{
			//select/update 할 때는 auto commit을 사용하지 않는다.
			conn.setAutoCommit(false);

			String strQuery = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpRCSTranSelect).append("(?, ?, ?, ?); ").toString();
			cstmt = conn.prepareCall (strQuery);

			cstmt.setString(1, priority);
			cstmt.setInt	(2, cfTTL);
			cstmt.setString (3, ataId);
			cstmt.setString (4, cfDbBanCheck);

			rset = cstmt.executeQuery();
      // Preparing the update statement once lets selectMmtTran reuse it for every row, so all
      // status updates share this connection's single open transaction.
      String sqlUpdate = new StringBuilder(" call ").append(cfDbSpPrefix).append(cfSpRCSTranUpdate)
          .append("(?, ?, ?, ?, ?, ?, ?); ").toString();
      cstmtUp = conn.prepareCall(sqlUpdate);

      // A shutdown stops the loop between rows; rows already handled are still committed below.
      while(rset.next() && !ATA.isShutdown)
			{
				enqueCnt += selectMmtTran(queue, rset, cstmtUp);
			}

			// One commit covers every status update of the batch, and any exception that escapes a
			// row rolls back the whole batch.
			conn.commit();
		}
		catch (IBException e)
		{
			try {conn.rollback();} catch (Exception exp) {}
			throw e;
		}
		catch (SQLException e)
		{
			try {conn.rollback();} catch (Exception exp) {}

			// These two SQLStates are raised as DBException so callers can tell them apart from
			// the SysException used for every other SQL error.
			if (e.getSQLState().equals("08S01") || e.getSQLState().equals("HY000"))
			{
				throw new DBException (e.getMessage(), e);
			}

			throw new SysException(e.getMessage(), e);
		}
		catch (Exception e)
		{
			try {conn.rollback();} catch (Exception exp) {}
			throw new IBException(e);
		}
		finally
		{
			// Each close is guarded on its own so a null or failing resource does not keep the
			// others open.
			try {rset.close();} catch (Exception e) {}
			try {cstmt.close();} catch (Exception e) {}
			try {cstmtUp.close();} catch (Exception e) {}
		}

		return enqueCnt;
	}

	/**
	 * Handles the row rset is currently on, without advancing it. It builds a Message from the row
	 * and lets MessageDecoratorRCS adjust it. For non-broadcast messages it runs the send check,
	 * then validates the message, converts it to an MMS PDU and passes both to
	 * statusUpdateAndEnqueueMessage with the shared update statement. An IBException from any of
	 * these steps goes to handleIBException and the row still counts as 1. SQL and other errors
	 * roll back and propagate, which ends the batch in selectMmtTable.
	 */
	public int selectMmtTran(IBFlexNIOQue queue,
															ResultSet rset,
															CallableStatement cstmtUp) throws IBException
	{
		IBPduMtMmsReq pMtMmsReq = null;
		int enqueCnt = 0;
		Message message = null;
		String clientMsgKey = null;

		try
		{
			// Auto-commit stays off so this row's update remains inside the caller's open
			// transaction.
			conn.setAutoCommit(false);

			// The key is read before the message is built, so handleIBException has it even when
			// getDefaultMessage fails.
			clientMsgKey = rset.getString("mt_pr");
			message = getDefaultMessage(rset);

			message = MessageDecoratorRCS.getMessage(message, this);

			if (!message.isBroadcast())
			{
        // The recipient number is null when the message has no recipient list; otherwise only the
        // first recipient is checked.
        checkIfSendMessage(
          message.getServiceType(),
          message.getRecipientInfos() == null ? null : message.getRecipientInfos().get(0).getRecipientNum(),
          message.getCallback(),
          message.getContent(),
          message.getSendYn(),
          message.getClientMsgKey());
			}

			validateMessage(message);
			pMtMmsReq = MessageConverter.getInstance().getIBPduMtMmsReq(message,
					dbIndex, cfResponseTimeout);
			statusUpdateAndEnqueueMessage(message, pMtMmsReq, cstmtUp, queue);
			enqueCnt++;
		}
		catch (IBException e)
		{
			// The row counts as handled after handleIBException, and selectMmtTable goes on to the
			// next row.
			handleIBException(e, cstmtUp, clientMsgKey, message);
			enqueCnt++;
		}
		catch (SQLException e)
		{
			try {conn.rollback();} catch (Exception exp) {}

			if (e.getSQLState().equals("08S01") || e.getSQLState().equals("HY000"))
			{
				throw new DBException (e.getMessage(), e);
			}

			throw new SysException(e.getMessage(), e);
		}
		catch (Exception e)
		{
			try {conn.rollback();} catch (Exception exp) {}
			throw new IBException(e);
		}
		
		return enqueCnt;
	}

	/**
	 * Returns the attachment rows of one group in a new list, which is empty when the group has
	 * none, and stops early on shutdown. The key is trimmed and parsed as an int, so " 12 "
	 * queries group 12. A non-numeric or null key ends up as IBException through the generic
	 * catch.
	 */
	@Override
	public List<DataFromFileTable> selectFileTable(String attachFileGroupKey) throws IBException {
		ResultSet rsFromFileTable = null;
		CallableStatement cstmt = null;
		List<DataFromFileTable> dataListFromFileTable = null;

		if (!this.isConnected()) {
			throw new DBException("DB connection is not available.");
		}
		
		try {
			String sqlSelect = new StringBuilder(" call ").append(this.cfDbSpPrefix).append(this.cfSpRCSFileSelect).append("(?); ").toString();
			cstmt = this.conn.prepareCall(sqlSelect);
			cstmt.clearParameters();
			cstmt.setInt(1, Integer.parseInt(attachFileGroupKey.trim()));
			
			rsFromFileTable = cstmt.executeQuery();
			dataListFromFileTable = new ArrayList<DataFromFileTable>();
			
			while (rsFromFileTable.next() && !ATA.isShutdown) {
				String attachFileSeq = rsFromFileTable.getString("attach_file_seq");
				String attachFilePath = rsFromFileTable.getString("attach_file_path");
				String attachFileUrl = rsFromFileTable.getString("attach_file_url");
				String attachFileDownloadKey = rsFromFileTable.getString("attach_file_download_key");
				int attachFileStatus = rsFromFileTable.getInt("attach_file_status");

				dataListFromFileTable.add(
						new DataFromFileTable(attachFileGroupKey, attachFileSeq, attachFilePath, attachFileUrl, attachFileDownloadKey, attachFileStatus));
			}
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (Exception exp) {}

			if (e.getSQLState().equals("08S01") || e.getSQLState().equals("HY000")) {
				throw new DBException (e.getMessage(), e);
			}

			throw new SysException(e.getMessage(), e);
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception exp) {}

			throw new IBException(e);
		} finally {
			try {
				rsFromFileTable.close();
			} catch (Exception e) {}

			try {
				cstmt.close();
			} catch (Exception e) {}
		}
		return dataListFromFileTable;
	}
}
