/*
 * Starts, supervises and stops the worker threads of the MT pipeline, one pool per worker kind,
 * and closes the per-DB queues at the end. Each kind follows the same cycle: a run method creates
 * the threads, a check method recreates any that have died, and a shutdown method interrupts and
 * stops them. Each kind keeps its own HashMap from slot index to thread and its own ThreadGroup,
 * and the check methods compare the two. The DB count comes from configuration, while the session
 * counts and gateway addresses come from setters that must be called before runMTSender and
 * runMTRPTReceiver. The SMS, callback and MMS flags given to the constructor are passed on to the
 * workers that accept them.
 */
package biz.elberio.threadfacade;

import biz.elberio.worker.FileSender;
import biz.elberio.worker.HybridMTCollector;
import biz.elberio.worker.LogTransfer;
import biz.elberio.worker.MMSMTCollector;
import biz.elberio.worker.MTDistributor;
import biz.elberio.worker.MTRPTReceiver;
import biz.elberio.worker.MTSender;
import biz.elberio.worker.RCSCollector;
import biz.elberio.worker.RCSFileSender;
import biz.elberio.worker.SMSMTCollector;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.factory.AtaQueFactory;
import ib.frame.conf.BIZConfiguration;
import ib.frame.conf.ConfigurationException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MTThreadFacade {
		
	static final Logger logger = LoggerFactory.getLogger(MTThreadFacade.class);	
	
	/**
	 * Number of DB slots, read from "db.count" in the constructor. Each per-DB worker kind starts
	 * one thread per slot, and closeMtQueue loops over the same range, so a value of 0 starts none
	 * of those threads and closes no queues.
	 */
	private int cfDbCount = 1;	

	private boolean useSmsMt;
	private boolean useCallback;
	private boolean useMmsMt;
	
	/**
	 * Stays 0 until setCntSessionMt is called, and runMTSender then starts no senders and never
	 * reads address.
	 */
	private short  cntSessionMt;
	/**
	 * Besides the receiver count, this value is the first map key given to the BGMS report
	 * receivers, so it must not change between runMTRPTReceiver and checkMTRPTReceiver.
	 */
	private short cntSessionReport;	
	/**
	 * Gateway "ip:port" list shared by senders and report receivers, picked round-robin by session
	 * index; it must be set before either run method is called with a positive session count,
	 * because its size is read directly.
	 */
	private ArrayList<String> address 	= null;
	/**
	 * May stay null, in which case runMTRPTReceiver starts only the regular report receivers.
	 */
	private ArrayList<String> addressForBgmsReport 	= null;

	/**
	 * Slot maps keyed by DB index for per-DB workers and by session index for senders and
	 * receivers; the key also forms the "Thread-" name suffix, so a recreated thread keeps its
	 * slot's name.
	 */
	private HashMap<Integer,SMSMTCollector> mapSMSMTCollector = new HashMap<Integer,SMSMTCollector>();
	private HashMap<Integer,MMSMTCollector> mapMMSMTCollector = new HashMap<Integer,MMSMTCollector>();
	private HashMap<Integer,HybridMTCollector> mapHybridMTCollector = new HashMap<Integer,HybridMTCollector>();
	private boolean useRcs;
	private HashMap<Integer,RCSCollector> mapRCSCollector = new HashMap<Integer,RCSCollector>();
	private HashMap<Integer,RCSFileSender> mapRCSFileSender = new HashMap<Integer,RCSFileSender>();
	private HashMap<Integer,MTDistributor> mapMTDistributor = new HashMap<Integer,MTDistributor>();
	private HashMap<Integer,MTSender> mapMTSender = new HashMap<Integer,MTSender>();
	private HashMap<Integer,MTRPTReceiver> mapMTRPTReceiver = new HashMap<Integer,MTRPTReceiver>();	
	private HashMap<Integer,LogTransfer> mapLogTransfer = new HashMap<Integer,LogTransfer>();
	private HashMap<Integer,FileSender> mapFileSender = new HashMap<Integer,FileSender>();
	
	/**
	 * Each worker kind runs in its own ThreadGroup object so that activeCount() counts only that
	 * kind. The hybrid and RCS groups below reuse the MMS name string, but they are separate
	 * objects with separate counts.
	 */
	private ThreadGroup tgSMSMTCollector = new ThreadGroup("TG_SMSMTCOLLECTOR");
	private ThreadGroup tgMMSMTCollector = new ThreadGroup("TG_MMSMTCOLLECTOR");
	private ThreadGroup tgHybridMTCollector = new ThreadGroup("TG_MMSMTCOLLECTOR");
	private ThreadGroup tgRCSCollector = new ThreadGroup("TG_MMSMTCOLLECTOR");
	private ThreadGroup tgRCSFileSeneder = new ThreadGroup("TG_RCSFILESENDER");
	private ThreadGroup tgMTDistributor = new ThreadGroup("TG_MTDISTRIBUTOR");
	private ThreadGroup tgMTSender = new ThreadGroup("TG_MTSENDER");
	private ThreadGroup tgMTRPTReceiver = new ThreadGroup("TG_MTRPTRECEIVER");
	private ThreadGroup tgLogTransfer = new ThreadGroup("TG_LOGTRANSFER");

	private ThreadGroup tgFileSeneder = new ThreadGroup("TG_FILESENDER");

	/**
	 * Reading "db.cf" can throw ConfigurationException, so the facade is not built when the DB
	 * configuration cannot be loaded.
	 */
	public MTThreadFacade(boolean useSmsMt, boolean useCallback, boolean useMmsMt ) throws ConfigurationException {
	    this.useSmsMt = useSmsMt;
	    this.useCallback = useCallback;
	    this.useMmsMt = useMmsMt;
	    this.useRcs = useMmsMt;	// RCS 사용 여부는 MMS_MT 사용 여부를 따른다.
		BIZConfiguration dbConf = BIZConfiguration.getInstance("db.cf");
		// Falls back to 1 DB slot when "db.count" is absent.
		cfDbCount = dbConf.getInt("db.count", 1);	
	}
	
	/**
	 * 생성할 MT Sender 수량을 입력한다.
	 * @param short cntSessionMt
	 * @return void
	 */
	public void setCntSessionMt(short cntSessionMt){
		this.cntSessionMt = cntSessionMt;
	}

	/**
	 * 생성할 MTRPTReceiver 수량을 입력한다.
	 * @param short cntSessionReport
	 * @return void
	 */
	public void setCntSessionReport(short cntSessionReport){
		this.cntSessionReport = cntSessionReport;
	}
	
	/**
	 * IMMG Server(G/W)의 IP:Port의 정보를 설정
	 * @param ArrayList<String> address
	 * @return void
	 */
	public void setAddress(ArrayList<String> address){
		this.address = address;
	}

	/**
	 * IMMG Server(G/W)의 IP:Port의 정보를 설정
	 * @param ArrayList<String> addressForBgmsReport
	 * @return void
	 */
	public void setAddressForBgmsReport(ArrayList<String> addressForBgmsReport){
		this.addressForBgmsReport = addressForBgmsReport;
	}
	
	/**
	 * SMS_MT Collector Thread를 시작.
	 * @return boolean
	 * @throws IBException
	 */
	public boolean runSMSMTCollector() throws IBException {
		SMSMTCollector newSMSMTCollector = null;
		// Slot i uses DB index i, map key i and name "Thread-i"; for example, with db.count=2 the
		// threads Thread-0 and Thread-1 are created for DB indexes 0 and 1.
		for (int i = 0; i < cfDbCount; i++ ) {
			newSMSMTCollector = new SMSMTCollector(tgSMSMTCollector, "Thread-" + i);
			newSMSMTCollector.setDbIndex(i);
			newSMSMTCollector.setUseSmsMt(useSmsMt);
			newSMSMTCollector.setUseCallback(useCallback);
			// The flags are set before init() and init() runs before start(), so the thread begins
			// with its configuration already in place; if init throws, the threads started for
			// earlier slots stay in the map.
			newSMSMTCollector.init();
			newSMSMTCollector.start();
			mapSMSMTCollector.put(i, newSMSMTCollector);
			// Pauses through ThreadUtil.sleep(300) after each start, so the threads of the pool
			// come up one after another rather than all at once.
			ThreadUtil.sleep(300);
		}
		return true;
	}

	/**
	 * SMS_MT Collector Thread의 동작을 체크한다. 
	 * 1. SMS_MT Collecotr의 상태를 모니터링 한다.
	 * 2. SMS_MT Collecotr가 죽어 있을경우 start 시킨다.	 
	 * @return boolean
	 * @throws IBException
	 */
	public boolean checkSMSMTCollector() throws IBException {
		SMSMTCollector oldSMSMTCollector= null;
		SMSMTCollector newSMSMTCollector = null;
		int key = 0;
		// activeCount() is the JDK's estimate of live threads in the group, and it also counts
		// threads in any subgroups.
		int groupCnt = tgSMSMTCollector.activeCount();
		int mapCnt = mapSMSMTCollector.size();
		// The per-thread scan only runs when the counts differ; for example, 2 entries in the map
		// with only 1 live thread gives 2 != 1 and the dead slot is rebuilt, while equal counts
		// skip the scan entirely.
		if (mapCnt != groupCnt) {
			Iterator<Integer> it = mapSMSMTCollector.keySet().iterator();
			while (it.hasNext()) {			
	       		key = it.next();
	       		oldSMSMTCollector = mapSMSMTCollector.get(key);
	       		if (oldSMSMTCollector == null || !oldSMSMTCollector.isAlive()) {
	       			logger.error("SMSMTCollector is not alived, now recreate");
	       			newSMSMTCollector = new SMSMTCollector(tgSMSMTCollector, "Thread-" + key);
	       			// The replacement inherits the DB index of the dead thread, so the slot keeps
	       			// serving the same database.
	       			newSMSMTCollector.setDbIndex(oldSMSMTCollector.getDbIndex());
	       			newSMSMTCollector.setUseSmsMt(useSmsMt);
	       			newSMSMTCollector.setUseCallback(useCallback);
	    			newSMSMTCollector.init();
	    			newSMSMTCollector.start();
	       			// Putting under a key that already exists replaces the value without a
	       			// structural change, so the keySet iterator stays valid for the rest of the
	       			// scan.
	       			mapSMSMTCollector.put(key, newSMSMTCollector);
	       		}
			}
			// Returns true whether or not a thread was recreated, and the same holds for every
			// check method here.
			return true;
		} else {
			return true;
		}
	}
	
	/**
	 * SMS_MT Collecort Thread의 종료처리
	 */
	public void shutdownSMSMTCollector() {
		SMSMTCollector oldSMSMTCollector = null;
		Iterator<Integer> it = mapSMSMTCollector.keySet().iterator();
		while (it.hasNext()) {	
			int key = it.next();
       		oldSMSMTCollector = mapSMSMTCollector.get(key);
       		if (oldSMSMTCollector != null) {
        		// Interrupt comes first so a worker blocked in a wait wakes up, then shutdown()
        		// stops it. The map entries are kept, so a check call made after shutdown would
        		// find dead threads and start new ones.
        		oldSMSMTCollector.interrupt();
        		oldSMSMTCollector.shutdown();
        		oldSMSMTCollector = null;
            }
		}
	}

	/**
	 * MMS_MT Collector Thread를 시작.
	 * @return boolean
	 * @throws IBException
	 */
	public boolean runMMSMTCollector() throws IBException {
		MMSMTCollector newMMSMTCollector = null;
		for (int i = 0; i < cfDbCount; i++ ) {
			// Same per-DB pattern as the SMS collectors, with the MMS flag as the only flag given
			// to the worker.
			newMMSMTCollector = new MMSMTCollector(tgMMSMTCollector, "Thread-" + i);
			newMMSMTCollector.setDbIndex(i);
			newMMSMTCollector.setUseMmsMt(useMmsMt);
			newMMSMTCollector.init();
			newMMSMTCollector.start();
			mapMMSMTCollector.put(i, newMMSMTCollector);
			ThreadUtil.sleep(300);
		}
		return true;
	}

	/**
	 * MMS_MT Collector Thread의 동작을 체크한다. 
	 * 1. MMS_MT Collecotr의 상태를 모니터링 한다.
	 * 2. MMS_MT Collecotr가 죽어 있을경우 start 시킨다.	 
	 * @return boolean
	 * @throws IBException
	 */
	public boolean checkMMSMTCollector() throws IBException {
		MMSMTCollector oldMMSMTCollector= null;
		MMSMTCollector newMMSMTCollector = null;
		int key = 0;
		int groupCnt = tgMMSMTCollector.activeCount();
		int mapCnt = mapMMSMTCollector.size();
		// The same count comparison as checkSMSMTCollector; it only detects deaths when the MMS
		// group's live count falls below the map size.
		if (mapCnt != groupCnt) {
			Iterator<Integer> it = mapMMSMTCollector.keySet().iterator();
			while (it.hasNext()) {			
	       		key = it.next();
	       		oldMMSMTCollector = mapMMSMTCollector.get(key);
	       		if (oldMMSMTCollector == null || !oldMMSMTCollector.isAlive()) {
	       			logger.error("MMSMTCollector is not alived, now recreate");
	       			newMMSMTCollector = new MMSMTCollector(tgMMSMTCollector, "Thread-" + key);
	       			// Keeps the dead collector's DB index for the new thread under the same key
	       			// and name.
	       			newMMSMTCollector.setDbIndex(oldMMSMTCollector.getDbIndex());
	       			newMMSMTCollector.setUseMmsMt(useMmsMt);
	       			newMMSMTCollector.init();
	       			newMMSMTCollector.start();
	       			mapMMSMTCollector.put(key, newMMSMTCollector);
	       		}
			}
			return true;
		} else {
			return true;
		}
	}
	
	/**
	 * MMS_MT Collecort Thread의 종료처리
	 */
	public void shutdownMMSMTCollector() {
		MMSMTCollector oldMMSMTCollector = null;
		Iterator<Integer> it = mapMMSMTCollector.keySet().iterator();
		while (it.hasNext()) {	
			int key = it.next();
       		oldMMSMTCollector = mapMMSMTCollector.get(key);
       		if (oldMMSMTCollector != null) {
        		// Interrupt, then shutdown, for each MMS collector; the map itself is not cleared.
        		oldMMSMTCollector.interrupt();
        		oldMMSMTCollector.shutdown();
        		oldMMSMTCollector = null;
            }
		}
	}
	
	/**
	 * MT Distributor Thread를 시작.
	 * @return boolean
	 * @throws IBException
	 */
	public boolean runMTDistributor() throws IBException {
		MTDistributor newMTDistributor = null;
		for (int i = 0; i < cfDbCount; i++ ) {
			newMTDistributor = new MTDistributor(tgMTDistributor, "Thread-" + i);
			newMTDistributor.setDbIndex(i);
			// The distributor receives all three flags through the setAu... setters, unlike the
			// collectors, which each receive only their own flag.
			newMTDistributor.setAuUseSmsMt(useSmsMt);
			newMTDistributor.setAuUseCallback(useCallback);
			newMTDistributor.setAuUseMmsMt(useMmsMt);
			newMTDistributor.init();
			newMTDistributor.start();
			mapMTDistributor.put(i, newMTDistributor);
			ThreadUtil.sleep(300);
		}
		return true;
	}

	/**
	 * MT Distributor Thread의 동작을 체크한다. 
	 * 1. MT Distributor의 상태를 모니터링 한다.
	 * 2. MT Distributor가 죽어 있을경우 start 시킨다.
	 *  
	 * @return boolean
	 * @throws IBException
	 */
	public boolean checkMTDistributor() throws IBException {
		MTDistributor oldMTDistributor= null;
		MTDistributor newMTDistributor = null;
		int key = 0;
		int groupCnt = tgMTDistributor.activeCount();
		int mapCnt = mapMTDistributor.size();
		// Recreates the dead distributors with the same DB index and the same three flags they
		// started with.
		if (mapCnt != groupCnt) {
			Iterator<Integer> it = mapMTDistributor.keySet().iterator();
			while (it.hasNext()) {			
	       		key = it.next();
	       		oldMTDistributor = mapMTDistributor.get(key);
	       		if (oldMTDistributor == null || !oldMTDistributor.isAlive()) {
	       			logger.error("MTDistributor is not alived, now recreate");
	       			newMTDistributor = new MTDistributor(tgMTDistributor, "Thread-" + key);
	       			newMTDistributor.setDbIndex(oldMTDistributor.getDbIndex());
	       			newMTDistributor.setAuUseSmsMt(useSmsMt);
	       			newMTDistributor.setAuUseCallback(useCallback);
	       			newMTDistributor.setAuUseMmsMt(useMmsMt);
	       			newMTDistributor.init();
	       			newMTDistributor.start();
	       			mapMTDistributor.put(key, newMTDistributor);
	       		}
			}
			return true;
		} else {
			return true;
		}
	}
	
	/**
	 * MT Distributor Thread의 종료처리
	 */
	public void shutdownMTDistributor() {
		MTDistributor oldMTDistributor = null;
		Iterator<Integer> it = mapMTDistributor.keySet().iterator();
		while (it.hasNext()) {	
			int key = it.next();
       		oldMTDistributor = mapMTDistributor.get(key);
       		if (oldMTDistributor != null) {
        		// Stops each distributor with interrupt followed by shutdown; the entries stay in
        		// mapMTDistributor.
        		oldMTDistributor.interrupt();
        		oldMTDistributor.shutdown();
        		oldMTDistributor = null;
            }
		}
	}

	/**
	 * MTSender Thread를 시작.
	 * @return boolean
	 * @throws IBException
	 */	
	 public boolean runMTSender() throws IBException {
		String ipport = "";
		int idx = 0;
		MTSender newMTSender;
		// A positive session count with an empty address list fails before any thread starts; a
		// count of 0 skips both the check and the loop.
		if (this.cntSessionMt > 0 && this.address.size() < 1) {
			throw new SysException("runMTSender() IMMG Server(G/W) Information is not exist.");
		}
		for (int i = 0; i < this.cntSessionMt; i++) {
			// Round-robin over gateways: with 5 sessions and 2 addresses, sessions 0..4 use
			// addresses 0,1,0,1,0.
			idx = i % this.address.size();
			ipport = this.address.get(idx);
			newMTSender = new MTSender(tgMTSender, "Thread-" + i);
			// Senders are not tied to one DB slot; each receives the total DB count instead of an
			// index.
			newMTSender.setDbCount(cfDbCount);			
			newMTSender.setUseSmsMt(useSmsMt);
			newMTSender.setUseCallback(useCallback);
			newMTSender.setUseMmsMt(useMmsMt);
			// The gateway "ip:port" is given to init, and the replacement logic later reads it
			// back through getIpPort().
			newMTSender.init(ipport);
			newMTSender.start();
			// The sender map is keyed by session index 0..cntSessionMt-1, not by DB index.
			mapMTSender.put(i, newMTSender);
			idx++;
			ThreadUtil.sleep(300);
		}
		return true;
	}
	
	/**
	 * MTSender Thread의 동작을 체크한다. 
	 * @return boolean
	 * @throws IBException
	 */			
	public boolean checkMTSender() throws IBException {
		MTSender oldMTSender = null;
		MTSender newMTSender = null;
		int key = 0;
		int groupCnt = tgMTSender.activeCount();
		int mapCnt = mapMTSender.size();
		if (mapCnt != groupCnt) {
			Iterator<Integer> it = mapMTSender.keySet().iterator();
			while (it.hasNext()) {
				key = it.next().intValue();
				oldMTSender = mapMTSender.get(key);
				if (oldMTSender == null || !oldMTSender.isAlive()) {
					logger.error("MTSender is not alived, now recreate {}", "Thread-" + key);
					newMTSender = new MTSender(tgMTSender, "Thread-" + key);
					newMTSender.setDbCount(cfDbCount);
					newMTSender.setUseSmsMt(useSmsMt);
					newMTSender.setUseCallback(useCallback);
					newMTSender.setUseMmsMt(useMmsMt);
					// The replacement connects to the same gateway as the dead sender because it
					// is given that sender's stored ip:port.
					newMTSender.init(oldMTSender.getIpPort());
					newMTSender.start();
					mapMTSender.put(key, newMTSender);
				}
			}
			return true;
		} else {
			return true;
		}
	}
	
	/**
	 * MTSender Thread의 종료처리 
	 */	
	public void shutdownMTSender() {
		MTSender oldMTSender = null;
		Iterator<Integer> it = mapMTSender.keySet().iterator();
		while (it.hasNext()) {
			int key = it.next();
			oldMTSender = mapMTSender.get(key);
			if (oldMTSender != null) {
				// Interrupts, then shuts down each sender; the map keeps its entries.
				oldMTSender.interrupt();
				oldMTSender.shutdown();
				oldMTSender = null;
			}
		}
	}	

	/**
	 * MTRPTReceiver Thread를 시작.
	 * @return boolean
	 * @throws IBException
	 */	
	public boolean runMTRPTReceiver() throws IBException {
		String ipport = "";
		int idx = 0;
		MTRPTReceiver newMTRPTReceiver = null;
		// The same guard as in runMTSender, applied to the report session count.
		if (this.cntSessionReport > 0 && this.address.size() < 1) {
			throw new SysException("runMTRPTReceiver() IMMG Server(G/W) Information is not exist.");
		}
		for (int i = 0; i < this.cntSessionReport; i++) {
			// Receivers share the sender address list and pick from it round-robin by session
			// index in the same way.
			idx = i % this.address.size();
			ipport = this.address.get(idx);
			// An empty address entry starts no receiver, so that session index has no key in the
			// map and is never watched or restarted by checkMTRPTReceiver.
			if (!ipport.equals("")) {
				newMTRPTReceiver = new MTRPTReceiver(tgMTRPTReceiver, "Thread-" + i);
				newMTRPTReceiver.setUseSmsMt(useSmsMt);
				newMTRPTReceiver.setUseCallback(useCallback);
				newMTRPTReceiver.setUseMmsMt(useMmsMt);
				newMTRPTReceiver.init(ipport);
				newMTRPTReceiver.start();
				mapMTRPTReceiver.put(i, newMTRPTReceiver);
				idx++;
				ThreadUtil.sleep(300);
			}
		}

		// BGMS 리포트 주소마다 수신 Thread를 추가로 생성한다.
		if (this.addressForBgmsReport != null) {
			for(int i=0; i<this.addressForBgmsReport.size(); i++) {
				// The ":bgms" suffix is appended to the address string given to init, which lets
				// the receiver treat this connection as a BGMS report connection.
				ipport = this.addressForBgmsReport.get(i) + ":bgms" ;
				// BGMS receivers take the keys after the regular sessions; with cntSessionReport=3
				// and two BGMS addresses, they become Thread-3 and Thread-4 under keys 3 and 4.
				newMTRPTReceiver = new MTRPTReceiver(tgMTRPTReceiver, "Thread-" + (this.cntSessionReport+i));
				newMTRPTReceiver.setUseSmsMt(useSmsMt);
				newMTRPTReceiver.setUseCallback(useCallback);
				newMTRPTReceiver.setUseMmsMt(useMmsMt);
				newMTRPTReceiver.init(ipport);
				newMTRPTReceiver.start();
				mapMTRPTReceiver.put((this.cntSessionReport+i), newMTRPTReceiver);
				ThreadUtil.sleep(300);				
			}
		}
		return true;
	}

	/**
	 * MTRPTReceiver Thread의 동작을 체크한다. 
	 * @return boolean
	 * @throws IBException
	 */			
	public boolean checkMTRPTReceiver() throws IBException {
		MTRPTReceiver oldMTRPTReceiver = null;
		MTRPTReceiver newMTRPTReceiver = null;
		int key = 0;
		int groupCnt = tgMTRPTReceiver.activeCount();
		int mapCnt = mapMTRPTReceiver.size();
		if (mapCnt != groupCnt) {
			// The mismatch itself is logged before the scan, so restarts of report receivers leave
			// both counts in the log.
			logger.error("create tgMTRPTReceiver thread since mapCnt({}) != groupCnt({})", mapCnt, groupCnt);
			Iterator<Integer> it = mapMTRPTReceiver.keySet().iterator();
			while (it.hasNext()) {
				key = it.next().intValue();
				oldMTRPTReceiver = mapMTRPTReceiver.get(key);
				if (oldMTRPTReceiver == null || !oldMTRPTReceiver.isAlive()) {
					logger.error("MTRPTReceiver is not alived, now recreate {}", "Thread-" + key);
					newMTRPTReceiver = new MTRPTReceiver(tgMTRPTReceiver, "Thread-" + key);
					newMTRPTReceiver.setUseSmsMt(useSmsMt);
					newMTRPTReceiver.setUseCallback(useCallback);
					newMTRPTReceiver.setUseMmsMt(useMmsMt);
					// The stored ip:port, including any ":bgms" suffix, passes to the replacement,
					// so a BGMS receiver is rebuilt as a BGMS receiver.
					newMTRPTReceiver.init(oldMTRPTReceiver.getIpPort());
					newMTRPTReceiver.start();
					mapMTRPTReceiver.put(key, newMTRPTReceiver);
				}
			}
			return true;
		} else {
			return true;
		}
	}	
	
	/**
	 * MTRPTReceiver Thread의 종료처리 
	 */		
	public void shutdownMTRPTReceiver() {
		MTRPTReceiver oldMTRPTReceiver	 = null;
		Iterator<Integer> it = mapMTRPTReceiver.keySet().iterator();
		while (it.hasNext()) {
			int key = it.next();
			oldMTRPTReceiver = mapMTRPTReceiver.get(key);
			if (oldMTRPTReceiver != null) {
				// Interrupts and shuts down the regular and BGMS receivers alike, since both share
				// one map.
				oldMTRPTReceiver.interrupt();
				oldMTRPTReceiver.shutdown();
				oldMTRPTReceiver = null;
			}
		}
	}	
	
	/**
	 * LogTransfer Thread를 시작.
	 * @return boolean
	 * @throws IBException
	 */
	public boolean runLogTransfer() throws IBException {
		LogTransfer newLogTransfer = null;
		for (int i = 0; i < cfDbCount; i++ ) {
			newLogTransfer = new LogTransfer(tgLogTransfer, "Thread-" + i);
			newLogTransfer.setDbIndex(i);
			// The log transfer threads receive all three flags, like the distributors, and one is
			// started per DB slot.
			newLogTransfer.setAuUseSmsMt(useSmsMt);
			newLogTransfer.setAuUseCallback(useCallback);
			newLogTransfer.setAuUseMmsMt(useMmsMt);
			newLogTransfer.init();
			newLogTransfer.start();
			mapLogTransfer.put(i, newLogTransfer);
			ThreadUtil.sleep(300);	
		}
		return true;
	}

	/**
	 * LogTransfer Thread의 동작을 체크한다. 
	 * @return boolean
	 * @throws IBException
	 */
	public boolean checkLogTransfer() throws IBException {
		LogTransfer oldLogTransfer = null;
		LogTransfer newLogTransfer = null;
		int key = 0;
		int groupCnt = tgLogTransfer.activeCount();
		int mapCnt = mapLogTransfer.size();
		if (mapCnt != groupCnt) {
			Iterator<Integer> it = mapLogTransfer.keySet().iterator();
			while (it.hasNext()) {			
	       		key = it.next();
	       		oldLogTransfer= mapLogTransfer.get(key);
	       		if (oldLogTransfer == null || !oldLogTransfer.isAlive()) {
	       			logger.error("LogTransfer is not alived, now recreate {}", "Thread-" + key);
	       			newLogTransfer = new LogTransfer(tgLogTransfer, "Thread-" + key);
	       			// The rebuilt LogTransfer keeps the dead thread's DB index and is given the
	       			// current flags.
	       			newLogTransfer.setDbIndex(oldLogTransfer.getDbIndex());
	       			newLogTransfer.setAuUseSmsMt(useSmsMt);
	       			newLogTransfer.setAuUseCallback(useCallback);
	       			newLogTransfer.setAuUseMmsMt(useMmsMt);
	       			newLogTransfer.init();
	       			newLogTransfer.start();
	       			mapLogTransfer.put(key, newLogTransfer);
	       		}
			}
			return true;
		} else {
			return true;
		}
	}
	
	/**
	 * LogTransfer Thread의 종료처리 
	 */
	public void shutdownLogTransfer() {
		LogTransfer oldLogTransfer = null; 
		Iterator<Integer> it = mapLogTransfer.keySet().iterator();
		while (it.hasNext()) {	
			int key = it.next();
       		oldLogTransfer= mapLogTransfer.get(key);
       		if (oldLogTransfer != null) {
        		// Interrupts and shuts down each log transfer thread; the map entries are left in
        		// place.
        		oldLogTransfer.interrupt();
        		oldLogTransfer.shutdown();
        		oldLogTransfer = null;
            }
		}
	}

	/**
	 * MT RPT Queue와 Slow Queue를 Close 한다.
	 * @return void
	 */
	public void closeMtQueue() {
        IBFlexNIOQue queue;

        // Queues are looked up per DB index, so the range matches the slots the per-DB workers
        // used.
        for (int i = 0; i < cfDbCount; i++) {
			// MT/RPT Queue Close
        	queue = null;
			// Each close has its own try block, so a failure on one queue is printed to stderr and
			// the remaining queues are still closed.
			try {
				queue = AtaQueFactory.getMtRptQueInstance(i);
				if ( queue != null) queue.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The SMS slow queue is closed when either SMS MT or callback is enabled, and the MMS
			// slow queue only when MMS MT is enabled; the MT/RPT queue is closed in every case.
			if(useSmsMt || useCallback) {
				// SMS_MT Slow Queue Close
				queue = null;
				try {
					queue = AtaQueFactory.getSmsMtSlowQueInstance(i);
					if ( queue != null) queue.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if(useMmsMt) {
				// MMS_MT Slow Queue Close
				queue = null;
				try {
					queue = AtaQueFactory.getMmsMtSlowQueInstance(i);
					if ( queue != null) queue.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
		}
	}

	/**
	 * MMS_MT/RCS Collector Thread를 시작.
	 * @return boolean
	 * @throws IBException
	 */
	public boolean runHybridMTCollector() throws IBException {
		HybridMTCollector hybridMTCollector = null;
		for (int i = 0; i < cfDbCount; i++ ) {
			// Hybrid collectors follow the per-DB pattern in their own group, whose name matches
			// the MMS group but whose count is separate.
			hybridMTCollector = new HybridMTCollector(tgHybridMTCollector, "Thread-" + i);
			hybridMTCollector.setDbIndex(i);
			hybridMTCollector.setUseMmsMt(useMmsMt);
			hybridMTCollector.init();
			hybridMTCollector.start();
			mapHybridMTCollector.put(i, hybridMTCollector);
			ThreadUtil.sleep(300);
		}
		return true;
	}

	/**
	 * MMS_MT/RCS Collector Thread의 동작을 체크한다.
	 * 1. MMS_MT/RCS Collecotr의 상태를 모니터링 한다.
	 * 2. MMS_MT/RCS Collecotr가 죽어 있을경우 start 시킨다.	 
	 * @return boolean
	 * @throws IBException
	 */
	public boolean checkHybridMTCollector() throws IBException {
		HybridMTCollector oldHybridMTCollector = null;
		HybridMTCollector newHybridMTCollector = null;
		int key = 0;
		int groupCnt = tgHybridMTCollector.activeCount();
		int mapCnt = mapHybridMTCollector.size();
		// Same restart rule as the other collectors: a count mismatch triggers the scan, and each
		// dead slot is rebuilt with its DB index.
		if (mapCnt != groupCnt) {
			Iterator<Integer> it = mapHybridMTCollector.keySet().iterator();
			while (it.hasNext()) {			
	       		key = it.next();
	       		oldHybridMTCollector = mapHybridMTCollector.get(key);
	       		if (oldHybridMTCollector == null || !oldHybridMTCollector.isAlive()) {
	       			logger.error("HybridMTCollector is not alived, now recreate");
	       			newHybridMTCollector = new HybridMTCollector(tgHybridMTCollector, "Thread-" + key);
	       			newHybridMTCollector.setDbIndex(oldHybridMTCollector.getDbIndex());
	       			newHybridMTCollector.setUseMmsMt(useMmsMt);
	       			newHybridMTCollector.init();
	       			newHybridMTCollector.start();
	       			mapHybridMTCollector.put(key, newHybridMTCollector);
	       		}
			}
			return true;
		} else {
			return true;
		}
	}
	
	/**
	 * MMS_MT/RCS Collecort Thread의 종료처리
	 */
	public void shutdownHybridMTCollector() {
		HybridMTCollector oldHybridMTCollector = null;
		Iterator<Integer> it = mapHybridMTCollector.keySet().iterator();
		while (it.hasNext()) {	
			int key = it.next();
			oldHybridMTCollector = mapHybridMTCollector.get(key);
       		if (oldHybridMTCollector != null) {
        		// Interrupt, then shutdown, for each hybrid collector.
        		oldHybridMTCollector.interrupt();
        		oldHybridMTCollector.shutdown();
        		oldHybridMTCollector = null;
            }
		}
	}

	/**
	 * RCS Collector Thread를 시작.
	 * @return boolean
	 * @throws IBException
	 */
	public boolean runRCSCollector() throws IBException {
		RCSCollector rcsCollector = null;
		for (int i = 0; i < cfDbCount; i++ ) {
			rcsCollector = new RCSCollector(tgRCSCollector, "Thread-" + i);
			rcsCollector.setDbIndex(i);
			// useRcs is passed here, and it was copied from useMmsMt in the constructor.
			rcsCollector.setUseRcs(useRcs);
			rcsCollector.init();
			rcsCollector.start();
			mapRCSCollector.put(i, rcsCollector);
			ThreadUtil.sleep(300);
		}
		return true;
	}

	/**
	 * RCS Collector Thread의 동작을 체크한다.
	 * 1. RCS Collecotr의 상태를 모니터링 한다.
	 * 2. RCS Collecotr가 죽어 있을경우 start 시킨다.	 
	 * @return boolean
	 * @throws IBException
	 */
	public boolean checkRCSCollector() throws IBException {
		RCSCollector oldRcsCollector = null;
		RCSCollector newRcsCollector = null;
		int key = 0;
		int groupCnt = tgRCSCollector.activeCount();
		int mapCnt = mapRCSCollector.size();
		if (mapCnt != groupCnt) {
			Iterator<Integer> it = mapRCSCollector.keySet().iterator();
			while (it.hasNext()) {			
	       		key = it.next();
	       		oldRcsCollector = mapRCSCollector.get(key);
	       		if (oldRcsCollector == null || !oldRcsCollector.isAlive()) {
	       			logger.error("RCSCollector is not alived, now recreate");
	       			newRcsCollector = new RCSCollector(tgRCSCollector, "Thread-" + key);
	       			// The replacement RCS collector keeps the dead one's DB index and the same
	       			// useRcs setting.
	       			newRcsCollector.setDbIndex(oldRcsCollector.getDbIndex());
	       			newRcsCollector.setUseRcs(useRcs);
	       			newRcsCollector.init();
	       			newRcsCollector.start();
	       			mapRCSCollector.put(key, newRcsCollector);
	       		}
			}
			return true;
		} else {
			return true;
		}
	}
	
	/**
	 * RCS Collecort Thread의 종료처리
	 */
	public void shutdownRCSCollector() {
		RCSCollector oldRcsCollector = null;
		Iterator<Integer> it = mapRCSCollector.keySet().iterator();
		while (it.hasNext()) {	
			int key = it.next();
			oldRcsCollector = mapRCSCollector.get(key);
       		if (oldRcsCollector != null) {
        		oldRcsCollector.interrupt();
        		// Interrupts and shuts down the RCS collectors; the map is kept.
        		oldRcsCollector.shutdown();
        		oldRcsCollector = null;
            }
		}
	}

	/**
	 * RCS FileSender Thread를 시작.
	 * @return boolean
	 * @throws IBException
	 */
	public boolean runRCSFileSender() throws IBException {
		RCSFileSender newFileSender = null;
		for (int i = 0; i < cfDbCount; i++ ) {
			newFileSender = new RCSFileSender(tgRCSFileSeneder, "Thread-" + i);
			newFileSender.setDbIndex(i);
			// RCS file senders are given only a DB index before init, with no flags.
			newFileSender.init();
			newFileSender.start();
			mapRCSFileSender.put(i, newFileSender);
			ThreadUtil.sleep(300);
		}
		return true;
	}

	/**
	 * RCS FileSender Thread의 동작을 체크한다.
	 * @return boolean
	 * @throws IBException
	 */
	public boolean checkRCSFileSender() throws IBException {
		RCSFileSender oldFileSender= null;
		RCSFileSender newFileSender = null;
		int key = 0;
		int groupCnt = tgRCSFileSeneder.activeCount();
		int mapCnt = mapRCSFileSender.size();
		if (mapCnt != groupCnt) {
			Iterator<Integer> it = mapRCSFileSender.keySet().iterator();
			while (it.hasNext()) {			
	       		key = it.next();
	       		oldFileSender= mapRCSFileSender.get(key);
	       		if (oldFileSender == null || !oldFileSender.isAlive()) {
	       			logger.error("FileSender is not alived, now recreate {}", "Thread-" + key);
	       			newFileSender = new RCSFileSender(tgRCSFileSeneder, "Thread-" + key);
	       			// The rebuilt RCS file sender takes over the dead one's DB index; the log
	       			// message names it FileSender, which is shared with the plain file sender
	       			// pool.
	       			newFileSender.setDbIndex(oldFileSender.getDbIndex());
	       			newFileSender.init();
	       			newFileSender.start();
	       			mapRCSFileSender.put(key, newFileSender);
	       		}
			}
			return true;
		} else {
			return true;
		}
	}
	
	/**
	 * RCS FileSender Thread의 종료처리
	 */
	public void shutdownRCSFileSender() {
		RCSFileSender oldFileSender = null; 
		Iterator<Integer> it = mapRCSFileSender.keySet().iterator();
		while (it.hasNext()) {	
			int key = it.next();
       		oldFileSender= mapRCSFileSender.get(key);
       		if (oldFileSender != null) {
        		oldFileSender.interrupt();
        		// Stops each RCS file sender with interrupt and then shutdown.
        		oldFileSender.shutdown();
        		oldFileSender = null;
            }
		}
	}

	/**
	 * File Sender Thread를 시작.
	 * @return boolean
	 * @throws IBException
	 */
	public boolean runFileSender() throws IBException {
		FileSender newFileSender = null;
		for (int i = 0; i < cfDbCount; i++ ) {
			newFileSender = new FileSender(tgFileSeneder, "Thread-" + i);
			newFileSender.setDbIndex(i);
			// Plain file senders receive only the MMS flag, through setAuUseMmsMt.
			newFileSender.setAuUseMmsMt(useMmsMt);
			newFileSender.init();
			newFileSender.start();
			mapFileSender.put(i, newFileSender);
			ThreadUtil.sleep(300);
		}
		return true;
	}

	/**
	 * File Sender Thread의 동작을 체크한다.
	 * @return boolean
	 * @throws IBException
	 */
	public boolean checkFileSender() throws IBException {
		FileSender oldFileSender= null;
		FileSender newFileSender = null;
		int key = 0;
		int groupCnt = tgFileSeneder.activeCount();
		int mapCnt = mapFileSender.size();
		if (mapCnt != groupCnt) {
			Iterator<Integer> it = mapFileSender.keySet().iterator();
			while (it.hasNext()) {			
	       		key = it.next();
	       		oldFileSender= mapFileSender.get(key);
	       		if (oldFileSender == null || !oldFileSender.isAlive()) {
	       			logger.error("FileSender is not alived, now recreate {}", "Thread-" + key);
	       			newFileSender = new FileSender(tgFileSeneder, "Thread-" + key);
	       			// The replacement is given the dead sender's DB index and the current MMS
	       			// flag, under the same key and thread name.
	       			newFileSender.setDbIndex(oldFileSender.getDbIndex());
	       			newFileSender.setAuUseMmsMt(useMmsMt);
	       			newFileSender.init();
	       			newFileSender.start();
	       			mapFileSender.put(key, newFileSender);
	       		}
			}
			return true;
		} else {
			return true;
		}
	}
	
	/**
	 * File Sender Thread의 종료처리
	 */
	public void shutdownFileSender() {
		FileSender oldFileSender = null; 
		Iterator<Integer> it = mapFileSender.keySet().iterator();
		while (it.hasNext()) {	
			int key = it.next();
       		oldFileSender= mapFileSender.get(key);
       		if (oldFileSender != null) {
        		oldFileSender.interrupt();
        		// Shuts down each file sender after interrupting it; the entries remain in
        		// mapFileSender.
        		oldFileSender.shutdown();
        		oldFileSender = null;
            }
		}
	}
}
