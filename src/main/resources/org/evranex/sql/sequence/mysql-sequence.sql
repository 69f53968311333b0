-- Statement separator: a line containing only "//" (no DELIMITER command; split the file on such lines and run each part as one statement).
-- MariaDB schema for DAO sequences: table SYS_SEQUENCE and procedure NEXT_VAL(IN id, IN num, OUT sval).
-- TYPE is a SequenceType name: NUMBER (plain number), PAD (zero-padded to LENGTH digits, never cut).
-- NEXT_VAL advances VALUE by num under a row lock and returns the num new values comma-separated, e.g. "5,6,7,8".
-- An unknown id raises SQLSTATE 45000; num <= 0 returns an empty string.
CREATE TABLE IF NOT EXISTS SYS_SEQUENCE (
	ID varchar(64) NOT NULL PRIMARY KEY,
	TYPE varchar(32),
	VALUE bigint NOT NULL DEFAULT 0,
	LENGTH int
)
//
DROP PROCEDURE IF EXISTS NEXT_VAL
//
CREATE PROCEDURE NEXT_VAL(IN id varchar(64), IN num int, OUT sval varchar(4000))
BEGIN
	DECLARE v_value bigint DEFAULT NULL;
	DECLARE v_type varchar(32);
	DECLARE v_len int;
	DECLARE v_s varchar(64);
	DECLARE v_i int DEFAULT 0;
	DECLARE v_own_tx int DEFAULT 0;
	DECLARE EXIT HANDLER FOR SQLEXCEPTION
	BEGIN
		IF v_own_tx = 1 THEN
			ROLLBACK;
		END IF;
		RESIGNAL;
	END;
	-- The row lock must last until VALUE is written, so a transaction is opened here unless the
	-- caller is already in one (then the caller's commit releases the lock).
	IF @@in_transaction = 0 THEN
		SET v_own_tx = 1;
		START TRANSACTION;
	END IF;
	-- Columns are qualified: an unqualified ID would mean the parameter id.
	SELECT s.VALUE, s.TYPE, s.LENGTH INTO v_value, v_type, v_len FROM SYS_SEQUENCE s WHERE s.ID = id FOR UPDATE;
	IF v_value IS NULL THEN
		SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'NEXT_VAL: sequence not found';
	END IF;
	UPDATE SYS_SEQUENCE s SET s.VALUE = s.VALUE + num WHERE s.ID = id AND num > 0;
	SET sval = '';
	WHILE v_i < num DO
		SET v_i = v_i + 1;
		SET v_s = CAST(v_value + v_i AS CHAR);
		IF v_type = 'PAD' AND v_len IS NOT NULL AND CHAR_LENGTH(v_s) < v_len THEN
			SET v_s = LPAD(v_s, v_len, '0');
		END IF;
		SET sval = CONCAT(sval, IF(v_i > 1, ',', ''), v_s);
	END WHILE;
	IF v_own_tx = 1 THEN
		COMMIT;
	END IF;
END
//
