/*
 * Command-line health check that prints an OK or NOK line for each dependency in turn. It connects
 * to database index 0, then authenticates through the BGMS checker and opens sockets to each
 * returned gateway's message and report ports. Next it authenticates through the main checker and
 * runs the key and authority exchange against each RS address it lists, and on non-Windows hosts
 * it counts running ATA processes from ps output. Most stages catch their own exceptions so a
 * failed check still lets later ones run; an IOException from the process listing leaves main.
 */
package biz.elberio.main;

import biz.elberio.vo.auth.AuthRes;
import biz.elberio.vo.auth.GwInfo;
import biz.elberio.ztest.checker.AuthAuthChecker;
import biz.elberio.ztest.checker.RsAuthChecker;
import biz.elberio.ztest.checker.bgms.BgmsAuthAuthChecker;

import ib.frame.conf.BIZConfiguration;
import ib.frame.conf.ConfigurationException;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.pdu.emma.IBPduRunInfoRes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

public class SysCheck {
	private BIZConfiguration dbConf = null;
	private BIZConfiguration ataConf = null;
	/**
	 * Loads both configuration files; a ConfigurationException from either aborts construction.
	 */
	public SysCheck() throws ConfigurationException {
		dbConf = BIZConfiguration.getInstance("db.cf");
		ataConf = BIZConfiguration.getInstance("ata.cf");
	}
	public BIZConfiguration getEmmaConf() {
		return ataConf;
	}
	public BIZConfiguration getDbConf() {
		return dbConf;
	}
	public static void main(String[] args) throws NetException, IBException, IOException, SQLException {
		boolean verbose = false;
		// Verbose is set only when the first argument is exactly "verbose"; it is passed to every
		// checker and gates the reachability messages.
		if ( args.length > 0 && args[0].equals("verbose")) {
			verbose = true;
		}
		
		DBCheck dbCheck = null;
		try {
			int dbIndex = 0;
			dbCheck = new DBCheck(dbIndex);
			dbCheck.setVerbose(verbose);
			dbCheck.connect();
			System.out.println("DB[" + dbCheck.getUrl() + "] Check [OK]");
		} catch ( Exception e ) {
			// If the DBCheck constructor failed, dbCheck is null and the URL is printed empty.
			System.out.println("DB[" + (dbCheck != null ? dbCheck.getUrl() : "") + "] Check [NOK]");
			e.printStackTrace();
		} finally {
			// Disconnect runs whether or not the connect succeeded.
			if ( dbCheck != null ) {
				dbCheck.disconnect();
			}
		}
		
		
		BgmsAuthAuthChecker bgmsAuthAuthChecker = new BgmsAuthAuthChecker(verbose);
		AuthRes authRes = null;
		try {
			authRes = bgmsAuthAuthChecker.authAndGetRunInfo();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		if ( authRes != null) {
			System.out.println("BGW AUTH[" + bgmsAuthAuthChecker.getAuthHost() + "] Check [OK]" );
		} else {
			System.out.println("BGW AUTH[" + bgmsAuthAuthChecker.getAuthHost() + "] Check [NOK]" );
		}
		// A failed BGMS check leaves authRes null, which prints the no-gateway message below
		// instead of running port probes.
		List<GwInfo> gwInfoList = authRes != null ? authRes.getGwInfo() : null;
		if ( gwInfoList != null ) {
			for (GwInfo gwInfo : gwInfoList) {
				String ip = gwInfo.getGwIp();
				String msgPort = gwInfo.getGwMsgPort();
				String reportPort = gwInfo.getGwReportPort();
				// Each gateway gets two independent probes, so a failing message port does not
				// skip the report port.
				boolean msgPortConnect = isConnect(ip, msgPort);
				if ( msgPortConnect ) {
					System.out.println("BGW MSG[" + ip + ":" + msgPort + "] Check [OK]" );
				} else {
					System.out.println("BGW MSG[" + ip + ":" + msgPort + "] Check [NOK]" );
				}
				boolean reportPortConnect = isConnect(ip, reportPort);
				if ( reportPortConnect ) {
					System.out.println("BGW REPORT[" + ip + ":" + reportPort + "] Check [OK]" );
				} else {
					System.out.println("BGW REPORT[" + ip + ":" + reportPort + "] Check [NOK]" );
				}
			}
		} else {
			System.out.println("Cannot get any bgw info.." );
		}
		
		
		
		AuthAuthChecker authChecker = new AuthAuthChecker(verbose);
		IBPduRunInfoRes pRunInfoRes = null;
		try {
			pRunInfoRes = authChecker.authAndGetRunInfo();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		if ( pRunInfoRes != null ) {
			System.out.println("AUTH[" + authChecker.getAuthHost() + "] Check [OK]" );
		} else {
			System.out.println("AUTH[" + authChecker.getAuthHost() + "] Check [NOK]" );
		}
		if ( pRunInfoRes != null ) {
			for (String rsAddress : pRunInfoRes.getRsAddressList() ) {
				String[] strings = rsAddress.split(":");
				String host = strings[0];
				boolean reachable = false;
				try {
					// Reachability uses a 4000 ms timeout and is informational only: it is printed
					// in verbose mode and does not affect the RS verdict.
					reachable = InetAddress.getByName(host).isReachable(4000);
				} catch ( IOException e ) {
					e.printStackTrace();
				}
				if (reachable) {
					if(verbose) System.out.println(host + " is reachable");
				} else {
					if(verbose) System.out.println(host + " is not reachable");
				}
				
				// A fresh checker is built for each RS address, so state from one address does not
				// carry into the next.
				RsAuthChecker rsAuthChecker = new RsAuthChecker(verbose);
				// Connect timeout is 30 s. A failure of this RS sequence counts as NOK.
				boolean checkResult = false;
				try {
					rsAuthChecker.init(rsAddress);
					rsAuthChecker.getNetHandler().connect(30*1000);
					rsAuthChecker.requestPublicKey();
					rsAuthChecker.requestAuthority();
					
					checkResult = rsAuthChecker.checkResult();
				} catch ( Exception e ) {
					e.printStackTrace();
				}
				if ( checkResult ) {
					System.out.println("RS[" + rsAddress + "] Check [OK]" );
				} else {
					System.out.println("RS[" + rsAddress + "] Check [NOK]" );
				}
			}
		}
		
		Properties properties = System.getProperties();
		
		String osInfo = properties.getProperty("os.name");
		
		
		// count running ATA processes (non-Windows only)
		if ( !osInfo.startsWith("Windows") ) {
			String command = "ps -eaf";
			Process process = Runtime.getRuntime().exec(command);
			BufferedReader reader = null;
			String line = null;
			InputStream is = null;
			int ataCnt = 0;
        	try {
        		is = process.getInputStream();
        		reader = new BufferedReader(new InputStreamReader(is));
        		while ((line = reader.readLine()) != null) {
        			// Each ps line naming the ATA main class counts once; for example, two running
        			// ATA JVMs give 2, which the message below flags.
        			if (line.contains("biz.elberio.main.ATA")) {
        				ataCnt++;
        			}
        		}
        	} catch (IOException e) {
        		throw e;
        	} finally {
        		if (is != null) {
        			is.close();
        		}
        		if (reader != null) {
        			reader.close();
        		}
        	}
        	System.out.println("ATA Running Count[" + ataCnt + "] : Warning!! If this value is over 1, ATA may be running duplicated..");
		}
	}
	/**
	 * Returns true only if a socket to ip and the parsed port opens and then closes without an
	 * IOException.
	 */
	private static boolean isConnect(String ip, String msgPort) {
		boolean ret = true;
		Socket socket = null;
		try {
			socket = new Socket(ip, Integer.parseInt(msgPort));
		} catch (IOException e) {
			ret = false;
			e.printStackTrace();
		} finally {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				// A failure while closing also counts as not connected.
				ret = false;
				e.printStackTrace();
			}
		}
		return ret;
	}
}
