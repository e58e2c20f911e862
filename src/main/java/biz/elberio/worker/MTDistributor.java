/*
 * Moves MT report records from the MT report queue into the report database. The record is decoded
 * from its raw bytes, passed to the handler's failback insert and then written with
 * updateMtResult. `init` must run first: it loads configuration, gets the DB handler and creates
 * the queue only when reporting is enabled. `run` keeps a DB connection and calls `fromQueToDB`
 * repeatedly. A record that fails to reach the DB is put back at the tail of the queue. `shutdown`
 * re-enqueues a record that `readBuf` still holds.
 */
package biz.elberio.worker;

import biz.elberio.db.RPTDBHandler;
import biz.elberio.main.ATA;

import ib.frame.collection.FaultDelayed;
import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.factory.AtaQueFactory;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.frame.util.ByteUtil;
import ib.frame.util.ConvertUtil;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;
import ib.pdu.emma.IBPduMtReportReq;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MTDistributor extends IBDBThread {
	static final Logger logger = LoggerFactory.getLogger(MTDistributor.class);
		
	private boolean auUseSmsMt;
	private boolean auUseCallback;
	private boolean auUseMmsMt;
	private boolean cfUseMtRpt;
	

	/**
	 * Set only in `init`, and only when some MT feature and queue reporting are enabled; when it
	 * is not set, `fromQueToDB` never touches it.
	 */
	private IBFlexNIOQue m_queMTRPT		= null; 
	private RPTDBHandler dbHandler		= null;
	private IBPduMtReportReq pMtReportReq		= null;
	/**
	 * Holds the record currently being processed so that `shutdown` can return it to the queue;
	 * `fromQueToDB` clears it in its `finally` block once the record is handled.
	 */
	private byte[] readBuf;
	/**
	 * Starts at 0, so the first `validationQuery` call always runs the query.
	 */
	private long lastVaildateQueryTime;

	public MTDistributor() {
		super();
		readBuf = null;
	}

	public MTDistributor ( ThreadGroup tg, String name) {
		super(tg, name);
		readBuf = null;
	}
	
	public void setAuUseSmsMt(boolean auUseSmsMt) {
		this.auUseSmsMt = auUseSmsMt;
	}
	
	public void setAuUseCallback(boolean auUseCallback) {
		this.auUseCallback = auUseCallback;
	}
	
	public void setAuUseMmsMt(boolean auuseMmsMt) {
		this.auUseMmsMt = auuseMmsMt;
	}


	public void init() throws IBException {
		super.init();
		
		readATACF();
		readDBMSCF();

		pMtReportReq = new IBPduMtReportReq();
		
		// Creates the queue under the same condition that `fromQueToDB` checks before reading, so
		// the queue exists whenever it is read.
		if ( (auUseSmsMt || auUseCallback || auUseMmsMt) && cfUseMtRpt ) {
			this.m_queMTRPT			= AtaQueFactory.getMtRptQueInstance( cfDbIndex );
		}
	}

	
	private void readATACF() throws IBException {
		try {
			// When `que.use.mtrpt` is absent, the string "1" is converted instead; any conversion
			// failure becomes a SysException that fails `init`.
			String temp = StringUtil.nvl ( ataConf.get("que.use.mtrpt", "1"));
			cfUseMtRpt			= ConvertUtil.toBoolean(temp);
		} catch (Exception e) {
			throw new SysException ( e.getMessage(), e);
		}
	}
	
	private void readDBMSCF() throws IBException {
		dbHandler = RPTDBHandler.getDBHander(cfDbIndex);
	}

	public void shutdown() {
		// The DB connection is closed before the leftover record is re-enqueued, so the record
		// goes back to the queue rather than to the database.
		if (dbHandler != null) {
			dbHandler.close();
		}
		
		if (readBuf != null) {
			logger.info("readBuf is left, enque to report queue.");
			
			int retry = 0;
			
			// Makes at most three put attempts, 10 ms apart. After the third SysException the
			// record is dropped from memory with an error log.
			do {
				retry ++ ;
				try {
					m_queMTRPT.putToTail( readBuf, readBuf.length );
					break;
				}
				catch (SysException e1) {	
					if ( retry >= 3 ) 
						logger.error("Can't enque message while m_queMTRPT.");
					else {
						logger.warn("message enque failed.");
						ThreadUtil.sleepWithInterrupt(10);
					}
				}
				catch (Exception e1) {
				}
			} while ( retry < 3 );
			
			readBuf = null;	
		}
		
		logger.info("showdown is ok.");
	}

	public boolean connectDB() {
		try {
			logger.debug("Trying DB connection...");
			// `isConnectedDB` is shared with `run`. Any failure here sets it false and closes the
			// handler, so `run` retries after `cfRetryInterval`.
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
			// The MMT table is only created when MMS MT and queue reporting are both enabled.
			if (auUseMmsMt && cfUseMtRpt) {
				dbHandler.createMmtTable();
			}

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
	
	/**
	 * The outer loop restores the connection and runs `initializeDB` once per thread. The inner
	 * loop drains the queue until the connection drops or shutdown is flagged.
	 */
	public void run() {
		int iCnt = 0;
		boolean isFirstRun = true;
		
		logger.debug("running normally...");
		
		while ( ! this.isInterrupted() ) {
			refresLasthWorkTime();
			if (ATA.isShutdown) {
				logger.info("shutdown now...");
				break;
			}
				
			if (!isConnectedDB) {
				if (!connectDB()) {
					ThreadUtil.sleep(cfRetryInterval);
					continue;
				}
			}

			// `isFirstRun` stays true until `initializeDB` succeeds, so a failed table check is
			// retried after each reconnect.
			if (isFirstRun) {
				if (initializeDB()) {
					isFirstRun = false;
				} else {
					ThreadUtil.sleep(cfRetryInterval);
					continue;
				}					
			}
			
			while (isConnectedDB) {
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

				iCnt = fromQueToDB();
				
				// An idle pass sends a keep-alive query at most once a minute. It closes the
				// connection unless it is shared or kept alive, then sleeps
				// `cfQuePollingInterval`; the next outer pass reconnects.
				if (iCnt <= 0) {
					logger.debug("no data, sleep during polling interval.");
					validationQuery();
					
					if (!dbHandler.getDbShareYn() && !dbHandler.getKeepAlive()) {
						dbHandler.close();
						isConnectedDB	= false;
					}
										
					ThreadUtil.sleep(cfQuePollingInterval);
				}
			}
		}
	}

	/**
	 * Returns 1 when one record was read and stored, and 0 when the queue was empty, reporting is
	 * off, or storing failed.
	 */
	private int fromQueToDB() {
		int rptCnt = 0;
		int reportType = 1001;
		
		if ( (auUseSmsMt || auUseCallback || auUseMmsMt) && cfUseMtRpt ) {
			try {
				// A null result means the queue is empty.
				readBuf = m_queMTRPT.getFromHead( 0 );
			} 
			catch (SysException e) {
				readBuf = null;
				logger.error("SysException occurred when deque from queue.", e);
				/*
				 * 장애상황으로 빠지면 새로운 que에서 가져와야 함
				 */
				try {					
					// After a queue read failure, a fresh queue instance is obtained and a
					// FaultDelayed entry is added to `faultQue`. The read is retried once via
					// `getFromHeadInspector` after `cfRetryInterval`.
					m_queMTRPT = AtaQueFactory.getMtRptQueInstance( cfDbIndex );

					/*
					 * 장애 발생 메시지를 장애 큐에 enque
					 */
					FaultDelayed fd = new FaultDelayed ( 10002, cfDbIndex, m_queMTRPT.getQueName() );
					faultQue.add(fd);

					ThreadUtil.sleep(cfRetryInterval);
										
					readBuf = m_queMTRPT.getFromHeadInspector( 0 );
				} catch (SysException ee) {
					logger.error("SysException occurred when get queue instance", ee);					
				}
			}
			
			if ( readBuf != null ) {
				try {
					pMtReportReq.clear();
					// Record layout: two 4-byte ints at offsets 0 and 4 form the header, and the
					// body starts at byte 8. For a 40-byte buffer, the body length is 32.
					pMtReportReq.setHeader( ByteUtil.getInt(readBuf,0), ByteUtil.getInt(readBuf,4) );
					pMtReportReq.setBodyBuf( readBuf, 8, readBuf.length - 8 );

					try {
						// A decode failure is only logged; the record still goes on to the DB
						// calls below.
						pMtReportReq.decodePacket();
					} catch (Exception e) {
						logger.error("Exception occurred when pMtReportReq decodePacket : ",e);
					}	

					reportType = pMtReportReq.getReportType();	
					
					try {
						// A SysException from the failback insert is swallowed, so
						// `updateMtResult` still runs.
						dbHandler.failbackInsert(pMtReportReq);
					} 
					catch (SysException e) {
					}
					
					rptCnt = dbHandler.updateMtResult( pMtReportReq );
					rptCnt = 1;
				} catch (DBException e) {	
					if ( !ATA.isShutdown )
						logger.error("DBException occurred when insert to database from queue.", e);

					// 사용한 메시지 반환
					int retry = 0;
					// A DB failure returns the record to the queue tail, up to three attempts,
					// then drops the connection so `run` reconnects before the next read.
					do {
						retry ++ ;
						try {
							m_queMTRPT.putToTail( readBuf, readBuf.length );
							break;
						}
						catch (SysException e1) {			
							if ( retry >= 3 ) 
								logger.error("Can't enque message while m_queMTRPT.");
							else {
								logger.warn("message enque failed.");
								ThreadUtil.sleepWithInterrupt(10);
							}
						}
						catch (Exception e1) {
						}
					} while ( retry < 3 );
					
					/*
					 * Database 단절체크, reset
					 */
					if (dbHandler != null) {
						dbHandler.close();
					}
					
					isConnectedDB	= false;
				} catch (SysException e) {
					if ( !ATA.isShutdown )
						logger.error("SysException occurred when insert to database from queue.", e);

					// 사용한 메시지 반환
					int retry = 0;
					// A non-DB failure also re-enqueues the record but keeps the connection.
					// Exceptions other than SysException from `putToTail` propagate out of this
					// handler.
					do {
						retry ++ ;
						try {
							m_queMTRPT.putToTail( readBuf, readBuf.length );
							break;
						}
						catch (SysException e1) {			
							if ( retry >= 3 ) 
								logger.error("Can't enque message while m_queMTRPT.");
							else {
								logger.warn("message enque failed.");
								ThreadUtil.sleepWithInterrupt(10);
							}
						}
					} while ( retry < 3 );	
				} catch (IBException e) {
					if ( !ATA.isShutdown )
						logger.error("IBException occurred when insert to database from queue.", e);

					// 사용한 메시지 반환
					int retry = 0;
					do {
						retry ++ ;
						try {
							m_queMTRPT.putToTail( readBuf, readBuf.length );
							break;
						}
						catch (SysException e1) {			
							if ( retry >= 3 ) 
								logger.error("Can't enque message while m_queMTRPT.");
							else {
								logger.warn("message enque failed.");
								ThreadUtil.sleepWithInterrupt(10);
							}
						}
					} while ( retry < 3 );	
				} finally {
					// Runs after every outcome, so `shutdown` never re-enqueues a record this
					// method has already stored or returned.
					readBuf = null;
				}
			} else {
				rptCnt = 0;
			}
		}
		
		return rptCnt;
	}

	private void validationQuery() {
		try {
			// Throttles the query to once per 60000 ms. If the last query ran at t, a call at t+30
			// s is skipped and a call at t+61 s runs it. Failures are logged at debug level and do
			// not update the timestamp.
			if (System.currentTimeMillis() - this.lastVaildateQueryTime > 60000L) {
				dbHandler.validationQuery();
				this.lastVaildateQueryTime = System.currentTimeMillis();
			}
		} catch (SysException e) {
			logger.debug(e.getMessage());
		}
	}
}
