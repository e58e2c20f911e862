-- Tables and stored procedures for the agent on MariaDB: db.cf db<N>.type = 8 (MariaDB handlers)
-- or 3 (MySQL handlers with MySQL Connector/J; both call the same procedures).
-- Load with the mariadb client into the agent's database:
--     mariadb -h 127.0.0.1 -u ata -pata ata < sql/mariadb/schema.sql
-- It can be loaded again: tables are created only when missing, procedures are replaced.
--
-- Message rows: msg_status '1' = to send (the user inserts it so), '2' = handed to the gateway,
-- '3' = done (report_code holds the result, '1000' = delivered, or the agent's error code).
-- A row is picked up when date_client_req lies within the last db.ttl minutes (not in the future).
-- priority is 'S' (normal), 'F' (fast) or 'VF' (very fast).
-- Procedures commit nothing; the agent commits. The *_create procedures run DDL, which MariaDB
-- commits by itself. Selects return one result set.
-- p_ata_id (ha.ata.id) is accepted and not used: these tables have no agent id column.
-- p_bancheck_yn (db.bancheck): with 'Y' the tran selects and sp_em_smt_client_select return as
-- send_yn the send_yn of the recipient's 'R' row in ata_banlist for the row's service, else NULL.

DELIMITER //

-- ---------------------------------------------------------------------------------------------
-- Tables (the agent calls the *_create procedures at start; the end of this script calls them too)
-- ---------------------------------------------------------------------------------------------

-- The ban list (this script creates it). service_type: '0' SMS, '1' URL, '2' MMT (KakaoTalk,
-- hybrid and RCS rows), '3' LMS. ban_type 'R': content is a recipient number; 'C' and 'T': content
-- is a regular expression looked for in the callback or the message text (SMS and URL rows).
-- send_yn 'Y': sent, with a log line; 'N': not sent, the row ends with report_code 'E917'.
CREATE TABLE IF NOT EXISTS ata_banlist (
	service_type    CHAR(1)      NOT NULL,
	ban_type        CHAR(1)      NOT NULL,
	content         VARCHAR(255) NOT NULL,
	send_yn         CHAR(1)      NOT NULL DEFAULT 'N',
	PRIMARY KEY (service_type, ban_type, content)
) //

-- SMS (service_type '0') and callback URL (service_type '1') messages. A row with broadcast_yn 'Y'
-- and no recipient_num is sent to its rows in smt_client.
DROP PROCEDURE IF EXISTS sp_em_smt_create //
CREATE PROCEDURE sp_em_smt_create()
BEGIN
	CREATE TABLE IF NOT EXISTS smt_tran (
		mt_pr           BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
		mt_refkey       VARCHAR(40)  NULL,
		priority        VARCHAR(2)   NOT NULL DEFAULT 'S',
		date_client_req DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
		service_type    CHAR(1)      NOT NULL DEFAULT '0',
		broadcast_yn    CHAR(1)      NOT NULL DEFAULT 'N',
		callback        VARCHAR(20)  NOT NULL,
		content         VARCHAR(2000) NOT NULL,
		recipient_num   VARCHAR(20)  NULL,
		country_code    VARCHAR(5)   NULL,
		ttl             INT          NULL,
		charset         VARCHAR(20)  NULL,
		msg_status      CHAR(1)      NOT NULL DEFAULT '1',
		date_mt_sent    DATETIME     NULL,
		date_rslt       DATETIME     NULL,
		report_code     VARCHAR(10)  NULL,
		rs_id           VARCHAR(40)  NULL,
		carrier         INT          NULL,
		KEY smt_tran_poll (msg_status, priority, date_client_req)
	);
	CREATE TABLE IF NOT EXISTS smt_client (
		mt_pr           BIGINT       NOT NULL,
		mt_seq          INT          NOT NULL,
		recipient_num   VARCHAR(20)  NOT NULL,
		country_code    VARCHAR(5)   NULL,
		change_word1    VARCHAR(20)  NULL,
		change_word2    VARCHAR(20)  NULL,
		change_word3    VARCHAR(20)  NULL,
		change_word4    VARCHAR(20)  NULL,
		change_word5    VARCHAR(20)  NULL,
		msg_status      CHAR(1)      NOT NULL DEFAULT '1',
		date_mt_sent    DATETIME     NULL,
		date_rslt       DATETIME     NULL,
		report_code     VARCHAR(10)  NULL,
		rs_id           VARCHAR(40)  NULL,
		carrier         INT          NULL,
		PRIMARY KEY (mt_pr, mt_seq)
	);
END //

-- KakaoTalk (msg_type 1008 alimtalk, 1009 friendtalk, 1010/1011 brand talk) and 2001 messages,
-- and the hybrid MT: msg_type 3001, 3002 (with the files of attach_file_group_key) and 3004. A
-- hybrid row with broadcast_yn 'Y' and no recipient_num goes to its rows in ata_hybrid_mt_broadcast
-- (used when ata.cf ata.mt.broadcast.use = 1).
DROP PROCEDURE IF EXISTS sp_em_mmt_create //
CREATE PROCEDURE sp_em_mmt_create()
BEGIN
	CREATE TABLE IF NOT EXISTS mmt_tran (
		mt_pr           BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
		mt_refkey       VARCHAR(40)  NULL,
		priority        VARCHAR(2)   NOT NULL DEFAULT 'S',
		date_client_req DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
		msg_type        VARCHAR(4)   NOT NULL,
		sender_key      VARCHAR(40)  NOT NULL,
		template_code   VARCHAR(30)  NULL,
		response_method VARCHAR(8)   NULL,
		subject         VARCHAR(40)  NULL,
		title           VARCHAR(50)  NULL,
		content         VARCHAR(4000) NOT NULL,
		callback        VARCHAR(20)  NOT NULL,
		recipient_num   VARCHAR(20)  NULL,
		country_code    VARCHAR(5)   NULL,
		app_user_id     VARCHAR(20)  NULL,
		kko_btn_type    CHAR(1)      NULL,
		kko_btn_info    VARCHAR(4000) NULL,
		attachment_type VARCHAR(20)  NULL,
		attachment_name VARCHAR(100) NULL,
		attachment_url  VARCHAR(1000) NULL,
		img_url         VARCHAR(1000) NULL,
		img_link        VARCHAR(1000) NULL,
		wide            CHAR(1)      NULL,
		ad_flag         CHAR(1)      NULL,
		var_type        CHAR(1)      NULL,
		optional_data   TEXT         NULL,
		bsid            VARCHAR(40)  NULL,
		ttl             INT          NULL,
		charset         VARCHAR(20)  NULL,
		msg_status      CHAR(1)      NOT NULL DEFAULT '1',
		date_mt_sent    DATETIME     NULL,
		date_rslt       DATETIME     NULL,
		report_code     VARCHAR(10)  NULL,
		rs_id           VARCHAR(40)  NULL,
		carrier         INT          NULL,
		KEY mmt_tran_poll (msg_status, priority, date_client_req)
	);
	CREATE TABLE IF NOT EXISTS mmt_tran_log LIKE mmt_tran;
	CREATE TABLE IF NOT EXISTS ata_hybrid_mt_tran (
		mt_pr           BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
		mt_refkey       VARCHAR(40)  NULL,
		priority        VARCHAR(2)   NOT NULL DEFAULT 'S',
		date_client_req DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
		msg_type        VARCHAR(4)   NOT NULL,
		broadcast_yn    CHAR(1)      NOT NULL DEFAULT 'N',
		subject         VARCHAR(40)  NULL,
		content         VARCHAR(2000) NOT NULL,
		callback        VARCHAR(20)  NOT NULL,
		recipient_num   VARCHAR(20)  NULL,
		country_code    VARCHAR(5)   NULL,
		attach_file_group_key INT    NULL,
		bsid            VARCHAR(40)  NULL,
		ttl             INT          NULL,
		charset         VARCHAR(20)  NULL,
		msg_status      CHAR(1)      NOT NULL DEFAULT '1',
		date_mt_sent    DATETIME     NULL,
		date_rslt       DATETIME     NULL,
		report_code     VARCHAR(10)  NULL,
		rs_id           VARCHAR(40)  NULL,
		carrier         INT          NULL,
		KEY ata_hybrid_mt_tran_poll (msg_status, priority, date_client_req)
	);
	CREATE TABLE IF NOT EXISTS ata_hybrid_mt_tran_log LIKE ata_hybrid_mt_tran;
	CREATE TABLE IF NOT EXISTS ata_hybrid_mt_broadcast (
		mt_pr           BIGINT       NOT NULL,
		mt_seq          INT          NOT NULL,
		recipient_num   VARCHAR(20)  NOT NULL,
		country_code    VARCHAR(5)   NULL,
		change_word1    VARCHAR(20)  NULL,
		change_word2    VARCHAR(20)  NULL,
		change_word3    VARCHAR(20)  NULL,
		change_word4    VARCHAR(20)  NULL,
		change_word5    VARCHAR(20)  NULL,
		msg_status      CHAR(1)      NOT NULL DEFAULT '1',
		date_mt_sent    DATETIME     NULL,
		date_rslt       DATETIME     NULL,
		report_code     VARCHAR(10)  NULL,
		rs_id           VARCHAR(40)  NULL,
		carrier         INT          NULL,
		PRIMARY KEY (mt_pr, mt_seq)
	);
	CREATE TABLE IF NOT EXISTS ata_hybrid_mt_broadcast_log LIKE ata_hybrid_mt_broadcast;
	-- Files for msg_type 3002. attach_file_status: 0 = to upload (the user inserts it so; give
	-- attach_file_path, a local file, or attach_file_url), 1 = uploaded, 2 = expired, 3 = upload
	-- failed (report_code holds the reason).
	CREATE TABLE IF NOT EXISTS ata_hybrid_mt_file (
		attach_file_group_key INT    NOT NULL,
		attach_file_seq INT          NOT NULL,
		attach_file_path VARCHAR(255) NULL,
		attach_file_url VARCHAR(1000) NULL,
		attach_file_download_key VARCHAR(255) NULL,
		attach_file_status TINYINT   NOT NULL DEFAULT 0,
		report_code     VARCHAR(10)  NULL,
		date_upload     DATETIME     NULL,
		PRIMARY KEY (attach_file_group_key, attach_file_seq)
	);
END //

-- RCS messages (msg_type 4001 - 4005, content_info is the JSON body).
DROP PROCEDURE IF EXISTS sp_em_rcs_create //
CREATE PROCEDURE sp_em_rcs_create()
BEGIN
	CREATE TABLE IF NOT EXISTS rcs_tran (
		mt_pr           BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
		mt_refkey       VARCHAR(40)  NULL,
		priority        VARCHAR(2)   NOT NULL DEFAULT 'S',
		date_client_req DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
		msg_type        VARCHAR(4)   NOT NULL,
		brand_id        VARCHAR(40)  NULL,
		format_id       VARCHAR(20)  NULL,
		header          CHAR(1)      NULL,
		footer          VARCHAR(100) NULL,
		copyallowed     CHAR(1)      NULL,
		content_info    TEXT         NOT NULL,
		callback        VARCHAR(20)  NOT NULL,
		recipient_num   VARCHAR(20)  NOT NULL,
		country_code    VARCHAR(5)   NULL,
		msg_status      CHAR(1)      NOT NULL DEFAULT '1',
		date_mt_sent    DATETIME     NULL,
		date_rslt       DATETIME     NULL,
		report_code     VARCHAR(10)  NULL,
		rs_id           VARCHAR(40)  NULL,
		carrier         INT          NULL,
		KEY rcs_tran_poll (msg_status, priority, date_client_req)
	);
	CREATE TABLE IF NOT EXISTS rcs_tran_log LIKE rcs_tran;
END //

-- Files for RCS messages, uploaded by the RCS file sender; the key the server gives back lands in
-- attach_file_download_key for use in content_info. Same statuses as ata_hybrid_mt_file.
DROP PROCEDURE IF EXISTS sp_em_rcs_file_create //
CREATE PROCEDURE sp_em_rcs_file_create()
BEGIN
	CREATE TABLE IF NOT EXISTS rcs_file (
		attach_file_group_key INT    NOT NULL,
		attach_file_seq INT          NOT NULL,
		attach_file_path VARCHAR(255) NULL,
		attach_file_url VARCHAR(1000) NULL,
		attach_file_download_key VARCHAR(255) NULL,
		attach_file_status TINYINT   NOT NULL DEFAULT 0,
		report_code     VARCHAR(10)  NULL,
		date_upload     DATETIME     NULL,
		PRIMARY KEY (attach_file_group_key, attach_file_seq)
	);
END //

-- Daily counts of handled messages by service and result code.
DROP PROCEDURE IF EXISTS sp_em_stat_create //
CREATE PROCEDURE sp_em_stat_create()
BEGIN
	CREATE TABLE IF NOT EXISTS ata_stat (
		stat_date       DATE         NOT NULL,
		service         VARCHAR(10)  NOT NULL,
		report_code     VARCHAR(10)  NOT NULL,
		cnt             INT          NOT NULL,
		PRIMARY KEY (stat_date, service, report_code)
	);
END //

-- ---------------------------------------------------------------------------------------------
-- SMS / URL (SMT collector)
-- ---------------------------------------------------------------------------------------------

-- p_service_type: 'SMT', 'URL' or 'SMT|URL'.
DROP PROCEDURE IF EXISTS sp_em_smt_tran_select //
CREATE PROCEDURE sp_em_smt_tran_select(IN p_service_type VARCHAR(10), IN p_priority VARCHAR(2),
	IN p_ttl INT, IN p_ata_id VARCHAR(20), IN p_bancheck_yn VARCHAR(1))
BEGIN
	SELECT mt_pr, mt_refkey, priority, service_type, broadcast_yn, date_client_req, callback,
	       content, recipient_num, country_code, ttl, charset,
	       (SELECT b.send_yn FROM ata_banlist b WHERE p_bancheck_yn = 'Y' AND b.service_type = smt_tran.service_type
	           AND b.ban_type = 'R' AND b.content = smt_tran.recipient_num) AS send_yn,
	       NULL AS recipient_net, NULL AS recipient_npsend, NULL AS msg_class, NULL AS crypto_yn,
	       NULL AS content_type
	  FROM smt_tran
	 WHERE msg_status = '1' AND priority = p_priority
	   AND date_client_req BETWEEN NOW() - INTERVAL p_ttl MINUTE AND NOW()
	   AND ((service_type = '0' AND INSTR(p_service_type, 'SMT') > 0)
	     OR (service_type = '1' AND INSTR(p_service_type, 'URL') > 0))
	 ORDER BY mt_pr
	 LIMIT 100;
END //

-- Called again until it returns no row, so it returns only recipients still at status 1.
DROP PROCEDURE IF EXISTS sp_em_smt_client_select //
CREATE PROCEDURE sp_em_smt_client_select(IN p_mt_pr VARCHAR(40), IN p_service_type VARCHAR(10),
	IN p_bancheck_yn VARCHAR(1))
BEGIN
	SELECT mt_pr, mt_seq, recipient_num, country_code, change_word1, change_word2, change_word3,
	       change_word4, change_word5,
	       (SELECT b.send_yn FROM ata_banlist b WHERE p_bancheck_yn = 'Y' AND b.service_type = p_service_type
	           AND b.ban_type = 'R' AND b.content = smt_client.recipient_num) AS send_yn,
	       NULL AS recipient_net, NULL AS recipient_npsend, NULL AS msg_class, NULL AS crypto_yn,
	       NULL AS content_type
	  FROM smt_client
	 WHERE mt_pr = p_mt_pr AND msg_status = '1'
	 ORDER BY mt_seq
	 LIMIT 100;
END //

-- p_table_divi 'M' = smt_tran row, 'D' = smt_client row (p_update_all_yn 'Y': every row of the
-- message still at status 1).
DROP PROCEDURE IF EXISTS sp_em_smt_update //
CREATE PROCEDURE sp_em_smt_update(IN p_table_divi VARCHAR(1), IN p_update_all_yn VARCHAR(1),
	IN p_mt_pr VARCHAR(40), IN p_mt_seq INT, IN p_msg_status VARCHAR(1),
	IN p_report_code VARCHAR(10), IN p_report_code_type VARCHAR(10))
BEGIN
	IF p_table_divi = 'M' THEN
		UPDATE smt_tran
		   SET msg_status = p_msg_status, report_code = p_report_code, date_mt_sent = NOW(),
		       date_rslt = IF(p_msg_status = '3', NOW(), date_rslt)
		 WHERE mt_pr = p_mt_pr;
	ELSE
		UPDATE smt_client
		   SET msg_status = p_msg_status, report_code = p_report_code, date_mt_sent = NOW(),
		       date_rslt = IF(p_msg_status = '3', NOW(), date_rslt)
		 WHERE mt_pr = p_mt_pr
		   AND (mt_seq = p_mt_seq OR (p_update_all_yn = 'Y' AND msg_status = '1'));
	END IF;
END //

-- The ban list of one service (p_service_type '0' - '3'); the collectors load it at start.
DROP PROCEDURE IF EXISTS sp_common_banlist //
CREATE PROCEDURE sp_common_banlist(IN p_service_type VARCHAR(1))
BEGIN
	SELECT ban_type, content, send_yn FROM ata_banlist WHERE service_type = p_service_type;
END //

-- ---------------------------------------------------------------------------------------------
-- KakaoTalk MMT collector, hybrid MT collector, RCS collector
-- ---------------------------------------------------------------------------------------------

DROP PROCEDURE IF EXISTS sp_em_mmt_tran_select //
CREATE PROCEDURE sp_em_mmt_tran_select(IN p_priority VARCHAR(2), IN p_ttl INT,
	IN p_ata_id VARCHAR(20), IN p_bancheck_yn VARCHAR(1))
BEGIN
	SELECT mt_pr, mt_refkey, priority, msg_type, '2' AS service_type, 'N' AS broadcast_yn,
	       date_client_req, sender_key, template_code, response_method, subject, title, content,
	       callback, recipient_num, country_code, app_user_id, kko_btn_type, kko_btn_info,
	       attachment_type, attachment_name, attachment_url, img_url, img_link, wide, ad_flag,
	       var_type, optional_data, bsid, ttl, charset,
	       (SELECT b.send_yn FROM ata_banlist b WHERE p_bancheck_yn = 'Y' AND b.service_type = '2'
	           AND b.ban_type = 'R' AND b.content = mmt_tran.recipient_num) AS send_yn,
	       NULL AS recipient_net, NULL AS recipient_npsend, NULL AS msg_class, NULL AS crypto_yn,
	       NULL AS content_type
	  FROM mmt_tran
	 WHERE msg_status = '1' AND priority = p_priority
	   AND date_client_req BETWEEN NOW() - INTERVAL p_ttl MINUTE AND NOW()
	 ORDER BY mt_pr
	 LIMIT 100;
END //

-- Messages of msg_type 3002 wait here until none of their files is still to upload.
DROP PROCEDURE IF EXISTS sp_em_hybrid_mt_tran_select //
CREATE PROCEDURE sp_em_hybrid_mt_tran_select(IN p_priority VARCHAR(2), IN p_ttl INT,
	IN p_ata_id VARCHAR(20), IN p_bancheck_yn VARCHAR(1))
BEGIN
	SELECT t.mt_pr, t.mt_refkey, t.priority, t.msg_type, '2' AS service_type, t.broadcast_yn,
	       t.date_client_req, t.subject, t.content, t.callback, t.recipient_num, t.country_code,
	       t.attach_file_group_key, t.bsid, t.ttl, t.charset,
	       (SELECT b.send_yn FROM ata_banlist b WHERE p_bancheck_yn = 'Y' AND b.service_type = '2'
	           AND b.ban_type = 'R' AND b.content = t.recipient_num) AS send_yn
	  FROM ata_hybrid_mt_tran t
	 WHERE t.msg_status = '1' AND t.priority = p_priority
	   AND t.date_client_req BETWEEN NOW() - INTERVAL p_ttl MINUTE AND NOW()
	   AND NOT EXISTS (SELECT 1 FROM ata_hybrid_mt_file f
	                    WHERE f.attach_file_group_key = t.attach_file_group_key
	                      AND f.attach_file_status = 0)
	 ORDER BY t.mt_pr
	 LIMIT 100;
END //

-- Called again after every batch, so it returns only recipients still at status 1.
DROP PROCEDURE IF EXISTS sp_em_hybrid_mt_broadcast_select //
CREATE PROCEDURE sp_em_hybrid_mt_broadcast_select(IN p_mt_pr VARCHAR(40),
	IN p_service_type VARCHAR(10), IN p_bancheck_yn VARCHAR(1))
BEGIN
	SELECT mt_pr, mt_seq, recipient_num, country_code, change_word1, change_word2, change_word3,
	       change_word4, change_word5, NULL AS send_yn
	  FROM ata_hybrid_mt_broadcast
	 WHERE mt_pr = p_mt_pr AND msg_status = '1'
	 ORDER BY mt_seq
	 LIMIT 100;
END //

DROP PROCEDURE IF EXISTS sp_em_hybrid_mt_file_select //
CREATE PROCEDURE sp_em_hybrid_mt_file_select(IN p_attach_file_group_key INT)
BEGIN
	SELECT attach_file_group_key, attach_file_seq, attach_file_path, attach_file_url,
	       attach_file_download_key, attach_file_status
	  FROM ata_hybrid_mt_file
	 WHERE attach_file_group_key = p_attach_file_group_key
	 ORDER BY attach_file_seq;
END //

DROP PROCEDURE IF EXISTS sp_em_rcs_tran_select //
CREATE PROCEDURE sp_em_rcs_tran_select(IN p_priority VARCHAR(2), IN p_ttl INT,
	IN p_ata_id VARCHAR(20), IN p_bancheck_yn VARCHAR(1))
BEGIN
	SELECT mt_pr, mt_refkey, priority, msg_type, date_client_req, brand_id, format_id, header,
	       footer, copyallowed, content_info, callback, recipient_num, country_code,
	       (SELECT b.send_yn FROM ata_banlist b WHERE p_bancheck_yn = 'Y' AND b.service_type = '2'
	           AND b.ban_type = 'R' AND b.content = rcs_tran.recipient_num) AS send_yn
	  FROM rcs_tran
	 WHERE msg_status = '1' AND priority = p_priority
	   AND date_client_req BETWEEN NOW() - INTERVAL p_ttl MINUTE AND NOW()
	 ORDER BY mt_pr
	 LIMIT 100;
END //

DROP PROCEDURE IF EXISTS sp_em_rcs_file_select //
CREATE PROCEDURE sp_em_rcs_file_select(IN p_attach_file_group_key INT)
BEGIN
	SELECT attach_file_group_key, attach_file_seq, attach_file_path, attach_file_url,
	       attach_file_download_key, attach_file_status
	  FROM rcs_file
	 WHERE attach_file_group_key = p_attach_file_group_key
	 ORDER BY attach_file_seq;
END //

-- One update for the MMT, hybrid and RCS collectors (db.cf points hybrid_mt_tran_update and
-- rcs_tran_update here). p_table_divi: 'M' = mmt_tran, 'H' = ata_hybrid_mt_tran,
-- 'D' = ata_hybrid_mt_broadcast (p_update_all_yn 'Y': every row of the message still at status 1),
-- 'R' = rcs_tran.
DROP PROCEDURE IF EXISTS sp_em_mmt_update //
CREATE PROCEDURE sp_em_mmt_update(IN p_table_divi VARCHAR(1), IN p_update_all_yn VARCHAR(1),
	IN p_mt_pr VARCHAR(40), IN p_mt_seq INT, IN p_msg_status VARCHAR(1),
	IN p_report_code VARCHAR(10), IN p_report_code_type VARCHAR(10))
BEGIN
	IF p_table_divi = 'M' THEN
		UPDATE mmt_tran
		   SET msg_status = p_msg_status, report_code = p_report_code, date_mt_sent = NOW(),
		       date_rslt = IF(p_msg_status = '3', NOW(), date_rslt)
		 WHERE mt_pr = p_mt_pr;
	ELSEIF p_table_divi = 'H' THEN
		UPDATE ata_hybrid_mt_tran
		   SET msg_status = p_msg_status, report_code = p_report_code, date_mt_sent = NOW(),
		       date_rslt = IF(p_msg_status = '3', NOW(), date_rslt)
		 WHERE mt_pr = p_mt_pr;
	ELSEIF p_table_divi = 'D' THEN
		UPDATE ata_hybrid_mt_broadcast
		   SET msg_status = p_msg_status, report_code = p_report_code, date_mt_sent = NOW(),
		       date_rslt = IF(p_msg_status = '3', NOW(), date_rslt)
		 WHERE mt_pr = p_mt_pr
		   AND (mt_seq = p_mt_seq OR (p_update_all_yn = 'Y' AND msg_status = '1'));
	ELSEIF p_table_divi = 'R' THEN
		UPDATE rcs_tran
		   SET msg_status = p_msg_status, report_code = p_report_code, date_mt_sent = NOW(),
		       date_rslt = IF(p_msg_status = '3', NOW(), date_rslt)
		 WHERE mt_pr = p_mt_pr;
	END IF;
END //

-- ---------------------------------------------------------------------------------------------
-- Reports (MT distributor). All take: result code ('1000' = delivered), carrier code, rs id,
-- message key (mt_pr), recipient order (mt_seq; 0 for a single message), carrier, result date,
-- result count.
-- ---------------------------------------------------------------------------------------------

DROP PROCEDURE IF EXISTS sp_em_smt_tran_rslt_update //
CREATE PROCEDURE sp_em_smt_tran_rslt_update(IN p_ib_code VARCHAR(10), IN p_carrier_code VARCHAR(10),
	IN p_rs_id VARCHAR(40), IN p_client_msg_key VARCHAR(40), IN p_recipient_order INT,
	IN p_carrier INT, IN p_date_rslt DATETIME, IN p_result_cnt INT)
BEGIN
	UPDATE smt_tran
	   SET msg_status = '3', report_code = p_ib_code, rs_id = p_rs_id, carrier = p_carrier,
	       date_rslt = p_date_rslt
	 WHERE mt_pr = p_client_msg_key;
END //

DROP PROCEDURE IF EXISTS sp_em_smt_client_rslt_update //
CREATE PROCEDURE sp_em_smt_client_rslt_update(IN p_ib_code VARCHAR(10), IN p_carrier_code VARCHAR(10),
	IN p_rs_id VARCHAR(40), IN p_client_msg_key VARCHAR(40), IN p_recipient_order INT,
	IN p_carrier INT, IN p_date_rslt DATETIME, IN p_result_cnt INT)
BEGIN
	UPDATE smt_client
	   SET msg_status = '3', report_code = p_ib_code, rs_id = p_rs_id, carrier = p_carrier,
	       date_rslt = p_date_rslt
	 WHERE mt_pr = p_client_msg_key AND mt_seq = p_recipient_order;
END //

DROP PROCEDURE IF EXISTS sp_em_mmt_tran_rslt_update //
CREATE PROCEDURE sp_em_mmt_tran_rslt_update(IN p_ib_code VARCHAR(10), IN p_carrier_code VARCHAR(10),
	IN p_rs_id VARCHAR(40), IN p_client_msg_key VARCHAR(40), IN p_recipient_order INT,
	IN p_carrier INT, IN p_date_rslt DATETIME, IN p_result_cnt INT)
BEGIN
	UPDATE mmt_tran
	   SET msg_status = '3', report_code = p_ib_code, rs_id = p_rs_id, carrier = p_carrier,
	       date_rslt = p_date_rslt
	 WHERE mt_pr = p_client_msg_key;
END //

-- KakaoTalk messages have one recipient; a report with a recipient order lands on the message.
DROP PROCEDURE IF EXISTS sp_em_mmt_client_rslt_update //
CREATE PROCEDURE sp_em_mmt_client_rslt_update(IN p_ib_code VARCHAR(10), IN p_carrier_code VARCHAR(10),
	IN p_rs_id VARCHAR(40), IN p_client_msg_key VARCHAR(40), IN p_recipient_order INT,
	IN p_carrier INT, IN p_date_rslt DATETIME, IN p_result_cnt INT)
BEGIN
	CALL sp_em_mmt_tran_rslt_update(p_ib_code, p_carrier_code, p_rs_id, p_client_msg_key,
		p_recipient_order, p_carrier, p_date_rslt, p_result_cnt);
END //

DROP PROCEDURE IF EXISTS sp_em_hybrid_mt_tran_rslt_update //
CREATE PROCEDURE sp_em_hybrid_mt_tran_rslt_update(IN p_ib_code VARCHAR(10),
	IN p_carrier_code VARCHAR(10), IN p_rs_id VARCHAR(40), IN p_client_msg_key VARCHAR(40),
	IN p_recipient_order INT, IN p_carrier INT, IN p_date_rslt DATETIME, IN p_result_cnt INT)
BEGIN
	UPDATE ata_hybrid_mt_tran
	   SET msg_status = '3', report_code = p_ib_code, rs_id = p_rs_id, carrier = p_carrier,
	       date_rslt = p_date_rslt
	 WHERE mt_pr = p_client_msg_key;
END //

DROP PROCEDURE IF EXISTS sp_em_hybrid_mt_broadcast_rslt_update //
CREATE PROCEDURE sp_em_hybrid_mt_broadcast_rslt_update(IN p_ib_code VARCHAR(10),
	IN p_carrier_code VARCHAR(10), IN p_rs_id VARCHAR(40), IN p_client_msg_key VARCHAR(40),
	IN p_recipient_order INT, IN p_carrier INT, IN p_date_rslt DATETIME, IN p_result_cnt INT)
BEGIN
	UPDATE ata_hybrid_mt_broadcast
	   SET msg_status = '3', report_code = p_ib_code, rs_id = p_rs_id, carrier = p_carrier,
	       date_rslt = p_date_rslt
	 WHERE mt_pr = p_client_msg_key AND mt_seq = p_recipient_order;
END //

DROP PROCEDURE IF EXISTS sp_em_rcs_tran_rslt_update //
CREATE PROCEDURE sp_em_rcs_tran_rslt_update(IN p_ib_code VARCHAR(10), IN p_carrier_code VARCHAR(10),
	IN p_rs_id VARCHAR(40), IN p_client_msg_key VARCHAR(40), IN p_recipient_order INT,
	IN p_carrier INT, IN p_date_rslt DATETIME, IN p_result_cnt INT)
BEGIN
	UPDATE rcs_tran
	   SET msg_status = '3', report_code = p_ib_code, rs_id = p_rs_id, carrier = p_carrier,
	       date_rslt = p_date_rslt
	 WHERE mt_pr = p_client_msg_key;
END //

-- Called before every report (db.cf points rcs_failback_insert here too) with the message key,
-- the result code and the report type (1001 - 1006). These tables send no fallback message, so it
-- inserts nothing; a site that resends failed messages another way puts its INSERT here.
DROP PROCEDURE IF EXISTS sp_custom_failback_insert //
CREATE PROCEDURE sp_custom_failback_insert(IN p_client_msg_key VARCHAR(40), IN p_ib_code VARCHAR(10),
	IN p_report_class INT)
BEGIN
END //

-- ---------------------------------------------------------------------------------------------
-- Log moves (log transfer, every few seconds): finished rows (status 3) go to the *_log tables.
-- A hybrid broadcast message is finished when none of its recipients is at status 1 or 2.
-- ---------------------------------------------------------------------------------------------

DROP PROCEDURE IF EXISTS sp_em_mmt_tran_log_move //
CREATE PROCEDURE sp_em_mmt_tran_log_move(IN p_ata_id VARCHAR(20))
BEGIN
	INSERT INTO mmt_tran_log SELECT * FROM mmt_tran WHERE msg_status = '3';
	DELETE t FROM mmt_tran t JOIN mmt_tran_log l ON l.mt_pr = t.mt_pr
	 WHERE t.msg_status = '3';
END //

DROP PROCEDURE IF EXISTS sp_em_hybrid_mt_tran_log_move //
CREATE PROCEDURE sp_em_hybrid_mt_tran_log_move(IN p_ata_id VARCHAR(20))
BEGIN
	INSERT INTO ata_hybrid_mt_tran_log
	SELECT * FROM ata_hybrid_mt_tran t
	 WHERE t.msg_status = '3'
	    OR (t.broadcast_yn = 'Y' AND t.msg_status = '2'
	        AND NOT EXISTS (SELECT 1 FROM ata_hybrid_mt_broadcast b
	                         WHERE b.mt_pr = t.mt_pr AND b.msg_status IN ('1', '2')));
	DELETE t FROM ata_hybrid_mt_tran t JOIN ata_hybrid_mt_tran_log l ON l.mt_pr = t.mt_pr
	 WHERE t.msg_status IN ('2', '3');
END //

DROP PROCEDURE IF EXISTS sp_em_hybrid_mt_broadcast_log_move //
CREATE PROCEDURE sp_em_hybrid_mt_broadcast_log_move(IN p_ata_id VARCHAR(20))
BEGIN
	INSERT INTO ata_hybrid_mt_broadcast_log
	SELECT * FROM ata_hybrid_mt_broadcast WHERE msg_status = '3';
	DELETE b FROM ata_hybrid_mt_broadcast b
	  JOIN ata_hybrid_mt_broadcast_log l ON l.mt_pr = b.mt_pr AND l.mt_seq = b.mt_seq
	 WHERE b.msg_status = '3';
END //

DROP PROCEDURE IF EXISTS sp_em_rcs_tran_log_move //
CREATE PROCEDURE sp_em_rcs_tran_log_move(IN p_ata_id VARCHAR(20))
BEGIN
	INSERT INTO rcs_tran_log SELECT * FROM rcs_tran WHERE msg_status = '3';
	DELETE t FROM rcs_tran t JOIN rcs_tran_log l ON l.mt_pr = t.mt_pr
	 WHERE t.msg_status = '3';
END //

-- ---------------------------------------------------------------------------------------------
-- Daily clean-up (job scheduler): rows requested more than a day ago (the default db.ttl of 1440
-- minutes: the collectors no longer take them) that never finished go to the *_log tables as they are. smt_tran and smt_client rows stay where they are.
-- ---------------------------------------------------------------------------------------------

DROP PROCEDURE IF EXISTS sp_em_mmt_tran_log_move_past //
CREATE PROCEDURE sp_em_mmt_tran_log_move_past(IN p_ata_id VARCHAR(20))
BEGIN
	INSERT INTO mmt_tran_log
	SELECT * FROM mmt_tran WHERE date_client_req < NOW() - INTERVAL 1 DAY;
	DELETE t FROM mmt_tran t JOIN mmt_tran_log l ON l.mt_pr = t.mt_pr
	 WHERE t.date_client_req < NOW() - INTERVAL 1 DAY;
END //

DROP PROCEDURE IF EXISTS sp_em_hybrid_mt_tran_log_move_past //
CREATE PROCEDURE sp_em_hybrid_mt_tran_log_move_past(IN p_ata_id VARCHAR(20))
BEGIN
	INSERT INTO ata_hybrid_mt_tran_log
	SELECT * FROM ata_hybrid_mt_tran WHERE date_client_req < NOW() - INTERVAL 1 DAY;
	DELETE t FROM ata_hybrid_mt_tran t JOIN ata_hybrid_mt_tran_log l ON l.mt_pr = t.mt_pr
	 WHERE t.date_client_req < NOW() - INTERVAL 1 DAY;
END //

-- Recipients whose message has left ata_hybrid_mt_tran.
DROP PROCEDURE IF EXISTS sp_em_hybrid_mt_broadcast_log_move_past //
CREATE PROCEDURE sp_em_hybrid_mt_broadcast_log_move_past(IN p_ata_id VARCHAR(20))
BEGIN
	INSERT INTO ata_hybrid_mt_broadcast_log
	SELECT * FROM ata_hybrid_mt_broadcast b
	 WHERE NOT EXISTS (SELECT 1 FROM ata_hybrid_mt_tran t WHERE t.mt_pr = b.mt_pr);
	DELETE b FROM ata_hybrid_mt_broadcast b
	  JOIN ata_hybrid_mt_broadcast_log l ON l.mt_pr = b.mt_pr AND l.mt_seq = b.mt_seq
	 WHERE NOT EXISTS (SELECT 1 FROM ata_hybrid_mt_tran t WHERE t.mt_pr = b.mt_pr);
END //

DROP PROCEDURE IF EXISTS sp_em_rcs_tran_log_move_past //
CREATE PROCEDURE sp_em_rcs_tran_log_move_past(IN p_ata_id VARCHAR(20))
BEGIN
	INSERT INTO rcs_tran_log
	SELECT * FROM rcs_tran WHERE date_client_req < NOW() - INTERVAL 1 DAY;
	DELETE t FROM rcs_tran t JOIN rcs_tran_log l ON l.mt_pr = t.mt_pr
	 WHERE t.date_client_req < NOW() - INTERVAL 1 DAY;
END //

-- ---------------------------------------------------------------------------------------------
-- File uploads (file sender for ata_hybrid_mt_file, RCS file sender for rcs_file)
-- ---------------------------------------------------------------------------------------------

DROP PROCEDURE IF EXISTS sp_em_hybrid_mt_file_not_uploaded_select //
CREATE PROCEDURE sp_em_hybrid_mt_file_not_uploaded_select()
BEGIN
	SELECT attach_file_group_key, attach_file_seq, attach_file_path, attach_file_url,
	       attach_file_download_key
	  FROM ata_hybrid_mt_file
	 WHERE attach_file_status = 0
	 ORDER BY attach_file_group_key, attach_file_seq
	 LIMIT 100;
END //

-- p_result_code is the upload server's code ('1000' = stored) or the agent's error code; the
-- UPDATE stays the last statement, the agent checks its row count.
DROP PROCEDURE IF EXISTS sp_em_hybrid_mt_file_rslt_update //
CREATE PROCEDURE sp_em_hybrid_mt_file_rslt_update(IN p_group_key INT, IN p_file_seq INT,
	IN p_download_key VARCHAR(255), IN p_result_code VARCHAR(10))
BEGIN
	UPDATE ata_hybrid_mt_file
	   SET attach_file_download_key = p_download_key, report_code = p_result_code,
	       attach_file_status = IF(p_result_code = '1000' AND p_download_key IS NOT NULL, 1, 3),
	       date_upload = NOW()
	 WHERE attach_file_group_key = p_group_key AND attach_file_seq = p_file_seq;
END //

-- A file counts as expired a day after its upload (the time the upload server keeps it).
DROP PROCEDURE IF EXISTS sp_em_hybrid_mt_file_expired_status_update //
CREATE PROCEDURE sp_em_hybrid_mt_file_expired_status_update()
BEGIN
	UPDATE ata_hybrid_mt_file SET attach_file_status = 2
	 WHERE attach_file_status = 1 AND date_upload < NOW() - INTERVAL 1 DAY;
END //

DROP PROCEDURE IF EXISTS sp_em_rcs_file_not_uploaded_select //
CREATE PROCEDURE sp_em_rcs_file_not_uploaded_select()
BEGIN
	SELECT attach_file_group_key, attach_file_seq, attach_file_path, attach_file_url,
	       attach_file_download_key
	  FROM rcs_file
	 WHERE attach_file_status = 0
	 ORDER BY attach_file_group_key, attach_file_seq
	 LIMIT 100;
END //

DROP PROCEDURE IF EXISTS sp_em_rcs_file_rslt_update //
CREATE PROCEDURE sp_em_rcs_file_rslt_update(IN p_group_key INT, IN p_file_seq INT,
	IN p_download_key VARCHAR(255), IN p_result_code VARCHAR(10))
BEGIN
	UPDATE rcs_file
	   SET attach_file_download_key = p_download_key, report_code = p_result_code,
	       attach_file_status = IF(p_result_code = '1000' AND p_download_key IS NOT NULL, 1, 3),
	       date_upload = NOW()
	 WHERE attach_file_group_key = p_group_key AND attach_file_seq = p_file_seq;
END //

DROP PROCEDURE IF EXISTS sp_em_rcs_file_expired_status_update //
CREATE PROCEDURE sp_em_rcs_file_expired_status_update()
BEGIN
	UPDATE rcs_file SET attach_file_status = 2
	 WHERE attach_file_status = 1 AND date_upload < NOW() - INTERVAL 1 DAY;
END //

-- ---------------------------------------------------------------------------------------------
-- Statistics (statistics scheduler, daily): the counts of yesterday's and today's handled messages
-- (date_mt_sent) by day, service and result code replace those days' rows in ata_stat: a run
-- completes yesterday and counts today so far. The flags say
-- which services the agent runs (SMS MT, URL MT, MMS MT = KakaoTalk, hybrid and RCS, SMS MO,
-- MMS MO); there are no MO tables here.
-- ---------------------------------------------------------------------------------------------

DROP PROCEDURE IF EXISTS sp_em_stat_execute //
CREATE PROCEDURE sp_em_stat_execute(IN p_sms_mt VARCHAR(1), IN p_url_mt VARCHAR(1),
	IN p_mms_mt VARCHAR(1), IN p_sms_mo VARCHAR(1), IN p_mms_mo VARCHAR(1))
BEGIN
	DECLARE v_from DATETIME DEFAULT CURDATE() - INTERVAL 1 DAY;
	DECLARE v_to DATETIME DEFAULT CURDATE() + INTERVAL 1 DAY;

	DELETE FROM ata_stat WHERE stat_date >= DATE(v_from);
	INSERT INTO ata_stat (stat_date, service, report_code, cnt)
	SELECT DATE(s.date_mt_sent), s.service, s.report_code, COUNT(*)
	  FROM (SELECT IF(service_type = '1', 'URL', 'SMS') AS service, IFNULL(report_code, '') AS report_code, date_mt_sent
	          FROM smt_tran
	         WHERE broadcast_yn = 'N' AND date_mt_sent >= v_from AND date_mt_sent < v_to
	           AND ((service_type = '0' AND p_sms_mt = 'Y') OR (service_type = '1' AND p_url_mt = 'Y'))
	        UNION ALL
	        SELECT IF(t.service_type = '1', 'URL', 'SMS'), IFNULL(c.report_code, ''), c.date_mt_sent
	          FROM smt_client c JOIN smt_tran t ON t.mt_pr = c.mt_pr
	         WHERE c.date_mt_sent >= v_from AND c.date_mt_sent < v_to
	           AND ((t.service_type = '0' AND p_sms_mt = 'Y') OR (t.service_type = '1' AND p_url_mt = 'Y'))
	        UNION ALL
	        SELECT 'MMT', IFNULL(report_code, ''), date_mt_sent FROM mmt_tran
	         WHERE p_mms_mt = 'Y' AND date_mt_sent >= v_from AND date_mt_sent < v_to
	        UNION ALL
	        SELECT 'MMT', IFNULL(report_code, ''), date_mt_sent FROM mmt_tran_log
	         WHERE p_mms_mt = 'Y' AND date_mt_sent >= v_from AND date_mt_sent < v_to
	        UNION ALL
	        SELECT 'HYBRID', IFNULL(report_code, ''), date_mt_sent FROM ata_hybrid_mt_tran
	         WHERE p_mms_mt = 'Y' AND broadcast_yn = 'N' AND date_mt_sent >= v_from AND date_mt_sent < v_to
	        UNION ALL
	        SELECT 'HYBRID', IFNULL(report_code, ''), date_mt_sent FROM ata_hybrid_mt_tran_log
	         WHERE p_mms_mt = 'Y' AND broadcast_yn = 'N' AND date_mt_sent >= v_from AND date_mt_sent < v_to
	        UNION ALL
	        SELECT 'HYBRID', IFNULL(report_code, ''), date_mt_sent FROM ata_hybrid_mt_broadcast
	         WHERE p_mms_mt = 'Y' AND date_mt_sent >= v_from AND date_mt_sent < v_to
	        UNION ALL
	        SELECT 'HYBRID', IFNULL(report_code, ''), date_mt_sent FROM ata_hybrid_mt_broadcast_log
	         WHERE p_mms_mt = 'Y' AND date_mt_sent >= v_from AND date_mt_sent < v_to
	        UNION ALL
	        SELECT 'RCS', IFNULL(report_code, ''), date_mt_sent FROM rcs_tran
	         WHERE p_mms_mt = 'Y' AND date_mt_sent >= v_from AND date_mt_sent < v_to
	        UNION ALL
	        SELECT 'RCS', IFNULL(report_code, ''), date_mt_sent FROM rcs_tran_log
	         WHERE p_mms_mt = 'Y' AND date_mt_sent >= v_from AND date_mt_sent < v_to) s
	 GROUP BY DATE(s.date_mt_sent), s.service, s.report_code;
END //

DELIMITER ;

CALL sp_em_smt_create();
CALL sp_em_mmt_create();
CALL sp_em_rcs_create();
CALL sp_em_rcs_file_create();
CALL sp_em_stat_create();
