/*
 * Generates ids in three independent ways: random UUIDs; SUIDs built from time, a wrapping counter
 * and a per-JVM node; and snowflake longs built from time and a per-millisecond sequence. getSUID
 * and getSnowflakeId share static state and are synchronized on the class, so concurrent callers
 * never read the same counter or sequence value.
 */
package org.evranex.sql.dao.sequence;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * ID 生成器：UUID（32位，无横线）、SUID（较短的唯一串）和雪花算法 ID。与 DAO 无关，可直接调用。
 */
public class IDGenerator {

	/**
	 * 雪花算法的起始时间 2020-01-01 00:00:00 UTC
	 */
	private static final long SNOWFLAKE_EPOCH = 1577836800000L;
	private static final long SNOWFLAKE_WORKER_ID = 0L;
	private static final long SNOWFLAKE_SEQUENCE_MASK = 4095L;
	private static long lastTimestamp = -1L;
	/**
	 * Shared by getSnowflakeId: the last millisecond used and the sequence within it.
	 */
	private static long sequence = 0L;

	/**
	 * SUID: 4 base-36 chars chosen once per JVM, so two processes rarely collide.
	 */
	private static final String SUID_NODE = pad36(new SecureRandom().nextInt(36 * 36 * 36 * 36), 4);
	private static final int SUID_COUNTER_MAX = 36 * 36 * 36 * 36;
	private static int suidCounter = 0;

	/**
	 * 32位小写十六进制的 UUID，不含横线
	 */
	public static String getUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * 16 chars in base 36: the time in ms (8), a counter (4) and the JVM node (4).
	 */
	public static synchronized String getSUID() {
		int counter = suidCounter;
		// The counter wraps to 0 after 36^4 - 1 = 1679615, so it always fits in 4 base-36
		// characters.
		suidCounter = (suidCounter + 1) % SUID_COUNTER_MAX;
		// pad36 only pads and never cuts, so each part is at least as long as given.
		return pad36(System.currentTimeMillis(), 8) + pad36(counter, 4) + SUID_NODE;
	}

	/**
	 * 64-bit time-ordered id: 41 bits of ms since 2020-01-01, 10 bits of worker id (0) and a 12-bit
	 * sequence within the ms. When the sequence is used up it waits for the next ms.
	 */
	public static synchronized long getSnowflakeId() {
		// a clock that went back keeps counting on the last timestamp
		long ts = Math.max(System.currentTimeMillis(), lastTimestamp);
		if (ts == lastTimestamp) {
			sequence = (sequence + 1) & SNOWFLAKE_SEQUENCE_MASK;
			// A sequence of 4095 plus 1, masked, gives 0: 4096 ids have used up this millisecond,
			// so the id moves to the next one and keeps sequence 0.
			if (sequence == 0) {
				ts = waitAfter(lastTimestamp);
			}
		} else {
			sequence = 0L;
		}
		lastTimestamp = ts;
		// The time is shifted by 22 bits: 10 worker bits plus 12 sequence bits. For example, 1 ms
		// after the epoch with sequence 5 gives (1 << 22) | 5 = 4194309.
		return ((ts - SNOWFLAKE_EPOCH) << 22) | (SNOWFLAKE_WORKER_ID << 12) | sequence;
	}

	private static long waitAfter(long ms) {
		long ts = System.currentTimeMillis();
		while (ts <= ms) {
			// Yields the thread while polling the clock until it passes ms.
			Thread.yield();
			ts = System.currentTimeMillis();
		}
		return ts;
	}

	private static String pad36(long value, int len) {
		// For example, pad36(35, 4) gives "000z".
		StringBuilder s = new StringBuilder(Long.toString(value, 36));
		while (s.length() < len) {
			s.insert(0, '0');
		}
		return s.toString();
	}
}
