package org.evranex.sql.entity.builder.naming;

import org.evranex.sql.meta.DBTypeCategery;

/**
 * Entity 的名字转换器
 *
 */
public interface INameConvertor {

	/**
	 * Returns the short package. It is appended to the entity base package and also used as the
	 * output subdirectory, so both must stay in step.
	 */
	public String getPackageName(String tableName);
	
	/**
	 * 将非法字符转换为合法的类型命名风格
	 * 
	 * @param name
	 * @return
	 */
	public String toClassNameStyle(String name);

	/**
	 * 获取数据库表对应的实体对象类名
	 * 
	 * @param tableName
	 * @return
	 */
	public String getClassName(String tableName);

	/**
	 * 获取列对应的属性名
	 * 
	 * @param columnName
	 * @return
	 */
	public String getPropertyName(String columnName);

	/**
	 * 获取列对应的Setter方法名
	 * 
	 * @param columnName
	 * @param type
	 * @return
	 */
	public String getSetMethodName(String columnName, DBTypeCategery type);

	/**
	 * 获取列对应的Getter方法名
	 * 
	 * @param columnName
	 * @param type
	 * @return
	 */
	public String getGetMethodName(String columnName, DBTypeCategery type);

	/**
	 * 获取指定类型的Rcd 中取值的方法名
	 * 
	 * @param type
	 * @return
	 */
	public String getRcdGetMethodName(DBTypeCategery type);
	
	/**
	 * 获取连接id
	 * @param tableName
	 * @param fieldsA
	 * @param fieldsB
	 * @param relationFields
	 * @return
	 */
	public String getJoinId(String tableName,String[] fieldsA,String[] fieldsB,String[] relationFields);
}
