package biz.elberio.callback;

/**
 * <pre>
 * DB Sharding 콜백
 * </pre>
 * 
 */
public interface BIZDBSCallback {

    /**
     * <pre>
     * DB 접속정보를 구하는 메소드
     * </pre>
     * 
     * @param nTranType
     * @param szSenderKey
     * @param szSendNumber
     * @param szRecvNumber
     * @return
     */
    String getDBPassword(int nTranType, String szSenderKey, String szSendNumber, String szRecvNumber);
}
