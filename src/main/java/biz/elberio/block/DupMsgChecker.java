/*
 * Keeps an in-memory cache of recent sends keyed by recipient number, so that the same content
 * sent again to the same recipient can be rejected. ata.cf is read once in the constructor. Type
 * "SMT" uses the dupcheck.smsmt keys and any other type uses dupcheck.mmsmt. checkDupMsg reads the
 * cache that putRecentMsg fills and removeRecentMsg trims by age. checkDo only reports the on/off
 * flag; none of these methods consult it.
 */
package biz.elberio.block;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import ib.frame.conf.BIZConfiguration;
import ib.frame.exception.SysException;
import ib.frame.util.ConvertUtil;
import ib.frame.util.StringUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DupMsgChecker {
	static final Logger logger = LoggerFactory.getLogger(DupMsgChecker.class);

	private BIZConfiguration ataConf = null;
	
	/**
	 * HashMultimap keeps a set of values per key. MsgInfo does not override equals, so two puts of
	 * the same content for one recipient are stored as two entries.
	 */
	private Multimap<String, MsgInfo> multimap = null;
	
	private String serviceType = null;
	
	//ata.cf - 중복메시지 스팸 기능 사용여부 cfDupcheck.
	private boolean cfDupCheck = false;
	//ata.cf - 캐쉬 유지시간 (설정은 초단위, 저장은 밀리초) cfCacheInterval.
	private int cfCacheInterval = 0;
	
	public boolean checkDo() {
		return cfDupCheck;
	}
		
	public DupMsgChecker(String serviceType) throws SysException {
		multimap = HashMultimap.create();
		this.serviceType = serviceType;
		
		readATACF();
	}

	/**
	 * 
	 * 중복검사 관련 환경 설정파일(ata.cf)내용 처리.
	 *  
	 * @throws SysException
	 */
	private void readATACF() throws SysException {
		BIZConfiguration biz;
		String temp = null;

		try {
			ataConf = biz = BIZConfiguration.getInstance("ata.cf");

			if( serviceType.equals("SMT") ){
				temp = StringUtil.nvl(biz.get("dupcheck.smsmt", "0"));
				cfDupCheck = ConvertUtil.toBoolean(temp);
				// Configured in seconds and stored in milliseconds: the default 60 becomes 60000.
				cfCacheInterval = biz.getInt("dupcheck.smsmt.cacheinteval", 60) * 1000;
			} else {
				// Every service type other than "SMT" lands here, including "MMT".
				temp = StringUtil.nvl(biz.get("dupcheck.mmsmt", "0"));
				cfDupCheck = ConvertUtil.toBoolean(temp);
				cfCacheInterval = biz.getInt("dupcheck.mmsmt.cacheinteval", 60) * 1000;
			}

		} catch (Exception e) {
			// Any exception from loading or reading the configuration is rethrown, so the
			// constructor fails.
			throw new SysException(e.getMessage(),e);
		}
	}

	/**
	 * 일정시간 지난 메시지는 삭제. 
	 * @return 항상 true
	 */
	public boolean removeRecentMsg(){
		Map.Entry<String, MsgInfo> entry = null;
		
		long currTime = System.currentTimeMillis();
			
		Collection<Map.Entry<String, MsgInfo>> entrySet = multimap.entries();
		
		Iterator<Map.Entry<String,MsgInfo>> it = entrySet.iterator();
		
		while(it.hasNext()){
			entry = it.next();
			// Expiry is strict: with 60000 ms, an entry stored at t=1000 is kept at t=61000 and
			// removed at t=61001.
			if ((currTime - entry.getValue().getPrcTime()) > cfCacheInterval) {
				logger.info(new StringBuilder().append(entry.getValue().time)
						.append(" removeRecentMsg => ").append(entry.getValue().recipientNum).toString());
				// Removing through the entries() iterator deletes from the multimap itself.
				it.remove();
			}
		}
		
		return true;
	}

	/**		
	 * 이전에 보냈던 메시지인지 검사.
	 * recipient 번호와 메시지내용이 같으면 중복으로 처리한다.
	 * @param recipientNum
	 * @param content
	 * @return 중복이 아니면 false
	 * @throws SysException 중복 메시지인 경우
	 */
	public boolean checkDupMsg(String recipientNum, String content) throws SysException {
		
		String _content = null;
		
		// Guava returns an empty collection for an unknown recipient, so the loop ends at once and
		// false comes back.
		Collection<MsgInfo> msgInfoList = multimap.get(recipientNum);
		
		Iterator<MsgInfo> it = msgInfoList.iterator();
		
		while(it.hasNext()) {
			_content = it.next().getContent();
			// Plain String equality: content that differs by one space or in letter case is not
			// treated as a duplicate.
			if(_content.equals(content)){
				throw new SysException("E915","Recently sent a duplicate message");
			}
		}
		
		return false;
	}
	
	/** 
	 * recipient 번호와 메시지내용 매핑번호로 메모리 캐쉬에 저장.
	 * @param recipientNum
	 * @param content
	 */
	public void putRecentMsg(String recipientNum, String content) {
		long currTime = System.currentTimeMillis();

		multimap.put(recipientNum, new MsgInfo(recipientNum, content, currTime));
		logger.info(new StringBuilder().append(currTime)
			.append(" putRecentMsg => ").append(recipientNum).toString());
	}
	
	/**
	 * One cached send; time is the System.currentTimeMillis value taken in putRecentMsg and is
	 * what removeRecentMsg ages against.
	 */
	public class MsgInfo {
		private String recipientNum;
		private String content;
		private long time;
		
		public MsgInfo(String recipientNum, String content, long time) {
			this.recipientNum = recipientNum;
			this.content = content;
			this.time = time;
		}
		
		public String getRecipientNum() {
			return recipientNum;
		}
		
		public String getContent() {
			return content;
		}
		
		public long getPrcTime() {
			return time;
		}
	}
}
