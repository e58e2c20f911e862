package biz.elberio.block;

import ib.frame.exception.IBException;
import ib.frame.exception.PduException;
import ib.pdu.emma.AttachFileKey;

import java.util.ArrayList;

/**
 * <pre>
 * ata에서 lmsmt, mmsmt table에 insert를하기 전에 필요값을 체크한다.
 * lmsmt는 attach_file 필요없음. 있는 경우 에러
 * mmsmt는 attach_file_group_key가 있어야 하고, attach가 하나 이상 있어야 한다.
 * </pre>
 * 
 */
public class LmsMmsChecker {

    /**
     * constructor
     */
    public LmsMmsChecker() {
    }

    /**
     * <pre>
     * lms, mms table check를 한다..
     * </pre>
     * 
     * @param serviceType
     * @param iFileKey
     * @param attachFileKeyList
     * @throws IBException
     */
    public void checkLMSMMS(String serviceType, int iFileKey, ArrayList<AttachFileKey> attachFileKeyList) throws IBException {

	// Both catch blocks turn every failure into an IBException; a PduException keeps its code,
	// anything else (such as a null serviceType or a null list) loses it.
	try {

	    // lms의 경우 group key가 0이 아니면 에러
	    if (serviceType.equals("3")) {
		// Service type "3" must arrive with group key 0; the attachment list is not inspected for
		// this type.
		if (iFileKey != 0) {
		    throw new PduException("E920", "attach_file_group_key is not required for LMSMT TRAN TABLE.");
		}

	    } else if (serviceType.equals("2")) {
		// mms의 경우 group key와 첨부파일 목록이 있어야 한다
		if (iFileKey == 0) {
		    throw new PduException("E921", "attach_file_group_key is required for MMSMT TRAN TABLE.");
		}

		// This reads the list size, so a null attachFileKeyList surfaces as the generic
		// IBException, not E914.
		if (attachFileKeyList.size() == 0) {
		    throw new PduException("E914", "attach_file_group_key is required for MMSMT FILE TABLE.");
		}
	    }

	} catch (PduException e) {
	    // The "PduException: " prefix is added to the message and the original code is passed on.
	    throw new IBException(e.getCode(), "PduException: " + e.getMessage(), e);

	} catch (Exception e) {
	    throw new IBException("Exception: " + e.getMessage(), e);
	}

    }

}
