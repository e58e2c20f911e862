package biz.elberio.block;

import ib.frame.exception.SysException;

/**
 * 
 * IBBlockDB (차단 콜백번호 및 메시지 패턴) 인스턴스 생성에 사용
 * 
 * @see IBBlockDB
 */
public class IBBlockDBFactory {

	/**
	 * IBBlockDB 객체
	 * 
	 * @see IBBlockDB
	 */
	private static IBBlockDB blockDB = null;
	
	/**
	 * 
	 * IBBlockDB 객체 생성 및 리턴
	 * 
	 * @return IBBlockDB
	 * 
	 * @throws SysException
	 * 
	 * @see IBBlockDB
	 */
	public static IBBlockDB getInstance() throws SysException {
		// Check and create are not atomic, so concurrent first calls may create more than one
		// instance; the maps are static, so data added through any instance is shared.
		if(blockDB == null) {
			synchronized (IBBlockDB.class) {
				blockDB = new IBBlockDB();
			}
		}
		
		return blockDB;
	}
	
	public static void main(String[] args) {
	}
}
