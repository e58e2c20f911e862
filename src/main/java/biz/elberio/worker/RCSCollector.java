/*
 * Polls the MMS/RCS message table and places rows into MMS MT queues by priority. `init` loads the
 * file path and DB handler, and opens the slow queue always and the fast and very fast queues only
 * when configured. `run` waits for `ATA.doWork` and restores the connection. Each pass it trims
 * the duplicate-message cache and, when a polling interval is set, calls `enqueMMSMT`.
 * `enqueMMSMT` drains the very fast, fast and normal levels in that order through
 * `callStoredProcedure`, which passes each level's queue and code to `selectMmtTable`.
 */
package biz.elberio.worker;

import biz.elberio.block.DupMsgChecker;
import biz.elberio.block.DupMsgCheckerFactory;
import biz.elberio.db.MMTRCSDBHandler;
import biz.elberio.main.ATA;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.factory.AtaQueFactory;
import ib.frame.conf.ConfigurationException;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.StopWatch;
import ib.frame.util.ThreadUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DB에서 RCS 메시지를 읽어들여
 * 우선순위별 MMS MT 큐에 enque 하는 모듈
 */
public class RCSCollector extends IBDBThread {
	static final Logger logger = LoggerFactory.getLogger(RCSCollector.class);

	/***** 메시지 소스 관리 컨피규레이션 *****/
	private boolean useRcs;			// RCS 사용여부

	/**
	 * Defaults to `./attach_file/mmsmt/` when unset and is passed to the DB handler when it is
	 * created.
	 */
	private String cfMmsMtFilePath;					// MT 메시지 파일 경로


	/**** 메시지 핸들러 *****/
	private MMTRCSDBHandler dbHandler;					// RCS 메시지 db handler


	/**** 메시지 큐 handle *****/
	private IBFlexNIOQue mmsMtSlowQue = null;	// slow
	/**
	 * Null unless the matching option is enabled; `enqueMMSMT` only requests these levels under
	 * the same option.
	 */
	private IBFlexNIOQue mmsMtFastQue = null;	// fast
	private IBFlexNIOQue mmsMtRealQue = null;	// very fast


	// 최근 캐시 삭제 시간 기준 변수
	private long lastTime						= 0;
	/**
	 * Together with `lastTime`, limits cache removal to once every 10 seconds; `lastTime` starts
	 * at 0, so the first check removes.
	 */
	private long currTime						= 0;

	/***** 중복 메시지 체크 ***/
	DupMsgChecker dupChecker = null;


	public void setUseRcs(boolean useRcs) {
		this.useRcs = useRcs;
	}
	
	public boolean getUseRcs() {
		return useRcs;
	}

	public RCSCollector() {
		super();
	}

	public RCSCollector ( ThreadGroup tg, String name) {
		super(tg, name);
	}
	
	/*
	 * 초기화 작업
	 */
	public void init() throws IBException {
		super.init();

		readATACF();
		readDBMSCF();

		mmsMtSlowQue = AtaQueFactory.getMmsMtSlowQueInstance( cfDbIndex );

		if (this.cfUseMmsFast)
			mmsMtFastQue = AtaQueFactory.getMmsMtFastQueInstance( cfDbIndex );

		if (this.cfUseMmsVeryFast)
			mmsMtRealQue = AtaQueFactory.getMmsMtRealQueInstance( cfDbIndex );


		// The MMS duplicate checker instance from `DupMsgCheckerFactory` is used for trimming the
		// recent-message cache.
		dupChecker = DupMsgCheckerFactory.getMmsInstance();
	}
	
	private void readATACF() throws IBException {
		try {
			// 파일 복사/보관 경로
			cfMmsMtFilePath = ataConf.get("file.path.mmsmt", "./attach_file/mmsmt/").trim();

		} catch (Exception e) {
			throw new ConfigurationException ( e.getMessage(), e);
		}
	}
	
	/*
	 * DBMS 컨피규레이션 로딩
	 */
	private void readDBMSCF() throws IBException {
		// Must run after `readATACF`, because the handler needs the file path loaded there.
		dbHandler = MMTRCSDBHandler.getDBHander(cfDbIndex, cfMmsMtFilePath);
	}


	public void shutdown() {
		if (dbHandler != null) {
			dbHandler.close();
		}	
		
		logger.info("showdown is ok.");
	}

	public boolean connectDB() {
		try {
			logger.debug("Trying DB connection...");
			isConnectedDB = dbHandler.connect();
			
			if (!isConnectedDB) 
				return false;

			logger.debug("DB connection established.");
			return true;
			
		} catch (DBException e) {
			logger.error("DBException occurred when connecting database.", e);

			if (dbHandler != null) {
				dbHandler.close();
			}

			isConnectedDB	= false;
			return false;
		} catch (Exception e) {
			logger.error("Exception occurred when connecting database.", e);
			
			if (dbHandler != null) {
				dbHandler.close();
			}

			isConnectedDB	= false;
			return false;
		}
	}
	
	public boolean initializeDB() {
		try {
			/*
			 * 접근 권한 체크
			 */
			if (dbHandler.getCheckPrivilege()) {
				dbHandler.testDBPrivileges();
				logger.debug("DB privileges ok.");
			} else {						
				logger.info("Skip DB privileges.");
			}

			/*
			 * MMT 테이블 체크
			 */
			if (this.useRcs) {
				// The table is created only when RCS use has been switched on through `setUseRcs`.
				dbHandler.createMmtTable();
				logger.debug("sms mt table check ok.");
			}

			/*
			 * DB 정보 조회
			 */
			dbHandler.selectDbInfo();
			// DB info and the ban list are loaded once, on the first successful connection of this
			// thread.
			dbHandler.selectBanList();
						
			logger.info("DB connection established successfully.");
			return true;
			
		} catch (DBException e) {
			logger.error("DBException occurred when initializing database.", e);

			if (dbHandler != null) {
				dbHandler.close();
			}

			isConnectedDB	= false;
			return false;
		} catch (IBException e) {
			logger.error("IBException occurred when initializing database.", e);
			
			if (dbHandler != null) {
				dbHandler.close();
			}
			
			isConnectedDB	= false;
			return false;				
		}
	}
	
	public void run() {
		int iCnt 		= 0;
		long term		= 0;

		
		boolean isFirstRun = true;
		
		logger.debug("running normally...");
		
		while ( ! this.isInterrupted() ) {
			refresLasthWorkTime();
			if (ATA.isShutdown) {
				logger.info("shutdown now...");
				break;
			}
			
			// While `ATA.doWork` is false, the thread only sleeps, and the inner loop also exits
			// as soon as the flag clears.
			if(!ATA.doWork) {
				logger.debug("HA not doWorking...");
				ThreadUtil.sleep(cfRetryInterval);
				continue;			
			}
			
			if (!isConnectedDB) {
				if (!connectDB()) {
					ThreadUtil.sleep(cfRetryInterval);
					continue;
				}
			}

			if (isFirstRun) {
				if (initializeDB()) {
					isFirstRun = false;
				} else {
					ThreadUtil.sleep(cfRetryInterval);
					continue;
				}					
			}
			
			while (isConnectedDB && ATA.doWork) {
				/*
				 * 셧다운 체크
				 */
				refresLasthWorkTime();
				if (ATA.isShutdown) {
					logger.info("shutdown now...");
					break;
				}

				// db 연결상태 체크
				if (!dbHandler.isConnected()) {
					isConnectedDB = false;
					logger.info("disconnected DB...");
					break;
				}

				StopWatch sw = null;
				iCnt	= 0;
				term	= 0;
 
				try {
					if ( dupChecker.checkDo() ) {
						removeRecentCache();
					}
					
					sw = new StopWatch();

					/*
					 * 폴링 주기 없으면(폴링 주기 0 이면) 처리하지 않음.
					 */
					if (dbHandler.getDbPollingInterval() != 0) {						
						// A polling interval of 0 disables reading, and `iCnt` stays 0.
						iCnt += enqueMMSMT();
						term	= sw.getEllapsed();
					}
				} catch (DBException e) {
					if ( !ATA.isShutdown )
						logger.error("DBException occurred when running.", e);

					/*
					 * Database 단절체크, reset
					 */
					if (dbHandler != null) {
						dbHandler.close();
					}

					isConnectedDB	= false;
				} catch (SysException e) {
					if ( !ATA.isShutdown )
						logger.error("SysException occurred when running.", e);
					
					ThreadUtil.sleep(cfRetryInterval);
				} catch (IBException e) {
					if ( !ATA.isShutdown )
						logger.error("IBException occurred when running.", e);

					ThreadUtil.sleep(cfRetryInterval);													
				} catch (Exception e) {
					if ( !ATA.isShutdown )
						logger.error("Exception occurred when running.", e);
					
					ThreadUtil.sleep(cfRetryInterval);
				} finally {
					// The `finally` block runs after every pass, including failures. It closes a
					// connection that is neither shared nor kept alive, and the next outer pass
					// reconnects.
					if (!dbHandler.getDbShareYn() && !dbHandler.getKeepAlive()) {
						dbHandler.close();
						isConnectedDB	= false;
					}

					// When nothing was read, the thread sleeps for the DB polling interval. When
					// rows were read, it loops again immediately and logs the count and the
					// elapsed time from the StopWatch.
					if (iCnt <= 0) {
						logger.debug("no data, sleep during polling interval.");
						ThreadUtil.sleep(dbHandler.getDbPollingInterval());
					} else {
						logger.debug(new StringBuilder()
							.append("make record count: ").append(iCnt)
							.append(", working time: ").append(term).toString());								
					}
				}
			}
		}
	}
	

	/**
	 * Returns true when removal succeeded or was skipped because less than 10 s had passed, and
	 * false on an exception.
	 */
	private boolean removeRecentCache() {
		
		boolean ret = false;

		try {
			currTime = System.currentTimeMillis();
			
			if (currTime - lastTime >= 10000) {
				ret = dupChecker.removeRecentMsg();
				lastTime = System.currentTimeMillis();
			}else{
				ret = true;
			}
		} catch (Exception e) {
			ret = false;
			logger.error("Exception occurred when removing recent cache message", e);
		}
		
		return ret;
	}
	

	/**
	 * MMT 테이블에서 우선순위별(very fast, fast, normal)로 메시지를 가져와
	 * 해당 MMS MT 큐에 enqueue 하는 메소드다.
	 *
	 * @return 처리 건수
	 */
	public int enqueMMSMT( ) throws IBException {
		
		int prcVFCnt = 0;
		int prcFCnt = 0;
		int prcNCnt = 0;
		int totalPrcCnt = 0;
		int i = 0;
		
		
		// 1. very fast
		if (this.cfUseMmsVeryFast) {
			
			// The value 999999 means no limit: the very fast level is called until a call returns
			// 0. Any other value caps the number of calls at `cfMmsVeryFastCnt`.
			if (this.cfMmsVeryFastCnt == 999999) { // 가져올 메시지가 없을 때까지 반복 수행
				i = 0;
				while(true) {

					prcVFCnt = callStoredProcedure(3);
					
					totalPrcCnt += prcVFCnt;
					
					if(prcVFCnt == 0) // 이번 턴에 가져온 메시지가 없는 경우
						break;
					
					i++;
				}
			} else { // 지정한 수행횟수만큼만 수행
				for (i = 0; i < this.cfMmsVeryFastCnt; i++ ) { 
					prcVFCnt = callStoredProcedure(3);
					
					totalPrcCnt += prcVFCnt;
					
					if(prcVFCnt == 0) // 이번 턴에 가져온 메시지가 없는 경우
						break; 
				}	
			}
		}
		
		// 2. fast
		if (this.cfUseMmsFast) { 
			// The loop bound uses `<=`, so with `cfMmsFastCnt` = 2 there are up to three calls. It
			// stops early at the first call that returns 0.
			for (i = 0; i <= this.cfMmsFastCnt; i++ ) { 
				prcFCnt = callStoredProcedure(2);
				
				totalPrcCnt += prcFCnt;
				
				if(prcFCnt == 0) // 이번 턴에 가져온 메시지가 없는 경우
					break; 
			}
		}
		
		// 3. normal
		for (i = 0; i <= this.cfMmsNormalCnt; i++ ) { 
			// The normal level follows the same rule: up to `cfMmsNormalCnt` + 1 calls, stopping
			// at an empty result.
			prcNCnt = callStoredProcedure(1);
			
			totalPrcCnt += prcNCnt;
			
			if(prcNCnt == 0) // 이번 턴에 가져온 메시지가 없는 경우
				break; 
		}
		
		return totalPrcCnt;	
	}
	

	private int callStoredProcedure(int priority) throws IBException {
		int ret = 0;
		IBFlexNIOQue mmsMtQue = null;
		
		try {

			// Priorities 1, 2 and 3 map to the slow, fast and very fast queues, with codes "S",
			// "F" and "VF". `selectMmtTable` returns the number of rows handled, which is added to
			// the pass total.
			switch (priority) {
			case 1: // normal
				mmsMtQue = mmsMtSlowQue;
				ret = dbHandler.selectMmtTable(mmsMtQue, "S",this.cfEmmaId);
				break;
			case 2: // fast
				mmsMtQue = mmsMtFastQue;
				ret = dbHandler.selectMmtTable(mmsMtQue, "F",this.cfEmmaId);
				break;
			case 3: // very fast
				mmsMtQue = mmsMtRealQue;
				ret = dbHandler.selectMmtTable(mmsMtQue, "VF",this.cfEmmaId);
				break;
			// Any other priority reads nothing and returns 0, which ends the calling loop.
			default:
				break;
			}
			
			return ret;
		} catch (IBException e) {
			throw e;
		}
	}
	

	@Override
	protected long getLastWorkTime() {
		
		// Returns the later of the thread's own timestamp and the handler's.
		return lastWorkTime > dbHandler.getLastWorkTime() ?lastWorkTime:dbHandler.getLastWorkTime();
	}
}
