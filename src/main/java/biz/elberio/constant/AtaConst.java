/*
 * Holds the fixed values that the rest of the program shares: process and thread-group names,
 * block keys, timeouts, message status, table, service and ban codes, queue priorities, database
 * SQLSTATE codes and column-name lists. Every member is public static final and the class has no
 * methods, so values are read straight from the fields. Most codes are short strings, so they must
 * be compared with equals() rather than as numbers.
 */
package biz.elberio.constant;

import java.util.Arrays;
import java.util.List;

public class AtaConst {
    // 프로세스 명칭
    public static final String CMD_SMTCOLLECTOR      = "smsmtcollector";
    public static final String CMD_MMTCOLLECTOR      = "mmsmtcollector";
    public static final String CMD_MTSENDER          = "mtsender";
    public static final String CMD_MTRECEIVER        = "mtreceiver";
    public static final String CMD_SMORECEIVER       = "smoreceiver";
    public static final String CMD_MMORECEIVER       = "mmoreceiver";
    public static final String CMD_MTDISTRIBUTOR     = "mtdistributor";
    public static final String CMD_MODISTRIBUTOR     = "modistributor";
    public static final String CMD_LOGTRANSFER       = "logtransfer";
    public static final String CMD_JOBSCHEDULER      = "jobscheduler";
    public static final String CMD_SESSIONMONITOR    = "sessionmonitor";
    public static final String CMD_STATSCHEDULER     = "statscheduler";
    public static final String CMD_USERSCHEDULER     = "userscheduler";
    public static final String CMD_SOCKETSERVER      = "socketserver";

    // Thread Group
    public static final String TG_MTSENDER           = "TG_MTSENDER";
    public static final String TG_MTRPTRECEIVER      = "TG_MTRPTRECEIVER";
    public static final String TG_SMORECEIVER        = "TG_SMORECEIVER";
    public static final String TG_MMORECEIVER        = "TG_MMORECEIVER";
    public static final String TG_SMSMTCOLLECTOR     = "TG_SMSMTCOLLECTOR";
    public static final String TG_MMSMTCOLLECTOR     = "TG_MMSMTCOLLECTOR";
    public static final String TG_MTDISTRIBUTOR      = "TG_MTDISTRIBUTOR";
    public static final String TG_MODISTRIBUTOR      = "TG_MODISTRIBUTOR";
    public static final String TG_LOGTRANSFER        = "TG_LOGTRANSFER";
    public static final String TG_JOBSCHEDULER       = "TG_JOBSCHEDULER";
    public static final String TG_USERSCHEDULER      = "TG_USERSCHEDULER";
    public static final String TG_LOGDATATHREAD      = "TG_LOGDATATHREAD";
    public static final String TG_FILESENDER         = "TG_FILESENDER";
    public static final String TG_RCSFILESENDER      = "TG_RCSFILESENDER";
    /**
     * The block service keys are lower-case, unlike the upper-case SERVICE_TYPE_STR_ labels, so
     * matching one against the other needs a case-insensitive comparison.
     */
    public static final String BLOCK_SERVICE_SMT  = "smt";
    public static final String BLOCK_SERVICE_URL  = "url";
    public static final String BLOCK_SERVICE_MMT  = "mmt";
    public static final String BLOCK_SERVICE_CB   = "cb";
    public static final String BLOCK_COMMENT = "#";
    // Interval
    public static final int THREAD_CREATE_INTERVAL = 300;
    public static final int HASERVER_WAIT_INTERVAL = 30000;

    // 아타 내부 버전(일자)
    public static final String ATA_VERSION = "Version 3.3.2";
    public static final String ATA_BUILT_DATE = "Mon. JUL 17 12:00:00 KST 2023";
    public static final String PDU_VERSION = "1.48";

    /**
     * The products show the scale: 1000 * 60 = 60000 and 1000 * 30 = 30000, which is one minute
     * and thirty seconds if read as milliseconds, so the queue timeout is twice the socket
     * timeout.
     */
    public static final int QUEUE_READ_TIMEOUT = 1000 * 60;
    public static final int SOCKET_READ_TIMEOUT = 1000 * 30;

    public static final String CODE_STRING_RMDF = "E";
    /**
     * These hold the same strings as SERVICE_TYPE_STR_SMT and SERVICE_TYPE_STR_MMT, so equals()
     * between the matching pairs is true.
     */
    public static final String DUPCHKER_SMT = "SMT";
    public static final String DUPCHKER_MMT = "MMT";

    /**
     * The status codes run "1" to "3" as strings, so they compare correctly with equals() but not
     * by reference to an int.
     */
    public static final String MSG_STATUS_SEND_WAIT  = "1";
    public static final String MSG_STATUS_RSLT_WAIT  = "2";
    public static final String MSG_STATUS_SEND_FINAL = "3";

    // 테이블 구분
    public static final String TABLE_DIVI_MASTER  = "M";
    public static final String TABLE_DIVI_HYBRID  = "H";
    public static final String TABLE_DIVI_DETAIL  = "D";
    public static final String TABLE_DIVI_RCS     = "R";

    // 서비스 타입
    public static final String SERVICE_TYPE_SMSMT = "0";
    public static final String SERVICE_TYPE_URL   = "1";
    public static final String SERVICE_TYPE_MMSMT = "2";
    public static final String SERVICE_TYPE_LMS   = "3";
    public static final String SERVICE_TYPE_SMSMO = "4";
    public static final String SERVICE_TYPE_MMSMO = "5";
    public static final String SERVICE_TYPE_FILE  = "10";
    public static final String SERVICE_TYPE_REPORT = "11";
    public static final String SERVICE_TYPE_STR_SMT = "SMT";
    public static final String SERVICE_TYPE_STR_URL = "URL";
    public static final String SERVICE_TYPE_STR_MMT = "MMT";
    public static final String SERVICE_TYPE_STR_LMS = "LMS";
    /**
     * This label starts with the MMT label, so a startsWith("MMT") check matches both, while
     * equals() tells them apart.
     */
    public static final String SERVICE_TYPE_STR_HYBRID_MT = "MMT (HYBRID-MT)";
    public static final String SERVICE_TYPE_STR_RCS = "RCS";

    // 차단 타입
    public static final String BAN_TYPE_RECIPIENT_NUM = "R";
    public static final String BAN_TYPE_CALLBACK = "C";
    public static final String BAN_TYPE_MESSAGE = "T";

    // 큐내 PRIORITY
    public static final int PRIORITY_SLOW = 1;
    public static final int PRIORITY_FAST = 2;
    public static final int PRIORITY_REAL = 3;

    /**
     * The MySQL and MSSQL constants hold the same string "08S01", so one equals() check matches
     * both and cannot tell which database produced the state.
     */
    public static final String MYSQL_SQLSTATE_08S01 = "08S01";
    public static final String MYSQL_SQLSTATE_HY000 = "HY000";
    public static final String MSSQL_SQLSTATE_08S01 = "08S01";
    public static final String SYBASE_SQLSTATE_HY010 = "HY010";
    public static final String SYBASE_SQLSTATE_HYT00 = "HYT00";

    // 컬럼 리스트
    public static final List<String> oldColumnList = Arrays.asList("attachment_url", "attachment_name", "attachment_type");
    public static final List<String> curColumnList = Arrays.asList("img_url", "img_link", "kko_btn_type" , "kko_btn_info", "ad_flag", "title", "wide", "app_user_id", "optional_data");

    /**
     * Single-letter type markers, compared as strings like the other codes here.
     */
    public static final String BT_VAR_TYPE_VARIABLE = "V";
    public static final String BT_VAR_TYPE_FIXED = "F";
    public static final String BT_VAR_TYPE_ARGUMENT = "A";
}
