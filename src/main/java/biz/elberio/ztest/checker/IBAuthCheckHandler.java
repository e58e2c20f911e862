/*
 * Network handler for the RS check: it connects to host and port through IBNetRsHandler, and its
 * send and receive overrides always return false without doing anything.
 */
package biz.elberio.ztest.checker;

import biz.elberio.net.IBNetRsHandler;

import ib.frame.exception.NetException;
import ib.frame.exception.SysException;

import java.io.IOException;
import java.net.UnknownHostException;

public class IBAuthCheckHandler extends IBNetRsHandler {

	
	public IBAuthCheckHandler(String host,  int port) throws UnknownHostException, IOException {		
		super(host, port);
	}
	
	@Override
	public boolean send(byte[] buffer) throws NetException, SysException {		
		return false;
	}
	
	@Override
	public boolean receive() throws NetException, SysException {
		return false;
	}
}
