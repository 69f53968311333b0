/*
 * Loads named SQL texts from classpath .sql files into a static map and returns them by id and
 * database type. setTQLScans resolves every matching resource of each package it has not seen
 * before and passes each file's text to parse. parse splits the text at "#" lines and calls put
 * once for each statement, and key normalizes the database suffix of an id. Both collections are
 * concurrent maps and the scan is synchronized, so getSQL can read while a scan is running.
 */
package org.evranex.sql.sql.loader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

import org.evranex.sql.dao.DAO;
import org.evranex.sql.meta.DBType;

/**
 * The global registry of SQL statements read from the *.sql files of the scanned packages (in
 * directories and jars on the classpath), UTF-8. File format:
 * 
 * <pre>
 * -- lines starting with "--" are comments
 * #user_list
 * select * from sys_user
 * where deleted = ?
 * #user_list:ORACLE
 * select * from sys_user where deleted = ? and rownum &lt; 1000
 * </pre>
 * 
 * A line starting with "#" starts a statement and names it; ":" plus a DBType name (ORACLE, MYSQL,
 * SQLSVR, SQLLIT, DB2) after the id makes it the variant for that database. The statement is the
 * text up to the next "#" line, trimmed, without a trailing ";". Text before the first id is
 * ignored. A later statement with the same id replaces an earlier one.
 */
public class SQLoader {

	/**
	 * Keyed by the id with its "#", plus ":" and the DBType name for a variant.
	 */
	private static final Map<String, String> SQLS = new ConcurrentHashMap<>();

	/**
	 * Holds each package string as given, before trimming, so a later call with the same string
	 * reads nothing.
	 */
	private static final Set<String> SCANNED = ConcurrentHashMap.newKeySet();

	/**
	 * Reads the *.sql files of each package not scanned before. The registry is global, so the DAO
	 * is not used.
	 */
	public static synchronized void setTQLScans(DAO dao, String[] packages) {
		if (packages == null) return;
		PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(Thread.currentThread().getContextClassLoader());
		for (String pkg : packages) {
			// The package is recorded before its files are read, so a package whose read fails is
			// not tried again on a later call.
			if (!SCANNED.add(pkg)) continue;
			String path = pkg.trim().replace('.', '/');
			try {
				for (Resource resource : resolver.getResources("classpath*:" + path + "/**/*.sql")) {
					try (InputStream in = resource.getInputStream()) {
						// Each file is parsed on its own, so a statement never runs across two
						// files. Files load in resolver order, and that order decides which
						// duplicate id wins.
						parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
					}
				}
			} catch (IOException e) {
				// A read failure stops the scan and names the package. Packages earlier in the
				// array stay loaded.
				throw new RuntimeException("SQL文件读取失败 : " + pkg, e);
			}
		}
	}

	private static void parse(String text) {
		// Drops a UTF-8 byte order mark, which would otherwise keep the first line from starting
		// with "#".
		if (text.startsWith("\uFEFF")) text = text.substring(1);
		String id = null;
		StringBuilder sql = new StringBuilder();
		// Splits on LF or CRLF, so a CR before a newline never reaches a line.
		for (String line : text.split("\r?\n")) {
			String t = line.trim();
			if (t.startsWith("#")) {
				// Closes the previous statement before the new id takes over. On the first id the
				// previous id is null and put stores nothing.
				put(id, sql.toString());
				id = key(t);
				sql.setLength(0);
			} else if (id != null && !t.startsWith("--")) {
				sql.append(line).append("\n");
			}
		}
		// Stores the last statement of the file, which has no following "#" line to close it.
		put(id, sql.toString());
	}

	/**
	 * "#id:mysql" gives "#id:MYSQL"; a suffix that is not a DBType name stays part of the id.
	 */
	private static String key(String idLine) {
		// lastIndexOf takes the last colon, so "#a:b:oracle" yields "#a:b:ORACLE".
		int i = idLine.lastIndexOf(':');
		if (i > 0) {
			String type = idLine.substring(i + 1).trim().toUpperCase();
			for (DBType dbType : DBType.values()) {
				// Spaces around the colon are removed, so "#list : mysql" becomes "#list:MYSQL",
				// the same key getSQL builds.
				if (dbType.name().equals(type)) return idLine.substring(0, i).trim() + ":" + type;
			}
		}
		return idLine;
	}

	private static void put(String id, String sql) {
		if (id == null) return;
		sql = sql.trim();
		// Only one trailing ";" is removed: "select 1;;" is stored as "select 1;".
		if (sql.endsWith(";")) sql = sql.substring(0, sql.length() - 1).trim();
		// An empty body is still stored as "" and replaces any earlier text under the same id.
		SQLS.put(id, sql);
	}

	/**
	 * The statement stored under id (with its leading "#"): the variant for dbType when there is
	 * one, else the plain one; null for an unknown id.
	 */
	public static String getSQL(String id, DBType dbType) {
		// A null dbType goes straight to the plain id. With MYSQL, "#user_list" first tries
		// "#user_list:MYSQL" and falls back to "#user_list".
		String sql = dbType == null ? null : SQLS.get(id + ":" + dbType.name());
		return sql != null ? sql : SQLS.get(id);
	}
}
