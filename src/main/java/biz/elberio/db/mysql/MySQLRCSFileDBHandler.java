/*
 * Issues the MySQL stored-procedure calls behind RCS file attachments: creating the file table,
 * listing files not yet uploaded, recording a file's download key and result code, and marking
 * expired files. Each method builds " call " plus prefix plus procedure name and checks the
 * inherited connection. It then runs the call in its own transaction with auto-commit off,
 * committing on success and rolling back before wrapping any error. In the three query and update
 * methods, SQLStates 08S01 and HY000 become DBException, while createRcsFileTable wraps every SQL
 * error as SysException.
 */
package biz.elberio.db.mysql;

import biz.elberio.db.RCSFileDBHandler;
import biz.elberio.message.fileattach.DataFromFileTable;
import biz.elberio.vo.fileuploader.FileVoForUpdate;

import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MySQLRCSFileDBHandler extends RCSFileDBHandler {

  public MySQLRCSFileDBHandler(int dbIndex) {
    super(dbIndex);
  }
  
  /**
   * Runs the table-creation procedure in one committed transaction and returns true whenever the
   * call does not throw.
   */
  @Override
  public boolean createRcsFileTable() throws IBException {

    CallableStatement cstmt = null;
    String strQuery = new StringBuilder(" call ").append(this.cfDbSpPrefix).append(this.cfSpRcsFileCreate)
        .append("(); ")
        .toString();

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
   * Collects every row the not-uploaded procedure returns into a new list, which is empty when
   * there are none. Unlike selectFileTable, each row carries its own group key and no status. Only
   * the statement is closed afterwards, and JDBC closes its result set along with it.
   */
  @Override
  public List<DataFromFileTable> findFilesNotUploaded() throws IBException {
    
    CallableStatement cstmt = null;
    ResultSet rs = null;
    List<DataFromFileTable> dataListFromFileTable = null;

    String strQuery = new StringBuilder(" call ").append(this.cfDbSpPrefix).append(this.cfSpRcsFileNotUploadedSelect)
        .append("(); ").toString();

    if (!this.isConnected()) {
      throw new DBException("DB Connection is not available.");
    }
    
    try {
      this.conn.setAutoCommit(false);
			cstmt = this.conn.prepareCall(strQuery);
			
			rs = cstmt.executeQuery();
      dataListFromFileTable = new ArrayList<DataFromFileTable>();

			while (rs.next()) {
			
				String attachFileGroupKey = rs.getString("attach_file_group_key");
				String attachFileSeq = rs.getString("attach_file_seq");
				String attachFilePath = rs.getString("attach_file_path");
				String attachFileUrl = rs.getString("attach_file_url");
				String attachFileDownloadKey = rs.getString("attach_file_download_key");

				dataListFromFileTable.add(new DataFromFileTable(
						attachFileGroupKey, attachFileSeq, attachFilePath, attachFileUrl, attachFileDownloadKey));
			}

			// The commit ends the transaction opened by turning auto-commit off, even though the
			// call only read rows.
			this.conn.commit();
    } catch (SQLException e) {
      try {
        this.conn.rollback();
      } catch (Exception exp) {
      }
      if (e.getSQLState().equals("08S01") || e.getSQLState().equals("HY000")) {
        throw new DBException(e.getMessage(), e);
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
    return dataListFromFileTable;
  }
  
  /**
   * The group key and sequence are parsed as ints, so a non-numeric value fails as IBException
   * before the procedure runs. The result is true only when the procedure reports at least one
   * affected row. An update count of 0 returns false, yet the commit still happens.
   */
  @Override
  public boolean updateFileDownloadKeyByFileGroupKeyAndFileSeq(FileVoForUpdate fileVoForUpdate) throws IBException {
    
    CallableStatement cstmt = null;
    String strQuery = new StringBuilder(" call ").append(this.cfDbSpPrefix).append(this.cfSpRcsFileRsltUpdate)
        .append("(?,?,?,?); ").toString();
    boolean res;

    if (!this.isConnected()) {
      throw new DBException("DB Connection is not available.");
    }

    try {
      this.conn.setAutoCommit(false);
			cstmt = this.conn.prepareCall(strQuery);
			
			cstmt.setInt(1, Integer.parseInt(fileVoForUpdate.getAttachFileGroupKey()));
			cstmt.setInt(2, Integer.parseInt(fileVoForUpdate.getAttachFileSeq()));
			cstmt.setString(3, fileVoForUpdate.getDownloadKey());
			cstmt.setString(4, fileVoForUpdate.getResultCode());

			res = (cstmt.executeUpdate() > 0)? true : false;
			this.conn.commit();
    } catch (SQLException e) {
      try {
        this.conn.rollback();
      } catch (Exception exp) {
      }

      if (e.getSQLState().equals("08S01") || e.getSQLState().equals("HY000")) {
        throw new DBException(e.getMessage(), e);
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
			} catch (Exception e) {}
    }
    return res;
  }

  /**
   * Returns true when the procedure reports one or more changed rows and false for zero; the
   * commit happens in both cases.
   */
  @Override
  public boolean updateExpiredFileStatus() throws IBException {

    CallableStatement cstmt = null;
    String strQuery = new StringBuilder(" call ").append(this.cfDbSpPrefix).append(this.cfSpRcsFileExpiredStatusUpdate)
        .append("(); ").toString();
    boolean res;

    if (!this.isConnected()) {
      throw new DBException("DB Connection is not available.");
    }

    try {
      this.conn.setAutoCommit(false);
      cstmt = this.conn.prepareCall(strQuery);
      
      res = (cstmt.executeUpdate() > 0)? true : false;
      
      this.conn.commit();
    } catch (SQLException e) {
      try {
        this.conn.rollback();
      } catch (Exception exp) {
      }

      if (e.getSQLState().equals("08S01") || e.getSQLState().equals("HY000")) {
        throw new DBException(e.getMessage(), e);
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
			} catch (Exception e) {}
    }
    return res;
    
  }
}
