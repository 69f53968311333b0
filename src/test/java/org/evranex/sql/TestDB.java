/*
 * Gives the tests one connection setting, read from environment variables with fixed defaults. It
 * also supplies helpers that build a DriverManagerDataSource, put a MySqlDAO on it, and run raw
 * statements through JdbcTemplate.
 */
package org.evranex.sql;

import javax.sql.DataSource;

import org.evranex.sql.dao.MySqlDAO;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Test setting: the MariaDB server of this machine (DB_URL, DB_USER, DB_PASSWORD), and a MySqlDAO on it.
 */
public class TestDB {

	public static final String URL = env("DB_URL", "jdbc:mariadb://localhost:3306/evranex_test");
	public static final String USER = env("DB_USER", "evranex");
	public static final String PASSWORD = env("DB_PASSWORD", "evranex");

	private static String env(String name, String def) {
		String v = System.getenv(name);
		// An empty variable counts as unset, so a blank DB_URL still gives the default.
		return v == null || v.isEmpty() ? def : v;
	}

	public static DataSource dataSource() {
		// DriverManagerDataSource opens a new physical connection on each request and keeps no
		// pool.
		return new DriverManagerDataSource(URL, USER, PASSWORD);
	}

	/**
	 * A MySqlDAO on the test database.
	 */
	public static MySqlDAO dao() {
		MySqlDAO dao = new MySqlDAO();
		dao.setDataSource(dataSource());
		return dao;
	}

	/**
	 * Runs DDL or set-up statements directly, outside the DAO under test.
	 */
	public static void run(DataSource ds, String... sqls) {
		// Each statement runs on its own through execute; if one fails, the ones after it are not
		// run.
		JdbcTemplate t = new JdbcTemplate(ds);
		for (String sql : sqls) {
			t.execute(sql);
		}
	}
}
