/*
 * Declares the database access contract that concrete DAOs implement, and keeps a static registry
 * of every DAO that registers itself. regist adds a DAO to a list and to a map keyed by its
 * connection identity, rejects more than one @Primary class, then calls PrimaryDAO.trigger.
 * getPrimaryDAO prefers the Spring bean from CONTEXT and otherwise falls back to the first
 * registered DAO, while getInstance finds one by identity. Most members are abstract operations
 * for SQL, sequences, transactions, records, entities and POJOs. The concrete helpers delegate to
 * them, and getPOJODataFields caches which POJO fields match a table's columns.
 */
package org.evranex.sql.dao;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.evranex.commons.bean.BeanNameUtil;
import org.evranex.commons.lang.ArrayUtil;
import org.evranex.commons.lang.StringUtil;
import org.evranex.sql.dao.clob.IClobDAO;
import org.evranex.sql.dao.procedure.StoredProcedure;
import org.evranex.sql.dao.sequence.SequenceType;
import org.evranex.sql.dao.shell.PrimaryDAO;
import org.evranex.sql.dao.treaty.DBTreaty;
import org.evranex.sql.data.DataSet;
import org.evranex.sql.data.Rcd;
import org.evranex.sql.data.RcdSet;
import org.evranex.sql.data.SaveMode;
import org.evranex.sql.dialect.SQLDialect;
import org.evranex.sql.entity.Entity;
import org.evranex.sql.entity.EntitySet;
import org.evranex.sql.exception.DBMetaException;
import org.evranex.sql.filter.SQLFilter;
import org.evranex.sql.meta.DBColumnMeta;
import org.evranex.sql.meta.DBTableMeta;
import org.evranex.sql.meta.DBType;
import org.evranex.sql.sql.builder.CE;
import org.evranex.sql.sql.builder.Delete;
import org.evranex.sql.sql.builder.Insert;
import org.evranex.sql.sql.builder.SE;
import org.evranex.sql.sql.builder.SQL;
import org.evranex.sql.sql.builder.SQLTpl;
import org.evranex.sql.sql.builder.Select;
import org.evranex.sql.sql.builder.Update;

public abstract class DAO {
	
	/**
	 * Registration order matters: getPrimaryDAO falls back to the element at index 0, so the first
	 * DAO to register is used when no Spring bean is found.
	 */
	private static ArrayList<DAO> INSTANCES = new ArrayList<>();
	
	/**
	 * Keyed by getDBConnectionIdentity as read at registration; a later DAO with the same identity
	 * replaces the earlier one here while both stay in INSTANCES.
	 */
	private static HashMap<String, DAO> INSTANCE_MAP = new HashMap<>();
	
	protected static void regist(DAO dao) {
		// contains compares with equals, so registering an already listed DAO again changes
		// nothing and skips the primary check and the trigger.
		if(!INSTANCES.contains(dao)) {
			INSTANCES.add(dao);
			INSTANCE_MAP.put(dao.getDBConnectionIdentity(), dao);
			// The check scans all registered DAOs after the new one has been added, so it throws
			// as soon as a second @Primary DAO arrives.
			checkPrimary();
			// Reached only when the check did not throw.
			PrimaryDAO.trigger();
		}
	}
	
	private static void checkPrimary() {
		int primaryCount = 0;
		Primary p = null;
		ArrayList<String> primaryDAONames = new ArrayList<>();
		for(DAO dao : INSTANCES) {
			p = dao.getClass().getAnnotation(Primary.class);
			if(p != null) {
				primaryCount++;
				primaryDAONames.add(dao.getClass().getName());
			}
		}
		if(primaryCount > 1) {
			throw new RuntimeException("不允许多个DAO注解为 @Primary : " + ArrayUtil.join(primaryDAONames.toArray()));
		}
		
	}
	
	/**
	 * Per-instance flag, false until setDisplaySQL is called; the accessors here only store and
	 * return it.
	 */
	private boolean isDisplaySQL = false;

	public boolean isDisplaySQL() {
		return isDisplaySQL;
	}

	public void setDisplaySQL(boolean isDisplaySQL) {
		this.isDisplaySQL = isDisplaySQL;
	}
	
	/**
	 * Shared by all DAOs; while it is null, getPrimaryDAO skips the Spring lookup and relies on
	 * registration order alone.
	 */
	protected static ApplicationContext CONTEXT = null;
	
	/**
	 * Looks up the Spring context first and swallows any BeansException, such as when there is no
	 * DAO bean or several without a primary, and the IllegalStateException of a closed context.
	 * Without a context or a bean, the first registered DAO is returned. When none has registered,
	 * the result is null.
	 */
	public static DAO getPrimaryDAO() {
		DAO dao = null;
		if(CONTEXT != null) {
			try {
				dao = CONTEXT.getBean(DAO.class);
			}catch(BeansException | IllegalStateException be) {}
		}
		// A bean found in the context is returned without consulting INSTANCES at all.
		if(dao != null) return dao;
		
		if(INSTANCES.size() == 0) return null;
		if(INSTANCES.size() > 0) {
			dao = INSTANCES.get(0);
		}
		return dao;
	}
	
	/**
	 * Finds the DAO under the identity it reported when it registered; input that
	 * StringUtil.isBlank accepts returns null before the map is touched, and an unknown identity
	 * also yields null.
	 */
	public static DAO getInstance(String identity) {
		if(StringUtil.isBlank(identity))
			return null;
		return INSTANCE_MAP.get(identity);
	}
	
	public abstract DataSource getDataSource();

	public abstract void setDataSource(DataSource dataSource);

	public abstract DataSource getSequenceDataSource();

	public abstract void setSequenceDataSource(DataSource sequenceDataSource);
	
	public abstract void addSQLFilter(SQLFilter filter);

	/**
	 * Used as the registry key in regist and as the prefix of the POJO field cache key; if it
	 * changed after registration, getInstance would not find the DAO under the new value.
	 */
	public abstract String getDBConnectionIdentity();

	public abstract String getUserName();

	public abstract String getURL();

	public abstract void setDBTreaty(DBTreaty dbTreaty);

	public abstract DBTreaty getDBTreaty();
	
	/**
	 * 获得该数据库获建表时的逻辑“否”值
	 * @return 获得该数据库获建表时的逻辑“否”值
	 */
	public Object FALSE() {
		// Requires a DBTreaty to be set: when getDBTreaty returns null, this call throws
		// NullPointerException.
		return getDBTreaty().getFalseValue();
	}

	/**
	 * 获得该数据库获建表时的逻辑“是”值
	 * @return 获得该数据库获建表时的逻辑“是”值
	 */
	public Object TRUE() {
		// Same precondition as FALSE: a DBTreaty must be set first.
		return getDBTreaty().getTrueValue();
	}
	
	/**
	 * query数据查询条数上限
	 * @return query数据查询条数上限
	 */
	public abstract int getQueryLimit();
	
	/**
	 * 设置query数据查询条数上限
	 * @param queryLimit query数据查询条数上限
	 */
	public abstract void setQueryLimit(int queryLimit);

	public abstract DBTableMeta getTableMeta(String table);

	public abstract void refreshMeta();

	public abstract DBColumnMeta getTableColumnMeta(String table, String column);

	public abstract String[] getTableNames();

	public abstract DBType getDBType();

	public abstract boolean dbEquals(DAO dao);
	
	public abstract boolean isTableExists(String table);
	
	public abstract String getSchema();

	// 唯一标识生成方法组
	public abstract String getUUID();

	public abstract String getSUID();

	// SQL模板取用方法组
	public abstract String getSQL(String sqlPath);

	/**
	 * Unlike the one-argument form, which returns a String, this overload and the map overload
	 * return an SQL object, taking parameters positionally here and by name in the next one.
	 */
	public abstract SQL getSQL(String sqlPath, Object... params);

	public abstract SQL getSQL(String sqlPath, Map<String, Object> params);

	public abstract SQLTpl getSQLTpl(String sqlPath, Map<String, Object> context, Object... params);

	public abstract SQLTpl getSQLTpl(String sqlPath, Map<String, Object> context);

	public abstract SQLTpl getSQLTpl(String sqlPath, Object... params);

	public abstract long getSnowflakeId();
	
	/**
	 * The sequence methods are keyed by sequence name; getNextSequenceValue returns a String,
	 * while getNextSequenceNumberValue returns a Long.
	 */
	public abstract boolean createSequence(String name, SequenceType type, int len);
	
	public abstract boolean isSequenceExists(String name);

	/**
	 * @return 返回存储 Sequence 的单表名称
	 */
	public abstract String getSequenceTable();

	/**
	 * @param sequenceTable 设置存储 Sequence 的单表名称
	 */
	public abstract void setSequenceTable(String sequenceTable);

	/**
	 * @return 返回调用的存储过程名
	 */
	public abstract String getSequenceProcedure();

	/**
	 * @param sequenceProcedure 设置调用的存储过程名
	 */
	public abstract void setSequenceProcedure(String sequenceProcedure);

	/**
	 * 获得序列下一个值(可以是字符串也可以是数字)
	 * @param name 序列名
	 */
	public abstract String getNextSequenceValue(String name);

	/**
	 * 设置取值序列的 单次获取值的个数
	 */
	public abstract void setSequenceFetchSize(String name, int fetchSize);

	/**
	 * @return 返回取值序列的 单次获取值的个数
	 */
	public abstract int getSequenceFetchSize(String name);
	
	/**
	 * 获得序列下一个整形数值
	 * @param name 序列名
	 */
	public abstract Long getNextSequenceNumberValue(String name);

	public abstract StoredProcedure getStoredProcedure(String name);

	public abstract StoredProcedure getStoredFunction(String name);

	/**
	 * The execute overloads accept a prepared SQL object, a string with named parameters in a map,
	 * or a string with positional parameters, and all return an Integer.
	 */
	public abstract Integer execute(SQL sql);

	public abstract Integer execute(String sql, Map<String, Object> sqlparams);

	public abstract Integer execute(String sql, Object... params);

	public abstract Integer multiExecute(String... sqls);

	public abstract Integer multiExecute(SQL... sqls);

	public abstract Integer multiExecute(List<Object> sqls);

	public abstract TransactionStatus getCurrentAutoTransactionStatus();

	public abstract TransactionStatus getCurrentManualTransactionStatus();

	public abstract DataSourceTransactionManager getTransactionManager();

	public abstract void setTransactionManager(DataSourceTransactionManager manager);

	public abstract void beginTransaction();

	public abstract void beginTransaction(int propagationBehavior);

	public abstract void rollback();

	public abstract void commit();

	public abstract int[] batchExecute(String... sqls);

	public abstract int[] batchExecute(List<SQL> sqls);

	public abstract int[] batchExecute(String sql, List<Object[]> sqlparams);

	public abstract int[] batchExecute(SQL... sqls);

	/**
	 * In every page overload of this class, including queryEntitySetPage, pageSize comes before
	 * pageNumber, so the two int arguments are easy to swap without a compile error.
	 */
	public abstract RcdSet query(SQL sql);

	public abstract RcdSet query(String sql, Object... params);

	public abstract RcdSet query(String sql, Map sqlparams);

	public abstract RcdSet queryPage(String sql, int pageSize, int pageNumber, Map sqlparams);

	public abstract RcdSet queryPage(SQL sql, int pageSize, int pageNumber);

	public abstract RcdSet queryPage(String sql, int pageSize, int pageNumber, Object... sqlparams);

	public abstract SQLDialect getSQLDialect();

	public abstract DataSet queryDataSet(SQL sql, boolean lowerCase);

	public abstract DataSet queryDataSet(String sql, boolean lowerCase, Object... sqlparams);

	public abstract DataSet queryDataSet(String sql, boolean lowerCase, Map sqlparams);

	public abstract DataSet queryDataSetPage(String sql, int pageSize, int pageNumber, boolean lowerCase, Map sqlparams);

	public abstract DataSet queryDataSetPage(SQL sql, int pageSize, int pageNumber, boolean lowerCase);

	public abstract DataSet queryDataSetPage(String sql, int pageSize, int pageNumber, boolean lowerCase, Object... sqlparams);

	public abstract <T extends Entity> T queryEntity(T sample);

	public abstract <T extends Entity> T loadEntity(T sample);

	public abstract <T extends Entity> T loadEntity(Class<T> type, Object... id);

	public abstract <T extends EntitySet> T queryEntitySet(Entity sample);

	public abstract <T extends EntitySet> T queryEntitySetPage(Entity sample, int pageSize, int pageNumber);

	public abstract int deleteEntitys(Entity sample);

	public abstract int deletePOJOs(Object sample, String table);

	/**
	 * queryRecord, queryObject and the typed helpers below each take an SQL object, a string with
	 * positional parameters, or a string with a named map; queryTime has no map form.
	 */
	public abstract Rcd queryRecord(SQL sql);

	public abstract Rcd queryRecord(String sql, Object... params);

	public abstract Rcd queryRecord(String sql, Map<String, Object> sqlparams);

	public abstract Object queryObject(SQL sql);

	public abstract Object queryObject(String sql, Object... params);

	public abstract Object queryObject(String sql, Map<String, Object> sqlparams);

	public abstract Integer queryInteger(SQL sql);

	public abstract Integer queryInteger(String sql, Object... params);

	public abstract Integer queryInteger(String sql, Map<String, Object> sqlparams);

	public abstract Double queryDouble(SQL sql);

	public abstract Double queryDouble(String sql, Object... params);

	public abstract Double queryDouble(String sql, Map<String, Object> sqlparams);

	public abstract Timestamp queryTimestamp(SQL sql);

	public abstract Timestamp queryTimestamp(String sql, Object... params);

	public abstract Timestamp queryTimestamp(String sql, Map<String, Object> sqlparams);

	public abstract Time queryTime(SQL sql);

	public abstract Time queryTime(String sql, Object... params);

	public abstract Long queryLong(SQL sql);

	public abstract Long queryLong(String sql, Object... params);

	public abstract Long queryLong(String sql, Map<String, Object> sqlparams);

	public abstract BigDecimal queryBigDecimal(SQL sql);

	public abstract BigDecimal queryBigDecimal(String sql, Object... params);

	public abstract BigDecimal queryBigDecimal(String sql, Map<String, Object> sqlparams);

	public abstract Date queryDate(SQL sql);

	public abstract Date queryDate(String sql, Object... params);

	public abstract Date queryDate(String sql, Map<String, Object> sqlparams);

	public abstract String queryString(SQL sql);

	public abstract String queryString(String sql, Object... params);

	public abstract String queryString(String sql, Map<String, Object> sqlparams);

	public abstract Boolean queryBoolean(SQL sql);

	public abstract Boolean queryBoolean(String sql, Object... params);

	public abstract Boolean queryBoolean(String sql, Map<String, Object> sqlparams);

	public abstract SE se(String sql, HashMap<String, Object> context);

	public abstract SE se(String sql, Object... params);

	public abstract Select select();

	public abstract Insert insert(String table);

	public abstract long insertAndReturnKey(SQL sql);

	public abstract long insertAndReturnKey(String sql, Map<String, Object> context);

	public abstract long insertAndReturnKey(String sql, Object... params);

	public abstract Update update(String table);

	public abstract Update update(String table, String ce, Object... params);

	public abstract Update update(String table, CE condition);

	public abstract Delete delete(String table);

	public abstract Delete delete(String table, String ce, Object... params);

	public abstract Delete delete(String table, CE condition);

	public abstract String joinSQLs(String[] sqls);

	public abstract String joinSQLs(List<String> sqls);

	public abstract Date getDateTime();

	public abstract IClobDAO getClobDAO();

	/**
	 * Methods that take one entity return a boolean, while the multi-entity insert, update, save
	 * and delete-by-key forms return an int array.
	 */
	public abstract boolean insertEntity(Entity entity);

	public abstract int[] insertEntitys(Entity... entities);

	public abstract int[] insertEntitys(List<? extends Entity> entities);

	public abstract int[] insertEntitys(EntitySet entitySet);

	/**
	 * 新增数据记录。
	 * 
	 * @param record
	 *            数据记录
	 * @param table
	 *            表名
	 * @return 是否插入成功
	 */
	public abstract boolean insertRecord(Rcd record, String table);

	/**
	 * 新增数据记录。
	 * 
	 * @param record
	 *            数据记录
	 * @return 是否插入成功
	 */
	public abstract boolean insertRecord(Rcd record);

	/**
	 * 新增数据记录。
	 * 
	 * @param record            数据记录
	 * @param table             表名
	 * @return 是否插入成功
	 */
	public abstract boolean insertRecord(Rcd record, String table, boolean ignorNulls);

	/**
	 * 删除数据记录。
	 * 
	 * @param record 数据记录
	 * @param table  表名
	 * @return 是否删除成功
	 */
	public abstract boolean deleteRecord(Rcd record, String table);

	/**
	 * 删除数据记录。
	 * 
	 * @param record 数据记录
	 * @return 是否删除成功
	 */
	public abstract boolean deleteRecord(Rcd record);

	/**
	 * 修改/保存数据记录。修改时可能会插入、也可能会执行Update逻辑
	 * 
	 * @param record              数据记录
	 * @param saveMode 保存模式
	 * @return 是否保存成功
	 */
	public abstract boolean saveRecord(Rcd record, SaveMode saveMode);

	/**
	 * 修改/保存数据记录。修改时可能会插入、也可能会执行Update逻辑
	 * 
	 * @param record              数据记录
	 * @param table 表名
	 * @param saveMode 保存模式
	 * @return 是否保存成功
	 */
	public abstract boolean saveRecord(Rcd record, String table, SaveMode saveMode);

	/**
	 * 根据传入的数据记录，更新指定表中对应的数据库记录数据
	 * 
	 * @param record              数据记录
	 * @param table 表名
	 * @param saveMode 更新模式
	 * @return 是否更新成功
	 */
	public abstract boolean updateRecord(Rcd record, String table, SaveMode saveMode);

	/**
	 * 根据传入的数据记录，更新对应的数据库记录
	 * 
	 * @param record              数据记录
	 * @param saveMode 更新模式
	 * @return 是否更新成功
	 */
	public abstract boolean updateRecord(Rcd record, SaveMode saveMode);

	/**
	 * The varargs forms put saveMode first, while the List and EntitySet forms put it last;
	 * saveEntitys follows the same order.
	 */
	public abstract int[] updateEntitys(SaveMode saveMode, Entity... entity);

	public abstract int[] updateEntitys(List<? extends Entity> entitys, SaveMode saveMode);

	public abstract int[] updateEntitys(EntitySet entitys, SaveMode saveMode);

	public abstract int[] saveEntitys(SaveMode saveMode, Entity... entity);

	public abstract int[] saveEntitys(List<? extends Entity> entitys, SaveMode saveMode);

	public abstract int[] saveEntitys(EntitySet entitys, SaveMode saveMode);

	public abstract boolean insertPOJO(Object pojo, String table);

	public abstract boolean updatePOJO(Object pojo, String table, boolean updateAllFields);

	public abstract int[] deleteEntitysByPK(Entity... entities);

	public abstract int[] deleteEntitysByPK(List<? extends Entity> entities);

	public abstract int[] deleteEntitysByPK(EntitySet entities);

	public abstract boolean isEntityExits(Entity entity, boolean checkWithOrignalId);

	public abstract boolean isPOJOExists(Object pojo, String table);

	public abstract boolean isRecordExits(Rcd record, String table, boolean checkWithOrignalId);

	public abstract boolean isRecordExits(Rcd record, boolean checkWithOrignalId);

	public abstract List<Entity> getExitsEntitys(List<? extends Entity> entities);

	/**
	 * 按 saveMode 更新实体对应的数据记录。
	 * 
	 * @param model    实体对象
	 * @param saveMode 更新模式
	 * @return 是否更新成功
	 */
	public abstract boolean updateEntity(Entity model, SaveMode saveMode);

	/**
	 * The three update helpers fix the SaveMode to ALL_FIELDS, NOT_NULL_FIELDS or DIRTY_FIELDS and
	 * return whatever updateEntity returns.
	 */
	public boolean updateEntityAllFields(Entity model) {
		return this.updateEntity(model, SaveMode.ALL_FIELDS);
	}

	public boolean updateEntityNotNullFields(Entity model) {
		return this.updateEntity(model, SaveMode.NOT_NULL_FIELDS);
	}

	public boolean updateEntityDirtyFields(Entity model) {
		return this.updateEntity(model, SaveMode.DIRTY_FIELDS);
	}

	public abstract boolean saveEntity(Entity model, SaveMode saveMode);

	public abstract boolean savePOJO(Object pojo, String table, boolean all);

	/**
	 * Same pattern as the update helpers, delegating to saveEntity with a fixed SaveMode.
	 */
	public boolean saveEntityAllFields(Entity model) {
		return this.saveEntity(model, SaveMode.ALL_FIELDS);
	}

	public boolean saveEntityNotNullFields(Entity model) {
		return this.saveEntity(model, SaveMode.NOT_NULL_FIELDS);
	}

	public boolean saveEntityDirtyFields(Entity model) {
		return this.saveEntity(model, SaveMode.DIRTY_FIELDS);
	}

	/**
	 * 删除数据记录。
	 * 
	 * @param entity 删除规则
	 * @return 是否删除成功
	 */
	public abstract boolean deleteEntityByPK(Entity entity);

	/**
	 * 删除数据记录，按主键字段
	 * 
	 * @param pojo  pojo 对象
	 * @param table 表名
	 * @return 是否删除成功
	 */
	public abstract boolean deletePOJOByPK(Object pojo, String table);

	public abstract Rcd createRecord(String table);

	/**
	 * Shared static instance; getPOJODataFields calls its depart method on candidate names that do
	 * not match a column directly.
	 */
	private static BeanNameUtil NC = new BeanNameUtil();
	
	/**
	 * Entries are only ever added: the map is private to DAO and nothing here removes them, so a
	 * list stays as first computed for as long as the class is loaded.
	 */
	private static ConcurrentHashMap<String, List<String>> POJO_DATA_FILEDS = new ConcurrentHashMap<String, List<String>>();
	
	// 取得 POJO 字段中在数据表内存在对应列的字段名，按 连接标识:类名@表名 缓存
	protected List<String> getPOJODataFields(Class<?> type, String table) {
		// The cache is static and shared by all DAO instances; its key holds the connection
		// identity, so each database resolves a class and table against its own columns. The
		// cached list itself is handed to callers, so they all share one list object.
		String key = this.getDBConnectionIdentity() + ":" + type.getName() + "@" + table;
		// Two callers that miss at the same time each build a list; the later put replaces the
		// earlier one.
		List<String> fields = POJO_DATA_FILEDS.get(key);
		if(fields != null) return fields;
		DBTableMeta tm = this.getTableMeta(table);
		// A table with no meta that also fails the existence check is rejected before any field is
		// examined; one that exists without meta (e.g. a temporary table) has no columns to match.
		if(tm == null && this.isTableExists(table) == false) {
			throw new IllegalArgumentException("数据表[" + table + "]不存在");
		}
		// Reached only when the table exists yet has no meta; the exception leaves the cache
		// untouched, so the next call repeats the lookup.
		if(tm == null) {
			throw new DBMetaException("未发现表" + table + "的Meta数据,请认定表名是否正确");
		}
		// result gathers candidate names from the class and its superclasses, and fields keeps the
		// ones that match a column.
		ArrayList<String> result = new ArrayList<String>();
		getPossibleDataFields(type, result);
		fields = new ArrayList<String>();
		// Each candidate is tried as written first, and the depart form only on a miss; in that
		// case the stored name is the depart form, not the Java field name. Candidates matching
		// neither are dropped, so an empty list is cached when nothing matches.
		for(String fn : result) {
			if(tm.isColumnExists(fn)) {
				fields.add(fn);
				continue;
			}
			fn = NC.depart(fn);
			if(tm.isColumnExists(fn)) {
				fields.add(fn);
			}
		}
		POJO_DATA_FILEDS.put(key, fields);
		return fields;
	}
	
	// 收集非 static、非 final 的字段名(含父类)，以 is/if 开头的字段另加去掉前缀后的名称
	private static void getPossibleDataFields(Class<?> type, List<String> result) {
		// getDeclaredFields covers every access level but only this class, which is why the method
		// recurses into the superclass at the end.
		Field[] fields = type.getDeclaredFields();
		String name = null;
		for(Field f : fields) {
			// Static and final fields are skipped, so only instance fields that can be assigned
			// become candidates.
			if(Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
				continue;
			name = f.getName();
			// Names already collected from a subclass are skipped, so a superclass field hidden by
			// one of the same name adds nothing, and its prefix-stripped name is not added again.
			if(!result.contains(name)) {
				result.add(name);
				// Example: a field isDeleted adds isDeleted and then Deleted, giving
				// getPOJODataFields a second name to match against the columns.
				if(name.startsWith("is") || name.startsWith("if")) {
					name = name.substring(2);
					result.add(name);
				}
			}
		}
		// Recursion walks the class chain up to Object, whose getSuperclass returns null and ends
		// the walk.
		if(type.getSuperclass() != null) {
			getPossibleDataFields(type.getSuperclass(), result);
		}
	}
}
