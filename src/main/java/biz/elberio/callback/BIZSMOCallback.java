/*
 * Declares doAfterReceive and doAfterDeque, which a class loaded by
 * BIZCallbackManager.getSmoCallbackInstance must implement, and it must declare this interface
 * directly.
 */
package biz.elberio.callback;

/**
 * The Interface IBSmoCallback.
 */
public interface BIZSMOCallback {

    public void doAfterReceive(String szReportCode, String szReportDate, String szMobileOperator, String szTranPhone, String szRecipientAddr, int nDeliveryYn,
	    long nDeliveryReportDate, int nReportYn);

    public void doAfterDeque(int nDongleId, String szReportCode, String szReportDate, String szMobileOperator, String szRecipientAddr, String szDeliveryState, int nDeliveryYn,
	    long nDeliveryReportDate, int nReportYn);
}
