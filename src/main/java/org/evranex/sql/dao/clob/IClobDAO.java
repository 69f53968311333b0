package org.evranex.sql.dao.clob;

/**
 * 大数据(CLOB)处理接口。
 */
public interface IClobDAO {

}
