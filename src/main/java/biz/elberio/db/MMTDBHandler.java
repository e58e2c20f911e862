/*
 * Builds the shared base for MMS MT handlers that turn transaction-table rows into queued MMS
 * request packets, with one subclass per database product for table creation, selection and
 * status-update statements. Two static factories map the configured database type to a plain or
 * hybrid subclass and return it already initialised, and init must run before any other method
 * because the callbacks, refObj, the duplicate checker and the TPS controller stay null until
 * then. A row becomes a Message in getDefaultMessage and is checked by validateMessage and
 * checkIfSendMessage. statusUpdateAndEnqueueMessage then marks the status row, encodes and
 * enqueues the packet, commits and runs the after-enqueue bookkeeping, while the handle methods
 * record failure statuses.
 */
package biz.elberio.db;

import biz.elberio.block.BlockFacade;
import biz.elberio.block.DupMsgChecker;
import biz.elberio.block.DupMsgCheckerFactory;
import biz.elberio.block.TpsController;
import biz.elberio.block.TpsControllerFactory;
import biz.elberio.callback.BIZAlimCallback;
import biz.elberio.callback.BIZCallbackManager;
import biz.elberio.callback.BIZHybridCallback;
import biz.elberio.callback.BIZHybridDTCallback;
import biz.elberio.callback.BIZMTTCallback;
import biz.elberio.callback.BIZRCSCallback;
import biz.elberio.constant.AtaConst;
import biz.elberio.controller.AtaController;
import biz.elberio.db.db2.DB2HybridMTDBHandler;
import biz.elberio.db.db2.DB2MMTDBHandler;
import biz.elberio.db.mariadb.MariaDBHybridMTDBHandler;
import biz.elberio.db.mariadb.MariaDBMMTDBHandler;
import biz.elberio.db.mssql.MSSQLHybridMTDBHandler;
import biz.elberio.db.mssql.MSSQLMMTDBHandler;
import biz.elberio.db.mysql.MySQLHybridMTDBHandler;
import biz.elberio.db.mysql.MySQLMMTDBHandler;
import biz.elberio.db.oracle.OracleHybridMTDBHandler;
import biz.elberio.db.oracle.OracleMMTDBHandler;
import biz.elberio.db.postgresql.PostgreSQLHybridMTDBHandler;
import biz.elberio.db.postgresql.PostgreSQLMMTDBHandler;
import biz.elberio.db.sybase.SYBASEHybridMTDBHandler;
import biz.elberio.db.sybase.SYBASEMMTDBHandler;
import biz.elberio.db.tibero.TiberoHybridMTDBHandler;
import biz.elberio.db.tibero.TiberoMMTDBHandler;
import biz.elberio.message.Message;
import biz.elberio.message.MessageConverter;
import biz.elberio.message.MessageImpl;
import biz.elberio.message.RecipientInfo;
import biz.elberio.message.broadcast.DataFromBroadcastTable;
import biz.elberio.message.decorator.MessageDecorator;
import biz.elberio.message.fileattach.DataFromFileTable;
import biz.elberio.tag.Attachment;
import biz.elberio.tag.KkoBtnInfo;
import biz.elberio.tag.KkoBtnParser;
import biz.elberio.util.StringUtils;
import biz.elberio.util.Validation;

import com.google.gson.Gson;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.IBRefObject;
import ib.frame.conf.BIZConfiguration;
import ib.frame.exception.IBException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;
import ib.pdu.emma.IBField;
import ib.pdu.emma.IBPduMtMmsReq;

import java.nio.charset.Charset;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

public abstract class MMTDBHandler extends MTDBHandler {
	
	/**
	 * Source of the callback instances fetched in init; its flags also decide whether doCallback
	 * and doProcessAfterEnqueue call the hybrid DT and hybrid callbacks at all.
	 */
	protected BIZCallbackManager callbackManager = null;
	protected BIZAlimCallback     mmtCallback = null;
	protected BIZMTTCallback      mttCallback = null;
	protected BIZHybridCallback   hybridCallback = null;
	protected BIZHybridDTCallback   hybridDtCallback = null;
	protected BIZRCSCallback 	  rcsCallback     = null;
	protected BlockFacade           blockFacade = null;
	protected DupMsgChecker		dupChecker = null;
	protected TpsController       tpsController = null;
	/**
	 * Single reusable holder created in init; each setData call overwrites it with the current
	 * row's values before the transform callback reads and rewrites them.
	 */
	protected IBRefObject         refObj = null;
	protected String              attachFilePath;
	private Gson gson = new Gson();
	/**
	 * Filled by readATACF; while false, getDefaultMessage forces every message to broadcastYn "N"
	 * whatever the row holds.
	 */
	protected boolean			  cfMtBroadCaseUse = false;

	public MMTDBHandler() {
	}

	public MMTDBHandler(int _ai_DBIdx) {
		super(_ai_DBIdx);
	}

	/**
	 * MMS 일반 메시지에 대한 핸들러를 조건에 따라서 생성한다. 
	 * @param _ai_DBIdx dbidx 정수값
	 * @param cfMmsMtFilePath file 경로 
	 * @return dbhandler 인스턴스
	 * @throws IBException
	 */
	public static MMTDBHandler getDBHander(int _ai_DBIdx, String cfMmsMtFilePath) throws IBException{
		// The type number comes from the db.cf entry "db<index>.type" and defaults to 1, so a
		// missing entry gives the Oracle handler; 4 and any other unlisted value fall to the MySQL
		// handler, e.g. db2.type=8 gives MariaDB for index 2.
		MMTDBHandler dbHandler = null;
		dbConf = BIZConfiguration.getInstance("db.cf");
		int dbType = dbConf.getInt("db"+_ai_DBIdx+".type", 1);

		switch (dbType) {
		case 1:
			dbHandler = new OracleMMTDBHandler(_ai_DBIdx);
			// Each branch sets the file path before init, so the handler that comes back is
			// already configured and initialised.
			dbHandler.setMtFilePath(cfMmsMtFilePath);
			dbHandler.init();
			break;
		case 2:
			dbHandler = new MSSQLMMTDBHandler(_ai_DBIdx);
			dbHandler.setMtFilePath(cfMmsMtFilePath);
			dbHandler.init();
			break;
		case 3:
			dbHandler = new MySQLMMTDBHandler(_ai_DBIdx);
			dbHandler.setMtFilePath(cfMmsMtFilePath);
			dbHandler.init();
			break;
		case 5:
			dbHandler = new PostgreSQLMMTDBHandler(_ai_DBIdx);
			dbHandler.setMtFilePath(cfMmsMtFilePath);
			dbHandler.init();
			break;
		case 6:
			dbHandler = new DB2MMTDBHandler(_ai_DBIdx);
			dbHandler.setMtFilePath(cfMmsMtFilePath);
			dbHandler.init();
			break;
		case 7:
			dbHandler = new TiberoMMTDBHandler(_ai_DBIdx);
			dbHandler.setMtFilePath(cfMmsMtFilePath);
			dbHandler.init();
			break;
		case 8:
			dbHandler = new MariaDBMMTDBHandler(_ai_DBIdx);
			dbHandler.setMtFilePath(cfMmsMtFilePath);
			dbHandler.init();
			break;
		case 9:
			dbHandler = new SYBASEMMTDBHandler(_ai_DBIdx);
			dbHandler.setMtFilePath(cfMmsMtFilePath);
			dbHandler.init();
			break;
		default:
			dbHandler = new MySQLMMTDBHandler(_ai_DBIdx);
			dbHandler.setMtFilePath(cfMmsMtFilePath);
			dbHandler.init();
			break;
		}
		return dbHandler;
	}

	/**
	 * MMSMT 메시지에 대한 핸들러를 조건에 따라서 생성한다. 
	 * @param _ai_DBIdx dbidx 정수값
	 * @param cfMmsMtFilePath file 경로 
	 * @param isHybridMT 하이브리드 전문처리 여부 
	 * @return dbhandler 인스턴스
	 * @throws IBException
	 */
	public static MMTDBHandler getDBHander(int _ai_DBIdx, String cfMmsMtFilePath, boolean isHybridMT) throws IBException{
		// Without the hybrid flag the plain factory is used; otherwise the same type numbering and
		// MySQL default pick the hybrid subclass.
		if(!isHybridMT) {
			return getDBHander(_ai_DBIdx, cfMmsMtFilePath);
		}

		MMTDBHandler dbHandler = null;
		dbConf = BIZConfiguration.getInstance("db.cf");
		int dbType = dbConf.getInt("db"+_ai_DBIdx+".type", 1);

		switch (dbType) {
			case 1:
				dbHandler = new OracleHybridMTDBHandler(_ai_DBIdx);
				dbHandler.setMtFilePath(cfMmsMtFilePath);
				dbHandler.init();
				break;
			case 2:
				dbHandler = new MSSQLHybridMTDBHandler(_ai_DBIdx);
				dbHandler.setMtFilePath(cfMmsMtFilePath);
				dbHandler.init();
				break;
			case 3:
				dbHandler = new MySQLHybridMTDBHandler(_ai_DBIdx);
				dbHandler.setMtFilePath(cfMmsMtFilePath);
				dbHandler.init();
				break;
			case 5:
				dbHandler = new PostgreSQLHybridMTDBHandler(_ai_DBIdx);
				dbHandler.setMtFilePath(cfMmsMtFilePath);
				dbHandler.init();
				break;
			case 6:
				dbHandler = new DB2HybridMTDBHandler(_ai_DBIdx);
				dbHandler.setMtFilePath(cfMmsMtFilePath);
				dbHandler.init();
				break;
			case 7:
				dbHandler = new TiberoHybridMTDBHandler(_ai_DBIdx);
				dbHandler.setMtFilePath(cfMmsMtFilePath);
				dbHandler.init();
				break;
			case 8:
				dbHandler = new MariaDBHybridMTDBHandler(_ai_DBIdx);
				dbHandler.setMtFilePath(cfMmsMtFilePath);
				dbHandler.init();
				break;
			case 9:
				dbHandler = new SYBASEHybridMTDBHandler(_ai_DBIdx);
				dbHandler.setMtFilePath(cfMmsMtFilePath);
				dbHandler.init();
			break;
			default:
				dbHandler = new MySQLHybridMTDBHandler(_ai_DBIdx);
				dbHandler.setMtFilePath(cfMmsMtFilePath);
				dbHandler.init();
				break;
		}
		return dbHandler;
	}
	
	/**
	 * Runs the parent's init first, then this class's configuration, then fetches the callback
	 * instances and the blocking helpers that the message methods depend on.
	 */
	@Override
	public void init() throws IBException {
		super.init();
		readATACF();
		readDBMSCF();

		callbackManager = BIZCallbackManager.getInstance();
		mmtCallback = callbackManager.getMmtCallbackInstance();
		mttCallback = callbackManager.getMttCallbackInstance();
		hybridCallback = callbackManager.getHybridCallbackInstance();
		hybridDtCallback = callbackManager.getHybridDtCallbackInstance();
		rcsCallback = callbackManager.getRCSCallbackInstance();

		refObj = new IBRefObject();

		blockFacade     = new BlockFacade();
		
		dupChecker    = DupMsgCheckerFactory.getMmsInstance();
		tpsController =TpsControllerFactory.getMmsInstance();
		
		// Runs last, once the rest of init is done; addDataIntoDataListFromBroadcastTable later
		// checks each change word against limittedChangeWords.
		setLimittedChangeWord();
	}
	
	private void readATACF() throws IBException {
		// Only "1" after trimming turns broadcast handling on; the default "0", or any other
		// value, leaves it off.
		cfMtBroadCaseUse 			   = ataConf.get("ata.mt.broadcast.use", "0").trim().equals("1");
	}
	
	private void readDBMSCF() throws IBException {

	}
	
	/**
	 * 메시지 테이블 생성
	 * @throws IBException
	 */
	public abstract boolean createMmtTable() throws IBException;
	
	/**
	 * 트랜잭션 DB로부터 MT 메시지를 읽어서 BIZStation 큐로 전달한다
	 * @throws IBException
	 */
	public abstract int selectMmtTable(IBFlexNIOQue queue, 
			String cfTimeGapA, String cfTimeGapB) throws IBException;

	/**
	 * Returns the named column as a string, or null when reading it fails, so optional columns
	 * missing from older tables don't abort the row.
	 */
	protected String getDataFromDBByColumnName(ResultSet rset, String columnName) throws SQLException {
		try{
			return rset.getString(columnName);
		}catch (Exception e){
			// msg_type is read again inside the catch, so if that read fails its SQLException goes
			// to the caller rather than a null being returned.
			String msgType = rset.getString("msg_type");

			// Nothing is logged for msg_type 3001, 3002 or 3004 or for columns in the old column
			// list; for any other type, a missing column in the current list logs an info hint to
			// add it, and an unknown column logs the exception.
			if(!msgType.equals("3001") && !msgType.equals("3002") && !msgType.equals("3004")
					&& !AtaConst.oldColumnList.contains(columnName)){
				// A missing bsid column yields null with no log at all.
				if("bsid".equalsIgnoreCase(columnName)){
					return null;
				}
				if (AtaConst.curColumnList.contains(columnName) ){
					logger.info("This column use new ata version. You have to add db column! - "+ columnName);
				}else{
					logger.error(e.getMessage(),e);
				}
			}
			return null;
		}
	}
	
	/**
	 * Chooses the parser by button type: "1" formatted string, "2" JSON, "3" XML; any other type
	 * returns null.
	 */
	protected Attachment getAttachmentByBtnParser(String kko_btn_type, String kko_btn_info) throws IBException {

		Attachment attachment = null;// Attachment Object Update
		KkoBtnParser parser = new KkoBtnParser();

		if(kko_btn_type.compareTo("1")==0){
			attachment = new Attachment();
			ArrayList<KkoBtnInfo> list = parser.parseDataWithFormattedString(kko_btn_info);
			attachment.setBtnList(list);
		}else if(kko_btn_type.compareTo("2")==0){
			// The JSON parser builds the whole Attachment itself, while the other two only give a
			// button list that is put into a new Attachment.
			attachment = parser.parseDataWithJSON(kko_btn_info);
		}else if(kko_btn_type.compareTo("3")==0){
			attachment = new Attachment();
			ArrayList<KkoBtnInfo> list = parser.parseDataWithXML(kko_btn_info);
			attachment.setBtnList(list);
		}

		return attachment;
	}

	/**
	 * Validation.isRecpient has three outcomes: null raises E901, false swaps the number for "0",
	 * and true keeps the number unchanged.
	 */
	protected String checkAndGetRecipient(String recipient_num, String AppUserId) throws PduException {
		Boolean isRecpient = Validation.isRecpient(recipient_num, AppUserId);

		if(isRecpient == null){
			logger.error("Recipient Number or AppUserId is Required!");
			throw new PduException("E901", "The recipient number or app_user_id is required.");
		}
		if(isRecpient == false){
			recipient_num = "0";
		}
		return recipient_num;
	}

	/**
	 * Only AlimTalk message types are checked, and an empty template code passes; a non-empty code
	 * that fails validation raises E923.
	 */
	protected void checkAndGetTemplateCode(String templateCode, String msg_type) throws SysException {
		if(StringUtils.isAlimTalk(msg_type)){
			if( !StringUtils.isEmptyString(templateCode) ){
				if(!Validation.tmpltCodeValidation(templateCode)){
					throw new SysException("E923", "Invalid templateCode... convert templateCode");
				}
			}
		}
	}

	/**
	 * An empty sender key and one that fails validation both raise E924, told apart only by the
	 * message text.
	 */
	protected void checkAndGetSendKey(String sender_key) throws SysException {
		if(StringUtils.isEmptyString(sender_key)){
			throw new SysException("E924", "Invalid senderKey... null senderKey");
		}else{
			if(!Validation.senderKeyValidation(sender_key)){
				throw new SysException("E924", "Invalid senderKey... convert senderKey");
			}
		}
	}

	/**
	 * Any key rejected by Validation.isClientMsgKey raises E925 and the rejected key is put in the
	 * message.
	 */
	protected void checkClientMsgKey(String clientMsgKey) throws SysException {
		if(!Validation.isClientMsgKey(clientMsgKey)){
			throw new SysException("E925",
					"Invalid ClientMsgKey(mt_pr).. Check length or null. ClientMsgKey(mt_pr)=" + clientMsgKey);
		}
	}

	/**
	 * 트랜잭션 DB의 BroadCastTable에
	 * clientMsgKey에 대한 데이터가 있는지 검사 및 취득한다. 
	 * @param clientMsgKey
	 * @param serviceType
	 * @param callback
	 * @param content
	 * @param sendYn
	 * @return
	 * @throws IBException
	 */
	public abstract List<DataFromBroadcastTable> selectBroadcastTable(
			String clientMsgKey, String serviceType, String callback
			, String content, String sendYn) throws IBException;
	
	/**
	 * Null passes through unchanged, so callers must still handle a null result.
	 */
	protected String getTrimmedString(String string){
		if(string != null){
			return string.trim();
		}else{
			return string;
		}
	}
	
	protected abstract boolean updateMmt(
			CallableStatement cstmtUp, String recordType, String mtPr, int mtSeq, String status, String resultCode)
					throws SQLException;
	
	protected abstract boolean updateMmtAll(
			CallableStatement cstmtUp, String recordType, String mtPr, int mtSeq, String status, String resultCode)
					throws SQLException;

	public abstract List<DataFromFileTable> selectFileTable(String key) throws IBException;
	
	/**
	 * Builds a Message from the current result-set row: required columns are read directly,
	 * optional ones through getDataFromDBByColumnName, defaults are applied, and the transform
	 * callback may rewrite recipient, callback and content.
	 */
	protected Message getDefaultMessage(ResultSet rset) throws SQLException, IBException {
		
		String 		clientMsgKey     	   = rset.getString("mt_pr");
		String 		paymentCode    		   = rset.getString("mt_refkey");
		String 		recipientNum           = StringUtils.remove_null(rset.getString("recipient_num"));
		String 		callback               = StringUtils.remove_null(rset.getString("callback"));
		String 		content                = StringUtil.nvlNoTrim(rset.getString("content"));
		String 		serviceType            = StringUtil.nvl(rset.getString("service_type"));
		String 		sendYn                 = rset.getString("send_yn");
		java.sql.Timestamp 	dateClientReq      = rset.getTimestamp("date_client_req");
		int 		ttl                    = rset.getInt("ttl");

		String pduCharset = pickEncoding(rset.getString("charset"));
		
		// getInt returns 0 for an SQL NULL, so an empty ttl, like a zero or negative one, takes
		// the configured cfTTL.
		if (ttl <= 0) {
			ttl=cfTTL;
		}
		
		String subject = rset.getString("subject");
		// A null or empty subject becomes a single space, so the message never carries an empty
		// subject.
		if (subject == null || "".equals(subject)) {
			subject = " ";
		}

		String broadcastYn        = getDataFromDBByColumnName(rset, "broadcast_yn");
		if(!cfMtBroadCaseUse) {
			broadcastYn = "N";
		}
		
		// These optional columns come back null when they are missing from the table.
		String attachFileGroupKey = getDataFromDBByColumnName(rset, "attach_file_group_key");
		String countryCode        = getDataFromDBByColumnName(rset, "country_code");
		String msgType            = getDataFromDBByColumnName(rset, "msg_type");
		String bcid   = getDataFromDBByColumnName(rset, "bsid");

		String originCid = null;
		// originCid starts as null, so it simply takes cfOriginCid whenever that is set.
		if(originCid == null && cfOriginCid != null){
			originCid = cfOriginCid;
		}
		
		// Keeps originCid only when it is exactly nine digits: "123456789" stays, while
		// "0212345678" (ten digits) is logged and dropped; values of zero or one character are
		// dropped without a log.
		if(null != originCid && (originCid.length() != 9 || !Pattern.matches("^[0-9]*$", originCid))){
			if(originCid.length() > 1)
				logger.error("originCid value error => " + originCid);
			originCid = null;
		}
		
		// KAKAO
		String senderKey = null;
		// The Kakao, attachment and MMS option fields stay null in this method; only kkoBtnInfo
		// can be filled, from user field 01 when the transform succeeds.
		String templateCode = null;
		String responseMethod = null;
		String kkoBtnInfo = null;
		String appUserId = null;
		// MMS
		String attachmentType = null;
		String attachmentName = null;
		String attachmentUrl = null;
		// ATA COMMON
		String kkoBtnType = null;
		String optionalData = null;
		String imgUrl = null;
		String imgLink = null;
		// MMS
		String title = null;
		String varType = null;
		String wide = null;
		String adFlag = null;

		// refObj is loaded with the raw values first, because doCallback transforms the holder in
		// place and not the local variables.
		refObj.setData(recipientNum, callback, content);

		// doCallback returns true only when the hybrid DT callback is on and succeeded; otherwise
		// the values read from the row are kept.
		if(doCallback(refObj, clientMsgKey, null)){
			recipientNum = refObj.getRecipientNum();
			callback = refObj.getCallback();
			content = refObj.getContent();
			kkoBtnInfo = refObj.getUserField01();
		}

		Message message = new MessageImpl(
				  clientMsgKey
				, content
				, callback
				, recipientNum
				, broadcastYn
				, serviceType
				, sendYn
				, dateClientReq
				, ttl
				, pduCharset
				, msgType
				, senderKey
				, templateCode
				, responseMethod
				, kkoBtnInfo
				, appUserId
				, attachmentType
				, attachmentName
				, attachmentUrl
				, kkoBtnType
				, optionalData
				, imgUrl
				, imgLink
				, subject
				, attachFileGroupKey
				, varType, title, wide, adFlag
				, countryCode
				, paymentCode
				, bcid
				, originCid
				);

		
		return message;
	}
	
	protected void validateMessage(Message message) throws IBException {
		
		// The type is checked first, then the content size; recipient and callback checks run only
		// for non-broadcast messages, whose recipients come from the broadcast table.
		checkMsgType(message.getMsgType());
		checkContentLength(message.getContent());

		if (!message.isBroadcast()) {
			checkRecipientNum(message.getRecipientInfos(), message.getClientMsgKey());

			if (StringUtils.isEmptyString(message.getCallback())) {
				throw new IBException("E901",
						"Callback num is required.");
			}
		}
	}
	
	/**
	 * Only the first recipient entry is examined; an empty list throws IndexOutOfBoundsException
	 * from get(0) and not an IBException.
	 */
	private void checkRecipientNum(List<RecipientInfo> recipientInfos, String clientMsgKey) throws IBException {
		if (recipientInfos == null) {
			throw new IBException("E901",
					"Recipient num is required.");
		}

		RecipientInfo recipientInfo = recipientInfos.get(0);
		
		if (recipientInfo == null) {
			throw new IBException("E901",
					"Recipient num is required.");
		}

		String recipientNum = recipientInfo.getRecipientNum();
		if (recipientNum == null) {
			throw new IBException("E901",
					"Recipient num is required.");
		}

		if (recipientNum.trim().equals("")) {
			throw new IBException("E901",
					"Recipient num is required.");
		}

		// Digits only with no trimming, so "010-1234-5678" or a number with surrounding spaces
		// fails with the same E901 as a missing number.
		if (!Pattern.matches("^[0-9]*$", recipientNum)) {
			throw new IBException("E901",
					"Recipient num is required.");
		}
	}
	
	protected void checkIfSendMessage(String serviceType, String recipientNum, String callback, String content, String sendYn,  String clientMsgKey) throws IBException {

		// "Y" only logs and "N" rejects with E917; null or any other value passes this step.
		if ("Y".equals(sendYn)) {
			logger.info("SPAM DB recipient: {}", recipientNum);
		} 
		else if ("N".equals(sendYn)) {
			throw new SysException("E917", "SPAM DB recipient: " + recipientNum);
		}

		// Duplicate checking runs only when the checker is enabled, and it uses the same recipient
		// and content that doProcessAfterEnqueue later records.
		if (dupChecker.checkDo()) {
			dupChecker.checkDupMsg(recipientNum, content);
		}
		
		// Outside working hours, and only when the runtime check is configured, the message is
		// refused with E919.
		if (cfRuntimeCheck && !isWorkingTime) {
			throw new SysException("E919", "BLOCK RUNTIME CK=" + clientMsgKey);
		}
	}
	
	private void checkMsgType(String msg_type) throws IBException {
		try {

			// A null or non-numeric type throws NumberFormatException, which the catch turns into
			// E305 like an unlisted number.
			int mtType = Integer.parseInt(msg_type);

			switch(mtType){
			case 3001:case 3002:case 3004:
			break;
			default:
				throw new Exception("MSG-TYPE(ATA_HYBRID_MT_TRAN) ERROR - "
						+ mtType);
 			}

		} 
		catch (Exception e) {
			// Every failure here, whether parsing or an unlisted type, ends up as E305 carrying
			// the original message.
			throw new IBException("E305", e.getMessage(), e);
		}
	}
	
	private void checkContentLength(String content) throws IBException {
		// Size is counted in EUC-KR bytes, where a Hangul syllable takes two bytes: 1000 syllables
		// give 2000 bytes and pass, while 1001 give 2002 and fail.
		if(content.getBytes(Charset.forName("EUC-KR")).length > 2000) {
			throw new IBException("E321",
					"content length should lower 2000 bytes");
		}
	}
	
	/**
	 * Returns false without doing anything when the hybrid DT callback is off, so callers only
	 * take the transformed values when the callback actually ran.
	 */
	protected boolean doCallback(IBRefObject refObj, String clientMsgKey, String mtSeq) throws SysException {
		boolean callRet = false;
		
		if(callbackManager.getUseHybridDtCallback()) {
			try {
				
				callRet = hybridDtCallback.doMmtTransform(refObj);

			} catch(Exception e){
				// An exception or a false result both become E918 with the key and sequence, using
				// an empty sequence when none was given.
				if(mtSeq == null) mtSeq="";
				throw new SysException("E918", "mt data transform fail: " + clientMsgKey + " / " + mtSeq);
			}
			if(!callRet){
				if(mtSeq == null) mtSeq="";
				throw new SysException("E918", "mt data transform fail: " + clientMsgKey + " / " + mtSeq);
			}
		}

		return callRet;
	}

	public IBRefObject getRefObj()
	{
		return refObj;
	}
	
	/**
	 * MMS 메시지인지 검사한다. 
	 * @param msgType 메시지 타입
	 * @return MMS Msgtype 여부 
	 */
	private boolean isTextMessage(String msgType) {
		if(!(msgType.equals("3001") || msgType.equals("3002") || msgType.equals("3004"))) {
			return false;
		}
		return true;
	}

	/**
	 * 큐잉 후에 후처리 작업을 한다 
	 * @param recipient 수신자번호
	 * @param content 메시지 본문 
	 * @param clientMsgKey 클라이언트 키 
	 * @param callback 발신자번호 
	 * @param mtSeq 일련번호 
	 */
	protected void doProcessAfterEnqueue(String recipient, String content, String clientMsgKey, String callback, int mtSeq) {
		// Records the message for later duplicate checks and applies TPS control, each only when
		// enabled, before the optional hybrid callback.
		if (dupChecker.checkDo()) {
			dupChecker.putRecentMsg(recipient, content);
		}
		if(tpsController.useTps()) {
			tpsController.execute();
		}
		
		// Callback failures are only logged, because the message is already enqueued and its
		// status committed by this point.
		try {
			if(callbackManager.getUseHybridCallback()) {
				hybridCallback.doAfterEnque(dbIndex, clientMsgKey, mtSeq, recipient, callback, content);
			}
		}
		catch(Exception e) {
			logger.error("Exception occurred when processing HYBRID MT tran callback doAfterEnque()", e);
		}
	}
	
	protected void enqueue(IBFlexNIOQue queue, IBPduMtMmsReq pMtMmsReq) throws SysException {
		// The packet is encoded with the controller's configured crypto method, and the full byte
		// array goes on the tail of the queue.
		byte[] buf = pMtMmsReq.encodePacket(AtaController.auCryptoMethod);
		queue.putToTail(buf, buf.length);
	}
	
	/**
	 * Message 발송전에 상태를 업데이트하고 딜리버리 큐에 값을 삽입한다.
	 * 트랜잭션이 수행됨에 유의 
	 * @param message
	 * @param pMtMmsReq
	 * @param cstmtUp statement
	 * @param queue inqueue
	 * @throws Exception
	 */
	protected void statusUpdateAndEnqueueMessage(Message message, IBPduMtMmsReq pMtMmsReq, CallableStatement cstmtUp, IBFlexNIOQue queue) throws Exception {
		
		String           clientMsgKey  = message.getClientMsgKey();
		List<RecipientInfo>    recipientInfos = message.getRecipientInfos();
		String           callback      = message.getCallback();
		Timestamp        dateClientReq = message.getDateClientReq();
		String           content = message.getContent();
		IBField emmaTagIbField = pMtMmsReq.getEmmaTag();
		
		// A broadcast is sent in batches: each pass marks the batch's detail rows, enqueues one
		// packet for them, commits, and then asks MessageDecorator for the next batch.
		if (message.isBroadcast()) {
			
			// 브로드 캐스트인 경우, 
			while (true) {
				// Auto-commit is switched off on every pass, so the detail updates and the enqueue
				// are committed together at the end of the batch.
				conn.setAutoCommit(false);
				
				// Re-read on each pass because message is replaced by MessageDecorator.getMessage
				// at the end of the loop.
				recipientInfos = message.getRecipientInfos();

				// An empty batch ends the loop: the header row is set to status 2 and committed,
				// which is the only exit.
				if (recipientInfos.size() == 0) {
					updateMmt(cstmtUp, "H", 
							clientMsgKey, 0, "2", "");
					conn.commit();
					return;
				}
				
				// Detail rows are keyed by each recipient's broadcast sequence, and each is set to
				// status 2 with an empty result code.
				for(RecipientInfo r : recipientInfos) {
					int mtSeq = r.getBroadcastMtSeq();
					updateMmt(cstmtUp, "D", 				//record_type
							clientMsgKey, mtSeq, "2", ""); //mt_seq, mt_status, code
					
					logger.info("MMT QUE (HybridMT): {}/{}/0/{}/{}/{}/{}", new Object[] {
							clientMsgKey, r.getBroadcastMtSeq()
						  , hidePersonalInfoWithStar(r.getRecipientNum()), hidePersonalInfo(callback), dateClientReq
						  , emmaTagIbField == null ? "" : new String(emmaTagIbField.getValue(), message.getPduCharset())
					 	 });
				}
				
				// The packet passed in is replaced by one rebuilt from the current batch, so each
				// enqueue carries only that batch's recipients.
				pMtMmsReq = MessageConverter.getInstance().getIBPduMtMmsReq(message, dbIndex, cfResponseTimeout);
				enqueue(queue, pMtMmsReq);

				conn.commit();

				// After-enqueue work runs only after the commit, once per recipient with its own
				// broadcast sequence.
				for(RecipientInfo r : recipientInfos) {
					doProcessAfterEnqueue(r.getRecipientNum(), content, clientMsgKey, callback, r.getBroadcastMtSeq());
				}
				
				// 01. 트랜잭션 디비에 수신 상태 업데이트
				// 02. Enqueue
				// 03. 위 01, 02의 과정을 분배 리시버들이 받을 때까지 반복
				message = MessageDecorator.getMessage(message, this);
			} 
			
			//end of while(true)				
		}
		else {
			// 일반 MMSMT : 전송상태 업데이트 및 인큐
			if (!cfFailBackMode) {
				
				// Header status 2 is written before the enqueue and committed after it;
				// after-enqueue work comes only after the commit, with sequence 0.
				updateMmt(cstmtUp, "H", clientMsgKey, 0, "2", "");

				enqueue(queue, pMtMmsReq);

				conn.commit();
				
				// Non-broadcast messages use only the first recipient for logging and the
				// after-enqueue step.
				String           recipient     = recipientInfos.get(0).getRecipientNum();
				
				logger.info ("MMT QUE (HybridMT): {}/{}/{}/{}", new Object[] { 
					  clientMsgKey, hidePersonalInfoWithStar(recipient)
					, hidePersonalInfo(callback), dateClientReq
				});

				doProcessAfterEnqueue(recipient, content, clientMsgKey, callback, 0);
			} 
			else {
				// In failback mode the header is set to status 3 with code "FAIL" and nothing is
				// enqueued.
				updateMmt(cstmtUp, "H", clientMsgKey, 0, "3", "FAIL");
				String           recipient     = recipientInfos.get(0).getRecipientNum();
				
				logger.info ("MMT FAIL (HybridMT): {}/{}/{}/{}", new Object[] { 
						  clientMsgKey, hidePersonalInfoWithStar(recipient)
						, hidePersonalInfo(callback), dateClientReq
					});
			}
		}
	}
	
	protected void handleIBException(IBException e, CallableStatement cstmtUp, String clientMsgKey, Message message) {
		
		try {
			// Pending work from the failed attempt is rolled back first; a failure of that
			// rollback is ignored.
			conn.rollback();
		} 
		catch (SQLException e1) {
		}
		
		logger.error(String.format("IBException occurred when enqueing MMSMT (HybridMT) TRAN, %s/%s ", e.getMessage(), clientMsgKey), e);

		try {
			
			// The error status is written in a fresh transaction committed below, and any failure
			// rolls it back and is swallowed, so this method never throws.
			conn.setAutoCommit(false);
			
			// A null message counts as non-broadcast; for a broadcast every detail row gets status
			// 3 and the header status 2, both with the exception's code.
			if (message != null && message.isBroadcast()) {
				
				updateMmtAll(cstmtUp, "D", clientMsgKey, 0, "3", e.getCode());
				updateMmt(cstmtUp, "H", clientMsgKey, 0, "2", e.getCode());
			}
			else {
				updateMmt(cstmtUp, "H", clientMsgKey, 0, "3", e.getCode());
			}

			conn.commit();
					
		} catch (Exception se) {
			try {
				conn.rollback();
			} 
			catch (Exception e1) { }
		} 
	}
	
	protected void handleBroadcastException(Exception e, CallableStatement cstmtUp, String clientMsgKey, int mtSeq) throws SQLException {
		// Sets only this one detail row to status 3 with E999 and doesn't commit, leaving that to
		// the caller's transaction.
		logger.error(String.format("Exception occurred when enqueing HybridMT BROADCAST, %s/%s/%s ", e.getMessage(), clientMsgKey, mtSeq), e);
		updateMmt(cstmtUp, "D", clientMsgKey, mtSeq, "3", "E999");
	}
	
	protected void handleBroadcastIBException(IBException e, CallableStatement cstmtUp, String clientMsgKey, int mtSeq) throws SQLException {
		logger.error(String.format("IBException occurred when enqueing HybridMT BROADCAST, %s/%s/%s ", e.getMessage(), clientMsgKey, mtSeq), e);
		// Like handleBroadcastException, but records the exception's own code in place of E999.
		updateMmt(cstmtUp, "D", clientMsgKey, mtSeq, "3", e.getCode());
	}
	
	/**
	 * BroadCastTable에서 메시지 전송대상 정보를 읽어서 리스트를 구성한다. 
	 * @param clientMsgKey 메시지 키 
	 * @param serviceType 서비스 타입
	 * @param callback 콜백번호 
	 * @param content 메시지 본문 
	 * @param sendYn 전송가능 플래그 
	 * @param dataListFromBroadcastTable 데이터 리스트 
	 * @param mtSeq 일련번호 
	 * @param recipientNum 수신자번호 
	 * @param countryCode 국가번호
	 * @param rsFromBroadcastTable 결과집합 
	 * @throws IBException
	 * @throws SQLException
	 */
	protected void addDataIntoDataListFromBroadcastTable(String clientMsgKey, String serviceType, String callback, 
			String content, String sendYn, List<DataFromBroadcastTable> dataListFromBroadcastTable,
			int mtSeq, String recipientNum, String countryCode, ResultSet rsFromBroadcastTable)
					throws IBException, SQLException {

		// Zero is refused because broadcast detail rows are told apart by a non-zero mt_seq.
		if (mtSeq == 0) {
			throw new IBException("E307", "mt_seq must not be 0(zero)");
		}

		if (recipientNum == null || recipientNum.equals("")) {
			throw new IBException("E901", "Recipient num is required.");
		}
		
		List<String> changeWords = new Vector<String>();
		
		// Always yields five change words, change_word1 to change_word5, in that order.
		for (int i = 1; i <= 5; i++) {
			String changeWord = getTrimmedString(rsFromBroadcastTable.getString("change_word"+i));
			
			// A null or blank value becomes a single space, e.g. a NULL change_word3 gives " ";
			// that space is still checked against the reserved words.
			if (changeWord == null || changeWord.trim().equals("")) {
				changeWord = " ";
			}
			
			// Any word in limittedChangeWords rejects the whole row with E306, naming the change
			// word's position.
			if (limittedChangeWords.contains(changeWord)) {
				throw new SysException("E306", "Insert reserved word of ChangeWord"+i);
			}
			
			changeWords.add(changeWord);
		}
		
		// Unlike getDefaultMessage, only the recipient and the change words are taken back from
		// the transform; callback and content stay as given.
		refObj.setData(recipientNum, callback, content, changeWords);
		
		// The sequence is passed as text so that a transform failure's E918 message can include
		// it.
		if(doCallback(refObj, clientMsgKey, (new Integer(mtSeq)).toString())) {
			recipientNum = refObj.getRecipientNum();
			changeWords = refObj.getChangeWords();
		}
		
		// Spam, duplicate and runtime checks use the recipient after the transform, so a rewritten
		// number is what gets checked.
		checkIfSendMessage(serviceType, recipientNum, callback, content, sendYn, clientMsgKey);
		
		// The entry is added only after every check above has passed; any failure throws and
		// leaves the list unchanged.
		dataListFromBroadcastTable.add(new DataFromBroadcastTable(
				clientMsgKey, mtSeq, recipientNum, countryCode, changeWords));
	}
}
