/*
 * Turns a failed outbound SMS or MMS request into one failure report per recipient and queues each
 * report for delivery. The constructor opens one report queue per database index. processFail
 * branches on the request type and on whether the request carries a bridge tag. Untagged requests
 * produce an IBPduMtReportReq, routed to the queue picked by the dbIndex in the request's JSON
 * tag. Tagged requests produce an EMBPduMtReportReq, sent to the bridge report queue looked up by
 * that report's bridge id. The pMtReportReq and ebReportQue fields are reused and overwritten on
 * every call, so concurrent calls on one instance would overwrite each other's reports.
 */
package biz.elberio.worker.helper;

import biz.elberio.tag.AtaTag;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.factory.AtaQueFactory;
import ib.frame.collection.factory.BridgeQueFactory;
import ib.frame.exception.IBException;
import ib.frame.exception.PduException;
import ib.frame.util.DateUtil;
import ib.pdu.bridge.socket.EMBPduMtReportReq;
import ib.pdu.emma.IBPdu;
import ib.pdu.emma.IBPduMtMmsReq;
import ib.pdu.emma.IBPduMtReportReq;
import ib.pdu.emma.IBPduMtSmsReq;
import ib.pdu.emma.IBPduRecipientInfo;

import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MTFailProcessor {
	final static Logger logger = LoggerFactory.getLogger(MTFailProcessor.class);
	/**
	 * Indexed by database number, with dbCount entries. A tag whose dbIndex lies outside
	 * 0..dbCount-1 makes get() throw IndexOutOfBoundsException, and that exception leaves
	 * processFail.
	 */
	private ArrayList<IBFlexNIOQue> reportQueList;
	private IBFlexNIOQue			ebReportQue;
	/**
	 * Shared builder for every non-bridge report; processFail clears it on entry and refills its
	 * fields for each recipient.
	 */
	private IBPduMtReportReq			pMtReportReq;
	private int 					dbCount;
	
	public MTFailProcessor(int dbCount, boolean cfUseBridge) throws IBException 
	{
		reportQueList = new ArrayList<IBFlexNIOQue>();
		ebReportQue		= null;
		pMtReportReq	= new IBPduMtReportReq();
		this.dbCount	= 1;
		this.dbCount	= dbCount;
		
		// Queue i serves database i. A dbCount of 0 leaves the list empty, so any non-bridge
		// report would then fail on get(0).
		for (int i=0; i<dbCount; i++) {
			IBFlexNIOQue reportQue	= AtaQueFactory.getMtRptQueInstance(i);
			reportQueList.add(reportQue);
		}
		
		// Bridge queues are only fetched here when bridging is configured; processFail still looks
		// up the bridge queue again for each bridge report, whatever this flag was.
		if(cfUseBridge)
		{
			ebReportQue		= BridgeQueFactory.getBridgeReportQueInstance("BR1");
			ebReportQue		= BridgeQueFactory.getBridgeReportQueInstance("BR2");
		}
	}
	
	
	/**
	 * Builds and enqueues one report per recipient of pdu, with ResCode as the report code;
	 * strRsId reaches only non-bridge reports. Any pdu that is neither an SMS nor an MMS request
	 * is only logged. Throws PduException when a bridge report encodes to nothing.
	 */
	public void processFail( IBPdu pdu, String ResCode, String strRsId ) throws IBException
	{
		long curTime		= 0;
		int dbIndex			= 0;
		String serviceType 	= null;
		
		pMtReportReq.clear();
		// Epoch seconds, read once so that every recipient report from this call carries the same
		// result time.
		curTime = System.currentTimeMillis()/1000;
		
		logger.debug("class name={}",pdu.getClass().getName());
		
		if ( pdu instanceof IBPduMtSmsReq )
		{
			serviceType 	= ((IBPduMtSmsReq) pdu).getServiceType();
			
			if (((IBPduMtSmsReq)pdu).getBridgeTag() == null) {
			
				for (int i=0; i<((IBPduMtSmsReq)pdu).getRecipientSize(); i++) 
				{
					IBPduRecipientInfo info 	= ((IBPduMtSmsReq)pdu).getRecipientInfoList().elementAt(i);
					
					pMtReportReq.clear();
					// Service type "0" gives report type 1001 and any other value gives 1002; a
					// null service type throws NullPointerException here.
					pMtReportReq.setReportType( serviceType.equals("0") ? 1001 : 1002 );
					pMtReportReq.setMtReportCodeIB( ResCode );
					pMtReportReq.setRsId(strRsId);
					pMtReportReq.setClientMsgKey(((IBPduMtSmsReq)pdu).getClientMsgKey());
					pMtReportReq.setRecipientOrder(info.getRecipientOrder());
					pMtReportReq.setRecipientNum(info.getRecipientNum());
					pMtReportReq.setCarrier(0);
					pMtReportReq.setDateRslt(curTime);
					
					pMtReportReq.setEmmaTag(((IBPduMtSmsReq)pdu).getEmmaTag());
					
					// The target database comes from the dbIndex inside the JSON tag, so a tag
					// with dbIndex "2" routes the report to the third queue. A missing tag, or any
					// failure while parsing it, falls back to database 0.
					if(pMtReportReq.getEmmaTag() != null)
					{
							try {
								AtaTag ataTag = AtaTag.getAtaTagFromJson(pMtReportReq.getEmmaTag().getString(true));	
								dbIndex = Integer.parseInt(ataTag.getDbIndex());
							} catch (Exception e) {
								dbIndex = 0;
							}
					}
					else
					{
						dbIndex = 0;
					}
					
					
					byte[] sendBuf = pMtReportReq.encodePacket();
					reportQueList.get(dbIndex).putToTail(sendBuf, sendBuf.length);
					logger.debug("completed report fail queue");
				}
				
			} else {
					// Bridge path: each recipient gets a fresh EMBPduMtReportReq whose report type
					// is the service type parsed as a number, so a non-numeric value throws
					// NumberFormatException.
					int size = ((IBPduMtSmsReq)pdu).getRecipientSize();
					for (int i=0; i<size; i++) 
					{
						IBPduRecipientInfo info 	= ((IBPduMtSmsReq)pdu).getRecipientInfoList().elementAt(i);
						String bridgeTag = ((IBPduMtSmsReq) pdu).getBridgeTag().getString(true);
						EMBPduMtReportReq pMMBMtReportReq = new EMBPduMtReportReq();
						pMMBMtReportReq.setReportType(Integer.parseInt(serviceType));
						pMMBMtReportReq.setMtReportcode(ResCode);
						// A lone recipient is reported with order 0; with several recipients the
						// orders are 1-based, so three recipients give 1, 2 and 3.
						if(size==1) {
							pMMBMtReportReq.setRecipientOrder(0);
						} else {
							pMMBMtReportReq.setRecipientOrder(i+1);
						}
						pMMBMtReportReq.setRecipientNum(info.getRecipientNum().getString(true));
						pMMBMtReportReq.setCarrier(0);
						pMMBMtReportReq.setDateSent(DateUtil.getCurrentDateString("yyyyMMddHHmmss"));
						// The result date is the time captured at the start of this call.
						pMMBMtReportReq.setDateRslt(DateUtil.convertToString(new Timestamp(curTime * 1000L), "yyyyMMddHHmmss"));
						pMMBMtReportReq.setDateMtReport("");
						pMMBMtReportReq.setBridgeKey(((IBPduMtSmsReq)pdu).getClientMsgKey().getString(true));
						pMMBMtReportReq.setBridgeTag(bridgeTag);
					
						ByteBuffer buf = pMMBMtReportReq.encode();
						
						// An empty encoding aborts the whole call, so recipients after the failing
						// one get no report.
						if (buf == null || buf.remaining() <= 0) {
							throw new PduException(" Pdu is null!!!");
						} else {	
							// The queue is chosen per report from the bridge id that the report
							// exposes, not from the queue fetched in the constructor.
							ebReportQue = BridgeQueFactory.getBridgeReportQueInstance( pMMBMtReportReq.getBridgeId());
							ebReportQue.putToTail(buf.array(), buf.array().length);
						}
					}
			}
		} else if ( pdu instanceof IBPduMtMmsReq ) {
			if ( ((IBPduMtMmsReq)pdu).getBridgeTag() == null) {
					Vector<IBPduRecipientInfo> riList		= ((IBPduMtMmsReq) pdu).getRecipientInfoList();
					int iMsgType = ((IBPduMtMmsReq) pdu).getMsgType().getShort();
					
					// report type derived from the message type, 1003 by default
					int reportType = 1003;
					// For example, message type 3002 gives 1005, 4003 gives 1006, and any other
					// value, such as 2001, keeps 1003.
					if	(
							iMsgType == 3001
						||
							iMsgType ==	3002
						||
							iMsgType ==	3004
					)
					{
						reportType = 1005;
					}
					else
					if	(
							iMsgType == 4001
						||
							iMsgType ==	4002
						||
							iMsgType ==	4003
						||
							iMsgType == 4004
						||
							iMsgType == 4005
					)
					{
						reportType = 1006;
					}
					
					// Unlike the SMS loop, pMtReportReq is not cleared for each recipient; every
					// field it carries is set again on each pass.
					for (int i=0; i<riList.size(); i++) {
						IBPduRecipientInfo info 	= riList.elementAt(i);
		
						pMtReportReq.setReportType(reportType);
						pMtReportReq.setMtReportCodeIB( ResCode );
						pMtReportReq.setRsId(strRsId);
						
						pMtReportReq.setClientMsgKey(((IBPduMtMmsReq)pdu).getClientMsgKey());				
						
						pMtReportReq.setRecipientOrder(info.getRecipientOrder());
						pMtReportReq.setRecipientNum(info.getRecipientNum());
						pMtReportReq.setCarrier(0);
						pMtReportReq.setDateRslt(curTime);
						
						pMtReportReq.setEmmaTag(((IBPduMtMmsReq)pdu).getEmmaTag());
						
						// Uses the same database routing as the SMS path: the tag's dbIndex, or 0
						// when the tag is missing or unparseable.
						if(pMtReportReq.getEmmaTag() != null)
						{
								try {
									AtaTag ataTag = AtaTag.getAtaTagFromJson(pMtReportReq.getEmmaTag().getString(true));	
									dbIndex = Integer.parseInt(ataTag.getDbIndex());
								} catch (Exception e) {
									dbIndex = 0;
								}		
						}
						else
						{
							dbIndex = 0;
						}
							
						byte[] sendBuf = pMtReportReq.encodePacket();
						reportQueList.get(dbIndex).putToTail(sendBuf, sendBuf.length);
					}
					
			}	else {
					Vector<IBPduRecipientInfo> riList = ((IBPduMtMmsReq)pdu).getRecipientInfoList();
					for (int i=0; i<riList.size();i++) {
							IBPduRecipientInfo info 	= riList.elementAt(i);
							String bridgeTag = ((IBPduMtMmsReq) pdu).getBridgeTag().getString(true);
							EMBPduMtReportReq pMMBMtReportReq = new EMBPduMtReportReq();
							// MMS bridge reports always use report type 2 and a 1-based recipient
							// order, even when there is only one recipient.
							pMMBMtReportReq.setReportType(2);
							pMMBMtReportReq.setMtReportcode(ResCode);
							pMMBMtReportReq.setRecipientOrder(i+1);
							pMMBMtReportReq.setRecipientNum(info.getRecipientNum().getString(true));
							pMMBMtReportReq.setCarrier(0);
							pMMBMtReportReq.setDateSent(DateUtil.getCurrentDateString("yyyyMMddHHmmss"));
							pMMBMtReportReq.setDateRslt(DateUtil.convertToString(new Timestamp(curTime * 1000L), "yyyyMMddHHmmss"));
							pMMBMtReportReq.setDateMtReport("");
							pMMBMtReportReq.setBridgeKey(((IBPduMtMmsReq)pdu).getClientMsgKey().getString(true));
							pMMBMtReportReq.setBridgeTag(bridgeTag);
						
							ByteBuffer buf = pMMBMtReportReq.encode();
							
							// As in the SMS bridge path, an empty encoding stops the loop and the
							// remaining recipients go unreported.
							if (buf == null || buf.remaining() <= 0) {
								throw new PduException(" Pdu is null!!!");
							} else {
								ebReportQue = BridgeQueFactory.getBridgeReportQueInstance(pMMBMtReportReq.getBridgeId());
								ebReportQue.putToTail(buf.array(), buf.array().length);
							}	
						}
				}	
			
		}
	}
	
}
