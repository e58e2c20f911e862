/*
 * A TimerTask that passes its database index and count to the callback from
 * BIZCallbackManager.getUscCallbackInstance, unless the run starts 30 minutes or more after its
 * scheduled time.
 */
package biz.elberio.worker;

import biz.elberio.callback.BIZCallbackManager;
import biz.elberio.callback.BIZUSCCallback;

import ib.frame.exception.IBException;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UserTimerTask extends TimerTask {

  static final Logger logger = LoggerFactory.getLogger(UserTimerTask.class);

  private int cfDbIndex = 0;
  private int cfDbCount = 1;

  private BIZCallbackManager callbackManager = null;
  private BIZUSCCallback uscCallback = null;

  public UserTimerTask(int dbIdx, int dbCount) throws IBException {
    this.cfDbIndex = dbIdx;
    this.cfDbCount = dbCount;
    
    callbackManager = BIZCallbackManager.getInstance();
    uscCallback = callbackManager.getUscCallbackInstance();
  }

  public void shutdown() {
    logger.info("showdown is ok.");
  }

  public void run() {

    logger.debug("running normally...{}", this.cfDbIndex);
    // 예정 시간보다 30분 이상 늦으면 이번 실행은 건너뛴다.
    
    long interval = System.currentTimeMillis() - scheduledExecutionTime();
    
    System.out.println("System.currentTimeMillis() : " + System.currentTimeMillis());
    System.out.println("scheduledExecutionTime() : " + scheduledExecutionTime());
    System.out.println("interval : " + interval);
    
    // Fixed-rate Timer scheduling fires missed runs at once to catch up, and their
    // scheduledExecutionTime stays in the past, so this check drops them.
    if (interval >= (1000 * 60 * 30)) {
      logger.debug("Too late, skip this execution, {}", interval);
      return;
    }

    // Exceptions are caught because an exception thrown out of a TimerTask ends the Timer's
    // thread, and no later run would happen.
    try {
      
      uscCallback.run(cfDbIndex, cfDbCount);
      
      logger.info("user timertask has been performed successfully.");
    } catch (Exception e) {
      logger.error("Exception occurred when procesing user scheduler.", e);
    }

  }

}
