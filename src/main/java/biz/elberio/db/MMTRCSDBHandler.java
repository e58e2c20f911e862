/*
 * Base for handlers that read RCS rows from the MMS MT table, check them and push them onto the
 * send queue, with a factory that picks a vendor subclass from db.cf. getDefaultMessage builds a
 * Message from one ResultSet row, and validateMessage and checkIfSendMessage reject it with coded
 * exceptions. statusUpdateAndEnqueueMessage updates the row, encodes the packet into the queue and
 * commits. doProcessAfterEnqueue then records the message for duplicate checks, TPS control and
 * the callback. handleIBException rolls back and commits a failure status for the row. The
 * duplicate checker, TPS controller and callbacks are only created in init, so the helpers need an
 * initialised handler.
 */
package biz.elberio.db;

import biz.elberio.block.BlockFacade;
import biz.elberio.block.DupMsgChecker;
import biz.elberio.block.DupMsgCheckerFactory;
import biz.elberio.block.TpsController;
import biz.elberio.block.TpsControllerFactory;
import biz.elberio.callback.BIZCallbackManager;
import biz.elberio.callback.BIZRCSCallback;
import biz.elberio.constant.AtaConst;
import biz.elberio.controller.AtaController;
import biz.elberio.db.db2.DB2RCSDBHandler;
import biz.elberio.db.mariadb.MariaDBRCSDBHandler;
import biz.elberio.db.mssql.MSSQLRCSDBHandler;
import biz.elberio.db.mysql.MySQLRCSDBHandler;
import biz.elberio.db.oracle.OracleRCSDBHandler;
import biz.elberio.db.postgresql.PostgreSQLRCSDBHandler;
import biz.elberio.db.sybase.SYBASERCSDBHandler;
import biz.elberio.db.tibero.TiberoRCSDBHandler;
import biz.elberio.message.Message;
import biz.elberio.message.MessageImpl;
import biz.elberio.message.RecipientInfo;
import biz.elberio.message.fileattach.DataFromFileTable;
import biz.elberio.util.StringUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.IBRefObject;
import ib.frame.conf.BIZConfiguration;
import ib.frame.exception.IBException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.pdu.emma.IBPduMtMmsReq;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.regex.Pattern;

/**
 * MT DBHandler
 */
public abstract class MMTRCSDBHandler extends MTDBHandler {

	protected BIZCallbackManager callbackManager = null;
	protected BIZRCSCallback rcsCallback = null;
	
	protected BlockFacade blockFacade = null;
	protected DupMsgChecker dupChecker = null;
	protected TpsController tpsController = null;
	protected IBRefObject refObj = null;
	protected String attachFilePath;
	
	public MMTRCSDBHandler(){ }
	
	public MMTRCSDBHandler(int dbIndex){
		super(dbIndex);
	}
	
	/**
	 * The MT file path is set before init, so it is already in place while init runs. The type
	 * mapping matches the JSC handler factory: default 1 is Oracle, and 4 or unknown gives MySQL.
	 */
	public static MMTRCSDBHandler getDBHander(int _dbIndex, String cfMmsMtFilePath) throws IBException {
		MMTRCSDBHandler dbHandler = null;
		
		dbConf = BIZConfiguration.getInstance("db.cf");
		int dbType = dbConf.getInt("db"+_dbIndex+".type", 1);
		
		switch(dbType){
		case 1:
			dbHandler = new OracleRCSDBHandler(_dbIndex);
			dbHandler.setMtFilePath(cfMmsMtFilePath);
			dbHandler.init();
			break;
		case 2:
			dbHandler = new MSSQLRCSDBHandler(_dbIndex);
			dbHandler.setMtFilePath(cfMmsMtFilePath);
			dbHandler.init();
			break;
		case 3:
			dbHandler = new MySQLRCSDBHandler(_dbIndex);
			dbHandler.setMtFilePath(cfMmsMtFilePath);
			dbHandler.init();
			break;
		case 5:
			dbHandler = new PostgreSQLRCSDBHandler(_dbIndex);
			dbHandler.setMtFilePath(cfMmsMtFilePath);
			dbHandler.init();
			break;
		case 6:
			dbHandler = new DB2RCSDBHandler(_dbIndex);
			dbHandler.setMtFilePath(cfMmsMtFilePath);
			dbHandler.init();
			break;
    case 7:
      dbHandler = new TiberoRCSDBHandler(_dbIndex);
			dbHandler.setMtFilePath(cfMmsMtFilePath);
			dbHandler.init();
      break;
		case 8:
      dbHandler = new MariaDBRCSDBHandler(_dbIndex);
			dbHandler.setMtFilePath(cfMmsMtFilePath);
			dbHandler.init();
      break;
		case 9:
      dbHandler = new SYBASERCSDBHandler(_dbIndex);
			dbHandler.setMtFilePath(cfMmsMtFilePath);
			dbHandler.init();
      break;
		default:
			dbHandler = new MySQLRCSDBHandler(_dbIndex);
			dbHandler.setMtFilePath(cfMmsMtFilePath);
			dbHandler.init();
			break;
		}
		return dbHandler;
	}
	
	@Override
	public void init() throws IBException{
		super.init();
		
		readATACF();
		readDBMSCF();
		
		// The helpers below use these objects without null checks, so they rely on init having
		// run.
		callbackManager = BIZCallbackManager.getInstance();
		rcsCallback = callbackManager.getRCSCallbackInstance();
		
		// One refObj per handler, overwritten by each getDefaultMessage call.
		refObj = new IBRefObject();
		
		blockFacade = new BlockFacade();
		// Both come from the MMS instance accessors of their factories.
		dupChecker = DupMsgCheckerFactory.getMmsInstance();
		tpsController = TpsControllerFactory.getMmsInstance();
		
		setLimittedChangeWord();
	}
	
	// no RCS-specific settings to read
	private void readATACF() throws IBException{
	}
	
	private void readDBMSCF() throws IBException{
	}

	/////////////////////////////////////////////////////////////
	// abstract methods
	/////////////////////////////////////////////////////////////
	
	public abstract boolean createMmtTable() throws IBException;

	public abstract int selectMmtTable(IBFlexNIOQue queue, String fromDate, String toDate) throws IBException;
	
	protected String getDataFromDBByColumnName(ResultSet rset, String column) throws SQLException
    {
		try {
			// Any failure, such as a missing column, returns null instead of throwing. A name in
			// AtaConst.curColumnList is logged at info as a column to add, and anything else is
			// logged at error.
			return rset.getString(column);
		}
		catch(Exception e) {
			if(AtaConst.curColumnList.contains(column)) {
				logger.info("This column use new ata version. You have to add db column! - " + column);
			}
			else {
				logger.error(e.getMessage(), e);
			}
		}
		
		return null;
    }
	
	protected String getTrimmedString(String str){
		if(str != null){
			return str.trim();
		}
		// A null input comes back as null.
		return str;
	}
	
	protected abstract boolean updateMmt(CallableStatement cstmt, String statusType, 
			String clientMsgKey, int mtSeq, String resultCode, String resultMsg) throws SQLException;
	
	protected abstract boolean updateMmtAll(CallableStatement cstmt, String statusType, 
			String clientMsgKey, int mtSeq, String resultCode, String resultMsg) throws SQLException;
	
	public abstract List<DataFromFileTable> selectFileTable(String fileKey) throws IBException;
	
	/////////////////////////////////////////////////////////////
	// common methods
	/////////////////////////////////////////////////////////////
	
	// get message object from rset
	protected Message getDefaultMessage(ResultSet rset) throws SQLException, IBException {
		// key
		String clientMsgKey = rset.getString("mt_pr");
		// mt_pr, mt_refkey, date_client_req, recipient_num and callback are read directly, so a
		// missing column there throws SQLException. The other columns go through
		// getDataFromDBByColumnName and come back null when absent.
		String paymentCode = rset.getString("mt_refkey");
		
		String msgType = this.getDataFromDBByColumnName(rset, "msg_type");
		Timestamp dateClientReq = rset.getTimestamp("date_client_req");
		String countryCode = this.getDataFromDBByColumnName(rset, "country_code");
		String recipientNum = StringUtils.remove_null(rset.getString("recipient_num"));
		
		String callback = StringUtils.remove_null(rset.getString("callback"));
		
		String brandId = this.getDataFromDBByColumnName(rset, "brand_id");
		String formatId = this.getDataFromDBByColumnName(rset, "format_id");
		String header = this.getDataFromDBByColumnName(rset, "header");
		String footer = this.getDataFromDBByColumnName(rset, "footer");
		String copyallowed = this.getDataFromDBByColumnName(rset, "copyallowed");
		
		String contentInfo = this.getDataFromDBByColumnName(rset, "content_info");

		// The PDU charset is the configured gateway charset for every row, not a value from the
		// table.
		String pduCharset = cfGwCharset;
		
		// refObj is overwritten with this row's recipient, callback and content, so getRefObj
		// reflects the most recent row.
		refObj.setData(recipientNum, callback, contentInfo);
		return new MessageImpl(true, clientMsgKey, msgType, callback, dateClientReq, countryCode, recipientNum, 
				paymentCode, brandId, formatId, header, footer, copyallowed, contentInfo, pduCharset);
	}
	
	protected void validateMessage(Message message) throws IBException{
		
		// The checks stop at the first failure, so a row with a bad type reports E401 or E402 even
		// if its recipient or content is also bad.
		checkMsgType(message.getMsgType(), message.getRCSFormatId());
		checkRecipientNum(message.getRecipientInfos(), message.getClientMsgKey());
		checkContentInfo(message.getContent());
	}
	
	private void checkMsgType(String msgType, String formatId) throws IBException{
		
		// Only 4001 to 4005 pass, and 4005 has no format check below. Example: 4003 with SS000000
		// passes here but fails with E402 in its branch, while 4001 with SS000000 passes both.
		if(!"4001".equals(msgType) && !"4002".equals(msgType) && !"4003".equals(msgType) && !"4004".equals(msgType) && !"4005".equals(msgType)) {
			throw new IBException("E401", "Not RCS MsgType");
		}
		if("4001".equals(msgType)) {
			if(!"SS000000".equals(formatId)) {
				throw new IBException("E402", "RCS MsgType and FormatId do not match");
			}
		}
		else if("4002".equals(msgType)) {
			if(!"SL000000".equals(formatId)) {
				throw new IBException("E402", "RCS MsgType and FormatId do not match");
			}
		}
		else if("4003".equals(msgType)) {
			if(	!("SMwThT00".equals(formatId)) && !("SMwThM00".equals(formatId)) ) {
				throw new IBException("E402", "RCS MsgType and FormatId do not match");
			}
		}
		else if("4004".equals(msgType)) {
			// 4004 accepts any of the eight listed format ids and nothing else.
			if(!"CMwMhM0300".equals(formatId)
					&& !"CMwMhM0400".equals(formatId)
					&& !"CMwMhM0500".equals(formatId)
					&& !"CMwMhM0600".equals(formatId)
					&& !"CMwShS0300".equals(formatId)
					&& !"CMwShS0400".equals(formatId)
					&& !"CMwShS0500".equals(formatId)
					&& !"CMwShS0600".equals(formatId)) {
				throw new IBException("E402", "RCS MsgType and FormatId do not match");
			}
		}
	}
	
	private void checkRecipientNum(List<RecipientInfo> recipientInfos, String clientMsgKey) throws IBException{
		
		if(recipientInfos == null){
			throw new IBException("E901", "Recipient num is required.");
		}
		
		// Only the first recipient is checked, and any others are not validated.
		RecipientInfo recipientInfo = recipientInfos.get(0);
		
		if(recipientInfo == null){
			throw new IBException("E901", "Recipient num is required.");
		}
		
		String recipientNum = recipientInfo.getRecipientNum();
		
		//if is null
		if(recipientNum == null){
			throw new IBException("E901", "Recipient num is required.");
		}

		//if is  blank
		if(recipientNum.trim().equals("")){
			throw new IBException("E901", "Recipient num is required.");
		}

		// The pattern allows digits only, and it is tested on the untrimmed value. Example:
		// 010-1234 fails on the hyphen, and " 0101" passes the blank test above but fails here.
		if(!Pattern.matches("^[0-9]*$", recipientNum)) //numbers
		{
			throw new IBException("E901", "Recipient num is required.");
		}
	}
	
	private void checkContentInfo(String contentInfo) throws IBException{
		
		// Seven characters or fewer are rejected before parsing. Example: {"a":1} is exactly 7
		// characters and fails here.
		if(contentInfo == null || contentInfo.length() <= 7) {
			throw new PduException("E403", "column content_info format is invalid");
		}
		try {
			JsonParser jsonParser = new JsonParser();
			JsonElement element = jsonParser.parse(contentInfo);
			
			// JSON that is not an object, such as an array, throws here and becomes E403 below.
			JsonObject object = element.getAsJsonObject();
			
			JsonElement card = object.get("cards");
			// When cards is present, template is not required. Without cards, template must exist.
			if(card != null) {
				// "cards" must be an array
				card.getAsJsonArray();
			}
			else {
				JsonElement template = object.get("template");
				if(template == null) {
					throw new PduException("E403", "column content_info format is invalid");
				}
			}
		}
		catch(JsonSyntaxException jse) {
			throw new PduException("E403", "column content_info format is invalid");
		}
		catch(Exception e) {
			// Every failure, including the PduException thrown inside the try, leaves as the same
			// E403 PduException.
			throw new PduException("E403", "column content_info format is invalid");
		}
	}
	
	protected void checkIfSendMessage(String serviceType, String recipientNum, String callback, String content
									, String sendYn, String clientMsgKey) throws IBException{
		
		// The duplicate test runs only when the checker is enabled, and before the working-time
		// test.
		if(dupChecker.checkDo()){
			dupChecker.checkDupMsg(recipientNum, content);
		}
		
		// With runtime checking on, a message outside working time is refused with E919, and the
		// client key is included in the exception text.
		if(cfRuntimeCheck && !isWorkingTime){
			throw new SysException("E919", "BLOCK RUNTIME CK="+clientMsgKey);
		}
	}
	
	public IBRefObject getRefObj(){
		// Returns the shared object filled by the most recent getDefaultMessage call.
		return refObj;
	}
	
	protected void doProcessAfterEnqueue(String recipientNum, String content, String clientMsgKey, String callback, int mtSeq){
		// Only messages that reached the queue are recorded for later duplicate checks.
		if(dupChecker.checkDo()){
			dupChecker.putRecentMsg(recipientNum, content);
		}
		
		if(tpsController.useTps()){
			// When TPS control is on, execute runs once per enqueued message.
			tpsController.execute();
		}

		try {
        	// The RCS callback is called only when the manager's hybrid callback flag is set. Its
        	// errors are logged and swallowed, so they cannot undo the commit already made.
        	if(callbackManager.getUseHybridCallback()) {
        		rcsCallback.doAfterEnque(dbIndex, clientMsgKey, recipientNum, callback, content);
        	}
        }
        catch(Exception e) {
        	logger.error("Exception occurred when processing HYBRID MT tran callback doAfterEnque()", e);
        }
	}
	
	// enqueue
	protected void enqueue(IBFlexNIOQue queue, IBPduMtMmsReq pMtMmsReq) throws SysException{
		// The packet is encoded with the controller's current crypto method and appended to the
		// queue tail as one buffer with its byte length.
		byte[] buf = pMtMmsReq.encodePacket(AtaController.auCryptoMethod);
		queue.putToTail(buf, buf.length);
	}
	
	// for mms
	protected void statusUpdateAndEnqueueMessage(Message message, IBPduMtMmsReq pMtMmsReq, CallableStatement cstmtUp, 
			IBFlexNIOQue queue) throws Exception{
		String clientMsgKey = message.getClientMsgKey();
		List<RecipientInfo> recipientInfos = message.getRecipientInfos();
		String callback = message.getCallback();
		Timestamp dateClientReq = message.getDateClientReq();

		String content = message.getContent();
		pMtMmsReq.getEmmaTag();
		// In fail-back mode nothing is queued. The row is marked with result 3 and FAIL, and this
		// branch does not commit.
		if(!cfFailBackMode){
			// The order is status update, enqueue, then commit. If enqueue throws, the row update
			// is still uncommitted.
			updateMmt(cstmtUp, "R", clientMsgKey, 0, "2", "");
			
			// enqueue mt message packet into queue
			enqueue(queue, pMtMmsReq);
			
			// commit db
			conn.commit();
			
			String recipientNum = recipientInfos.get(0).getRecipientNum();
			logger.info("MMT QUE (RCS): {}/{}/{}/{}", clientMsgKey, hidePersonalInfoWithStar(recipientNum)
					, hidePersonalInfo(callback), dateClientReq);
			
			// The post-enqueue work runs only after the commit has succeeded.
			doProcessAfterEnqueue(recipientNum, content, clientMsgKey, callback, 0);
		}
		else{
			updateMmt(cstmtUp, "R", clientMsgKey, 0, "3", "FAIL");
			String recipientNum = recipientInfos.get(0).getRecipientNum();
			logger.info("MMT FAIL (RCS): {}/{}/{}/{}", clientMsgKey, hidePersonalInfoWithStar(recipientNum)
					, hidePersonalInfo(callback), dateClientReq);
		}
	}
	
	protected void handleIBException(IBException e, CallableStatement cstmtUp, String clientMsgKey, Message message){
		try {
			// The rollback discards any partial status update. A rollback failure is ignored so
			// the failure status can still be written.
			conn.rollback();
		}
		catch(SQLException ex){
		}
		
		logger.error(String.format("IBException occurred when enqueing MMSMT (RCS) TRAN, %s/%s ", e.getMessage(), clientMsgKey), e);
		
		try {
			// Auto-commit is switched off so the failure update and its commit form one
			// transaction.
			conn.setAutoCommit(false);
			
			// The exception code is stored as the result message with result code 3. Example: an
			// E402 format mismatch is written as 3 and E402.
			updateMmt(cstmtUp, "R", clientMsgKey, 0, "3", e.getCode());
			conn.commit();
		}
		catch(Exception se){
			// If writing the failure status fails, that work is rolled back and the error is
			// dropped without logging.
			try {
				conn.rollback();
			}
			catch(Exception ss){
			}
		}
	}
}
