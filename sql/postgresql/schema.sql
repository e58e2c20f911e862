-- Tables and functions for the agent on PostgreSQL: db.cf db<N>.type = 5 (PostgreSQL handlers).
-- The same tables and the same names as sql/mariadb/schema.sql, so the spname.* lines of
-- conf/db.cf serve both.
-- Load with psql into the agent's database:
--     psql -h 127.0.0.1 -U ata -d ata -v ON_ERROR_STOP=1 -f sql/postgresql/schema.sql
-- It can be loaded again: tables are created only when missing, functions are replaced.
--
-- Message rows: msg_status '1' = to send (the user inserts it so), '2' = handed to the gateway,
-- '3' = done (report_code holds the result, '1000' = delivered, or the agent's error code).
-- A row is picked up when date_client_req lies within the last db.ttl minutes (not in the future).
-- priority is 'S' (normal), 'F' (fast) or 'VF' (very fast).
-- The agent calls every select as "{ ? = call f(...) }" and reads the refcursor f returns; every
-- other call is "{ call f(...) }" of a function returning void. Functions commit nothing; the agent
-- commits. The message key arrives as text (p_mt_pr, p_client_msg_key) and is cast to the bigint
-- mt_pr.
-- p_ata_id (ha.ata.id) is accepted and not used: these tables have no agent id column.
-- p_bancheck_yn (db.bancheck): with 'Y' the tran selects and sp_em_smt_client_select return as
-- send_yn the send_yn of the recipient's 'R' row in ata_banlist for the row's service, else NULL.

-- ---------------------------------------------------------------------------------------------
-- Tables (the agent calls the *_create functions at start; the end of this script calls them too)
-- ---------------------------------------------------------------------------------------------

-- The ban list (this script creates it). service_type: '0' SMS, '1' URL, '2' MMT (KakaoTalk,
-- hybrid and RCS rows), '3' LMS. ban_type 'R': content is a recipient number; 'C' and 'T': content
-- is a regular expression looked for in the callback or the message text (SMS and URL rows).
-- send_yn 'Y': sent, with a log line; 'N': not sent, the row ends with report_code 'E917'.
CREATE TABLE IF NOT EXISTS ata_banlist (
	service_type    char(1)      NOT NULL,
	ban_type        char(1)      NOT NULL,
	content         varchar(255) NOT NULL,
	send_yn         char(1)      NOT NULL DEFAULT 'N',
	PRIMARY KEY (service_type, ban_type, content)
);

-- SMS (service_type '0') and callback URL (service_type '1') messages. A row with broadcast_yn 'Y'
-- and no recipient_num is sent to its rows in smt_client.
CREATE OR REPLACE FUNCTION sp_em_smt_create() RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	CREATE TABLE IF NOT EXISTS smt_tran (
		mt_pr           bigserial    PRIMARY KEY,
		mt_refkey       varchar(40)  NULL,
		priority        varchar(2)   NOT NULL DEFAULT 'S',
		date_client_req timestamp    NOT NULL DEFAULT localtimestamp,
		service_type    char(1)      NOT NULL DEFAULT '0',
		broadcast_yn    char(1)      NOT NULL DEFAULT 'N',
		callback        varchar(20)  NOT NULL,
		content         varchar(2000) NOT NULL,
		recipient_num   varchar(20)  NULL,
		country_code    varchar(5)   NULL,
		ttl             integer      NULL,
		charset         varchar(20)  NULL,
		msg_status      char(1)      NOT NULL DEFAULT '1',
		date_mt_sent    timestamp    NULL,
		date_rslt       timestamp    NULL,
		report_code     varchar(10)  NULL,
		rs_id           varchar(40)  NULL,
		carrier         integer      NULL
	);
	CREATE INDEX IF NOT EXISTS smt_tran_poll ON smt_tran (msg_status, priority, date_client_req);
	CREATE TABLE IF NOT EXISTS smt_client (
		mt_pr           bigint       NOT NULL,
		mt_seq          integer      NOT NULL,
		recipient_num   varchar(20)  NOT NULL,
		country_code    varchar(5)   NULL,
		change_word1    varchar(20)  NULL,
		change_word2    varchar(20)  NULL,
		change_word3    varchar(20)  NULL,
		change_word4    varchar(20)  NULL,
		change_word5    varchar(20)  NULL,
		msg_status      char(1)      NOT NULL DEFAULT '1',
		date_mt_sent    timestamp    NULL,
		date_rslt       timestamp    NULL,
		report_code     varchar(10)  NULL,
		rs_id           varchar(40)  NULL,
		carrier         integer      NULL,
		PRIMARY KEY (mt_pr, mt_seq)
	);
END $$;

-- KakaoTalk (msg_type 1008 alimtalk, 1009 friendtalk, 1010/1011 brand talk) and 2001 messages,
-- and the hybrid MT: msg_type 3001, 3002 (with the files of attach_file_group_key) and 3004. A
-- hybrid row with broadcast_yn 'Y' and no recipient_num goes to its rows in ata_hybrid_mt_broadcast
-- (used when ata.cf ata.mt.broadcast.use = 1).
CREATE OR REPLACE FUNCTION sp_em_mmt_create() RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	CREATE TABLE IF NOT EXISTS mmt_tran (
		mt_pr           bigserial    PRIMARY KEY,
		mt_refkey       varchar(40)  NULL,
		priority        varchar(2)   NOT NULL DEFAULT 'S',
		date_client_req timestamp    NOT NULL DEFAULT localtimestamp,
		msg_type        varchar(4)   NOT NULL,
		sender_key      varchar(40)  NOT NULL,
		template_code   varchar(30)  NULL,
		response_method varchar(8)   NULL,
		subject         varchar(40)  NULL,
		title           varchar(50)  NULL,
		content         varchar(4000) NOT NULL,
		callback        varchar(20)  NOT NULL,
		recipient_num   varchar(20)  NULL,
		country_code    varchar(5)   NULL,
		app_user_id     varchar(20)  NULL,
		kko_btn_type    char(1)      NULL,
		kko_btn_info    varchar(4000) NULL,
		attachment_type varchar(20)  NULL,
		attachment_name varchar(100) NULL,
		attachment_url  varchar(1000) NULL,
		img_url         varchar(1000) NULL,
		img_link        varchar(1000) NULL,
		wide            char(1)      NULL,
		ad_flag         char(1)      NULL,
		var_type        char(1)      NULL,
		optional_data   text         NULL,
		bsid            varchar(40)  NULL,
		ttl             integer      NULL,
		charset         varchar(20)  NULL,
		msg_status      char(1)      NOT NULL DEFAULT '1',
		date_mt_sent    timestamp    NULL,
		date_rslt       timestamp    NULL,
		report_code     varchar(10)  NULL,
		rs_id           varchar(40)  NULL,
		carrier         integer      NULL
	);
	CREATE INDEX IF NOT EXISTS mmt_tran_poll ON mmt_tran (msg_status, priority, date_client_req);
	CREATE TABLE IF NOT EXISTS mmt_tran_log (LIKE mmt_tran INCLUDING INDEXES);
	CREATE TABLE IF NOT EXISTS ata_hybrid_mt_tran (
		mt_pr           bigserial    PRIMARY KEY,
		mt_refkey       varchar(40)  NULL,
		priority        varchar(2)   NOT NULL DEFAULT 'S',
		date_client_req timestamp    NOT NULL DEFAULT localtimestamp,
		msg_type        varchar(4)   NOT NULL,
		broadcast_yn    char(1)      NOT NULL DEFAULT 'N',
		subject         varchar(40)  NULL,
		content         varchar(2000) NOT NULL,
		callback        varchar(20)  NOT NULL,
		recipient_num   varchar(20)  NULL,
		country_code    varchar(5)   NULL,
		attach_file_group_key integer NULL,
		bsid            varchar(40)  NULL,
		ttl             integer      NULL,
		charset         varchar(20)  NULL,
		msg_status      char(1)      NOT NULL DEFAULT '1',
		date_mt_sent    timestamp    NULL,
		date_rslt       timestamp    NULL,
		report_code     varchar(10)  NULL,
		rs_id           varchar(40)  NULL,
		carrier         integer      NULL
	);
	CREATE INDEX IF NOT EXISTS ata_hybrid_mt_tran_poll ON ata_hybrid_mt_tran (msg_status, priority, date_client_req);
	CREATE TABLE IF NOT EXISTS ata_hybrid_mt_tran_log (LIKE ata_hybrid_mt_tran INCLUDING INDEXES);
	CREATE TABLE IF NOT EXISTS ata_hybrid_mt_broadcast (
		mt_pr           bigint       NOT NULL,
		mt_seq          integer      NOT NULL,
		recipient_num   varchar(20)  NOT NULL,
		country_code    varchar(5)   NULL,
		change_word1    varchar(20)  NULL,
		change_word2    varchar(20)  NULL,
		change_word3    varchar(20)  NULL,
		change_word4    varchar(20)  NULL,
		change_word5    varchar(20)  NULL,
		msg_status      char(1)      NOT NULL DEFAULT '1',
		date_mt_sent    timestamp    NULL,
		date_rslt       timestamp    NULL,
		report_code     varchar(10)  NULL,
		rs_id           varchar(40)  NULL,
		carrier         integer      NULL,
		PRIMARY KEY (mt_pr, mt_seq)
	);
	CREATE TABLE IF NOT EXISTS ata_hybrid_mt_broadcast_log (LIKE ata_hybrid_mt_broadcast INCLUDING INDEXES);
	-- Files for msg_type 3002. attach_file_status: 0 = to upload (the user inserts it so; give
	-- attach_file_path, a local file, or attach_file_url), 1 = uploaded, 2 = expired, 3 = upload
	-- failed (report_code holds the reason).
	CREATE TABLE IF NOT EXISTS ata_hybrid_mt_file (
		attach_file_group_key integer NOT NULL,
		attach_file_seq integer      NOT NULL,
		attach_file_path varchar(255) NULL,
		attach_file_url varchar(1000) NULL,
		attach_file_download_key varchar(255) NULL,
		attach_file_status smallint  NOT NULL DEFAULT 0,
		report_code     varchar(10)  NULL,
		date_upload     timestamp    NULL,
		PRIMARY KEY (attach_file_group_key, attach_file_seq)
	);
END $$;

-- RCS messages (msg_type 4001 - 4005, content_info is the JSON body).
CREATE OR REPLACE FUNCTION sp_em_rcs_create() RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	CREATE TABLE IF NOT EXISTS rcs_tran (
		mt_pr           bigserial    PRIMARY KEY,
		mt_refkey       varchar(40)  NULL,
		priority        varchar(2)   NOT NULL DEFAULT 'S',
		date_client_req timestamp    NOT NULL DEFAULT localtimestamp,
		msg_type        varchar(4)   NOT NULL,
		brand_id        varchar(40)  NULL,
		format_id       varchar(20)  NULL,
		header          char(1)      NULL,
		footer          varchar(100) NULL,
		copyallowed     char(1)      NULL,
		content_info    text         NOT NULL,
		callback        varchar(20)  NOT NULL,
		recipient_num   varchar(20)  NOT NULL,
		country_code    varchar(5)   NULL,
		msg_status      char(1)      NOT NULL DEFAULT '1',
		date_mt_sent    timestamp    NULL,
		date_rslt       timestamp    NULL,
		report_code     varchar(10)  NULL,
		rs_id           varchar(40)  NULL,
		carrier         integer      NULL
	);
	CREATE INDEX IF NOT EXISTS rcs_tran_poll ON rcs_tran (msg_status, priority, date_client_req);
	CREATE TABLE IF NOT EXISTS rcs_tran_log (LIKE rcs_tran INCLUDING INDEXES);
END $$;

-- Files for RCS messages, uploaded by the RCS file sender; the key the server gives back lands in
-- attach_file_download_key for use in content_info. Same statuses as ata_hybrid_mt_file.
CREATE OR REPLACE FUNCTION sp_em_rcs_file_create() RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	CREATE TABLE IF NOT EXISTS rcs_file (
		attach_file_group_key integer NOT NULL,
		attach_file_seq integer      NOT NULL,
		attach_file_path varchar(255) NULL,
		attach_file_url varchar(1000) NULL,
		attach_file_download_key varchar(255) NULL,
		attach_file_status smallint  NOT NULL DEFAULT 0,
		report_code     varchar(10)  NULL,
		date_upload     timestamp    NULL,
		PRIMARY KEY (attach_file_group_key, attach_file_seq)
	);
END $$;

-- Daily counts of handled messages by service and result code.
CREATE OR REPLACE FUNCTION sp_em_stat_create() RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	CREATE TABLE IF NOT EXISTS ata_stat (
		stat_date       date         NOT NULL,
		service         varchar(10)  NOT NULL,
		report_code     varchar(10)  NOT NULL,
		cnt             integer      NOT NULL,
		PRIMARY KEY (stat_date, service, report_code)
	);
END $$;

-- ---------------------------------------------------------------------------------------------
-- SMS / URL (SMT collector)
-- ---------------------------------------------------------------------------------------------

-- p_service_type: 'SMT', 'URL' or 'SMT|URL'.
CREATE OR REPLACE FUNCTION sp_em_smt_tran_select(p_service_type varchar, p_priority varchar,
	p_ttl integer, p_ata_id varchar, p_bancheck_yn varchar) RETURNS refcursor LANGUAGE plpgsql AS $$
DECLARE
	c refcursor;
BEGIN
	OPEN c FOR
	SELECT mt_pr, mt_refkey, priority, service_type, broadcast_yn, date_client_req, callback,
	       content, recipient_num, country_code, ttl, charset,
	       (SELECT b.send_yn::varchar FROM ata_banlist b WHERE p_bancheck_yn = 'Y'
	           AND b.service_type = smt_tran.service_type AND b.ban_type = 'R'
	           AND b.content = smt_tran.recipient_num) AS send_yn,
	       NULL::varchar AS recipient_net, NULL::varchar AS recipient_npsend,
	       NULL::varchar AS msg_class, NULL::varchar AS crypto_yn, NULL::varchar AS content_type
	  FROM smt_tran
	 WHERE msg_status = '1' AND priority = p_priority
	   AND date_client_req BETWEEN localtimestamp - p_ttl * interval '1 minute' AND localtimestamp
	   AND ((service_type = '0' AND strpos(p_service_type, 'SMT') > 0)
	     OR (service_type = '1' AND strpos(p_service_type, 'URL') > 0))
	 ORDER BY mt_pr
	 LIMIT 100;
	RETURN c;
END $$;

-- Called again until it returns no row, so it returns only recipients still at status 1.
CREATE OR REPLACE FUNCTION sp_em_smt_client_select(p_mt_pr varchar, p_service_type varchar,
	p_bancheck_yn varchar) RETURNS refcursor LANGUAGE plpgsql AS $$
DECLARE
	c refcursor;
BEGIN
	OPEN c FOR
	SELECT mt_pr, mt_seq, recipient_num, country_code, change_word1, change_word2, change_word3,
	       change_word4, change_word5,
	       (SELECT b.send_yn::varchar FROM ata_banlist b WHERE p_bancheck_yn = 'Y'
	           AND b.service_type = p_service_type AND b.ban_type = 'R'
	           AND b.content = smt_client.recipient_num) AS send_yn,
	       NULL::varchar AS recipient_net, NULL::varchar AS recipient_npsend,
	       NULL::varchar AS msg_class, NULL::varchar AS crypto_yn, NULL::varchar AS content_type
	  FROM smt_client
	 WHERE mt_pr = p_mt_pr::bigint AND msg_status = '1'
	 ORDER BY mt_seq
	 LIMIT 100;
	RETURN c;
END $$;

-- p_table_divi 'M' = smt_tran row, 'D' = smt_client row (p_update_all_yn 'Y': every row of the
-- message still at status 1).
CREATE OR REPLACE FUNCTION sp_em_smt_update(p_table_divi varchar, p_update_all_yn varchar,
	p_mt_pr varchar, p_mt_seq integer, p_msg_status varchar, p_report_code varchar,
	p_report_code_type varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	IF p_table_divi = 'M' THEN
		UPDATE smt_tran
		   SET msg_status = p_msg_status, report_code = p_report_code, date_mt_sent = localtimestamp,
		       date_rslt = CASE WHEN p_msg_status = '3' THEN localtimestamp ELSE date_rslt END
		 WHERE mt_pr = p_mt_pr::bigint;
	ELSE
		UPDATE smt_client
		   SET msg_status = p_msg_status, report_code = p_report_code, date_mt_sent = localtimestamp,
		       date_rslt = CASE WHEN p_msg_status = '3' THEN localtimestamp ELSE date_rslt END
		 WHERE mt_pr = p_mt_pr::bigint
		   AND (mt_seq = p_mt_seq OR (p_update_all_yn = 'Y' AND msg_status = '1'));
	END IF;
END $$;

-- The ban list of one service (p_service_type '0' - '3'); the collectors load it at start.
CREATE OR REPLACE FUNCTION sp_common_banlist(p_service_type varchar) RETURNS refcursor
	LANGUAGE plpgsql AS $$
DECLARE
	c refcursor;
BEGIN
	OPEN c FOR
	SELECT ban_type, content, send_yn FROM ata_banlist WHERE service_type = p_service_type;
	RETURN c;
END $$;

-- ---------------------------------------------------------------------------------------------
-- KakaoTalk MMT collector, hybrid MT collector, RCS collector
-- ---------------------------------------------------------------------------------------------

CREATE OR REPLACE FUNCTION sp_em_mmt_tran_select(p_priority varchar, p_ttl integer,
	p_ata_id varchar, p_bancheck_yn varchar) RETURNS refcursor LANGUAGE plpgsql AS $$
DECLARE
	c refcursor;
BEGIN
	OPEN c FOR
	SELECT mt_pr, mt_refkey, priority, msg_type, '2'::varchar AS service_type,
	       'N'::varchar AS broadcast_yn, date_client_req, sender_key, template_code,
	       response_method, subject, title, content, callback, recipient_num, country_code,
	       app_user_id, kko_btn_type, kko_btn_info, attachment_type, attachment_name,
	       attachment_url, img_url, img_link, wide, ad_flag, var_type, optional_data, bsid, ttl,
	       charset, (SELECT b.send_yn::varchar FROM ata_banlist b WHERE p_bancheck_yn = 'Y'
	           AND b.service_type = '2' AND b.ban_type = 'R'
	           AND b.content = mmt_tran.recipient_num) AS send_yn,
	       NULL::varchar AS recipient_net, NULL::varchar AS recipient_npsend,
	       NULL::varchar AS msg_class, NULL::varchar AS crypto_yn, NULL::varchar AS content_type
	  FROM mmt_tran
	 WHERE msg_status = '1' AND priority = p_priority
	   AND date_client_req BETWEEN localtimestamp - p_ttl * interval '1 minute' AND localtimestamp
	 ORDER BY mt_pr
	 LIMIT 100;
	RETURN c;
END $$;

-- Messages of msg_type 3002 wait here until none of their files is still to upload.
CREATE OR REPLACE FUNCTION sp_em_hybrid_mt_tran_select(p_priority varchar, p_ttl integer,
	p_ata_id varchar, p_bancheck_yn varchar) RETURNS refcursor LANGUAGE plpgsql AS $$
DECLARE
	c refcursor;
BEGIN
	OPEN c FOR
	SELECT t.mt_pr, t.mt_refkey, t.priority, t.msg_type, '2'::varchar AS service_type,
	       t.broadcast_yn, t.date_client_req, t.subject, t.content, t.callback, t.recipient_num,
	       t.country_code, t.attach_file_group_key, t.bsid, t.ttl, t.charset,
	       (SELECT b.send_yn::varchar FROM ata_banlist b WHERE p_bancheck_yn = 'Y'
	           AND b.service_type = '2' AND b.ban_type = 'R'
	           AND b.content = t.recipient_num) AS send_yn
	  FROM ata_hybrid_mt_tran t
	 WHERE t.msg_status = '1' AND t.priority = p_priority
	   AND t.date_client_req BETWEEN localtimestamp - p_ttl * interval '1 minute' AND localtimestamp
	   AND NOT EXISTS (SELECT 1 FROM ata_hybrid_mt_file f
	                    WHERE f.attach_file_group_key = t.attach_file_group_key
	                      AND f.attach_file_status = 0)
	 ORDER BY t.mt_pr
	 LIMIT 100;
	RETURN c;
END $$;

-- Called again after every batch, so it returns only recipients still at status 1.
CREATE OR REPLACE FUNCTION sp_em_hybrid_mt_broadcast_select(p_mt_pr varchar,
	p_service_type varchar, p_bancheck_yn varchar) RETURNS refcursor LANGUAGE plpgsql AS $$
DECLARE
	c refcursor;
BEGIN
	OPEN c FOR
	SELECT mt_pr, mt_seq, recipient_num, country_code, change_word1, change_word2, change_word3,
	       change_word4, change_word5, NULL::varchar AS send_yn
	  FROM ata_hybrid_mt_broadcast
	 WHERE mt_pr = p_mt_pr::bigint AND msg_status = '1'
	 ORDER BY mt_seq
	 LIMIT 100;
	RETURN c;
END $$;

CREATE OR REPLACE FUNCTION sp_em_hybrid_mt_file_select(p_attach_file_group_key integer)
	RETURNS refcursor LANGUAGE plpgsql AS $$
DECLARE
	c refcursor;
BEGIN
	OPEN c FOR
	SELECT attach_file_group_key, attach_file_seq, attach_file_path, attach_file_url,
	       attach_file_download_key, attach_file_status
	  FROM ata_hybrid_mt_file
	 WHERE attach_file_group_key = p_attach_file_group_key
	 ORDER BY attach_file_seq;
	RETURN c;
END $$;

CREATE OR REPLACE FUNCTION sp_em_rcs_tran_select(p_priority varchar, p_ttl integer,
	p_ata_id varchar, p_bancheck_yn varchar) RETURNS refcursor LANGUAGE plpgsql AS $$
DECLARE
	c refcursor;
BEGIN
	OPEN c FOR
	SELECT mt_pr, mt_refkey, priority, msg_type, date_client_req, brand_id, format_id, header,
	       footer, copyallowed, content_info, callback, recipient_num, country_code,
	       (SELECT b.send_yn::varchar FROM ata_banlist b WHERE p_bancheck_yn = 'Y'
	           AND b.service_type = '2' AND b.ban_type = 'R'
	           AND b.content = rcs_tran.recipient_num) AS send_yn
	  FROM rcs_tran
	 WHERE msg_status = '1' AND priority = p_priority
	   AND date_client_req BETWEEN localtimestamp - p_ttl * interval '1 minute' AND localtimestamp
	 ORDER BY mt_pr
	 LIMIT 100;
	RETURN c;
END $$;

CREATE OR REPLACE FUNCTION sp_em_rcs_file_select(p_attach_file_group_key integer)
	RETURNS refcursor LANGUAGE plpgsql AS $$
DECLARE
	c refcursor;
BEGIN
	OPEN c FOR
	SELECT attach_file_group_key, attach_file_seq, attach_file_path, attach_file_url,
	       attach_file_download_key, attach_file_status
	  FROM rcs_file
	 WHERE attach_file_group_key = p_attach_file_group_key
	 ORDER BY attach_file_seq;
	RETURN c;
END $$;

-- One update for the MMT, hybrid and RCS collectors (db.cf points hybrid_mt_tran_update and
-- rcs_tran_update here). p_table_divi: 'M' = mmt_tran, 'H' = ata_hybrid_mt_tran,
-- 'D' = ata_hybrid_mt_broadcast (p_update_all_yn 'Y': every row of the message still at status 1),
-- 'R' = rcs_tran.
CREATE OR REPLACE FUNCTION sp_em_mmt_update(p_table_divi varchar, p_update_all_yn varchar,
	p_mt_pr varchar, p_mt_seq integer, p_msg_status varchar, p_report_code varchar,
	p_report_code_type varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	IF p_table_divi = 'M' THEN
		UPDATE mmt_tran
		   SET msg_status = p_msg_status, report_code = p_report_code, date_mt_sent = localtimestamp,
		       date_rslt = CASE WHEN p_msg_status = '3' THEN localtimestamp ELSE date_rslt END
		 WHERE mt_pr = p_mt_pr::bigint;
	ELSIF p_table_divi = 'H' THEN
		UPDATE ata_hybrid_mt_tran
		   SET msg_status = p_msg_status, report_code = p_report_code, date_mt_sent = localtimestamp,
		       date_rslt = CASE WHEN p_msg_status = '3' THEN localtimestamp ELSE date_rslt END
		 WHERE mt_pr = p_mt_pr::bigint;
	ELSIF p_table_divi = 'D' THEN
		UPDATE ata_hybrid_mt_broadcast
		   SET msg_status = p_msg_status, report_code = p_report_code, date_mt_sent = localtimestamp,
		       date_rslt = CASE WHEN p_msg_status = '3' THEN localtimestamp ELSE date_rslt END
		 WHERE mt_pr = p_mt_pr::bigint
		   AND (mt_seq = p_mt_seq OR (p_update_all_yn = 'Y' AND msg_status = '1'));
	ELSIF p_table_divi = 'R' THEN
		UPDATE rcs_tran
		   SET msg_status = p_msg_status, report_code = p_report_code, date_mt_sent = localtimestamp,
		       date_rslt = CASE WHEN p_msg_status = '3' THEN localtimestamp ELSE date_rslt END
		 WHERE mt_pr = p_mt_pr::bigint;
	END IF;
END $$;

-- ---------------------------------------------------------------------------------------------
-- Reports (MT distributor). All take: result code ('1000' = delivered), carrier code, rs id,
-- message key (mt_pr), recipient order (mt_seq; 0 for a single message), carrier, result date,
-- result count.
-- ---------------------------------------------------------------------------------------------

CREATE OR REPLACE FUNCTION sp_em_smt_tran_rslt_update(p_ib_code varchar, p_carrier_code varchar,
	p_rs_id varchar, p_client_msg_key varchar, p_recipient_order integer, p_carrier integer,
	p_date_rslt timestamp, p_result_cnt integer) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	UPDATE smt_tran
	   SET msg_status = '3', report_code = p_ib_code, rs_id = p_rs_id, carrier = p_carrier,
	       date_rslt = p_date_rslt
	 WHERE mt_pr = p_client_msg_key::bigint;
END $$;

CREATE OR REPLACE FUNCTION sp_em_smt_client_rslt_update(p_ib_code varchar, p_carrier_code varchar,
	p_rs_id varchar, p_client_msg_key varchar, p_recipient_order integer, p_carrier integer,
	p_date_rslt timestamp, p_result_cnt integer) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	UPDATE smt_client
	   SET msg_status = '3', report_code = p_ib_code, rs_id = p_rs_id, carrier = p_carrier,
	       date_rslt = p_date_rslt
	 WHERE mt_pr = p_client_msg_key::bigint AND mt_seq = p_recipient_order;
END $$;

CREATE OR REPLACE FUNCTION sp_em_mmt_tran_rslt_update(p_ib_code varchar, p_carrier_code varchar,
	p_rs_id varchar, p_client_msg_key varchar, p_recipient_order integer, p_carrier integer,
	p_date_rslt timestamp, p_result_cnt integer) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	UPDATE mmt_tran
	   SET msg_status = '3', report_code = p_ib_code, rs_id = p_rs_id, carrier = p_carrier,
	       date_rslt = p_date_rslt
	 WHERE mt_pr = p_client_msg_key::bigint;
END $$;

-- KakaoTalk messages have one recipient; a report with a recipient order lands on the message.
CREATE OR REPLACE FUNCTION sp_em_mmt_client_rslt_update(p_ib_code varchar, p_carrier_code varchar,
	p_rs_id varchar, p_client_msg_key varchar, p_recipient_order integer, p_carrier integer,
	p_date_rslt timestamp, p_result_cnt integer) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM sp_em_mmt_tran_rslt_update(p_ib_code, p_carrier_code, p_rs_id, p_client_msg_key,
		p_recipient_order, p_carrier, p_date_rslt, p_result_cnt);
END $$;

CREATE OR REPLACE FUNCTION sp_em_hybrid_mt_tran_rslt_update(p_ib_code varchar,
	p_carrier_code varchar, p_rs_id varchar, p_client_msg_key varchar, p_recipient_order integer,
	p_carrier integer, p_date_rslt timestamp, p_result_cnt integer) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	UPDATE ata_hybrid_mt_tran
	   SET msg_status = '3', report_code = p_ib_code, rs_id = p_rs_id, carrier = p_carrier,
	       date_rslt = p_date_rslt
	 WHERE mt_pr = p_client_msg_key::bigint;
END $$;

CREATE OR REPLACE FUNCTION sp_em_hybrid_mt_broadcast_rslt_update(p_ib_code varchar,
	p_carrier_code varchar, p_rs_id varchar, p_client_msg_key varchar, p_recipient_order integer,
	p_carrier integer, p_date_rslt timestamp, p_result_cnt integer) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	UPDATE ata_hybrid_mt_broadcast
	   SET msg_status = '3', report_code = p_ib_code, rs_id = p_rs_id, carrier = p_carrier,
	       date_rslt = p_date_rslt
	 WHERE mt_pr = p_client_msg_key::bigint AND mt_seq = p_recipient_order;
END $$;

CREATE OR REPLACE FUNCTION sp_em_rcs_tran_rslt_update(p_ib_code varchar, p_carrier_code varchar,
	p_rs_id varchar, p_client_msg_key varchar, p_recipient_order integer, p_carrier integer,
	p_date_rslt timestamp, p_result_cnt integer) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	UPDATE rcs_tran
	   SET msg_status = '3', report_code = p_ib_code, rs_id = p_rs_id, carrier = p_carrier,
	       date_rslt = p_date_rslt
	 WHERE mt_pr = p_client_msg_key::bigint;
END $$;

-- Called before every report (db.cf points rcs_failback_insert here too) with the message key,
-- the result code and the report type (1001 - 1006). These tables send no fallback message, so it
-- inserts nothing; a site that resends failed messages another way puts its INSERT here.
CREATE OR REPLACE FUNCTION sp_custom_failback_insert(p_client_msg_key varchar, p_ib_code varchar,
	p_report_class integer) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
END $$;

-- ---------------------------------------------------------------------------------------------
-- Log moves (log transfer, every few seconds): finished rows (status 3) go to the *_log tables.
-- A hybrid broadcast message is finished when none of its recipients is at status 1 or 2.
-- ---------------------------------------------------------------------------------------------

CREATE OR REPLACE FUNCTION sp_em_mmt_tran_log_move(p_ata_id varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	INSERT INTO mmt_tran_log SELECT * FROM mmt_tran WHERE msg_status = '3';
	DELETE FROM mmt_tran t USING mmt_tran_log l
	 WHERE l.mt_pr = t.mt_pr AND t.msg_status = '3';
END $$;

CREATE OR REPLACE FUNCTION sp_em_hybrid_mt_tran_log_move(p_ata_id varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	INSERT INTO ata_hybrid_mt_tran_log
	SELECT * FROM ata_hybrid_mt_tran t
	 WHERE t.msg_status = '3'
	    OR (t.broadcast_yn = 'Y' AND t.msg_status = '2'
	        AND NOT EXISTS (SELECT 1 FROM ata_hybrid_mt_broadcast b
	                         WHERE b.mt_pr = t.mt_pr AND b.msg_status IN ('1', '2')));
	DELETE FROM ata_hybrid_mt_tran t USING ata_hybrid_mt_tran_log l
	 WHERE l.mt_pr = t.mt_pr AND t.msg_status IN ('2', '3');
END $$;

CREATE OR REPLACE FUNCTION sp_em_hybrid_mt_broadcast_log_move(p_ata_id varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	INSERT INTO ata_hybrid_mt_broadcast_log
	SELECT * FROM ata_hybrid_mt_broadcast WHERE msg_status = '3';
	DELETE FROM ata_hybrid_mt_broadcast b USING ata_hybrid_mt_broadcast_log l
	 WHERE l.mt_pr = b.mt_pr AND l.mt_seq = b.mt_seq AND b.msg_status = '3';
END $$;

CREATE OR REPLACE FUNCTION sp_em_rcs_tran_log_move(p_ata_id varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	INSERT INTO rcs_tran_log SELECT * FROM rcs_tran WHERE msg_status = '3';
	DELETE FROM rcs_tran t USING rcs_tran_log l
	 WHERE l.mt_pr = t.mt_pr AND t.msg_status = '3';
END $$;

-- ---------------------------------------------------------------------------------------------
-- Daily clean-up (job scheduler): rows requested more than a day ago (the default db.ttl of 1440
-- minutes: the collectors no longer take them) that never finished go to the *_log tables as they are. smt_tran and smt_client rows stay where they are.
-- ---------------------------------------------------------------------------------------------

CREATE OR REPLACE FUNCTION sp_em_mmt_tran_log_move_past(p_ata_id varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	INSERT INTO mmt_tran_log
	SELECT * FROM mmt_tran WHERE date_client_req < localtimestamp - interval '1 day';
	DELETE FROM mmt_tran t USING mmt_tran_log l
	 WHERE l.mt_pr = t.mt_pr AND t.date_client_req < localtimestamp - interval '1 day';
END $$;

CREATE OR REPLACE FUNCTION sp_em_hybrid_mt_tran_log_move_past(p_ata_id varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	INSERT INTO ata_hybrid_mt_tran_log
	SELECT * FROM ata_hybrid_mt_tran WHERE date_client_req < localtimestamp - interval '1 day';
	DELETE FROM ata_hybrid_mt_tran t USING ata_hybrid_mt_tran_log l
	 WHERE l.mt_pr = t.mt_pr AND t.date_client_req < localtimestamp - interval '1 day';
END $$;

-- Recipients whose message has left ata_hybrid_mt_tran.
CREATE OR REPLACE FUNCTION sp_em_hybrid_mt_broadcast_log_move_past(p_ata_id varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	INSERT INTO ata_hybrid_mt_broadcast_log
	SELECT * FROM ata_hybrid_mt_broadcast b
	 WHERE NOT EXISTS (SELECT 1 FROM ata_hybrid_mt_tran t WHERE t.mt_pr = b.mt_pr);
	DELETE FROM ata_hybrid_mt_broadcast b USING ata_hybrid_mt_broadcast_log l
	 WHERE l.mt_pr = b.mt_pr AND l.mt_seq = b.mt_seq
	   AND NOT EXISTS (SELECT 1 FROM ata_hybrid_mt_tran t WHERE t.mt_pr = b.mt_pr);
END $$;

CREATE OR REPLACE FUNCTION sp_em_rcs_tran_log_move_past(p_ata_id varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	INSERT INTO rcs_tran_log
	SELECT * FROM rcs_tran WHERE date_client_req < localtimestamp - interval '1 day';
	DELETE FROM rcs_tran t USING rcs_tran_log l
	 WHERE l.mt_pr = t.mt_pr AND t.date_client_req < localtimestamp - interval '1 day';
END $$;

-- ---------------------------------------------------------------------------------------------
-- File uploads (file sender for ata_hybrid_mt_file, RCS file sender for rcs_file)
-- ---------------------------------------------------------------------------------------------

CREATE OR REPLACE FUNCTION sp_em_hybrid_mt_file_not_uploaded_select() RETURNS refcursor LANGUAGE plpgsql AS $$
DECLARE
	c refcursor;
BEGIN
	OPEN c FOR
	SELECT attach_file_group_key, attach_file_seq, attach_file_path, attach_file_url,
	       attach_file_download_key
	  FROM ata_hybrid_mt_file
	 WHERE attach_file_status = 0
	 ORDER BY attach_file_group_key, attach_file_seq
	 LIMIT 100;
	RETURN c;
END $$;

-- p_result_code is the upload server's code ('1000' = stored) or the agent's error code.
CREATE OR REPLACE FUNCTION sp_em_hybrid_mt_file_rslt_update(p_group_key integer, p_file_seq integer,
	p_download_key varchar, p_result_code varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	UPDATE ata_hybrid_mt_file
	   SET attach_file_download_key = p_download_key, report_code = p_result_code,
	       attach_file_status = CASE WHEN p_result_code = '1000' AND p_download_key IS NOT NULL THEN 1 ELSE 3 END,
	       date_upload = localtimestamp
	 WHERE attach_file_group_key = p_group_key AND attach_file_seq = p_file_seq;
END $$;

-- A file counts as expired a day after its upload (the time the upload server keeps it).
CREATE OR REPLACE FUNCTION sp_em_hybrid_mt_file_expired_status_update() RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	UPDATE ata_hybrid_mt_file SET attach_file_status = 2
	 WHERE attach_file_status = 1 AND date_upload < localtimestamp - interval '1 day';
END $$;

CREATE OR REPLACE FUNCTION sp_em_rcs_file_not_uploaded_select() RETURNS refcursor LANGUAGE plpgsql AS $$
DECLARE
	c refcursor;
BEGIN
	OPEN c FOR
	SELECT attach_file_group_key, attach_file_seq, attach_file_path, attach_file_url,
	       attach_file_download_key
	  FROM rcs_file
	 WHERE attach_file_status = 0
	 ORDER BY attach_file_group_key, attach_file_seq
	 LIMIT 100;
	RETURN c;
END $$;

CREATE OR REPLACE FUNCTION sp_em_rcs_file_rslt_update(p_group_key integer, p_file_seq integer,
	p_download_key varchar, p_result_code varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	UPDATE rcs_file
	   SET attach_file_download_key = p_download_key, report_code = p_result_code,
	       attach_file_status = CASE WHEN p_result_code = '1000' AND p_download_key IS NOT NULL THEN 1 ELSE 3 END,
	       date_upload = localtimestamp
	 WHERE attach_file_group_key = p_group_key AND attach_file_seq = p_file_seq;
END $$;

CREATE OR REPLACE FUNCTION sp_em_rcs_file_expired_status_update() RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	UPDATE rcs_file SET attach_file_status = 2
	 WHERE attach_file_status = 1 AND date_upload < localtimestamp - interval '1 day';
END $$;

-- ---------------------------------------------------------------------------------------------
-- Statistics (statistics scheduler, daily): the counts of yesterday's and today's handled messages
-- (date_mt_sent) by day, service and result code replace those days' rows in ata_stat: a run
-- completes yesterday and counts today so far. The flags say
-- which services the agent runs (SMS MT, URL MT, MMS MT = KakaoTalk, hybrid and RCS, SMS MO,
-- MMS MO); there are no MO tables here.
-- ---------------------------------------------------------------------------------------------

CREATE OR REPLACE FUNCTION sp_em_stat_execute(p_sms_mt varchar, p_url_mt varchar,
	p_mms_mt varchar, p_sms_mo varchar, p_mms_mo varchar) RETURNS void LANGUAGE plpgsql AS $$
DECLARE
	v_from timestamp := current_date - 1;
	v_to timestamp := current_date + 1;
BEGIN
	DELETE FROM ata_stat WHERE stat_date >= v_from::date;
	INSERT INTO ata_stat (stat_date, service, report_code, cnt)
	SELECT s.date_mt_sent::date, s.service, s.report_code, count(*)
	  FROM (SELECT CASE WHEN service_type = '1' THEN 'URL' ELSE 'SMS' END AS service,
	               coalesce(report_code, '') AS report_code, date_mt_sent
	          FROM smt_tran
	         WHERE broadcast_yn = 'N' AND date_mt_sent >= v_from AND date_mt_sent < v_to
	           AND ((service_type = '0' AND p_sms_mt = 'Y') OR (service_type = '1' AND p_url_mt = 'Y'))
	        UNION ALL
	        SELECT CASE WHEN t.service_type = '1' THEN 'URL' ELSE 'SMS' END, coalesce(c.report_code, ''), c.date_mt_sent
	          FROM smt_client c JOIN smt_tran t ON t.mt_pr = c.mt_pr
	         WHERE c.date_mt_sent >= v_from AND c.date_mt_sent < v_to
	           AND ((t.service_type = '0' AND p_sms_mt = 'Y') OR (t.service_type = '1' AND p_url_mt = 'Y'))
	        UNION ALL
	        SELECT 'MMT', coalesce(report_code, ''), date_mt_sent FROM mmt_tran
	         WHERE p_mms_mt = 'Y' AND date_mt_sent >= v_from AND date_mt_sent < v_to
	        UNION ALL
	        SELECT 'MMT', coalesce(report_code, ''), date_mt_sent FROM mmt_tran_log
	         WHERE p_mms_mt = 'Y' AND date_mt_sent >= v_from AND date_mt_sent < v_to
	        UNION ALL
	        SELECT 'HYBRID', coalesce(report_code, ''), date_mt_sent FROM ata_hybrid_mt_tran
	         WHERE p_mms_mt = 'Y' AND broadcast_yn = 'N' AND date_mt_sent >= v_from AND date_mt_sent < v_to
	        UNION ALL
	        SELECT 'HYBRID', coalesce(report_code, ''), date_mt_sent FROM ata_hybrid_mt_tran_log
	         WHERE p_mms_mt = 'Y' AND broadcast_yn = 'N' AND date_mt_sent >= v_from AND date_mt_sent < v_to
	        UNION ALL
	        SELECT 'HYBRID', coalesce(report_code, ''), date_mt_sent FROM ata_hybrid_mt_broadcast
	         WHERE p_mms_mt = 'Y' AND date_mt_sent >= v_from AND date_mt_sent < v_to
	        UNION ALL
	        SELECT 'HYBRID', coalesce(report_code, ''), date_mt_sent FROM ata_hybrid_mt_broadcast_log
	         WHERE p_mms_mt = 'Y' AND date_mt_sent >= v_from AND date_mt_sent < v_to
	        UNION ALL
	        SELECT 'RCS', coalesce(report_code, ''), date_mt_sent FROM rcs_tran
	         WHERE p_mms_mt = 'Y' AND date_mt_sent >= v_from AND date_mt_sent < v_to
	        UNION ALL
	        SELECT 'RCS', coalesce(report_code, ''), date_mt_sent FROM rcs_tran_log
	         WHERE p_mms_mt = 'Y' AND date_mt_sent >= v_from AND date_mt_sent < v_to) s
	 GROUP BY s.date_mt_sent::date, s.service, s.report_code;
END $$;

DO $$
BEGIN
	PERFORM sp_em_smt_create();
	PERFORM sp_em_mmt_create();
	PERFORM sp_em_rcs_create();
	PERFORM sp_em_rcs_file_create();
	PERFORM sp_em_stat_create();
END $$;
