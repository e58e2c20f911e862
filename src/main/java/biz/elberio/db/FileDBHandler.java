/*
 * Chooses and prepares the file-attachment database handler for a db.cf entry. getDBHander maps
 * db<N>.type to a vendor subclass, runs init() on it and returns it; init() first runs the shared
 * DBHandler setup, then reads the stored-procedure names used for file operations. Subclasses
 * implement the FileDao queries and createMmtTable.
 */
package biz.elberio.db;

import biz.elberio.db.db2.DB2FileDBHandler;
import biz.elberio.db.mariadb.MariaDBFileDBHandler;
import biz.elberio.db.mssql.MSSQLFileDBHandler;
import biz.elberio.db.mysql.MySQLFileDBHandler;
import biz.elberio.db.oracle.OracleFileDBHandler;
import biz.elberio.db.postgresql.PostgreFileDBHandler;
import biz.elberio.db.sybase.SYBASEFileDBHandler;
import biz.elberio.db.tibero.TiberoFileDBHandler;

import ib.frame.conf.BIZConfiguration;
import ib.frame.exception.IBException;

public abstract class FileDBHandler extends DBHandler implements FileDao{

	protected String cfSpHybridMtFileRsltUpdate;
	protected String cfSpMmtCreate;
	protected String cfSpHybridMtFileNotUploadedSelect;
	protected String cfSpHybridMtFileExpiredStatusUpdate;

	public FileDBHandler(int dbIdx) {
		super(dbIdx);
	}

	public static FileDBHandler getDBHander(int _dbIndex) throws IBException{

		FileDBHandler dbHandler = null;
		// Loading the static dbConf here also satisfies DBHandler.init, which reads db.cf through
		// that field.
		dbConf = BIZConfiguration.getInstance("db.cf");
		int dbType = dbConf.getInt("db" + _dbIndex + ".type", 1);

		// Type 1 is the default when the key is missing; unlisted values such as 4 fall to the
		// MySQL handler.
		switch (dbType) {
			case 1:
				dbHandler = new OracleFileDBHandler(_dbIndex);
				dbHandler.init();
				break;
			case 2:
				dbHandler = new MSSQLFileDBHandler(_dbIndex);
				dbHandler.init();
				break;
			case 3:
				dbHandler = new MySQLFileDBHandler(_dbIndex);
				dbHandler.init();
				break;
			case 5:
				dbHandler = new PostgreFileDBHandler(_dbIndex);
				dbHandler.init();
				break;
			case 6:
				dbHandler = new DB2FileDBHandler(_dbIndex);
				dbHandler.init();
				break;
			case 7:
				dbHandler = new TiberoFileDBHandler(_dbIndex);
				dbHandler.init();
				break;
			case 8:
				dbHandler = new MariaDBFileDBHandler(_dbIndex);
				dbHandler.init();
				break;
			case 9:
				dbHandler = new SYBASEFileDBHandler(_dbIndex);
				dbHandler.init();
				break;
			default:
				dbHandler = new MySQLFileDBHandler(_dbIndex);
				dbHandler.init();
				break;
		}

		return dbHandler;
	}

	@Override
	public void init() throws IBException {
		super.init();
		readDBMSCF();
	}


	/**
	 * Private, so it does not replace DBHandler's private method of the same name; both run.
	 * Missing names become empty strings.
	 */
	private void readDBMSCF() throws IBException {
		cfSpHybridMtFileNotUploadedSelect = dbConf.get("spname.hybrid_mt_file_not_uploaded_select","").trim();
		cfSpHybridMtFileRsltUpdate = dbConf.get("spname.hybrid_mt_file_rslt_update","").trim();
		cfSpMmtCreate = dbConf.get("spname.mmt_create","").trim();
		cfSpHybridMtFileExpiredStatusUpdate = dbConf.get("spname.hybrid_mt_file_expired_status_update","").trim();
	}

	public abstract boolean createMmtTable() throws IBException;
}
