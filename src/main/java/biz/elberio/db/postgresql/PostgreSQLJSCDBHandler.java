package biz.elberio.db.postgresql;

import biz.elberio.db.JSCDBHandler;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * JSC DB handler for PostgreSQL
 *     : 공통은 JSCDBHandler 에, 각 DB 별 Override 가 필요한 것만 각 DB 에서 Override
 */
public class PostgreSQLJSCDBHandler extends JSCDBHandler {

	public PostgreSQLJSCDBHandler() {
		super();
	}

	public PostgreSQLJSCDBHandler(int dbIndex) {
		super(dbIndex);
	}

	@Override
	public void init() throws IBException {
		super.init();
	}


	@Override
	public boolean createStatisticsTable() throws IBException {
		CallableStatement cstmt = null;
		// Each stored procedure here gets its own commit; rollback only undoes the call that
		// failed.
		String strQuery = new StringBuilder(" { call ")
				.append(this.cfDbSpPrefix).append(this.cfSpStatCreate)
				.append("() } ").toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException sqle) {
			try {
				conn.rollback();
			} catch (Exception ex) {}

			throw new SysException(sqle);
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception er) {}
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch (Exception e) { }
		}

		return true;
	}

	@Override
	public boolean executeStatistics(boolean useSmsMt, boolean useUrlMt, boolean useMmsMt, boolean useSmsMo, boolean useMmsMo) throws IBException {
		CallableStatement cstmt = null;
		String strQuery = new StringBuilder(" { call ")
				.append(this.cfDbSpPrefix).append(this.cfSpStatExecute)
				.append("(?, ?, ?, ?, ?) } ").toString();

		if (!isConnected()) {
			throw new DBException("DB Connection is not available.");
		}

		try {
			conn.setAutoCommit(false);
			cstmt = conn.prepareCall(strQuery);
			// Flags go to the procedure as "Y" or "N" strings, not booleans; for example, only SMS
			// MT on sends Y,N,N,N,N.
			cstmt.setString(1, useSmsMt? "Y" : "N");
			cstmt.setString(2, useUrlMt? "Y" : "N");
			cstmt.setString(3, useMmsMt? "Y" : "N");
			cstmt.setString(4, useSmsMo? "Y" : "N");
			cstmt.setString(5, useMmsMo? "Y" : "N");
			cstmt.executeUpdate();
			conn.commit();
		} catch (SQLException sqle) {
			try {
				conn.rollback();
			} catch (Exception ex) {}

			throw new SysException(sqle);
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (Exception er) {}
			throw new IBException(e);
		} finally {
			try { cstmt.close(); } catch (Exception e) { }
		}

		return true;
	}


	@Override
    public int moveSmtToLogPast() throws SysException {
		// No SMT log move here, so 0 rows are always reported.
		return 0;
    }


	@Override
	public int moveMmtToLogPast() throws SysException {
		CallableStatement cstmt = null;
		String strQuery = null;
		int updatedCount = 0;

		// Each configured procedure is committed on its own, so if a later one fails, the earlier
		// moves stay committed and only the current one rolls back.
		try {
			if (this.conn == null || this.conn.isClosed())
				throw new DBException("DB Connection is not available.");

			// sp of MMT_TRAN_LOG_TAB
			if (this.cfSpMmtTranLogMovePast != null && this.cfSpMmtTranLogMovePast.length() > 0) {
				this.conn.setAutoCommit(false);

				strQuery = new StringBuilder(" { call ").append(this.cfDbSpPrefix).append(this.cfSpMmtTranLogMovePast)
						.append("(?) } ").toString();
				cstmt = conn.prepareCall(strQuery);
				cstmt.setString(1, this.cfEmmaId);

				updatedCount += cstmt.executeUpdate();

				// Closed before the next step reassigns cstmt; the finally block closes only the
				// last statement, and closing it again has no effect.
				cstmt.close();
				this.conn.commit();
			}

			// sp of HYBRID_MT_TRAN_LOG_TAB
			if (this.cfSpHybridMtTranLogMovePast != null && this.cfSpHybridMtTranLogMovePast.length() > 0) {
				this.conn.setAutoCommit(false);

				strQuery = new StringBuilder(" { call ").append(this.cfDbSpPrefix).append(this.cfSpHybridMtTranLogMovePast)
						.append("(?) } ").toString();
				cstmt = conn.prepareCall(strQuery);
				cstmt.setString(1, this.cfEmmaId);

				updatedCount += cstmt.executeUpdate();

				cstmt.close();
				this.conn.commit();
			}

			// sp of HYBRID_MT_BROADCAST_LOG_TAB
			if (this.cfSpHybridMtBroadcastLogMovePast!= null && this.cfSpHybridMtBroadcastLogMovePast.length() > 0) {
				this.conn.setAutoCommit(false);

				strQuery = new StringBuilder(" { call ").append(this.cfDbSpPrefix).append(this.cfSpHybridMtBroadcastLogMovePast)
						.append("(?) } ").toString();
				cstmt = conn.prepareCall(strQuery);
				cstmt.setString(1, this.cfEmmaId);

				updatedCount += cstmt.executeUpdate();

				cstmt.close();
				this.conn.commit();
			}


		    // sp of HYBRID_MT_RSLT_TAB
			if (this.cfSpHybridMtRsltDeletePast != null && this.cfSpHybridMtRsltDeletePast.length() > 0) {
				this.conn.setAutoCommit(false);

				strQuery = new StringBuilder(" { call ")
						.append(this.cfDbSpPrefix)
						.append(this.cfSpHybridMtRsltDeletePast)
						.append("() } ")
						.toString();
				cstmt = conn.prepareCall(strQuery);

				// PostgreSQL functions report 0 rows to executeUpdate; callers do not use the sum.
				updatedCount += cstmt.executeUpdate();

				cstmt.close();
				this.conn.commit();
			}

			// sp of RCS tran log move
			if (this.cfSpRCSTranLogMovePast != null && this.cfSpRCSTranLogMovePast.length() > 0) {
				this.conn.setAutoCommit(false);

				strQuery = new StringBuilder(" { call ")
						.append(this.cfDbSpPrefix)
						.append(this.cfSpRCSTranLogMovePast)
						.append("(?) } ")
						.toString();
				cstmt = conn.prepareCall(strQuery);
				cstmt.setString(1, this.cfEmmaId);

				updatedCount += cstmt.executeUpdate();

				cstmt.close();
				this.conn.commit();
			}

		} catch (SQLException e) {
			logger.error("SQLException LogMovePast Error", e);
			try {
				conn.rollback();
			} catch (Exception e2) {}
			throw new SysException(e);

		} catch (DBException e) {
			try { conn.rollback(); } catch (Exception e2) { }
			throw e;

		} catch (Exception e) {
			try {conn.rollback();} catch (Exception e2) { }
			throw new SysException(e);

		} finally {
			try { cstmt.close(); } catch (Exception e) { }
		}

		return updatedCount;
	}

}
