package biz.elberio.callback;

/**
 * The Interface BIZAlimCallback.
 */
public interface BIZAlimCallback {

    /**
     * 엔큐 후 호출되는 메소드.
     * 
     * @param nTranStatus
     *            상태값
     * @param szTranTypeCode
     *            서비스 타입
     * @param nReportYn
     *            리포트 여부
     * @param szMsgId
     *            메시지 아이디
     * @param szSubject
     *            제목
     * @param szRecvNumber
     *            번호
     */
    void doAfterEnque(int nTranStatus, String szTranTypeCode, int nReportYn, String szMsgId, String szSubject, String szRecvNumber);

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
     * @param szMsgKey
     *            MSG_KEY
     * @param szState
     *            결과값
     * @param szSubject
     *            제목
     * @param szSummary
     *            본분요약
     * @param szFileCount
     *            첨부파일수
     * @param nLength
     *            메시지 길이
     */
    public void doAfterReceive(String szMsgKey, int szState, String szSubject, String szSummary, int szFileCount, long nLength);

    /**
     * 디큐 후 호출되는 메소드.
     * 
     * @param nTranId
     *            TRAN KEY
     * @param nMsgKey
     *            MSG_KEY
     * @param nReportYn
     *            리포트 여부
     * @param szDoneDate
     *            결과 생성시간.
     * @param szResCode
     *            결과값.
     * @param nTelecom
     *            이통사 값.
     * @param nTranTime
     *            전송 시간
     */
    public void doAfterDeque(int nTranId, String nMsgKey, int nReportYn, String szDoneDate, String szResCode, int nTelecom, long nTranTime);

}
