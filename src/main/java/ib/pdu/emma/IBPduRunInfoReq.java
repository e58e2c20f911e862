package ib.pdu.emma;

/**
 * Run information request (RUN_INFO_REQ) to the authentication server.
 */
public class IBPduRunInfoReq extends IBPduAuthReq {

	/** @param sk the plain session key (not used, see IBPduAuthReq) */
	public IBPduRunInfoReq(byte[] sk) {
		// Fields go out in the order the setters are first called.
		super(RUN_INFO_REQ);
	}

	/** The name of the newest ban file the agent has. */
	public void setLastBlock(String lastBlock) {
		// A null name removes the field instead of sending an empty one.
		put(TAG_LAST_BLOCK, lastBlock);
	}

	public void setOsInfo(String osInfo) {
		put(TAG_OS_INFO, osInfo);
	}

	public void setDbInfo(String dbInfo) {
		put(TAG_DB_INFO, dbInfo);
	}

	public void setJreInfo(String jreInfo) {
		put(TAG_JRE_INFO, jreInfo);
	}

	public void setEmmaInstallPath(String emmaInstallPath) {
		put(TAG_INSTALL_PATH, emmaInstallPath);
	}
}
