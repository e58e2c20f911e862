package biz.elberio.callback;

/**
 * The Interface BIZRCSCallback.
 */
public interface BIZRCSCallback {

    /**
     * Unlike the hybrid callback, the enqueue notice here carries no report flag.
     */
    void doAfterEnque(int tranStatus, String tranType, String senderKey, String sendNumber, String szRecvNumber);

    /**
     * doAfterSend.
     * 
     * @param groupKey
     *            the sz msg key
     * @param tranKey
     *            the sz svc id
     */
    public void doAfterSend(String groupKey, String tranKey);

    /**
     * <pre>
     * Receive 완료 후 호출되는 메소드.
     * </pre>
     * 
     * @param groupKey
     *            MSG_KEY
     * @param rcode
     *            결과값
     * @param tranKey
     *            tranKey
     * @param body
     *            바디
     * @param length
     *            바디 길이
     * @param tranCount
     *            메시지 길이
     */
    public void doAfterReceive(String groupKey, int rcode, String tranKey, String body, int length, long tranCount);

    /**
     * 디큐 후 호출되는 메소드.
     * 
     * @param dongle
     * @param groupKey
     *            MSG_KEY
     * @param rcode
     *            결과값.
     * @param resultDate
     *            결과 생성시간.
     * @param tranKey
     *            TRAN KEY
     * @param length
     * @param tranCount
     */
    public void doAfterDeque(int dongle, String groupKey, int rcode, String resultDate, String tranKey, int length, long tranCount);

}
