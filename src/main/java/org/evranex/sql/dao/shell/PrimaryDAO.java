/*
 * Spring component that holds the DAO from DAO.getPrimaryDAO() and records itself statically, so
 * trigger() can later swap in a newly fetched primary DAO.
 */
package org.evranex.sql.dao.shell;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;
import org.evranex.sql.dao.DAO;

/**
 * 主DAO的组件，调用转发给 {@link DAO#getPrimaryDAO()} 返回的DAO。
 */
@Component
public class PrimaryDAO extends DAOShell {
	public static final String BEAN_NAME="TITY_PRIMARY_DAO";
	private static PrimaryDAO instance = null;

	/**
	 * 重新获取主DAO，赋给当前实例。
	 */
	public static void trigger() {
		// Before init() has run there is no instance, so the call does nothing.
		if (instance != null)
			instance.dao = DAO.getPrimaryDAO();
	}

	@PostConstruct
	private void init() {
		instance = this;
		try {
			dao = DAO.getPrimaryDAO();
		} catch (Exception e) {
			// On failure dao is left unchanged until a later trigger() call succeeds.
			;
		}
	}

	/**
	 * 当前的实例。
	 */
	public static PrimaryDAO instance() {
		return instance;
	}
	
}
