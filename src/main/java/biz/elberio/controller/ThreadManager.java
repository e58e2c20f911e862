package biz.elberio.controller;

import biz.elberio.threadfacade.HAServerThreadFacade;
import biz.elberio.threadfacade.MTThreadFacade;
import biz.elberio.threadfacade.SchedulerThreadFacade;

import ib.frame.collection.factory.AtaQueFactory;
import ib.frame.conf.ConfigurationException;
import ib.frame.exception.IBException;

import java.util.ArrayList;

/**
 * 아타에서 사용하는 스레드(프로세스)의 생성 및 서비스를 담당한다.
 *
 */
public class ThreadManager {

    /** SMS MT 사용 여부 */
    private boolean useSmsMt;
    /** Callback 사용 여부 */
    private boolean useCallback;
    /** MMS MT 사용 여부 */
    private boolean useMmsMt;
    /** SMS 수신서비스 아타 사용 여부 */
    private boolean useSmsMo;
    /** MMS 수신서비스 아타 사용 여부 */
    private boolean useMmsMo;

    /** MT Session 수(작업 스레드 수) */
    private short cntSessionMt;
    /** Report Session 수(작업 스레드 수) */
    private short cntSessionReport;

    /** GW 접속 주소 */
    private ArrayList<String> address = null;

    /** BGMS REPORT 전용 GW 접속 주소 */
    private ArrayList<String> addressForBgmsReport = null;

    private MTThreadFacade mtThreadFacade = null;
    private SchedulerThreadFacade schedulerThreadFacade = null;
    private HAServerThreadFacade haServerThreadFacade = null;

    /**
     * <strong>[프로세스 매니저]</strong>.
     */
    public ThreadManager() throws ConfigurationException {
    }

    /**
     * SMS MT 서비스 사용 여부를 설정한다.
     *
     * @param useSmsMt SMS MT 서비스 사용 여부
     */
    public void setUseSmsMt(final boolean useSmsMt) {
        this.useSmsMt = useSmsMt;
    }

    /**
     * CALLBACK 서비스 사용 여부를 설정한다.
     *
     * @param useCallback CALLBACK 서비스 사용 여부
     */
    public void setUseCallback(final boolean useCallback) {
        this.useCallback = useCallback;
    }

    /**
     * MMS MT 서비스 사용 여부를 설정한다.
     *
     * @param useMmsMt MMS MT 서비스 사용 여부
     */
    public void setUseMmsMt(final boolean useMmsMt) {
        this.useMmsMt = useMmsMt;
    }

    /**
     * SMS MO 서비스 사용 여부를 설정한다.
     *
     * @param useSmsMo SMS MO 서비스 사용 여부
     */
    public void setUseSmsMo(final boolean useSmsMo) {
        this.useSmsMo = useSmsMo;
    }

    /**
     * MMS MO 서비스 사용 여부를 설정한다.
     *
     * @param useMmsMo MMS MO 서비스 사용 여부
     */
    public void setUseMmsMo(final boolean useMmsMo) {
        this.useMmsMo = useMmsMo;
    }

    /**
     * MT Session 수(작업 스레드 수)를 설정한다.
     *
     * @param cntSessionMt MT Session 수
     */
    public void setCntSessionMt(final short cntSessionMt) {
        this.cntSessionMt = cntSessionMt;
    }

    /**
     * Report Session 수(작업 스레드 수)를 설정한다.
     *
     * @param cntSessionReport Report Session 수
     */
    public void setCntSessionReport(final short cntSessionReport) {
        this.cntSessionReport = cntSessionReport;
    }

    /**
     * GW 접속 주소를 설정한다.
     *
     * @param address GW 접속 주소
     */
    public void setAddress(final ArrayList<String> address) {
        this.address = address;
    }

    /**
     * BGMS REPORT 전용 GW 접속 주소를 설정한다.
     *
     * @param addressForBgmsReport BGMS REPORT 전용 GW 접속 주소
     */
    public void setAddressForBgmsReport(final ArrayList<String> addressForBgmsReport) {
        this.addressForBgmsReport = addressForBgmsReport;
    }


    /**
     * 스레드(프로세스) 관리 클래스를 초기화한다.
     *
     *
     * @throws IBException 초기화 실패 시
     */
    public void init() throws IBException {
        // The queue factory is created before any facade, so the queues exist when the facades are
        // built.
        new AtaQueFactory();

        // The MT flags, session counts and addresses are copied from this object's current fields,
        // so set them first.
        mtThreadFacade = new MTThreadFacade(useSmsMt, useCallback, useMmsMt);
        mtThreadFacade.setCntSessionMt(cntSessionMt);
        mtThreadFacade.setCntSessionReport(cntSessionReport);
        mtThreadFacade.setAddress(address);
        mtThreadFacade.setAddressForBgmsReport(addressForBgmsReport);

        // The scheduler facade also takes the SMS and MMS MO flags, which the MT facade does not
        // use.
        schedulerThreadFacade = new SchedulerThreadFacade(useSmsMt, useCallback, useMmsMt, useSmsMo, useMmsMo);

        haServerThreadFacade = new HAServerThreadFacade();
    }

    /**
     * 스레드를 종료한다.
     */
    public void shutdown() {
        // A stop that comes before init() (still authenticating) finds no thread to end.
        if (mtThreadFacade == null) return;
        mtThreadFacade.shutdownSMSMTCollector();
        mtThreadFacade.shutdownMMSMTCollector();
        mtThreadFacade.shutdownHybridMTCollector();
        mtThreadFacade.shutdownRCSCollector();
        mtThreadFacade.shutdownRCSFileSender();
        mtThreadFacade.shutdownMTDistributor();
        mtThreadFacade.shutdownMTSender();
        mtThreadFacade.shutdownMTRPTReceiver();
        mtThreadFacade.shutdownLogTransfer();
        mtThreadFacade.shutdownFileSender();
        // The MT queue is closed only after every thread that uses it has been told to stop.
        mtThreadFacade.closeMtQueue();

        // Schedulers and the HA server stop after the MT pipeline.
        schedulerThreadFacade.shutdownJobScheduler();
        schedulerThreadFacade.shutdownStatScheduler();
        schedulerThreadFacade.shutdownUserScheduler();

        haServerThreadFacade.shutdownHAServer();
    }

    /**
     * SMS MT 수집 프로세스 동작
     *
     *
     * @throws IBException the dbms exception
     */
    public boolean runSMSMTCollector() throws IBException {
        // The returned boolean comes straight from the facade; the run methods below do the same.
        return mtThreadFacade.runSMSMTCollector();
    }

    /**
     * SMS MT 수집 프로세스 점검
     *
     *
     * @throws IBException the dbms exception
     */
    public boolean checkSMSMTCollector() throws IBException {

        // The check methods likewise return the facade's result unchanged.
        return mtThreadFacade.checkSMSMTCollector();
    }

    /**
     * MMS MT 수집 프로세스 동작
     *
     *
     * @throws IBException the dbms exception
     */
    public boolean runMMSMTCollector() throws IBException {
        return mtThreadFacade.runMMSMTCollector();
    }

    /**
     * MMS MT 수집 프로세스 점검
     *
     *
     * @throws IBException the dbms exception
     */
    public boolean checkMMSMTCollector() throws IBException {

        return mtThreadFacade.checkMMSMTCollector();
    }

    /**
     * MT 분류(전송대기,전송, 결과대기 테이블 선정) 프로세스 동작
     *
     *
     * @throws IBException the DBMS exception
     */
    public boolean runMTDistributor() throws IBException {
        return mtThreadFacade.runMTDistributor();
    }

    /**
     * MT 분류(전송대기,전송, 결과대기 테이블 선정) 프로세스 점검
     *
     *
     * @throws IBException the DBMS exception
     */
    public boolean checkMTDistributor() throws IBException {
        return mtThreadFacade.checkMTDistributor();
    }

    /**
     * MT Sender(MT 전송) 프로세스 동작
     *
     *
     * @throws IBException the DBMS exception
     */
    public boolean runMTSender() throws IBException {

        return mtThreadFacade.runMTSender();
    }

    /**
     * MT Sender(MT 전송) 프로세스 점검
     *
     *
     * @throws IBException the DBMS exception
     */
    public boolean checkMTSender() throws IBException {

        return mtThreadFacade.checkMTSender();
    }

    /**
     * MT 결과처리 프로세스 동작
     *
     *
     * @throws IBException the DBMS exception
     */
    public boolean runMTRPTReceiver() throws IBException {

        return mtThreadFacade.runMTRPTReceiver();
    }

    /**
     * MT Receiver(MT 결과수신) 프로세스 점검
     *
     *
     * @throws IBException the DBMS exception
     */
    public boolean checkMTRPTReceiver() throws IBException {

        return mtThreadFacade.checkMTRPTReceiver();
    }

    /**
     * LOG 전송 프로세스 동작
     *
     *
     * @throws IBException the DBMS exception
     */
    public boolean runLogTransfer() throws IBException {

        return mtThreadFacade.runLogTransfer();
    }

    /**
     * FileSender 프로세스 동작
     *
     *
     * @throws IBException the DBMS exception
     */
    public boolean runFileSender() throws IBException {
        return mtThreadFacade.runFileSender();
    }

    /**
     * Log 전송 프로세스 점검
     *
     *
     * @throws IBException the DBMS exception
     */
    public boolean checkLogTransfer() throws IBException {

        return mtThreadFacade.checkLogTransfer();
    }

    /**
     * Job 관리 프로세스 동작
     *
     *
     * @throws IBException the process exception
     */
    public boolean runJobScheduler() throws IBException {

        return schedulerThreadFacade.runJobScheduler();
    }

    /**
     * Stat 스텟(Statistics)관리 프로세스 동작
     *
     *
     * @throws IBException the process exception
     */
    public boolean runStatScheduler() throws IBException {

        return schedulerThreadFacade.runStatScheduler();
    }

    /**
     * User 변경 관리 프로세스 동작
     *
     *
     * @throws IBException the process exception
     */
    public boolean runUserScheduler() throws IBException {

        return schedulerThreadFacade.runUserScheduler();
    }

    /**
     * HA관리 프로세스 동작
     *
     *
     * @throws IBException the process exception
     */
    public boolean runHAServer() throws IBException {
        return haServerThreadFacade.runHAServer();
    }

    /**
     * HA 관리 프로세스 점검
     *
     *
     * @throws IBException the process exception
     */
    public boolean checkHAServer() throws IBException {

        return haServerThreadFacade.checkHAServer();
    }

	/**
	 * Hybrid MT, RCS and RCS file sender run and check through the same MT facade as the other MT
	 * threads.
	 */
	public boolean runHybridMTCollector() throws IBException {
		return mtThreadFacade.runHybridMTCollector();
	}

	public boolean checkHybridMTCollector() throws IBException {
		return mtThreadFacade.checkHybridMTCollector();
	}

	public boolean runRCSCollector() throws IBException {
		return mtThreadFacade.runRCSCollector();
	}

	public boolean checkRCSCollector() throws IBException {
		return mtThreadFacade.checkRCSCollector();
	}

	public boolean runRCSFileSender() throws IBException {
	    return mtThreadFacade.runRCSFileSender();
	}

	public boolean checkRCSFileSender() throws IBException {
	    return mtThreadFacade.checkRCSFileSender();
	}

    public boolean checkFileSender() throws IBException {
        return mtThreadFacade.checkFileSender();
    }
}
