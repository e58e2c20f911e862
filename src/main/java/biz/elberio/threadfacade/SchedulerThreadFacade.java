/*
 * Starts and stops the scheduler threads, one job thread and one user thread per database index.
 * The constructor reads db.count from the "db.cf" configuration and builds a StatisticsScheduler.
 * runJobScheduler and runUserScheduler then start threads for indices 0 to count-1 and store them
 * in maps keyed by index. The shutdown methods walk those maps and interrupt and shut down each
 * thread. The statistics scheduler is switched with activate and deactivate rather than started as
 * a thread here.
 */
package biz.elberio.threadfacade;

import biz.elberio.worker.JobScheduler;
import biz.elberio.worker.StatisticsScheduler;
import biz.elberio.worker.UserScheduler;

import ib.frame.conf.BIZConfiguration;
import ib.frame.exception.IBException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class SchedulerThreadFacade {

	/**
	 * Database count that drives the thread loops; it falls back to 1 when db.cf has no db.count.
	 */
	private int		cfDbCount		= 1; 
	
	private boolean useSmsMt;
	private boolean useUrlMt;
	private boolean useMmsMt;

	private boolean useSmsMo;
	private boolean useMmsMo;
	
	private HashMap<Integer, JobScheduler> 	mapJobScheduler 	= new HashMap<Integer, JobScheduler>();
	private HashMap<Integer, UserScheduler> mapUserScheduler 	= new HashMap<Integer, UserScheduler>();
	
	StatisticsScheduler						statScheduler	=	null;
	
	/**
	 * Every job thread joins one named group and every user thread joins another; the groups are
	 * passed to the thread constructors.
	 */
	private ThreadGroup tgJobScheduler		= new ThreadGroup("TG_JOBSCHEDULER");
	private ThreadGroup tgUserScheduler		= new ThreadGroup("TG_USERSCHEDULER");
	
	/**
	 * The useCallback argument is stored as useUrlMt. The three MT flags reach both the statistics
	 * and job schedulers, while the two MO flags go only to StatisticsScheduler.
	 */
	public SchedulerThreadFacade (boolean useSmsMt, boolean useCallback, boolean useMmsMt, boolean useSmsMo, boolean useMmsMo) throws IBException {
		
		this.useSmsMt = useSmsMt;
		this.useUrlMt = useCallback;
		this.useMmsMt = useMmsMt;
		
		this.useSmsMo = useSmsMo;
		this.useMmsMo = useMmsMo;
		
		BIZConfiguration dbConf = BIZConfiguration.getInstance("db.cf");
		
		cfDbCount = dbConf.getInt("db.count", 1);
		
		statScheduler	= new StatisticsScheduler(this.cfDbCount, useSmsMt, useCallback, useMmsMt, this.useSmsMo, this.useMmsMo );
	}
	
	public boolean runJobScheduler() throws IBException {
		
		// With db.count=3 this starts threads named "TH0", "TH1" and "TH2" with dbIdx 0, 1 and 2.
		// Each thread is configured and init() is called before start().
		for(int i = 0 ; i < cfDbCount ; i++ ) {
			JobScheduler newJobScheduler = new JobScheduler(tgJobScheduler, "TH" + i);
			
			newJobScheduler.setDbIdx(i);
			
			newJobScheduler.setAuUseSmsMt(useSmsMt);
			newJobScheduler.setAuUseUrlMt(useUrlMt);
			newJobScheduler.setAuUseMmsMt(useMmsMt);
			
			newJobScheduler.init();
			newJobScheduler.start();
			
			// Calling this again puts new threads under the same indices, so only the latest ones
			// remain reachable from the map for shutdown.
			mapJobScheduler.put(i, newJobScheduler);
		}
		
		
		
		return true;
	}
	
	public void shutdownJobScheduler(){
		Set<Integer>	jobSchKeySet	= mapJobScheduler.keySet();
		Iterator<Integer> it = jobSchKeySet.iterator();
		
		while(it.hasNext()) {
			int	key = it.next().intValue();
			
			JobScheduler oldJobScheduler =  mapJobScheduler.get(key);
			
			if(oldJobScheduler != null) {
				
				// Each thread is interrupted, then shutdown() is called. Entries stay in the map,
				// so a repeated shutdown reaches the same objects again.
				oldJobScheduler.interrupt();
				
				oldJobScheduler.shutdown();
				
				oldJobScheduler = null;
			}
		}
	}

	
	public boolean runUserScheduler() throws IBException {
		
		for(int i = 0 ; i < cfDbCount ; i++ ) {
			UserScheduler newUserScheduler = new UserScheduler(tgUserScheduler, "TH" + i);
			
			newUserScheduler.setDbIdx(i);
			// Unlike job schedulers, each user scheduler also receives the total database count
			// along with its own index.
			newUserScheduler.setDbCount(cfDbCount);
			
			newUserScheduler.init();
			newUserScheduler.start();
			
			mapUserScheduler.put(i, newUserScheduler);
		}
		
		return true;
	}
	
	public void shutdownUserScheduler(){
		Set<Integer>	userSchKeySet	= mapUserScheduler.keySet();
		Iterator<Integer> it = userSchKeySet.iterator();
		
		while(it.hasNext()) {
			int	key = it.next().intValue();
			
			UserScheduler oldUserScheduler =  mapUserScheduler.get(key);
			
			if(oldUserScheduler != null) {
				
				oldUserScheduler.interrupt();
				
				oldUserScheduler.shutdown();
				
				oldUserScheduler = null;
			}
		}
	}

	/**
	 * statScheduler is built in the constructor, so it is already set whenever this method or
	 * shutdownStatScheduler runs.
	 */
	public boolean runStatScheduler() throws IBException {
		statScheduler.activate();
		return true;
	}
	public void shutdownStatScheduler() { 
		statScheduler.deactivate();
	}
}
