/*
 * Base for database-specific handlers of RCS file records, with a static factory that picks the
 * dialect. getDBHander() loads db.cf into the shared dbConf, reads db<index>.type, builds the
 * matching subclass for that index and initializes it, so callers receive an initialized handler.
 * init() runs the base setup and then reads four stored-procedure names from dbConf.
 */
package biz.elberio.db;

import biz.elberio.db.db2.DB2RCSFileDBHandler;
import biz.elberio.db.mariadb.MariaDBRCSFileDBHandler;
import biz.elberio.db.mssql.MSSQLRCSFileDBHandler;
import biz.elberio.db.mysql.MySQLRCSFileDBHandler;
import biz.elberio.db.oracle.OracleRCSFileDBHandler;
import biz.elberio.db.postgresql.PostgreSQLRCSFileDBHandler;
import biz.elberio.db.sybase.SYBASERCSFileDBHandler;
import biz.elberio.db.tibero.TiberoRCSFileDBHandler;

import ib.frame.conf.BIZConfiguration;
import ib.frame.exception.IBException;

public abstract class RCSFileDBHandler extends DBHandler implements FileDao {

	protected String cfSpRcsFileCreate;
	protected String cfSpRcsFileNotUploadedSelect;
	protected String cfSpRcsFileRsltUpdate;
	protected String cfSpRcsFileExpiredStatusUpdate;

	public RCSFileDBHandler(int dbIdx) {
		super(dbIdx);
	}

	public void init() throws IBException{
		super.init();
		readDBMSCF();
	}

	/**
	 * Keys without a configured value fall back to an empty string; every value is trimmed.
	 */
	private void readDBMSCF() throws IBException{
		cfSpRcsFileCreate 						= dbConf.get("spname.rcs_file_create","").trim();
		cfSpRcsFileNotUploadedSelect          	= dbConf.get("spname.rcs_file_not_uploaded_select","").trim();
		cfSpRcsFileRsltUpdate              	 	= dbConf.get("spname.rcs_file_rslt_update","").trim();
		cfSpRcsFileExpiredStatusUpdate         	= dbConf.get("spname.rcs_file_expired_status_update","").trim();
	}

	abstract public boolean createRcsFileTable() throws IBException;

	/**
	 * Reassigns the static dbConf shared by every handler before reading the type. A missing type
	 * key defaults to 1; any unlisted code, such as 4, falls through to the MySQL handler.
	 * Exceptions from init() propagate, and no handler is returned in that case.
	 */
	public static RCSFileDBHandler getDBHander(int _dbIndex) throws IBException {
		RCSFileDBHandler dbHandler = null;

		dbConf = BIZConfiguration.getInstance("db.cf");
		int dbType = dbConf.getInt("db" + _dbIndex + ".type", 1);

		// db type codes: 1 Oracle, 2 MSSQL, 3 MySQL, 5 PostgreSQL, 6 DB2, 7 Tibero, 8 MariaDB, 9 Sybase
		switch(dbType){
			case 1:
				dbHandler = new OracleRCSFileDBHandler(_dbIndex);
				dbHandler.init();
				break;
			case 2:
				dbHandler = new MSSQLRCSFileDBHandler(_dbIndex);
				dbHandler.init();
				break;
			case 3:
				dbHandler = new MySQLRCSFileDBHandler(_dbIndex);
				dbHandler.init();
				break;
			case 5:
				dbHandler = new PostgreSQLRCSFileDBHandler(_dbIndex);
				dbHandler.init();
				break;
			case 6:
				dbHandler = new DB2RCSFileDBHandler(_dbIndex);
				dbHandler.init();
				break;
			case 7:
				dbHandler = new TiberoRCSFileDBHandler(_dbIndex);
				dbHandler.init();
				break;
			case 8:
				dbHandler = new MariaDBRCSFileDBHandler(_dbIndex);
				dbHandler.init();
				break;
			case 9:
				dbHandler = new SYBASERCSFileDBHandler(_dbIndex);
				dbHandler.init();
				break;
			default:
				dbHandler = new MySQLRCSFileDBHandler(_dbIndex);
				dbHandler.init();
				break;
		}
		return dbHandler;
	}


}
