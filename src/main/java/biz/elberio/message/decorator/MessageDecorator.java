/*
 * Builds the message that is actually sent by wrapping the one passed in according to its flags. A
 * broadcast message is checked for type and wrapped in BroadcastMessage with rows read through the
 * database handler. Afterwards a message of type "3002" with an attach-file group key has its file
 * rows checked and is wrapped in FileAttachMessage. Both steps can apply, in which case the file
 * layer sits outside the broadcast layer, and a failed check throws before any later step runs.
 */
package biz.elberio.message.decorator;

import biz.elberio.db.MMTDBHandler;
import biz.elberio.message.Message;
import biz.elberio.message.broadcast.BroadcastMessage;
import biz.elberio.message.broadcast.DataFromBroadcastTable;
import biz.elberio.message.fileattach.DataFromFileTable;
import biz.elberio.message.fileattach.FileAttachMessage;

import ib.frame.exception.IBException;

import java.util.List;

public class MessageDecorator {

	public static Message getMessage (Message message, MMTDBHandler mmtdbHandler) throws Exception {
		//broadcast는 text 메시지로만
		if (message.isBroadcast()) {
			if (!isTextMessage(message.getMsgType())) {
				throw new IBException("E303", "Broadcasting message is for text message");
			}
			
			// The lookup uses the key, service type, callback, content and send flag of the
			// incoming message; an empty result gives a BroadcastMessage with no recipients.
			List<DataFromBroadcastTable> datasFromBroadcastTable = mmtdbHandler.selectBroadcastTable(message.getClientMsgKey(), message.getServiceType(), message.getCallback(), message.getContent(), message.getSendYn());
			
			message = new BroadcastMessage (message, datasFromBroadcastTable);
		}
		
		//mms + 파일첨부는 mms 메시지를 기본으로
		if(isMMS (message.getMsgType())) {
			if (hasAttachFileGroupKey (message)) {
				if (!isTextMessage(message.getMsgType())) {
					throw new IBException("E304", "Message attached file is for text message");
				}
				List<DataFromFileTable> filesFromFileTable = mmtdbHandler.selectFileTable (message.getAttachFileGroupKey());
				// Runs before wrapping, so no FileAttachMessage is built around rows that fail the
				// status check.
				checkIfReadyToSendFile (filesFromFileTable, message.getClientMsgKey());
				
				message = new FileAttachMessage(message, filesFromFileTable);
			}
		}
		
		return message;
	}
	
	private static boolean isMMS(String msgType) {
		if (msgType.equals("3002")) {
			return true;
		} else {
			return false;
		}
	}
	
	private static void checkIfReadyToSendBroadcastingMessage (List<DataFromBroadcastTable> dataListFromBroadcastTable) throws Exception {
		if (dataListFromBroadcastTable.size() == 0) {
			throw new Exception ("You should have one or more broadcasting message");
		}
	}
	
	private static void checkIfReadyToSendFile (List<DataFromFileTable> dataListFromFileTable, String clientMsgKey) throws Exception {
		if (dataListFromFileTable.size() == 0) {
			throw new IBException ("E311", "You should have file(s) for sending mms with file");
		}
		
		for (DataFromFileTable d : dataListFromFileTable) {
			// Each row must have status 1; the first row with any other value stops the loop with
			// an exception, and status 0 throws a plain Exception carrying the client key instead
			// of a coded IBException.
			switch (d.getAttachFileStatus()) {
				case 0:
					throw new Exception("Uploading file is not completed. Check your ata_mmt_file table - " + clientMsgKey);
				case 1:
					continue;
				case 2:
					throw new IBException("E313", "File was expired. Check your ata_mmt_file table");
				case 3:
					throw new IBException("E314", "Uploading file is not completed. Error occurred during upload. Check your ata_mmt_file table");
				default:
					throw new IBException("E315", "Status error");
			}
		}
	}
	
	private static boolean isTextMessage (String msgType) {
		if (msgType.equals("3001")
				|| msgType.equals("3002") 
				|| msgType.equals("3004")
			) {
			return true;
		}
		
		return false;
	}
	
	private static boolean hasAttachFileGroupKey (Message message) {
		String attachFileGroupKey = message.getAttachFileGroupKey();
		// A null key, or one equal to "0" after trimming such as " 0 ", means the message has no
		// attachment group.
		if (attachFileGroupKey == null || attachFileGroupKey.trim().equals("0")) {
			return false;
		} else {
			return true;
		}		
	}

}
