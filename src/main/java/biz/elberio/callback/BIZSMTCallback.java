package biz.elberio.callback;

/**
 * The Interface ISmtCallback.
 */
public interface BIZSMTCallback {

    /**
     * SMT 엔큐 후 호출되는 메소드.
     * 
     * @param nTranStatus
     * 
     * @param szTranTypeCode
     *            서비스 타입
     * @param nReportYn
     * @param szMsgKey
     *            the sz msg key
     * @param szCallback
     *            the sz call back
     * @param szSubject
     *            the sz subject
     * 
     * @param szTranTime
     *            the sz tran time
     */
    public void doAfterEnque(int nTranStatus, String szTranTypeCode, int nReportYn, String szMsgKey, String szCallback, String szSubject, String szTranTime);

    /**
     * doAfterSend.
     * 
     * @param szMsgKey
     *            the sz msg key
     * @param szSvcId
     *            the sz svc id
     */
    public void doAfterSend(String szMsgKey, String szSvcId);

    /**
     * 수신 후 호출되는 메소드.
     * 
     * @param szRecvNumber
     *            the sz recv number
     * @param nStatus
     *            상태값
     * @param szSUbject
     *            the sz subject
     * @param szTranTime
     *            the sz tran time
     * @param nLength
     *            길이
     * @param nRecvTime
     *            수신 시간
     */
    public void doAfterReceive(String szRecvNumber, int nStatus, String szSUbject, String szTranTime, int nLength, long nRecvTime);

    /**
     * 디큐 후 호출되는 메소드.
     * 
     * @param nTranId
     *            TRAN ID
     * @param nMsgKey
     *            MSG_KEY
     * @param nStatus
     *            결과값
     * @param szRecvNumber
     *            리포트전송할 번호
     * @param szCallback
     *            the sz call back
     * @param nReportYn
     *            리포트 여부
     * @param nDoneTime
     *            결과 생성시간
     */
    public void doAfterDeque(int nTranId, String nMsgKey, int nStatus, String szRecvNumber, String szCallback, int nReportYn, long nDoneTime);

}
