package biz.elberio.db.postgresql;

import biz.elberio.db.mariadb.MariaDBJSCDBHandler;

/**
 * JSC DB handler for PostgreSQL. The JSC calls are plain "{call name(?)}" escapes that read no
 * result, which pgjdbc runs on the schema's functions as they are, so the MariaDB handler serves.
 */
public class PostgreSQLJSCDBHandler extends MariaDBJSCDBHandler {

	/**
	 * Adds nothing of its own; every operation is inherited unchanged.
	 */
	public PostgreSQLJSCDBHandler(int dbIndex) {
		super(dbIndex);
	}
}
