package biz.elberio.callback;

import java.util.ArrayList;

/**
 * The Interface IBMmoCallback.
 */
public interface BIZMMOCallback {

    /**
     * MMO 수신 후 호출되는 메소드.
     * 
     * @param groupKey
     * @param senderKey
     * @param sendNumber
     * @param dongleNumber
     * @param groupDefKey
     * @param imagePrefix
     * @param maxLevel
     * @param tranCount
     */
    public void doAfterReceive(String groupKey, String senderKey, String sendNumber, String dongleNumber, String groupDefKey, String imagePrefix, int maxLevel,
	    long tranCount);

    /**
     * MMO 디큐 후 호출되는 메소드.
     * 
     * @param dongle
     * @param groupKey
     * @param resultMessage
     * @param dongleId
     * @param odt
     * @param address
     * @param tranKey
     * @param fileCount
     *            첨부파일 수
     * @param tranCount
     * @param fileNames
     *            첨부파일 목록
     */
    public void doAfterDeque(int dongle, String groupKey, String resultMessage, String dongleId, String odt, String address, String tranKey, int fileCount,
	    long tranCount, ArrayList<String> fileNames);

}
