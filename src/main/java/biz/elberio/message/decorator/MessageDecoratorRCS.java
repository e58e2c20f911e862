/*
 * Counterpart of MessageDecorator for the RCS database handler; getMessage hands back the message
 * it receives with no wrapping and no checks. The class also holds a private type test for "1006"
 * and a private copy of the file-status check from MessageDecorator.
 */
package biz.elberio.message.decorator;

import biz.elberio.db.MMTRCSDBHandler;
import biz.elberio.message.Message;
import biz.elberio.message.fileattach.DataFromFileTable;

import ib.frame.exception.IBException;

import java.util.List;

public class MessageDecoratorRCS {

	public static Message getMessage (Message message, MMTRCSDBHandler mmtdbHandler) throws Exception {
		return message;
	}
	
	private static boolean isRCS(String msgType) {
		if (msgType.equals("1006")) {
			return true;
		} else {
			return false;
		}
	}
	
	private static void checkIfReadyToSendFile (List<DataFromFileTable> dataListFromFileTable, String clientMsgKey) throws Exception {
		if (dataListFromFileTable.size() == 0) {
			throw new IBException ("E311", "You should have file(s) for sending mms with file");
		}
		
		for (DataFromFileTable d : dataListFromFileTable) {
			// Same rule as in MessageDecorator: every row must have status 1, and the first other
			// value throws, with status 0 reported as a plain Exception that names the client key.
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

}
