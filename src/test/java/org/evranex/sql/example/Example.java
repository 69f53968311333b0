/*
 * Starts a Spring context from Config, the @DataBase ExampleDAO, and PrimaryDAO. ExampleDAO binds
 * to the dataSource and transactionManager beans by name. main uses PrimaryDAO to recreate
 * t8_example, insert three rows with built inserts, and read them back with one positional
 * parameter.
 */
package org.evranex.sql.example;

import javax.sql.DataSource;

import org.evranex.sql.TestDB;
import org.evranex.sql.dao.DAO;
import org.evranex.sql.dao.MySqlDAO;
import org.evranex.sql.dao.annotations.DataBase;
import org.evranex.sql.dao.shell.PrimaryDAO;
import org.evranex.sql.data.Rcd;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * README example: an @DataBase MySqlDAO and PrimaryDAO in a Spring context write and read a few
 * rows on MariaDB (DB_URL, DB_USER, DB_PASSWORD, see TestDB).
 */
public class Example {

	@Configuration
	public static class Config {
		@Bean
		public DataSource dataSource() {
			return new DriverManagerDataSource(TestDB.URL, TestDB.USER, TestDB.PASSWORD);
		}

		@Bean
		public DataSourceTransactionManager transactionManager() {
			// Inside a @Configuration class this call to dataSource() returns the same bean, so
			// the manager and the DAO work on one data source.
			return new DataSourceTransactionManager(dataSource());
		}
	}

	@DataBase(dataSourceBean = "dataSource", transactionManagerBean = "transactionManager")
	public static class ExampleDAO extends MySqlDAO {
	}

	public static void main(String[] args) {
		// Try-with-resources closes the context, and with it the beans, when main ends or throws.
		try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(Config.class, ExampleDAO.class, PrimaryDAO.class)) {
			DAO dao = ctx.getBean(PrimaryDAO.class);
			dao.execute("drop table if exists t8_example");
			dao.execute("create table t8_example (id int primary key, name varchar(40))");
			String[] names = { "apple", "pear", "plum" };
			for (int i = 0; i < names.length; i++) {
				// Ids start at 1 via i + 1, so apple, pear and plum get 1, 2 and 3.
				dao.execute(dao.insert("t8_example").set("id", i + 1).set("name", names[i]));
				System.out.println("wrote: " + (i + 1) + " " + names[i]);
			}
			// id > 0 matches all three rows, and order by id makes the read order match the write
			// order.
			for (Rcd r : dao.query("select id, name from t8_example where id > ? order by id", 0)) {
				System.out.println("read:  " + r.getValue("id") + " " + r.getValue("name"));
			}
		}
	}
}
