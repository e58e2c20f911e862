package biz.elberio.callback;

/**
 * The interface IBUscCallback. USC 처리 이후 호출되는 콜백.
 */
public interface BIZUSCCallback {

    /**
     * USC 처리 이후 호출되는 메소드.
     * 
     * @param nUscProcessedCnt
     *            zero or over
     * @param nRemainUscCnt
     *            zero or over
     */
    public void run(int nUscProcessedCnt, int nRemainUscCnt);

}
