/*
 * Paces sending to a configured number of calls per time window, only within configured hours of
 * the day. The constructor reads the SMT or MMT keys of ata.cf once. checkRuntime must run before
 * execute, since execute does nothing until checkRuntime has set isWorkingTime. Each execute call
 * counts one send, sleeps the caller when the window's quota is used up, and then starts a new
 * window.
 */
package biz.elberio.block;

import ib.frame.conf.BIZConfiguration;
import ib.frame.exception.SysException;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;

public class TpsController {

    private BIZConfiguration ataConf = null;

    private String serviceType = null;
    private boolean cfUseTpsControl = false;
    private int cfTpsValue = 1;
    private int cfTpsUnit = 1;
    private String cfRuntimeStart = null;
    private String cfRuntimeEnd = null;

    private long lastUpdate = 0;
    private long current = 0;
    private int currentCnt = 0;
    private boolean isWorkingTime = false;

    public boolean useTps() {
	return cfUseTpsControl;
    }

    /**
     * The first window is timed from when the instance is built, because lastUpdate is set to the
     * construction time.
     */
    public TpsController(String serviceType) throws SysException {

	this.serviceType = serviceType;
	readATACF();

	long currTime = System.currentTimeMillis();
	this.lastUpdate = currTime;
	this.current = currTime;
    }

    private void readATACF() throws SysException {

	String temp = null;

	try {

	    ataConf = BIZConfiguration.getInstance("ata.cf");

	    // Only the exact string SMT selects the tpsc.smsmt keys; any other service type, MMT
	    // included, reads the tpsc.mmsmt keys.
	    if (this.serviceType.equals("SMT")) {

		this.cfUseTpsControl = ataConf.get("tpsc.smsmt.use", "0").equals("1");

		temp = ataConf.get("tpsc.smsmt.unitpersec", "1/1");
		String[] divInput = StringUtil.split(temp, "/", true);

		if (divInput == null || divInput.length != 2) {
		    throw new SysException("tpsc.smsmt.unitpersec value is invalid..");
		}

		// A setting of 100/2 gives cfTpsValue 100 and cfTpsUnit 2, meaning 100 calls per 2-second
		// window; a non-numeric part surfaces as a SysException through the catch below.
		this.cfTpsValue = Integer.parseInt(divInput[0]);
		this.cfTpsUnit = Integer.parseInt(divInput[1]);

		this.cfRuntimeStart = ataConf.get("tpsc.smsmt.starttime", "00:00").trim();
		this.cfRuntimeEnd = ataConf.get("tpsc.smsmt.endime", "24:00").trim();

	    } else {

		this.cfUseTpsControl = ataConf.get("tpsc.mmsmt.use", "0").equals("1");

		temp = ataConf.get("tpsc.mmsmt.unitpersec", "1/1");
		String[] divInput = StringUtil.split(temp, "/", true);

		if (divInput == null || divInput.length != 2) {
		    throw new SysException("tpsc.mmsmt.unitpersec value is invalid..");
		}

		this.cfTpsValue = Integer.parseInt(divInput[0]);
		this.cfTpsUnit = Integer.parseInt(divInput[1]);

		this.cfRuntimeStart = ataConf.get("tpsc.mmsmt.starttime", "00:00").trim();
		this.cfRuntimeEnd = ataConf.get("tpsc.mmsmt.endime", "24:00").trim();
	    }

	} catch (Exception e) {
	    throw new SysException(e.getMessage(), e);
	}
    }

    public void checkRuntime() {

	// With control off, isWorkingTime keeps its initial false, so execute never throttles.
	if (this.cfUseTpsControl) {

	    // Two five-character times such as 09:00 are checked against the current time; both empty
	    // means always working; any other mix, such as one empty, turns throttling off.
	    if (this.cfRuntimeStart.length() == 5 && this.cfRuntimeEnd.length() == 5) {
		this.isWorkingTime = DateUtil.isWorkingTime(this.cfRuntimeStart, this.cfRuntimeEnd);
	    } else if (this.cfRuntimeStart.equals("") && this.cfRuntimeEnd.equals("")) {
		this.isWorkingTime = true;
	    } else {
		this.isWorkingTime = false;
	    }
	}
    }

    public void execute() {

	if (!this.isWorkingTime) {
	    return;
	}

	this.currentCnt++;

	this.current = System.currentTimeMillis();
	long interval = this.current - this.lastUpdate;

	// 단위시간 내 허용 건수를 넘으면 남은 시간만큼 대기
	if (this.currentCnt >= this.cfTpsValue && interval <= this.cfTpsUnit * 1000) {
	    ThreadUtil.sleep(this.cfTpsUnit * 1000 - interval + 10);
	}

	this.current = System.currentTimeMillis();
	interval = this.current - this.lastUpdate;

	// The 10 ms slack matches the extra 10 ms of sleep above, so a caller woken from that sleep
	// normally finds the window over and resets the count to zero; a window that simply runs out
	// also resets here.
	if (interval > this.cfTpsUnit * 1000 - 10) {
	    this.lastUpdate = this.current;
	    this.currentCnt = 0;
	}
    }
}
