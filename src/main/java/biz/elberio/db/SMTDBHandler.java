/*
 * Defines the shared base for database handlers that select SMS messages to send. A static factory
 * maps the configured type of a database index to a DBMS-specific subclass and returns it
 * initialized. Initialization runs the parent setup, caches SMT and MTT callbacks from the
 * callback manager, and creates the blocking, duplicate-check and throughput helpers that
 * subclasses use while selecting rows. getServiceType turns the two selection flags into the
 * service label used by those subclasses.
 */
package biz.elberio.db;

import biz.elberio.block.BlockFacade;
import biz.elberio.block.DupMsgChecker;
import biz.elberio.block.DupMsgCheckerFactory;
import biz.elberio.block.TpsController;
import biz.elberio.block.TpsControllerFactory;
import biz.elberio.callback.BIZCallbackManager;
import biz.elberio.callback.BIZMTTCallback;
import biz.elberio.callback.BIZSMTCallback;
import biz.elberio.db.db2.DB2SMTDBHandler;
import biz.elberio.db.mariadb.MariaDBSMTDBHandler;
import biz.elberio.db.mssql.MSSQLSMTDBHandler;
import biz.elberio.db.mysql.MySQLSMTDBHandler;
import biz.elberio.db.oracle.OracleSMTDBHandler;
import biz.elberio.db.postgresql.PostgreSQLSMTDBHandler;
import biz.elberio.db.sybase.SYBASESMTDBHandler;
import biz.elberio.db.tibero.TiberoSMTDBHandler;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.IBRefObject;
import ib.frame.conf.BIZConfiguration;
import ib.frame.exception.IBException;

public abstract class SMTDBHandler extends MTDBHandler
{
	protected BIZCallbackManager callbackManager = null;
	protected BIZSMTCallback smtCallback = null;
	protected BIZMTTCallback mttCallback = null;
	
	protected BlockFacade blockFacade = null;
	protected DupMsgChecker dupChecker = null;
	protected TpsController tpsController = null;

	protected IBRefObject refObj = null;

	public SMTDBHandler()
	{
	}

	public SMTDBHandler(int dbIndex)
	{
		super(dbIndex);
	}

	/**
	 * Uses the same type-code mapping as the report handler factory: missing type means Oracle,
	 * unknown codes fall back to MySQL.
	 */
	public static SMTDBHandler getDBHander(int _dbIndex) throws IBException
	{
		SMTDBHandler dbHandler = null;
		dbConf = BIZConfiguration.getInstance("db.cf");

		int dbType = dbConf.getInt("db"+_dbIndex+".type", 1);

		switch(dbType)
		{
			case 1:		dbHandler = new OracleSMTDBHandler (_dbIndex);		dbHandler.init();	break;
			case 2:		dbHandler = new MSSQLSMTDBHandler   (_dbIndex);		dbHandler.init();	break;
			case 3:		dbHandler = new MySQLSMTDBHandler   (_dbIndex);		dbHandler.init();	break;			
			case 7:		dbHandler = new TiberoSMTDBHandler (_dbIndex);		dbHandler.init();	break;
			case 6:		dbHandler = new DB2SMTDBHandler       (_dbIndex);		dbHandler.init();	break;
			case 9:		dbHandler = new SYBASESMTDBHandler (_dbIndex);		dbHandler.init();	break;
			case 8:		dbHandler = new MariaDBSMTDBHandler (_dbIndex);		dbHandler.init();	break;	
			case 5:		dbHandler = new PostgreSQLSMTDBHandler   (_dbIndex);		dbHandler.init();	break;	
		
			default:	dbHandler = new MySQLSMTDBHandler   (_dbIndex);		dbHandler.init();   break;			
		}

		return dbHandler;
	}

	/**
	 * Parent setup must complete first; the helpers below are created once per handler instance.
	 */
	@Override
	public void init() throws IBException
	{
		super.init();

		readATACF();
		readDBMSCF();

		callbackManager = BIZCallbackManager.getInstance();

		smtCallback = callbackManager.getSmtCallbackInstance();
		mttCallback = callbackManager.getMttCallbackInstance();

		refObj = new IBRefObject();
		blockFacade = new BlockFacade();
		// The duplicate checker and TPS controller come from factory methods named for SMS,
		// separate from any other message type's instances.
		dupChecker = DupMsgCheckerFactory.getSmsInstance();
		tpsController = TpsControllerFactory.getSmsInstance();

		setLimittedChangeWord();

	} 

	private void readATACF() throws IBException
	{

	}

	private void readDBMSCF() throws IBException
	{

	}
	
	/**
	 * Builds the service label from the two flags: sms only gives "SMT", url only gives "URL",
	 * both give "SMT|URL".
	 */
	protected String getServiceType(boolean sms, boolean url)
	{		
		String inServiceType = null;
		
		if		(sms==true	&& url==false)	inServiceType = "SMT";
		else if	(sms==false && url==true )	inServiceType = "URL";
		else if	(sms==true	&& url==true) 	inServiceType = "SMT|URL";
		
		// With both flags false no branch matches, so the result is null.
		return inServiceType;
	}
	
	public abstract boolean createSmtTable() throws IBException;
	/**
	 * Subclasses read SMS rows for the time window from..to into the given queue, with sms and url
	 * choosing the message kinds.
	 */
	public abstract int selectSmtTable(IBFlexNIOQue previewQueue, boolean sms, boolean url, String from, String to) throws IBException;

}
