/*
 * Abstract Spring JDBC base that the database-specific DAOs extend. It holds a main data source,
 * an optional sequence data source, a DBTreaty and a DataSourceTransactionManager, which
 * setApplicationContext usually wires from the subclass's DataBase annotation. Nearly every
 * statement path follows the same steps: a leading "#" id is resolved through SQLoader, the text
 * is wrapped in SE and passed through the SQLFilterChain, values are converted by filterParameter,
 * and the statement runs on lazily built Jdbc templates. Paged queries count rows first and hand
 * the unpaged text to the subclass's getPageSet, which calls back into fillPageSet. Entity, POJO
 * and Rcd helpers build on these paths.
 */
package org.evranex.sql.dao;

import com.alibaba.fastjson.JSONObject;
import com.esotericsoftware.reflectasm.MethodAccess;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.sql.DataSource;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.transaction.annotation.Transactional;
import org.evranex.commons.collection.MapUtil;
import org.evranex.commons.collection.TypedHashMap;
import org.evranex.commons.encrypt.MD5Util;
import org.evranex.commons.lang.ArrayUtil;
import org.evranex.commons.lang.DataParser;
import org.evranex.commons.lang.StringUtil;
import org.evranex.commons.log.Logger;
import org.evranex.sql.dao.annotations.DataBase;
import org.evranex.sql.dao.clob.IClobDAO;
import org.evranex.sql.dao.procedure.StoredProcedure;
import org.evranex.sql.dao.sequence.IDGenerator;
import org.evranex.sql.dao.sequence.SequenceType;
import org.evranex.sql.dao.treaty.DBTreaty;
import org.evranex.sql.data.AbstractSet;
import org.evranex.sql.data.DataResultSetExtractor;
import org.evranex.sql.data.DataRowMapper;
import org.evranex.sql.data.DataSet;
import org.evranex.sql.data.QueryMetaData;
import org.evranex.sql.data.Rcd;
import org.evranex.sql.data.RcdResultSetExtractor;
import org.evranex.sql.data.RcdRowMapper;
import org.evranex.sql.data.RcdSet;
import org.evranex.sql.data.SaveAction;
import org.evranex.sql.data.SaveMode;
import org.evranex.sql.dialect.SQLDialect;
import org.evranex.sql.entity.Entity;
import org.evranex.sql.entity.EntitySet;
import org.evranex.sql.entity.JPAReader;
import org.evranex.sql.exception.DBMetaException;
import org.evranex.sql.exception.DataException;
import org.evranex.sql.filter.SQLFilter;
import org.evranex.sql.filter.SQLFilterChain;
import org.evranex.sql.meta.DBColumnMeta;
import org.evranex.sql.meta.DBMetaData;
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
import org.evranex.sql.sql.builder.Utils;
import org.evranex.sql.sql.builder.Where;
import org.evranex.sql.sql.loader.SQLoader;
import org.evranex.sql.sql.parser.SQLParserUtil;

/**
 * DataBase操作类，继承该类来实现针对数据库的操作
 */
public abstract class SpringDAO extends DAO implements ApplicationContextAware {
    /**
     * Bean name read from the DataBase annotation in setApplicationContext; the manager actually
     * in use is the transactionManager field, which can stay null if the lookup fails.
     */
    private String transactionManagerBean = null;

    /**
     * Manager behind beginTransaction, commit and rollback; while it is null those calls only log
     * a warning. validateDataSource keeps its data source the same instance as ds.
     */
    private org.springframework.jdbc.datasource.DataSourceTransactionManager transactionManager = null;

    @Override
    public org.springframework.jdbc.datasource.DataSourceTransactionManager getTransactionManager() {
        return transactionManager;
    }

    /**
     * Re-runs the data source check so the binding holds whichever of setDataSource and
     * setTransactionManager is called last; a null manager makes the check return at once.
     */
    @Override
    public void setTransactionManager(org.springframework.jdbc.datasource.DataSourceTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
        validateDataSource(ds);
    }

    /**
     * Spring calls this when the bean is created. Only the first context seen is stored in
     * CONTEXT. Without a DataBase annotation on the concrete class nothing else is wired here, so
     * the data source, treaty and manager must then be set by hand.
     */
    public void setApplicationContext(ApplicationContext ctx) {
        if (CONTEXT == null) {
            CONTEXT = ctx;
        }

        // Read from getClass(), so it is the annotation on the concrete subclass that counts.
        DataBase db = this.getClass().getAnnotation(DataBase.class);
        if (db != null) {
            DataSource ds = null;
            if (db.dataSourceBean() != null && db.dataSourceBean().length() > 0) {
                ds = (DataSource) ctx.getBean(db.dataSourceBean());
            }
            if (ds != null) {
                this.setDataSource(ds);
            }

            // With no sequence bean named, sequences use the main data source, so the sequence
            // table and procedure must then exist in the main database.
            DataSource sds = null;
            if (db.sequenceDataSourceBean() != null && db.sequenceDataSourceBean().length() > 0) {
                sds = (DataSource) ctx.getBean(db.sequenceDataSourceBean());
            }
            if (sds == null) {
                sds = ds;
            }
            if (sds != null) {
                this.setSequenceDataSource(sds);
            }
            DBTreaty dbTreaty = null;
            if (db.treatyBean() != null && db.treatyBean().length() > 0) {
                dbTreaty = (DBTreaty) ctx.getBean(db.treatyBean());
            }
            if (dbTreaty != null) {
                this.setDBTreaty(dbTreaty);
            }
            // After this step a treaty is always set: the named bean if found, otherwise the
            // current one, otherwise a new default DBTreaty.
            if (this.getDBTreaty() == null) {
                this.setDBTreaty(new DBTreaty());
            }
            transactionManagerBean = db.transactionManagerBean();
            org.springframework.transaction.PlatformTransactionManager tm = null;
            // Lookup order: first the bean named by transactionManagerBean, then, if that name is
            // blank or the bean is missing, the PlatformTransactionManager found by type. Lookup
            // errors are logged and never thrown, so startup continues without a manager.
            if (StringUtil.hasContent(transactionManagerBean)) {
                try {
                    tm = (org.springframework.transaction.PlatformTransactionManager) ctx.getBean(transactionManagerBean);
                } catch (BeansException e) {
                    Logger.error("未发现指定的事务管理器 : " + transactionManagerBean);
                }
            }
            if (tm == null) {
                try {
                    tm = ctx.getBean(org.springframework.transaction.PlatformTransactionManager.class);
                } catch (BeansException e) {
                    Logger.error("事务管理器识别失败", e);
                }
            }
            // A manager of another type, e.g. a JTA one, only earns this warning; manual
            // transactions then do nothing.
            if (tm == null || !(tm instanceof org.springframework.jdbc.datasource.DataSourceTransactionManager)) {
                Logger.warn("未指定有效的事务管理器 , 不兼容 DataSourceTransactionManager 类型");
            }
            // Handing over the manager also binds it to this DAO's data source, or rejects a
            // mismatch; see validateDataSource. A manager of another type is not handed over.
            this.setTransactionManager(tm instanceof org.springframework.jdbc.datasource.DataSourceTransactionManager
                    ? (org.springframework.jdbc.datasource.DataSourceTransactionManager) tm : null);
            // Registers the annotation's scan packages with SQLoader so that "#" ids used by this
            // DAO can be resolved.
            SQLoader.setTQLScans(this, db.scanPackages());
        }

    }

    /**
     * Statement this DAO was last asked to run on the current thread, before paging, and reported
     * by toString. Thread-local, so threads sharing one DAO do not overwrite each other's value.
     */
    private ThreadLocal<SQL> latestSQL = new ThreadLocal<SQL>();
    /**
     * 正常操作的数据源
     */
    private DataSource ds = null;
    /**
     * 序列产生使用的数据源
     */
    private DataSource sequenceDS = null;

    /**
     * Both templates are built from ds on first use and then kept, so they follow only the data
     * source that was set before that first call.
     */
    private JdbcTemplate _jdbcTemplate;
    private NamedParameterJdbcTemplate _njdbcTemplate;
    /**
     * Built by setSequenceDataSource; while null, isSequenceExists and executeInSequenceDS fall
     * back to the main data source.
     */
    protected JdbcTemplate sequenceJdbcTemplate;

    /**
     * Lazily creates the positional-parameter template; the named-parameter one below is built the
     * same way.
     */
    protected JdbcTemplate jdbcTemplate() {
        if (this._jdbcTemplate == null) {
            this._jdbcTemplate = new JdbcTemplate(ds);
        }
        return this._jdbcTemplate;
    }

    protected NamedParameterJdbcTemplate njdbcTemplate() {
        if (this._njdbcTemplate == null) {
            this._njdbcTemplate = new NamedParameterJdbcTemplate(ds);
        }
        return this._njdbcTemplate;
    }
    /**
     * 大数据处理类
     */
    protected IClobDAO clobDAO = null;

    @Override
    public IClobDAO getClobDAO() {
        return this.clobDAO;
    }

    /**
     * 数据表约定
     */
    private DBTreaty dbTreaty = new DBTreaty();

    @Override
    public void setDBTreaty(DBTreaty dbTreaty) {
        this.dbTreaty = dbTreaty;
    }

    /**
     * The dialect comes from getDBType, so it is available only for the five subclass types
     * getDBType recognises.
     */
    @Override
    public SQLDialect getSQLDialect() {
        return this.getDBType().getSQLDialect();
    }

    @Override
    public DBTreaty getDBTreaty() {
        return this.dbTreaty;
    }

    /**
     * 全局查询限制： 默认无限制
     */
    private int queryLimit = -1;

    @Override
    public int getQueryLimit() {
        return queryLimit;
    }

    /**
     * The limit is handed to every RcdRowMapper and DataRowMapper built in this class; the default
     * -1 is passed on unchanged.
     */
    @Override
    public void setQueryLimit(int queryLimit) {
        this.queryLimit = queryLimit;
    }

    @Override
    public DataSource getDataSource() {
        return this.ds;
    }
    /**
     * Computed on the first call and then cached, so a data source set afterwards does not change
     * the answer.
     */
    private Boolean isDynamicDataSource = null;
    protected boolean isDynamicDataSource() {
        if (isDynamicDataSource != null) {
            return isDynamicDataSource;
        }
        isDynamicDataSource = getDataSource() instanceof org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
        return isDynamicDataSource;
    }
    /**
     * ReflectASM accessor and index of determineTargetDataSource on AbstractRoutingDataSource,
     * looked up on first need; an index of -1 means not looked up yet.
     */
    private MethodAccess abstractRoutingDataSourceMethodAccess = null;
    private int determineTargetDataSourceIndex = -1;

    /**
     * For a routing data source, invokes determineTargetDataSource on ds and returns the target it
     * resolves to at this moment; any other data source is returned as it is.
     */
    protected DataSource getFinalDataSource() {
        if (isDynamicDataSource()) {
            if (determineTargetDataSourceIndex == -1) {
                abstractRoutingDataSourceMethodAccess = MethodAccess.get(org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource.class);
                determineTargetDataSourceIndex = abstractRoutingDataSourceMethodAccess.getIndex("determineTargetDataSource");
            }
            return (DataSource) abstractRoutingDataSourceMethodAccess.invoke(ds, determineTargetDataSourceIndex);
        } else {
            return ds;
        }
    }

    /**
     * The field is assigned before validateDataSource because that check reads it; the DAO is
     * registered with regist only afterwards.
     */
    @Override
    public void setDataSource(DataSource ds) {
        this.ds = ds;
        validateDataSource(ds);
        regist(this);
    }

    /**
     * Keeps the manager and this DAO on the same DataSource instance. A manager without a data
     * source is given ds; one holding a different instance is rejected with TransactionException.
     * The comparison is by identity, so an equal but distinct object is also rejected. While ds or
     * the manager is unset it returns quietly.
     */
    private void validateDataSource(javax.sql.DataSource ds) {
        if (this.ds == null) {
            return;
        }
        if (transactionManager == null) {
            return;
        }
        if (!(transactionManager instanceof org.springframework.jdbc.datasource.DataSourceTransactionManager)) {
            return;
        }
        org.springframework.jdbc.datasource.DataSourceTransactionManager tm = transactionManager;
        if (tm.getDataSource() == null) {
            tm.setDataSource(ds);
        } else if (tm.getDataSource() != ds) {
            throw new org.evranex.sql.exception.TransactionException("事务管理器指定的数据源与当前数据源不一致");
        }
    }

    /**
     * Falls back to the main data source while no sequence data source is set.
     */
    @Override
    public DataSource getSequenceDataSource() {
        if (this.sequenceDS != null) {
            return this.sequenceDS;
        } else {
            return ds;
        }
    }

    /**
     * Rebuilds sequenceJdbcTemplate at once, so later sequence checks and inserts use the new
     * source.
     */
    @Override
    public void setSequenceDataSource(DataSource ds) {
        this.sequenceDS = ds;
        sequenceJdbcTemplate = new JdbcTemplate(sequenceDS);
    }

    @Override
    public String getUUID() {
        return IDGenerator.getUUID();
    }

    @Override
    public String getSUID() {
        return IDGenerator.getSUID();
    }

    @Override
    public long getSnowflakeId() {
        return IDGenerator.getSnowflakeId();
    }

    /**
     * 检查指定表是否存在
     *
     * @param table 表名
     */
    @Override
    public boolean isTableExists(String table) {
        // Probes with "select 1 from T where 1=0", which returns no rows but fails if T is
        // missing. Any exception, including a bad table name or a lost connection, is read as "no
        // such table".
        try {
            query("select 1 from " + table + " where 1=0");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean createSequence(String id, SequenceType type, int len) {
        // An existing id returns true without writing anything.
        if (isSequenceExists(id)) {
            return true;
        }
        try {
            // Ids are stored trimmed and lower-cased, e.g. " Order " becomes "order", matching the
            // normalisation in isSequenceExists and getNextSequenceValue.
            id = id.trim().toLowerCase();
            // The new row starts at VALUE 0 with the type's name and the given LENGTH, and is
            // written through the sequence data source rather than the main one.
            org.evranex.sql.sql.builder.Insert ins = insert(sequenceTable).set("ID", id).set("TYPE",
                    type.name()).set("VALUE", 0).set("LENGTH", len);
            int i = executeInSequenceDS(ins.getListParameterSQL(), ins.getListParameters());

            // Success means exactly one inserted row.
            if (i != 1) {
                return false;
            }
            return true;
        } catch (Exception e) {
            // If the insert failed but the row is present now, the sequence still counts as
            // created; only otherwise is the failure printed and false returned.
            if (isSequenceExists(id)) {
                return true;
            }
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Batch size per normalised id for fetchSequenceValues; ids without an entry use 4.
     */
    private ConcurrentHashMap<String, Integer> sequenceFetchSize = new ConcurrentHashMap<>();

    @Override
    public void setSequenceFetchSize(String id, int size) {
        sequenceFetchSize.put(id.trim().toLowerCase(), size);
    }

    /**
     * Example: without a prior setSequenceFetchSize(" ORDER ", 20), getSequenceFetchSize("order")
     * returns 4; after it, 20, because both sides are trimmed and lower-cased.
     */
    @Override
    public int getSequenceFetchSize(String id) {
        Integer size = sequenceFetchSize.get(id.trim().toLowerCase());
        if (size == null) {
            return 4;
        }
        return size;
    }
    /**
     * 内存中保存的新建的sequence的ID
     */
    private java.util.Set<String> sequences = ConcurrentHashMap.newKeySet();
    /**
     * sequence预取值的缓存池
     */
    private ConcurrentHashMap<String, ConcurrentLinkedQueue<String>> sequencesPool = new ConcurrentHashMap<>();
    /**
     * sequence所在的表名
     */
    private String sequenceTable = "SYS_SEQUENCE";
    /**
     * sequence获取的存储过程
     */
    private String sequenceProcedure = "NEXT_VAL";

    @Override
    public String getSequenceTable() {
        return sequenceTable;
    }

    @Override
    public void setSequenceTable(String sequenceTable) {
        this.sequenceTable = sequenceTable;
    }

    @Override
    public String getSequenceProcedure() {
        return sequenceProcedure;
    }

    @Override
    public void setSequenceProcedure(String sequenceProcedure) {
        this.sequenceProcedure = sequenceProcedure;
    }

    /**
     * Only positive answers are cached in sequences; an id that was not found is queried again on
     * every call.
     */
    @Override
    public boolean isSequenceExists(String id) {
        id = id.trim().toLowerCase();
        if (sequences.contains(id)) {
            return true;
        }
        boolean exists = false;
        // The count runs on the sequence data source when one is set, otherwise through
        // queryInteger on the main source with the SQL filters applied.
        if (sequenceJdbcTemplate != null) {
            int count =
                    sequenceJdbcTemplate.queryForObject("select count(1) from " + sequenceTable + " where ID=?",
                            Integer.class, id);
            exists = count > 0;
        } else {
            exists = queryInteger("select count(1) from " + sequenceTable + " where ID=?", id) >= 1;
        }
        if (exists) {
            sequences.add(id);
        }
        return exists;
    }

    /**
     * Values come from an in-memory queue per id. When the queue is empty, a batch is fetched into
     * the same queue and the method calls itself again to take the first new value. The queue
     * lives only in this DAO instance.
     */
    @Override
    public String getNextSequenceValue(String id) {
        id = id.trim().toLowerCase();

        // Creates the id's queue on first use.
        ConcurrentLinkedQueue<String> queue = sequencesPool.get(id);
        if (queue == null) {
            queue = new ConcurrentLinkedQueue<>();
            sequencesPool.put(id, queue);
        }

        String val = null;
        try {
            // remove() throws on an empty queue; that case is treated like having no value.
            val = queue.remove();
        } catch (NoSuchElementException e) {
            val = null;
        }
        if (val != null) {
            return val;
        }

        // Refills the queue from the database before the recursive call takes from it.
        fetchSequenceValues(id, queue);
        return getNextSequenceValue(id);
    }

    /**
     * Calls the procedure named by sequenceProcedure on the sequence data source with id and num
     * set to the fetch size, and reads the out parameter sval as a comma-separated list. Failures
     * are logged and rethrown.
     */
    private void fetchSequenceValues(String id, ConcurrentLinkedQueue<String> quene) {
        id = id.trim().toLowerCase();

        int size = getSequenceFetchSize(id);
        try {
            StoredProcedure p = getStoredProcedureInSequenceDS(sequenceProcedure);
            p.declareParameter("id", Types.VARCHAR);
            p.declareParameter("num", Types.INTEGER);
            p.declareOutParameter("sval", Types.VARCHAR);
            // The procedure is declared anew on every fetch, with in parameters id (VARCHAR) and
            // num (INTEGER) and out parameter sval (VARCHAR).
            Map<String, Object> ret = p.execute(MapUtil.asStringKeyMap("id", id, "num", size));
            String vals = ret.get("sval") == null ? null : ret.get("sval") + "";
            // An empty or null result raises DataException rather than returning nothing.
            if (StringUtil.isEmpty(vals)) {
                throw new DataException("获取序列数据失败");
            }
            // Example: size 4 and sval "101,102,103,104" queue four values in that order;
            // "101,,102" queues two, because empty pieces are skipped.
            String[] valArr = vals.split(",");
            for (String val : valArr) {
                if (val == null || val.length() == 0) {
                    continue;
                }
                quene.add(val);
            }
        } catch (Exception e) {
            Logger.exception(e);
            throw e;
        }
    }

    /**
     * Long.parseLong throws NumberFormatException for a value that is not a plain integer.
     */
    @Override
    public Long getNextSequenceNumberValue(String id) {
        return Long.parseLong(getNextSequenceValue(id));
    }

    /**
     * Renders the builder in this DAO's dialect, then takes the positional String path, where the
     * filters run.
     */
    @Override
    public Integer execute(SQL sql) {
        sql.setSQLDialect(getSQLDialect());
        return execute(sql.getListParameterSQL(), sql.getListParameters());
    }

    /**
     * Named-parameter execution on the NamedParameterJdbcTemplate; it returns the update count.
     */
    @Override
    public Integer execute(String sql, Map<String, Object> ps) {
        // A text starting with "#" is an id looked up through SQLoader for this DAO's DBType, not
        // SQL; every String entry point below does the same.
        if (sql.startsWith("#")) {
            sql = getSQL(sql);
        }
        SE se = new SE(sql, ps);
        se.setSQLDialect(getDBType().getSQLDialect());
        latestSQL.set(se);
        SQL resultSql = chain.doFilter(se);
        resultSql.setSQLDialect(getDBType().getSQLDialect());

        // With SQL display on, the update goes through SQLPrinter, which gets both the original
        // and the filtered statement; otherwise it runs directly. Both branches run the same
        // update.
        if (isDisplaySQL()) {
            return new SQLPrinter<Integer>(this, se, resultSql) {

                @Override
                protected Integer actualExecute() {
                    return njdbcTemplate().update(resultSql.getNameParameterSQL(),
                            filterParameter(resultSql.getNameParameters()));
                }

            }.execute();
        } else {
            return njdbcTemplate().update(resultSql.getNameParameterSQL(),
                    filterParameter(resultSql.getNameParameters()));
        }
    }

    /**
     * Runs the statements one after another in one manual transaction and returns how many ran. On
     * the first failure it logs, rolls back and returns the count so far: with three statements
     * where the second fails, the result is 1 and the first is rolled back. Without a manager,
     * begin and rollback only warn, so earlier statements stay applied.
     */
    @Override
    public Integer multiExecute(String... sqls) {
        beginTransaction();
        // A fresh JdbcTemplate on ds; because the manager is bound to the same ds, its updates
        // join the transaction begun above.
        JdbcTemplate jdbcTemplate = new JdbcTemplate(ds);
        int i = 0;
        for (String sql : sqls) {
            try {
                if (sql.startsWith("#")) {
                    sql = getSQL(sql);
                }
                SE se = new SE(sql);
                se.setSQLDialect(getDBType().getSQLDialect());
                latestSQL.set(se);
                SQL resultSql = chain.doFilter(se);
                resultSql.setSQLDialect(getDBType().getSQLDialect());

                jdbcTemplate.update(resultSql.getListParameterSQL(),
                        filterParameter(resultSql.getListParameters()));
                i++;
            } catch (Exception e) {
                Logger.exception(e);
                rollback();
                return i;
            }
        }
        commit();
        return i;
    }

    /**
     * Same flow for builder objects; each SQL is rendered in this DAO's dialect before filtering
     * and is recorded in latestSQL.
     */
    @Override
    public Integer multiExecute(SQL... sqls) {
        beginTransaction();
        JdbcTemplate jdbcTemplate = new JdbcTemplate(ds);
        int i = 0;
        for (SQL sql : sqls) {
            try {
                sql.setSQLDialect(getDBType().getSQLDialect());
                latestSQL.set(sql);
                SQL resultSql = chain.doFilter(sql);
                resultSql.setSQLDialect(getDBType().getSQLDialect());

                jdbcTemplate.update(resultSql.getListParameterSQL(),
                        filterParameter(resultSql.getListParameters()));
                i++;
            } catch (Exception e) {
                Logger.exception(e);
                rollback();
                return i;
            }
        }
        commit();
        return i;
    }

    /**
     * Null entries are skipped, Strings are resolved ("#" ids too) and wrapped in SE, SQL objects
     * are kept, and anything else is wrapped by its string form before the SQL overload runs them.
     */
    @Override
    public Integer multiExecute(List<Object> sqls) {
        ArrayList<SQL> list = new ArrayList<>();
        for (Object sql : sqls) {
            if (sql == null) {
                continue;
            }
            if (sql instanceof String) {
                String strsql = sql + "";
                if (strsql.startsWith("#")) {
                    strsql = getSQL(strsql);
                }
                list.add(new SE(strsql));
            } else if (sql instanceof SQL) {
                list.add((SQL) sql);
            } else {
                list.add(new SE(sql + ""));
            }
        }
        return multiExecute(list.toArray(new SQL[list.size()]));
    }

    /**
     * Status of the transaction begun by beginTransaction on the current thread, or null if none
     * is open. Because it is per instance and per thread, each DAO allows one open manual
     * transaction per thread.
     */
    private final ThreadLocal<org.springframework.transaction.TransactionStatus> MANUAL_TRANSACTION_STATUS = new ThreadLocal<>();

    @Override
    public org.springframework.transaction.TransactionStatus getCurrentAutoTransactionStatus() {
        try {
            return org.springframework.transaction.interceptor.TransactionAspectSupport.currentTransactionStatus();
        } catch (org.springframework.transaction.NoTransactionException e) {
            return null;
        }
    }

    @Override
    public org.springframework.transaction.TransactionStatus getCurrentManualTransactionStatus() {
        return MANUAL_TRANSACTION_STATUS.get();
    }

    @Override
    public void beginTransaction() {
        beginTransaction(
                org.springframework.transaction.TransactionDefinition.PROPAGATION_REQUIRED);
    }

    /**
     * Propagation is one of the TransactionDefinition constants; the no-argument overload uses
     * PROPAGATION_REQUIRED.
     */
    @Override
    public void beginTransaction(int propagationBehavior) {
        if (transactionManager == null) {
            Logger.warn("未指定事务管理器，事务开启无效");
            return;
        }
        org.springframework.transaction.TransactionStatus manualTransactionStatus =
                getCurrentManualTransactionStatus();
        // A second begin on the same thread before commit or rollback throws TransactionException,
        // even if the first one was REQUIRED.
        if (manualTransactionStatus != null) {
            throw new org.evranex.sql.exception.TransactionException("尚有事务为结束，无法启动新事务");
        }

        org.springframework.transaction.support.DefaultTransactionDefinition def =
                new org.springframework.transaction.support.DefaultTransactionDefinition();
        def.setPropagationBehavior(propagationBehavior);
        org.springframework.transaction.TransactionStatus status =
                transactionManager.getTransaction(def);
        MANUAL_TRANSACTION_STATUS.set(status);
    }

    /**
     * Rolls back the thread's manual transaction, if there is one.
     */
    @Override
    public void rollback() {
        if (transactionManager == null) {
            Logger.warn("未指定事务管理器，事务开启无效");
            return;
        }
        org.springframework.transaction.TransactionStatus manualTransactionStatus =
                getCurrentManualTransactionStatus();
        if (manualTransactionStatus != null) {
            transactionManager.rollback(manualTransactionStatus);
        }
        // Clears the thread's slot even when no transaction was open, so a following
        // beginTransaction is allowed.
        MANUAL_TRANSACTION_STATUS.set(null);
    }

    /**
     * Commits the thread's manual transaction, if any, and clears the slot; with no manager it
     * only logs a warning, as rollback does.
     */
    @Override
    public void commit() {
        if (transactionManager == null) {
            Logger.warn("未指定事务管理器，事务开启无效");
            return;
        }
        org.springframework.transaction.TransactionStatus manualTransactionStatus =
                getCurrentManualTransactionStatus();
        if (manualTransactionStatus != null) {
            transactionManager.commit(manualTransactionStatus);
        }
        MANUAL_TRANSACTION_STATUS.set(null);
    }

    /**
     * Each text is filtered on its own and sent as plain text, since this batchUpdate form takes
     * no parameters. The result has one count per input, in input order.
     */
    @Override
    public int[] batchExecute(String... sqls) {
        String[] resultSqls = new String[sqls.length];
        for (int i = 0; i < sqls.length; i++) {
            String sql = sqls[i];
            if (sql.startsWith("#")) {
                sql = getSQL(sql);
            }
            SE se = new SE(sql);
            se.setSQLDialect(getDBType().getSQLDialect());
            latestSQL.set(se);
            SQL resultSql = chain.doFilter(se);
            resultSql.setSQLDialect(getDBType().getSQLDialect());

            // Only the text from getSQL() is kept; nothing is passed as a separate parameter.
            resultSqls[i] = resultSql.getSQL();
        }
        return jdbcTemplate().batchUpdate(resultSqls);
    }

    /**
     * Delegates to the SQL varargs overload, which groups the statements by their text.
     */
    @Override
    @Transactional
    public int[] batchExecute(List<SQL> sqls) {
        SQL[] resultSqls = sqls.toArray(new SQL[sqls.size()]);
        return batchExecute(resultSqls);
    }

    /**
     * 执行批量数据处理，使用指定的sql语句和参数
     */
    @Override
    public int[] batchExecute(String sql, List<Object[]> pslist) {
        // A null or empty list returns an empty array without touching the database.
        if (pslist == null || pslist.size() == 0) {
            return new int[0];
        }
        ArrayList<Object[]> pslist2 = new ArrayList<>();
        String sql2 = null;
        for (Object[] ps : pslist) {
            SE se = new SE(sql, ps);
            se.setSQLDialect(getDBType().getSQLDialect());
            latestSQL.set(se);
            SQL resultSql = chain.doFilter(se);
            resultSql.setSQLDialect(getDBType().getSQLDialect());

            // The filtered text of the first row is used for the whole batch and only the
            // parameters are taken from every row, so the filters have to yield the same text for
            // each row.
            if (sql2 == null) {
                sql2 = resultSql.getListParameterSQL();
            }
            pslist2.add(filterParameter(resultSql.getListParameters()));
        }

        return jdbcTemplate().batchUpdate(sql2, pslist2);
    }

    @Override
    @Transactional
    public int[] batchExecute(SQL... sqls) {
        // Groups statements by their rendered text: ten inserts into T and five updates of U
        // become two batches, of 10 and 5.
        HashMap<String, List<Object[]>> eSqls = new HashMap<>(sqls.length / 3);
        for (SQL sql : sqls) {
            sql.setSQLDialect(getSQLDialect());
            String psql = sql.getListParameterSQL();
            if (!eSqls.containsKey(psql)) {
                eSqls.put(psql, new ArrayList<Object[]>());
            }
            eSqls.get(psql).add(sql.getListParameters());
        }

        // The result array is sized to the input. Counts are written group after group in the
        // HashMap's key order, so position k need not belong to the k-th input statement.
        int[] result = new int[sqls.length];
        int i = 0;
        for (String sql : eSqls.keySet()) {
            int[] counts = batchExecute(sql, eSqls.get(sql));
            for (int j = 0; j < counts.length; j++) {
                result[i + j] = counts[j];
            }
            i += counts.length;
        }
        return result;
    }

    /**
     * 封装一个存储过程对象用于后续处理
     *
     * @param name 存储过程或者函数的名称
     * @return StoredProcedure
     */
    @Override
    public StoredProcedure getStoredProcedure(String name) {
        // The last argument tells StoredProcedure whether the name is a function; here false, in
        // getStoredFunction true.
        return new StoredProcedure(getDataSource(), name, false);
    }

    /**
     * Same as getStoredProcedure but on the sequence data source; used by fetchSequenceValues.
     */
    private StoredProcedure getStoredProcedureInSequenceDS(String name) {
        return new StoredProcedure(getSequenceDataSource(), name, false);
    }

    /**
     * 封装一个存储函数对象用于后续处理
     *
     * @param name 存储过程或者函数的名称
     * @return StoredProcedure
     */
    @Override
    public StoredProcedure getStoredFunction(String name) {
        return new StoredProcedure(getDataSource(), name, true);
    }

    /**
     * 从配置文件中获取SQL语句
     */
    @Override
    public String getSQL(String id) {
        // The SQL for an id is chosen for this DAO's DBType, so one id can have different text per
        // database.
        return SQLoader.getSQL(id, getDBType());
    }

    /**
     * 从配置文件中获取SQL语句的封装SE，并按照顺序设置对应的值
     */
    @Override
    public SQL getSQL(String id, Object... ps) {
        // Resolves the id, then binds the values in placeholder order.
        String sql = getSQL(id);
        return new SE(sql, ps);
    }

    /**
     * 从配置文件中获取SQL语句的封装SE，并按照参数名称设置对应的值
     */
    @Override
    public SQL getSQL(String id, Map<String, Object> ps) {
        String sql = getSQL(id);
        return new SE(sql, ps);
    }

    /**
     * 从配置文件中获取SQL语句的封装SQLTpl
     */
    @Override
    public SQLTpl getSQLTpl(String id, Map<String, Object> map, Object... ps) {
        // Every SQLTpl built here is bound to this DAO through setDAO.
        String sql = getSQL(id);
        SQLTpl tpl = new SQLTpl(sql, map, ps);
        tpl.setDAO(this);
        return tpl;
    }

    /**
     * 从配置文件中获取SQL语句的封装SQLTpl
     */
    @Override
    public SQLTpl getSQLTpl(String id, Object... ps) {
        String sql = getSQL(id);
        SQLTpl tpl = new SQLTpl(sql, ps);
        tpl.setDAO(this);
        return tpl;
    }

    /**
     * 从配置文件中获取SQL语句的封装SQLTpl , 使用Map提供参数
     */
    @Override
    public SQLTpl getSQLTpl(String id, Map<String, Object> map) {
        String sql = getSQL(id);
        SQLTpl tpl = new SQLTpl(sql, map);
        tpl.setDAO(this);
        return tpl;
    }

    /**
     * 参数值处理
     */
    protected java.lang.Object[] filterParameter(java.lang.Object[] ps) {
        // Converts non-null values in place with Utils.parseParmeterValue and returns the same
        // array, so the caller's array is changed; nulls stay unchanged.
        Object p = null;
        for (int i = 0; i < ps.length; i++) {
            p = ps[i];
            if (p != null) {
                ps[i] = Utils.parseParmeterValue(p);
            }
        }
        return ps;
    }

    /**
     * Works on a copy: the input map is left as it is, and in the copy only the non-null values
     * are replaced by their converted form.
     */
    protected java.util.Map<String, Object> filterParameter(Map<String, Object> ps) {
        Map<String, Object> map = new HashMap<>();
        map.putAll(ps);
        Object p = null;
        for (Map.Entry<String, Object> kv : ps.entrySet()) {
            p = kv.getValue();
            if (p == null) {
                continue;
            }
            p = Utils.parseParmeterValue(p);
            map.put(kv.getKey(), p);
        }
        return map;
    }

    /**
     * Positional counterpart of the Map overload: resolve, filter, convert, then update on the
     * JdbcTemplate.
     */
    @Override
    public Integer execute(String sql, Object... ps) {
        if (sql.startsWith("#")) {
            sql = getSQL(sql);
        }
        SE se = new SE(sql, ps);
        se.setSQLDialect(getDBType().getSQLDialect());
        latestSQL.set(se);
        SQL resultSql = chain.doFilter(se);
        resultSql.setSQLDialect(getDBType().getSQLDialect());

        if (isDisplaySQL()) {
            return new SQLPrinter<Integer>(this, se, resultSql) {

                @Override
                protected Integer actualExecute() {
                    return jdbcTemplate().update(resultSql.getListParameterSQL(),
                            filterParameter(resultSql.getListParameters()));
                }

            }.execute();
        } else {
            return jdbcTemplate().update(resultSql.getListParameterSQL(),
                    filterParameter(resultSql.getListParameters()));
        }
    }

    /**
     * 在序列数据源中执行SQL并返回更新的记录数量，SQLFilter也会应用到该方法
     */
    private Integer executeInSequenceDS(String sql, Object... params) {
        // Same steps as execute, but it runs on the sequence data source and does not touch
        // latestSQL.
        if (sql.startsWith("#")) {
            sql = getSQL(sql);
        }
        SE se = new SE(sql, params);
        se.setSQLDialect(getDBType().getSQLDialect());
        SQL rsql = chain.doFilter(se);
        rsql.setSQLDialect(getDBType().getSQLDialect());

        // Uses sequenceJdbcTemplate when set, otherwise the main template.
        return (sequenceJdbcTemplate != null ? sequenceJdbcTemplate : jdbcTemplate()).update(rsql.getListParameterSQL(),
                filterParameter(rsql.getListParameters()));
    }

    /**
     * sql过滤器
     */
    protected SQLFilterChain chain = new SQLFilterChain(this);

    /**
     * Every path in this class that calls chain.doFilter applies added filters, including the
     * sequence inserts.
     */
    @Override
    public void addSQLFilter(SQLFilter filter) {
        chain.addFilter(filter);
    }

    /**
     * 当前连接的数据库标识
     */
    private String dbIdentity = null;
    /**
     * Filled by initConnectionInfo; with a routing data source they are overwritten on each call
     * with the current target's values.
     */
    private String url = null;
    private String userName = null;

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getURL() {
        initConnectionInfo();
        return url;
    }

    /**
     * Getter names tried in order by reflection to read the JDBC url and the user name from
     * whatever pool class backs the DataSource.
     */
    private final static String[] URL_METHOD_NAMES = {"getUrl", "getURL", "getJdbcUrl"};
    private final static String[] USER_METHOD_NAMES = {"getUsername", "getUser"};
    /**
     * Static, so the values found are shared by all DAOs and keyed by DataSource instance; a value
     * found once is looked up again only for a new instance.
     */
    private static Map<DataSource, String> DS_URL = java.util.Collections.synchronizedMap(new HashMap<>());
    private static Map<DataSource, String> DS_USER_NAME = java.util.Collections.synchronizedMap(new HashMap<>());

    /**
     * For a plain source the lookup runs until a url is known and then returns early. For a
     * routing source it resolves the current target and reuses that target's cached values.
     * Otherwise getters are tried in order until one gives a non-empty string: a pool offering
     * only getJdbcUrl and getUsername fails getUrl and getURL (2 errors) and stops at getJdbcUrl.
     */
    private void initConnectionInfo() {
        DataSource cds = ds;
        boolean dynamic = isDynamicDataSource();
        if (!dynamic && url != null) {
            return;
        }
        // Looks up the cache by the routing source's current target, not by ds.
        if (dynamic) {
            cds = getFinalDataSource();
            url = DS_URL.get(cds);
            userName = DS_USER_NAME.get(cds);
            if (url != null) {
                return;
            }
        }
        // Counts the getters that threw; a getter that returns null without throwing is not an
        // error.
        int errors = 0;
        for (String m : URL_METHOD_NAMES) {
            try {
                url = (String) cds.getClass().getMethod(m).invoke(cds);
            } catch (Exception e) {
                errors++;
            }
            if (!StringUtil.isEmpty(url)) {
                break;
            }
        }
        // Stored even when null.
        DS_URL.put(cds, url);
        for (String m : USER_METHOD_NAMES) {
            try {
                userName = (String) cds.getClass().getMethod(m).invoke(cds);
            } catch (Exception e) {
                errors++;
            }
            if (!StringUtil.isEmpty(userName)) {
                break;
            }
        }
        DS_USER_NAME.put(cds, userName);
        // Throws only when both values are null and all five lookups threw, i.e. the class has
        // none of the known getters.
        if (url == null && userName == null) {
            if (errors == URL_METHOD_NAMES.length + USER_METHOD_NAMES.length) {
                throw new RuntimeException(cds.getClass().getName() + " is not support");
            }
        }
    }

    /**
     * Built from the lower-cased, trimmed url and user joined by ":", passed through
     * MD5Util.encrypt16 and cached; once cached it is returned even for routing sources. Null, and
     * not cached, when url or user is unknown.
     */
    @Override
    public String getDBConnectionIdentity() {
        if (dbIdentity != null) {
            return dbIdentity;
        }
        initConnectionInfo();
        if (url != null && userName != null) {
            dbIdentity = url.toLowerCase().trim() + ":" + userName.toLowerCase().trim();
            dbIdentity = MD5Util.encrypt16(dbIdentity);
            return dbIdentity;
        } else {
            return null;
        }
    }

    /**
     * Decided by which subclass this is; any other subclass gets null, and then getSQLDialect and
     * the many getDBType().getSQLDialect() calls throw NullPointerException.
     */
    @Override
    public DBType getDBType() {
        if (this instanceof OracleDAO) {
            return DBType.ORACLE;
        } else if (this instanceof MySqlDAO) {
            return DBType.MYSQL;
        } else if (this instanceof SQLServerDAO) {
            return DBType.SQLSVR;
        } else if (this instanceof SQLiteDAO) {
            return DBType.SQLLIT;
        } else if (this instanceof Db2DAO) {
            return DBType.DB2;
        }
        return null;
    }

    @Override
    public DBTableMeta getTableMeta(String table) {
        return DBMetaData.getTableMetaData(this, table);
    }

    @Override
    public void refreshMeta() {
        DBMetaData.invalid(this);
    }

    /**
     * Table and column names are both simplified by the dialect's simplifyTableName before the
     * metadata lookup.
     */
    @Override
    public DBColumnMeta getTableColumnMeta(String table, String column) {
        table = this.getSQLDialect().getDialectProcessor().simplifyTableName(table);
        column = this.getSQLDialect().getDialectProcessor().simplifyTableName(column);
        return DBMetaData.getDBColumn(this, table, column);
    }

    @Override
    public String[] getTableNames() {
        return DBMetaData.getAllTableNames(this);
    }

    /**
     * Subclass hook that derives the schema from a JDBC url; used only as the fallback below.
     */
    protected abstract String getSchema(String jdbcUrl);
    private String schema = null;

    /**
     * Cached for a plain data source, recomputed on every call for a routing one.
     */
    @Override
    public String getSchema() {
        if (!isDynamicDataSource() && schema != null) {
            return schema;
        }
        schema = null;
        initConnectionInfo();
        if (schema == null) {
            // First asks a connection for its schema; an SQLException is swallowed so the url
            // fallback can run.
            try (Connection conn = this.getDataSource().getConnection()) {
                schema = conn.getSchema();
            } catch (SQLException e) {
                // 取不到时按URL解析
            }
        }
        // Falls back to the subclass's parsing of the url when the connection gave no schema.
        if (url != null && schema == null) {
            schema = getSchema(url);
        }
        return schema;
    }

    /**
     * Compares the connection identities ignoring case; this DAO's identity must be non-null.
     */
    @Override
    public boolean dbEquals(DAO dao) {
        return this.getDBConnectionIdentity().equalsIgnoreCase(dao.getDBConnectionIdentity());
    }

    /**
     * 获取实体
     *
     * @param sample 样本
     */
    @Override
    public <T extends Entity> T queryEntity(T sample) {
        // Asks for page 1 with size 1, so a count query also runs, and returns the first entity or
        // null.
        EntitySet set = queryEntitySetPage(sample, 1, 1);
        if (set.size() == 0) {
            return null;
        }
        return (T) set.getEntity(0);
    }

    /**
     * 根据实体对象的主键从实体对象映射的表中读取数据，并将该数据分别赋值给该实体对象的相应字段 调用该方法需要在定义实体类的时候为其字段标识其对应的表字段名称
     */
    @Override
    public <T extends Entity> T loadEntity(T entity) {
        // Every id column must have a value, else DataException; the values are ANDed into the
        // where clause on the entity's table.
        Where wh = new Where();
        java.lang.Object value = null;
        java.util.List<String> columns = JPAReader.get(entity).getColumnNames();
        java.util.List<String> idColumns = JPAReader.get(entity).getIdColumnNames();
        for (String field : idColumns) {
            value = entity.getValue(field);
            if (value == null) {
                throw new org.evranex.sql.exception.DataException("未设置主键值");
            }
            wh.and(field + " = ?", value);
        }
        String sql =
                "select * from " + JPAReader.get(entity).getTableName() + " "
                        + wh.getListParameterSQL();
        // If no row is found the entity keeps its values, but it is still bound to this DAO and
        // its dirty fields are cleared.
        Rcd r = queryRecord(sql, wh.getListParameters());
        if (r != null) {
            for (String field : columns) {
                value = r.getValue(field);
                entity.setValue(field, value);
            }
        }
        entity.setDAO(this);
        entity.clearDitryFields();
        return entity;
    }

    /**
     * 根据实体对象的主键从实体对象映射的表中读取数据，并将该数据分别赋值给该实体对象的相应字段 调用该方法需要在定义实体类的时候为其字段标识其对应的表字段名称
     */
    @Override
    public <T extends Entity> T loadEntity(Class<T> entityType, Object... pks) {
        // The type needs a public no-argument constructor; construction errors become
        // DataException.
        Entity entity = null;
        try {
            entity = entityType.newInstance();
        } catch (Exception e) {
            throw new DataException(e.getMessage());
        }
        java.util.List<String> idColumns = JPAReader.get(entity).getIdColumnNames();
        // With one id column and exactly one value, that value is set directly.
        if (idColumns.size() == 1 && pks.length == idColumns.size()) {
            entity.setValue(idColumns.get(0), pks[0]);
        } else {
            // Otherwise the values are turned into a map by TypedHashMap.asMap, whose size must
            // equal the id column count; only keys naming id columns are set before loading.
            TypedHashMap<String, Object> pkvs = TypedHashMap.asMap(pks);
            if (pkvs.size() != idColumns.size()) {
                throw new DataException("主键值个数与实际表主键个数不一致，实际:" + idColumns.size() + ",传入:"
                        + pkvs.size() + "\t" + JSONObject.toJSONString(pkvs));
            }
            for (String key : pkvs.keySet()) {
                if (JPAReader.get(entity).isIdColumn(key)) {
                    entity.setValue(key, pkvs.get(key));
                }
            }
        }
        return (T) loadEntity(entity);
    }

    /**
     * 获取实体集合
     *
     * @param sample 样本
     */
    @Override
    public <T extends EntitySet> T queryEntitySet(Entity sample) {
        // Page size 0 means all rows in one query, without a count query.
        return queryEntitySetPage(sample, 0, 0);
    }

    /**
     * 删除指定条件的实体数据
     *
     * @param sample 样本
     */
    @Override
    public int deleteEntitys(Entity sample) {
        // Conditions come from CE.fromEntity(sample), prefixed with WHERE, and run as a delete on
        // the entity's table.
        CE wh = CE.fromEntity(sample).startWithWhere();
        String sql =
                "delete from " + JPAReader.get(sample).getTableName() + " "
                        + wh.getListParameterSQL();

        return execute(sql, wh.getListParameters());
    }

    /**
     * 删除符合指定数据条件的记录
     */
    @Override
    public int deletePOJOs(Object sample, String table) {
        // Entities are passed to deleteEntitys. Each non-null mapped field becomes an equality
        // condition, e.g. {status="X", owner=null} deletes rows where status = "X".
        if (sample == null) {
            return 0;
        }
        if (sample instanceof Entity) {
            return deleteEntitys((Entity) sample);
        }
        java.util.List<String> fields = getPOJODataFields(sample.getClass(), table);
        if (fields.size() == 0) {
            return 0;
        }
        org.evranex.sql.sql.builder.Delete delete = new org.evranex.sql.sql.builder.Delete(table);
        java.lang.Object value = null;
        for (String field : fields) {
            value = org.evranex.commons.bean.BeanUtil.getFieldValue(sample, field);
            if (value != null) {
                delete.where().and(field + " = ? ", value);
            }
        }
        // A sample whose fields are all null throws rather than deleting without conditions.
        if (delete.where().isEmpty()) {
            throw new IllegalArgumentException("未指定查询条件");
        }
        return execute(delete);
    }

    /**
     * 分页获取实体对象
     *
     * @param sample 样本
     * @param pageSize 分页数量
     * @param pageIndex 分页页码
     */
    @Override
    public <T extends EntitySet> T queryEntitySetPage(Entity sample, int pageSize, int pageIndex) {
        // Selects all columns of the entity's table with the sample's conditions and converts the
        // rows to the sample's EntitySet class.
        CE ce = CE.fromEntity(sample);
        ce.startWithWhere();
        String sql =
                "select * from " + JPAReader.get(sample).getTableName() + " "
                        + ce.getListParameterSQL();

        RcdSet rs = queryPage(sql, pageSize, pageIndex, ce.getListParameters());
        Class<T> eslass = sample.getEntitySetClass();
        return rs.toEntitySet(eslass);
    }

    @Override
    public Rcd queryRecord(SQL sql) {
        return queryRecord(sql.getListParameterSQL(), sql.getListParameters());
    }

    /**
     * Runs as a fixed page of size 1: fixed skips the count query while the subclass still pages
     * the text to one row. Returns null when there is no row.
     */
    @Override
    public Rcd queryRecord(String sql, Object... params) {
        RcdSet rs = queryPageWithArrayParameters(true, sql, 1, 1, params);
        if (rs.size() == 0) {
            return null;
        }
        return rs.getRcd(0);
    }

    @Override
    public Rcd queryRecord(String sql, Map<String, Object> params) {
        RcdSet rs = queryPageWithMapParameters(true, sql, 1, 1, params);
        if (rs.size() == 0) {
            return null;
        }
        return rs.getRcd(0);
    }

    /**
     * 返回查询结果第一行第一列的值，查询结果为多行多列时也不例外
     */
    @Override
    public Object queryObject(String sql, Map<String, Object> params) {
        // Returns column 0 of the first row even when the query returns more rows or columns, and
        // null when it returns none.
        Rcd rcd = queryRecord(sql, params);
        return rcd == null ? null : rcd.getValue(0);
    }

    /**
     * 查询第一行第一列的值，查询结果为多行多列时也不例外
     */
    @Override
    public Object queryObject(String sql, Object... params) {
        Rcd rcd = queryRecord(sql, params);
        return rcd == null ? null : rcd.getValue(0);
    }

    @Override
    public Object queryObject(SQL sql) {
        sql.setSQLDialect(this.getSQLDialect());
        return queryObject(sql.getListParameterSQL(), sql.getListParameters());
    }

    @Override
    public Integer queryInteger(SQL sql) {
        sql.setSQLDialect(this.getSQLDialect());
        return queryInteger(sql.getListParameterSQL(), sql.getListParameters());
    }

    /**
     * 获取查询的第一行第一列，并将其转换为数字
     */
    @Override
    public Integer queryInteger(String sql, Object... params) {
        // Every scalar helper here works the same way: the first value of the first row from
        // queryObject, then a DataParser conversion. Overloads taking SQL render it in this DAO's
        // dialect, either themselves or through queryObject(SQL).
        return org.evranex.commons.lang.DataParser.parseInteger(queryObject(sql, params));
    }

    /**
     * 获取查询的第一行第一列，并将其转换为数字
     */
    @Override
    public Integer queryInteger(String sql, Map<String, Object> params) {
        return org.evranex.commons.lang.DataParser.parseInteger(queryObject(sql, params));
    }

    /**
     * 获取查询的第一行第一列
     */
    @Override
    public Double queryDouble(SQL sql) {
        sql.setSQLDialect(this.getSQLDialect());
        return queryDouble(sql.getListParameterSQL(), sql.getListParameters());
    }

    /**
     * 获取查询的第一行第一列
     */
    @Override
    public Double queryDouble(String sql, Object... params) {
        return org.evranex.commons.lang.DataParser.parseDouble(queryObject(sql, params));
    }

    /**
     * 获取查询的第一行第一列
     */
    @Override
    public Double queryDouble(String sql, Map<String, Object> params) {
        return org.evranex.commons.lang.DataParser.parseDouble(queryObject(sql, params));
    }

    /**
     * 获取查询的第一行第一列
     */
    @Override
    public Timestamp queryTimestamp(SQL sql) {
        return org.evranex.commons.lang.DataParser.parseTimestamp(queryObject(sql));
    }

    /**
     * 获取查询的第一行第一列
     */
    @Override
    public Timestamp queryTimestamp(String sql, Object... params) {
        return org.evranex.commons.lang.DataParser.parseTimestamp(queryObject(sql, params));
    }

    /**
     * 获取查询的第一行第一列
     */
    @Override
    public Timestamp queryTimestamp(String sql, Map<String, Object> params) {
        return org.evranex.commons.lang.DataParser.parseTimestamp(queryObject(sql, params));
    }

    /**
     * 获取查询的第一行第一列，并将其转换为时间
     */
    @Override
    public Time queryTime(SQL sql) {
        return org.evranex.commons.lang.DataParser.parseTime(queryObject(sql));
    }

    /**
     * 获取查询的第一行第一列，并将其转换为时间
     *
     * @param params 查询参数,按照SQL的参数顺序传入
     */
    @Override
    public Time queryTime(String sql, Object... params) {
        return org.evranex.commons.lang.DataParser.parseTime(queryObject(sql, params));
    }

    /**
     * 获取查询的第一行第一列，并将其转换为时间
     *
     * @param params 查询参数,按照参数名称传入
     */
    public Time queryTime(String sql, Map<String, Object> params) {
        return org.evranex.commons.lang.DataParser.parseTime(queryObject(sql, params));
    }

    /**
     * 获取查询的第一行第一列，并将其转换为数字
     */
    @Override
    public Long queryLong(SQL sql) {
        sql.setSQLDialect(this.getSQLDialect());
        return queryLong(sql.getListParameterSQL(), sql.getListParameters());
    }

    /**
     * 获取查询的第一行第一列，并将其转换为数字
     */
    @Override
    public Long queryLong(String sql, Object... params) {
        return org.evranex.commons.lang.DataParser.parseLong(queryObject(sql, params));
    }

    /**
     * 获取查询的第一行第一列，并将其转换为数字
     */
    @Override
    public Long queryLong(String sql, Map<String, Object> params) {
        return org.evranex.commons.lang.DataParser.parseLong(queryObject(sql, params));
    }

    /**
     * 获取查询的第一行第一列，并将其转换为大数字
     */
    @Override
    public BigDecimal queryBigDecimal(SQL sql) {
        sql.setSQLDialect(this.getSQLDialect());
        return queryBigDecimal(sql.getListParameterSQL(), sql.getListParameters());
    }

    /**
     * 获取查询的第一行第一列，并将其转换为大数字
     */
    @Override
    public BigDecimal queryBigDecimal(String sql, Object... params) {
        return org.evranex.commons.lang.DataParser.parseBigDecimal(queryObject(sql, params));
    }

    /**
     * 获取查询的第一行第一列
     */
    @Override
    public BigDecimal queryBigDecimal(String sql, Map<String, Object> params) {
        return org.evranex.commons.lang.DataParser.parseBigDecimal(queryObject(sql, params));
    }

    /**
     * 获取查询的第一行第一列
     */
    @Override
    public Date queryDate(SQL sql) {
        sql.setSQLDialect(this.getSQLDialect());
        return queryDate(sql.getListParameterSQL(), sql.getListParameters());
    }

    /**
     * 获取查询的第一行第一列
     */
    @Override
    public Date queryDate(String sql, Object... params) {
        return org.evranex.commons.lang.DataParser.parseDate(queryObject(sql, params));
    }

    /**
     * 获取查询的第一行第一列
     */
    @Override
    public Date queryDate(String sql, Map<String, Object> params) {
        return org.evranex.commons.lang.DataParser.parseDate(queryObject(sql, params));
    }

    /**
     * 获取第一行第一列
     */
    @Override
    public String queryString(SQL sql) {
        sql.setSQLDialect(this.getSQLDialect());
        return queryString(sql.getListParameterSQL(), sql.getListParameters());
    }

    /**
     * 获取第一行第一列
     */
    @Override
    public String queryString(String sql, Object... params) {
        return org.evranex.commons.lang.DataParser.parseString(queryObject(sql, params));
    }

    /**
     * 获取第一行第一列
     */
    @Override
    public String queryString(String sql, Map<String, Object> params) {
        return org.evranex.commons.lang.DataParser.parseString(queryObject(sql, params));
    }

    @Override
    public Boolean queryBoolean(SQL sql) {
        sql.setSQLDialect(this.getSQLDialect());
        return queryBoolean(sql.getListParameterSQL(), sql.getListParameters());
    }

    @Override
    public Boolean queryBoolean(String sql, Object... params) {
        return org.evranex.commons.lang.DataParser.parseBoolean(queryObject(sql, params));
    }

    @Override
    public Boolean queryBoolean(String sql, Map<String, Object> params) {
        return org.evranex.commons.lang.DataParser.parseBoolean(queryObject(sql, params));
    }

    /**
     * 查询
     */
    @Override
    public RcdSet query(SQL sql) {
        // Page size 0 means the whole result in one query, with no count query.
        sql.setSQLDialect(this.getSQLDialect());
        return queryPageWithArrayParameters(false, sql.getListParameterSQL(), 0, 0,
                sql.getListParameters());
    }

    /**
     * 查询
     *
     * @param params 查询参数,按照SQL的参数顺序传入
     */
    @Override
    public RcdSet query(String sql, Object... params) {
        return queryPageWithArrayParameters(false, sql, 0, 0, params);
    }

    /**
     * 查询
     *
     * @param params 查询参数,按照参数名称传入
     */
    @Override
    public RcdSet query(String sql, Map params) {
        return queryPageWithMapParameters(false, sql, 0, 0, params);
    }

    /**
     * 分页查询对象封装
     *
     * @param params 查询参数,按照参数名称传入
     */
    @Override
    public RcdSet queryPage(String sql, int size, int index, Map params) {
        // A size of 0 or less reads all rows and sets the index to 1; otherwise a count runs first
        // and then the subclass reads the page.
        return queryPageWithMapParameters(false, sql, size, index, params);
    }

    /**
     * 分页查询对象封装
     */
    @Override
    public RcdSet queryPage(SQL sql, int size, int index) {
        sql.setSQLDialect(this.getSQLDialect());
        return queryPageWithArrayParameters(false, sql.getListParameterSQL(), size, index,
                sql.getListParameters());
    }

    /**
     * 分页查询对象封装
     *
     * @param params 查询参数,按照SQL的参数顺序传入
     */
    @Override
    public RcdSet queryPage(String sql, int size, int index, Object... params) {
        return queryPageWithArrayParameters(false, sql, size, index, params);
    }

    /**
     * 查询
     */
    @Override
    public DataSet queryDataSet(SQL sql, boolean useRawType) {
        // DataSet queries always run the count query, even unpaged, and use the count to size the
        // set.
        sql.setSQLDialect(this.getSQLDialect());
        return queryDataSetPageWithArrayParameters(sql.getListParameterSQL(), 0, 0, useRawType,
                sql.getListParameters());
    }

    /**
     * 查询
     *
     * @param params 查询参数,按照SQL的参数顺序传入
     */
    @Override
    public DataSet queryDataSet(String sql, boolean returnPrimitiveValue, Object... params) {
        return queryDataSetPageWithArrayParameters(sql, 0, 0, returnPrimitiveValue, params);
    }

    /**
     * 查询
     *
     * @param params 查询参数,按照参数名称传入
     */
    @Override
    public DataSet queryDataSet(String sql, boolean useRawType, Map params) {
        return queryDataSetPageWithMapParameters(sql, 0, 0, useRawType, params);
    }

    /**
     * 分页查询对象封装
     *
     * @param params 查询参数,按照参数名称传入
     */
    @Override
    public DataSet queryDataSetPage(String sql, int size, int index, boolean useRawType, Map params) {
        return queryDataSetPageWithMapParameters(sql, size, index, useRawType, params);
    }

    /**
     * 分页查询对象封装
     */
    @Override
    public DataSet queryDataSetPage(SQL sql, int size, int index, boolean useRawType) {
        sql.setSQLDialect(this.getSQLDialect());
        return queryDataSetPageWithArrayParameters(sql.getListParameterSQL(), size, index,
                useRawType, sql.getListParameters());
    }

    /**
     * 分页查询对象封装
     *
     * @param params 查询参数,按照SQL的参数顺序传入
     */
    @Override
    public DataSet queryDataSetPage(String sql, int size, int index, boolean useRawType,
            Object... params) {
        return queryDataSetPageWithArrayParameters(sql, size, index, useRawType, params);
    }

    /**
     * Asks SQLParserUtil for a count statement whose column is aliased by name. If parsing throws,
     * the statement's string form is wrapped: "select a from t" with name X becomes "select
     * count(1) X from (select a from t) A".
     */
    protected SQL getCountSQL(SQL sql, String name) {
        // The count is rendered in this DAO's dialect.
        sql.setSQLDialect(getSQLDialect());
        try {
            return SQLParserUtil.getCountSQL(sql, name);
        } catch (Exception e) {
            return new SE("select count(1) " + name + " from (" + sql + ") A");
        }
    }

    /**
     * The query text for getPageSet, without a trailing ";" (and blanks), so that paging clauses
     * can follow it.
     */
    private static String pageText(String sql) {
        // Example: "select * from t;  " becomes "select * from t", and "select 1;;" becomes
        // "select 1".
        return sql.replaceAll("[;\\s]+$", "");
    }

    /**
     * Subclasses page the text for their database; fillPageSet below is the helper that runs the
     * paged text. fixed is passed through from the caller.
     */
    protected abstract AbstractSet getPageSet(boolean fixed, AbstractSet set, String sql,
            int pageIndex, int pageSize, java.lang.Object... params);

    /**
     * Named-parameter counterpart of the positional getPageSet above.
     */
    protected abstract AbstractSet getPageSet(boolean fixed, AbstractSet set, String sql,
            int pageIndex, int pageSize, java.util.Map<String, Object> params);

    /**
     * Reads one page into the set for the subclasses' getPageSet: querySql is the paged text with
     * named parameters. begin is the 1-based number of the page's first row.
     */
    protected AbstractSet fillPageSet(AbstractSet set, String querySql, int begin, Map<String, Object> params) {
        // RcdSet rows are numbered from begin; a DataSet gets no row offset. Any other AbstractSet
        // type is returned without being queried.
        if (set instanceof RcdSet) {
            njdbcTemplate().query(querySql, filterParameter(params), new RcdResultSetExtractor(new RcdRowMapper((RcdSet) set, begin, getQueryLimit())));
        } else if (set instanceof DataSet) {
            njdbcTemplate().query(querySql, filterParameter(params), new DataResultSetExtractor(new DataRowMapper((DataSet) set, getQueryLimit())));
        }
        // The set keeps the paged text together with the caller's map, which filterParameter
        // copied rather than changed.
        set.setPagedSQL(new SE(querySql, params));
        return set;
    }

    /**
     * The same with positional parameters: the paging values follow the caller's values, in
     * placeholder order.
     */
    protected AbstractSet fillPageSet(AbstractSet set, String querySql, int begin, Object[] params, Object... paging) {
        // Example: params [a] and paging [x, y] bind as [a, x, y], matching placeholders where the
        // paging ones come last.
        Object[] ps = new Object[params.length + paging.length];
        System.arraycopy(params, 0, ps, 0, params.length);
        System.arraycopy(paging, 0, ps, params.length, paging.length);
        if (set instanceof RcdSet) {
            jdbcTemplate().query(querySql, filterParameter(ps), new RcdResultSetExtractor(new RcdRowMapper((RcdSet) set, begin, getQueryLimit())));
        } else if (set instanceof DataSet) {
            jdbcTemplate().query(querySql, filterParameter(ps), new DataResultSetExtractor(new DataRowMapper((DataSet) set, getQueryLimit())));
        }
        set.setPagedSQL(new SE(querySql, ps));
        return set;
    }

    /**
     * Resolves and filters the text, then clamps paging: a negative size becomes 0, and size 0
     * forces index 1. With size > 0 the total comes from a count query, or equals size when fixed.
     * The page is fetched only when the total is above 0. Without paging all rows are read at
     * once.
     */
    private RcdSet queryPageWithMapParameters(boolean fixed, String sql, int pageSize,
            int pageIndex, Map<String, Object> params) {
        if (params == null) {
            params = new HashMap<>(5);
        }
        if (sql.startsWith("#")) {
            sql = getSQL(sql);
        }
        SE se = new SE(sql, params);
        se.setSQLDialect(getDBType().getSQLDialect());
        latestSQL.set(se);
        SQL resultSql = chain.doFilter(se);
        resultSql.setSQLDialect(getDBType().getSQLDialect());
        sql = resultSql.getNameParameterSQL();
        params = resultSql.getNameParameters();

        // Example: queryPage(sql, -5, 3, ps) is treated as size 0, index 1, so all rows are read.
        if (pageSize < 0) {
            pageSize = 0;
        }
        if (pageSize == 0) {
            pageIndex = 1;
        }
        RcdSet set = new RcdSet();
        set.setDBConnectionIdentity(getDBConnectionIdentity());
        set.flagTimePoint();
        int totalPage = 1;
        int totalRecord = 0;
        if (pageSize > 0) {
            if (!fixed) {
                // The count column is aliased X and read from the first row of the result.
                SQL countSql = getCountSQL(new SE(sql, params), "X");
                java.util.List<java.util.Map<String, Object>> list =
                        njdbcTemplate().queryForList(countSql.getNameParameterSQL(),
                                filterParameter(countSql.getNameParameters()));
                totalRecord = org.evranex.commons.lang.DataParser.parseInteger(list.get(0).get("X"));
            } else {
                // For fixed queries the total is taken as the page size, so there is exactly one
                // page.
                totalRecord = pageSize;
            }
            // Pages are the ceiling of total / size: 23 rows at size 10 give 3 pages, 20 rows give
            // 2.
            totalPage =
                    (totalRecord % pageSize == 0) ? (totalRecord / pageSize)
                            : (totalRecord / pageSize + 1);
            // latestSQL now holds the filtered, unpaged statement.
            latestSQL.set(new SE(sql, params));
            if (totalRecord > 0) {
                set = (RcdSet) getPageSet(fixed, set, pageText(sql), pageIndex, pageSize, params);
            }
        } else {
            latestSQL.set(new SE(sql, params));
            njdbcTemplate().query(sql, filterParameter(params),
                    new RcdResultSetExtractor(new RcdRowMapper(set, 0, getQueryLimit())));
        }
        // In the unpaged branch no count ran, so the total becomes the number of rows read.
        if (totalRecord == 0) {
            totalRecord = set.size();
        }
        set.setPageInfos(pageSize, pageIndex, totalRecord, totalPage, new SE(sql, params));
        return set;
    }

    /**
     * Positional twin of the map version; the count is read with queryForObject as an Integer.
     */
    private RcdSet queryPageWithArrayParameters(boolean fixed, String sql, int pageSize,
            int pageIndex, Object... params) {
        if (sql.startsWith("#")) {
            sql = getSQL(sql);
        }
        SE se = new SE(sql, params);
        se.setSQLDialect(getDBType().getSQLDialect());
        latestSQL.set(se);
        SQL resultSql = chain.doFilter(se);
        resultSql.setSQLDialect(getDBType().getSQLDialect());
        sql = resultSql.getListParameterSQL();
        params = resultSql.getListParameters();

        if (pageSize < 0) {
            pageSize = 0;
        }
        if (pageSize == 0) {
            pageIndex = 1;
        }
        RcdSet set = new RcdSet();
        set.setDBConnectionIdentity(getDBConnectionIdentity());
        set.flagTimePoint();
        int totalPage = 1;
        int totalRecord = 0;
        if (pageSize > 0) {
            if (!fixed) {
                SQL countSql = getCountSQL(new SE(sql, params), "X");
                // A count query whose statement yields no row makes queryForObject throw rather
                // than return 0.
                totalRecord =
                        jdbcTemplate().queryForObject(countSql.getListParameterSQL(), Integer.class,
                                filterParameter(countSql.getListParameters()));
            } else {
                totalRecord = pageSize;
            }
            totalPage =
                    (totalRecord % pageSize == 0) ? (totalRecord / pageSize)
                            : (totalRecord / pageSize + 1);
            latestSQL.set(new SE(sql, params));
            if (totalRecord > 0) {
                set = (RcdSet) getPageSet(fixed, set, pageText(sql), pageIndex, pageSize, params);
            }
        } else {
            latestSQL.set(new SE(sql, params));
            jdbcTemplate().query(sql, filterParameter(params),
                    new RcdResultSetExtractor(new RcdRowMapper(set, 0, getQueryLimit())));
        }
        if (totalRecord == 0) {
            totalRecord = set.size();
        }
        set.setPageInfos(pageSize, pageIndex, totalRecord, totalPage, new SE(sql, params));
        return set;
    }

    /**
     * Unlike the RcdSet paths there is no fixed mode: the count always runs, and the DataSet is
     * sized by pageSize when paging, else by the total count.
     */
    private DataSet queryDataSetPageWithMapParameters(String sql, int pageSize, int pageIndex,
            boolean useRawType, Map<String, Object> params) {
        if (params == null) {
            params = new HashMap<>(5);
        }
        if (sql.startsWith("#")) {
            sql = getSQL(sql);
        }
        SE se = new SE(sql, params);
        se.setSQLDialect(getDBType().getSQLDialect());
        latestSQL.set(se);
        SQL rsql = chain.doFilter(se);
        rsql.setSQLDialect(getDBType().getSQLDialect());
        sql = rsql.getNameParameterSQL();
        params = rsql.getNameParameters();
        // The filters may return null parameters, so an empty map is put in again.
        if (params == null) {
            params = new HashMap<>(5);
        }

        if (pageSize < 0) {
            pageSize = 0;
        }
        if (pageSize == 0) {
            pageIndex = 1;
        }
        int totalPage = 1;
        int totalRecord = 0;
        // The count runs even when no paging is asked for, because the unpaged DataSet is sized by
        // it.
        SQL countSql = getCountSQL(new SE(sql, params), "X");
        java.util.List<java.util.Map<String, Object>> list =
                njdbcTemplate().queryForList(countSql.getNameParameterSQL(),
                        filterParameter(countSql.getNameParameters()));
        totalRecord = org.evranex.commons.lang.DataParser.parseInteger(list.get(0).get("X"));

        DataSet set = null;
        if (pageSize > 0) {
            set = new DataSet(pageSize, useRawType);
            set.flagTimePoint();
            totalPage =
                    (totalRecord % pageSize == 0) ? (totalRecord / pageSize)
                            : (totalRecord / pageSize + 1);
            latestSQL.set(new SE(sql, params));
            if (totalRecord > 0) {
                set = (DataSet) getPageSet(false, set, pageText(sql), pageIndex, pageSize, params);
            }
        } else {
            // Unpaged: a DataSet sized to the counted total, filled by one query.
            set = new DataSet(totalRecord, useRawType);
            set.flagTimePoint();
            latestSQL.set(new SE(sql, params));
            njdbcTemplate().query(sql, filterParameter(params),
                    new DataResultSetExtractor(new DataRowMapper(set, getQueryLimit())));
        }
        set.setDBConnectionIdentity(getDBConnectionIdentity());
        if (totalRecord == 0) {
            totalRecord = set.size();
        }
        set.setPageInfos(pageSize, pageIndex, totalRecord, totalPage, new SE(sql, params));
        return set;
    }

    /**
     * Positional twin of the map DataSet version; the total stays the count query's result.
     */
    private DataSet queryDataSetPageWithArrayParameters(String sql, int pageSize, int pageIndex,
            boolean returnPrimitiveValue, Object... params) {
        if (sql.startsWith("#")) {
            sql = getSQL(sql);
        }
        SE se = new SE(sql, params);
        se.setSQLDialect(getDBType().getSQLDialect());
        latestSQL.set(se);
        SQL rsql = chain.doFilter(se);
        rsql.setSQLDialect(getDBType().getSQLDialect());
        sql = rsql.getListParameterSQL();
        params = rsql.getListParameters();

        if (pageSize < 0) {
            pageSize = 0;
        }
        if (pageSize == 0) {
            pageIndex = 1;
        }
        int totalPage = 1;
        int totalRecord = 0;
        SQL countSql = getCountSQL(new SE(sql, params), "X");
        totalRecord =
                jdbcTemplate().queryForObject(countSql.getListParameterSQL(), Integer.class,
                        filterParameter(countSql.getListParameters()));
        DataSet set = null;
        if (pageSize > 0) {
            set = new DataSet(pageSize, returnPrimitiveValue);
            set.flagTimePoint();
            totalPage =
                    (totalRecord % pageSize == 0) ? (totalRecord / pageSize)
                            : (totalRecord / pageSize + 1);
            latestSQL.set(new SE(sql, params));
            if (totalRecord > 0) {
                set = (DataSet) getPageSet(false, set, pageText(sql), pageIndex, pageSize, params);
            }
        } else {
            set = new DataSet(totalRecord, returnPrimitiveValue);
            set.flagTimePoint();
            latestSQL.set(new SE(sql, params));
            jdbcTemplate().query(sql, filterParameter(params),
                    new DataResultSetExtractor(new DataRowMapper(set, getQueryLimit())));
        }
        set.setDBConnectionIdentity(getDBConnectionIdentity());
        set.setPageInfos(pageSize, pageIndex, totalRecord, totalPage, new SE(sql, params));
        return set;
    }

    /**
     * Unlike the varargs overload, no "#" id lookup happens here; the SE is bound to this DAO and
     * its dialect.
     */
    @Override
    public SE se(String sql, HashMap<String, Object> params) {
        org.evranex.sql.sql.builder.SE se = org.evranex.sql.sql.builder.SE.get(sql, params);
        se.setSQLDialect(this.getDBType().getSQLDialect());
        se.setDAO(this);
        return se;
    }

    /**
     * A "#" id is resolved first, then the SE is bound to this DAO and its dialect.
     */
    @Override
    public SE se(String sql, Object... params) {
        if (sql.startsWith("#")) {
            sql = getSQL(sql);
        }
        org.evranex.sql.sql.builder.SE se = org.evranex.sql.sql.builder.SE.get(sql, params);
        se.setSQLDialect(this.getDBType().getSQLDialect());
        se.setDAO(this);
        return se;
    }

    /**
     * Builders returned here and below carry this DAO and its dialect, so they can run themselves.
     */
    @Override
    public Select select() {
        Select select = new Select();
        select.setDAO(this);
        select.setSQLDialect(getDBType().getSQLDialect());
        return select;
    }

    @Override
    public Insert insert(String table) {
        Insert insert = new Insert(table);
        insert.setDAO(this);
        insert.setSQLDialect(getDBType().getSQLDialect());
        return insert;
    }

    /**
     * Prepares and fills the insert on a connection it holds itself, so the generated key can be
     * read after the update. createPreparedStatement ignores the connection JdbcTemplate offers
     * and returns the statement already built. close() must run once after the update: it closes
     * the statement and the connection.
     */
    private class AutoIncPreparedStatementCreator implements PreparedStatementCreator {
        private Connection conn = null;
        private PreparedStatement stmt = null;
        private boolean reverseAutoCommit = false;
        private DAO dao = null;
        /**
         * Set only on DB2, in close(); null otherwise, and then the caller uses the
         * GeneratedKeyHolder.
         */
        private Long autoAIKey = null;

        public Long getAutoAIKey() {
            return autoAIKey;
        }

        /**
         * The statement is prepared and its values bound here, before JdbcTemplate runs it.
         */
        public AutoIncPreparedStatementCreator(DAO dao, Connection conn, String sql,
                Object[] params) throws SQLException {
            this.dao = dao;
            this.conn = conn;
            // On DB2 the statement is prepared without RETURN_GENERATED_KEYS; close() reads the
            // key through identity_val_local() on the same connection.
            if (dao.getDBType() == DBType.DB2) {
                stmt = conn.prepareStatement(sql);
            } else {
                stmt = conn.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
            }
            org.springframework.jdbc.core.ArgumentPreparedStatementSetter setter =
                    new org.springframework.jdbc.core.ArgumentPreparedStatementSetter(params);
            setter.setValues(stmt);

            // Auto-commit is switched off on DB2 so that close() can read the key and then commit
            // explicitly.
            if (dao.getDBType() == DBType.DB2 && conn.getAutoCommit()) {
                conn.setAutoCommit(false);
            }
        }

        @Override
        public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
            return stmt;
        }

        /**
         * On DB2 the key is read first, then the connection is committed; each failure is logged
         * and not thrown, so the statement and connection are still closed.
         */
        public void close() {
            if (dao.getDBType() == DBType.DB2) {
                try {
                    PreparedStatement stmt = conn.prepareStatement("values  identity_val_local()");
                    ResultSet rs = stmt.executeQuery();
                    if (rs.next()) {
                        autoAIKey = DataParser.parseLong(rs.getObject(1));
                    }
                } catch (SQLException e) {
                    Logger.exception(e);
                }
                try {
                    // Makes the DB2 insert permanent, since auto-commit was switched off in the
                    // constructor.
                    conn.commit();
                } catch (SQLException e) {
                    Logger.exception(e);
                }
                try {
                    if (reverseAutoCommit) {
                        conn.setAutoCommit(false);
                    }
                } catch (SQLException e) {
                    Logger.exception(e);
                }
            }
            // Closing happens for every database, not just DB2.
            if (this.stmt != null) {
                try {
                    this.stmt.close();
                } catch (SQLException e) {
                    Logger.exception(e);
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    Logger.exception(e);
                }
            }
        }
    }

    /**
     * Takes the builder's positional text and parameters and passes them to the String overload,
     * where the filters run.
     */
    @Override
    public long insertAndReturnKey(SQL insert) {
        String sql = insert.getListParameterSQL();
        Object[] params = insert.getListParameters();
        return this.insertAndReturnKey(sql, params);
    }

    @Override
    public long insertAndReturnKey(String sql, Map<String, Object> params) {
        // The named parameters are wrapped in SE and then taken the positional way.
        return insertAndReturnKey(new SE(sql, params));
    }

    @Override
    public long insertAndReturnKey(String sql, Object... params) {
        if (sql.startsWith("#")) {
            sql = getSQL(sql);
        }
        SE se = new SE(sql, params);
        se.setSQLDialect(getDBType().getSQLDialect());
        latestSQL.set(se);
        SQL resultSql = chain.doFilter(se);
        resultSql.setSQLDialect(getDBType().getSQLDialect());

        sql = resultSql.getListParameterSQL();
        params = resultSql.getListParameters();

        // Collects the keys the driver returns; it is read only when DB2's close() supplied no
        // key.
        GeneratedKeyHolder holder = new GeneratedKeyHolder();
        AutoIncPreparedStatementCreator cr;
        try {
            cr = new AutoIncPreparedStatementCreator(this, this.getDataSource().getConnection(), sql,
                    filterParameter(params));
        } catch (SQLException e) {
            Logger.exception(e);
            // -1 means no connection could be obtained; insertEntity and insertPOJO then write no
            // key back and report the insert as failed.
            return -1;
        }
        // close() must follow update(), also when it fails. On DB2 it supplies the key and commits,
        // and in every case it releases the connection taken from getDataSource().
        try {
            this.jdbcTemplate().update(cr, holder);
        } finally {
            cr.close();
        }
        // The DB2 key, when read, takes precedence over the holder.
        if (cr.getAutoAIKey() != null) {
            return cr.getAutoAIKey();
        }
        // getKey() expects a single key column in the generated keys.
        return holder.getKey().longValue();
    }

    @Override
    public Update update(String table) {
        Update update = new Update(table);
        update.setDAO(this);
        update.setSQLDialect(getDBType().getSQLDialect());
        return update;
    }

    /**
     * The condition is ANDed into the update's where clause.
     */
    @Override
    public Update update(String table, CE ce) {
        Update up = update(table);
        up.where().and(ce);
        up.setSQLDialect(getDBType().getSQLDialect());
        return up;
    }

    @Override
    public Update update(String table, String ce, Object... ps) {
        return update(table, new CE(ce, ps));
    }

    /**
     * Builds a delete on the table bound to this DAO; the overloads below add their condition to
     * its where clause.
     */
    @Override
    public Delete delete(String table) {
        Delete delete = new Delete();
        delete.from(table);
        delete.setDAO(this);
        delete.setSQLDialect(getDBType().getSQLDialect());
        return delete;
    }

    /**
     * Condition ANDed into the delete's where clause.
     */
    @Override
    public Delete delete(String table, CE ce) {
        Delete del = delete(table);
        del.where().and(ce);
        return del;
    }

    @Override
    public Delete delete(String table, String ce, Object... ps) {
        return delete(table, new CE(ce, ps));
    }

    /**
     * 判断实体对象是否已经保存在数据库中
     */
    @Override
    public boolean isEntityExits(Entity entity, boolean checkWithOrignalId) {
        // Counts rows whose id columns equal the entity's current values, or its original values
        // when checkWithOrignalId is set. Missing id definitions or a null id value throw
        // IllegalArgumentException before any query.
        boolean isAnyPKValueNull = false;
        Where wh = new Where();
        java.util.List<String> idColumns = JPAReader.get(entity).getIdColumnNames();
        if (idColumns == null || idColumns.size() == 0) {
            throw new IllegalArgumentException(entity.getClass().getSimpleName() + "缺少主键定义");
        }
        java.lang.Object value = null;

        for (String field : idColumns) {
            // Original values are used when asked, otherwise the current ones.
            value =
                    checkWithOrignalId ? entity.getOriginalValue(field) : entity.getValue(field);
            isAnyPKValueNull = isAnyPKValueNull || (value == null);
            if (isAnyPKValueNull) {
                throw new IllegalArgumentException("主键 " + field + " 的值不允许为 null");
            }
            wh.and(field + " = ?", value);
        }
        wh.setSQLDialect(this.getSQLDialect());
        Integer i =
                queryInteger("select count(1) from " + JPAReader.get(entity).getTableName() + " "
                        + wh.getListParameterSQL(), wh.getListParameters());
        return i > 0;
    }

    /**
     * 判断POJO对象是否已经保存在数据库中
     */
    @Override
    public boolean isPOJOExists(Object pojo, String table) {
        // Entities are passed to isEntityExits with current values. Only fields that are keys in
        // the table metadata become conditions, and a null key value throws.
        if (pojo == null) {
            return false;
        }
        if (pojo instanceof Entity) {
            return isEntityExits((Entity) pojo, false);
        }
        java.util.List<String> fields = getPOJODataFields(pojo.getClass(), table);
        if (fields.size() == 0) {
            return false;
        }
        DBTableMeta tm = getTableMeta(table);
        Select select = new Select(table);
        select.select("1");
        java.lang.Object value = null;
        for (String field : fields) {
            value = org.evranex.commons.bean.BeanUtil.getFieldValue(pojo, field);
            // Non-key fields play no part in the check.
            if (tm.isPK(field)) {
                if (value == null) {
                    throw new IllegalArgumentException("缺少主键[" + table + "]值");
                }
                select.where().and(field + " = ? ", value);
            }
        }
        // A POJO that maps no key field throws with the table's key names.
        if (select.where().isEmpty()) {
            String[] pknames =
                    org.evranex.commons.bean.BeanUtil.getFieldValueArray(tm.getPKColumns(), "column",
                            String.class);
            throw new IllegalArgumentException("未指定主键值:" + org.evranex.commons.lang.ArrayUtil.join(pknames));
        }
        Rcd r = queryRecord(select);
        return r != null;
    }

    /**
     * 判断记录是否已经保存在数据库中
     */
    @Override
    public boolean isRecordExits(Rcd r, String table, boolean checkWithOrignalId) {
        // Requires table metadata and at least one primary key, else DBMetaException.
        DBTableMeta tm = getTableMeta(table);
        if (tm == null) {
            throw new DBMetaException("未发现表" + table + "的Meta数据,请认定表名是否正确");
        }
        java.util.List<DBColumnMeta> pks = tm.getPKColumns();
        if (pks == null || pks.size() == 0) {
            throw new DBMetaException("数据表" + table + "未定义主键");
        }
        Where where = new Where();
        java.lang.Object value = null;
        String cName = null;
        for (DBColumnMeta column : pks) {
            cName = column.getColumn();
            // Original values are used when asked, otherwise current values; a null key value
            // throws DataException.
            value =
                    (checkWithOrignalId) ? r.getOriginalValue(cName) : r.getValue(cName);
            if (value == null) {
                throw new DataException(table + "." + cName + " 主键值不允许为空");
            }
            where.and(cName + "=?", value);
        }
        where.setSQLDialect(this.getSQLDialect());
        Integer i =
                queryInteger("select count(1) from " + table + " " + where.getListParameterSQL(),
                        where.getListParameters());
        return i > 0;
    }

    /**
     * 判断记录是否已经保存在数据库中,表名取自记录所属的记录集
     */
    @Override
    public boolean isRecordExits(Rcd r, boolean checkWithOrignalId) {
        // The record must belong to an RcdSet whose metadata names exactly one table.
        if (r.getOwnerSet() == null) {
            throw new DBMetaException("当前记录集不属于任何RcdSet,无法识别表名,请调用带表名参数的 updateRecord 方法");
        }

        String[] tables = r.getOwnerSet().getMetaData().getDistinctTableNames();
        if (tables.length != 1) {
            throw new DBMetaException("无法正确识别表名,无法识别表名,请调用带表名参数的 updateRecord 方法");
        }
        return isRecordExits(r, tables[0], checkWithOrignalId);
    }

    /**
     * 获取已经保存在数据库中的实体对象
     */
    @Override
    public List<Entity> getExitsEntitys(List<? extends Entity> entitys) {
        // Returns those given entities whose id rows exist, using one IN query over the id
        // columns; the first entity's mapping serves for all. An empty list returns at once
        // without a query.
        List<Entity> list = new ArrayList<>();
        if (entitys.size() == 0) {
            return list;
        }
        Entity entity = entitys.get(0);
        boolean isAnyPKValueNull = false;
        Where wh = new Where();
        java.util.List<String> idColumns = JPAReader.get(entity).getIdColumnNames();
        if (idColumns == null || idColumns.size() == 0) {
            throw new IllegalArgumentException(entity.getClass().getSimpleName() + "缺少主键定义");
        }
        org.evranex.sql.sql.builder.In in = new org.evranex.sql.sql.builder.In();
        // ids ends with a comma, which the literal 1 in the select list follows: id columns A and
        // B give "select A,B, 1 from T ...".
        String ids = "";
        for (String field : idColumns) {
            ids = ids + field + ",";
            in.addField(field);
        }

        int i = 0;
        java.lang.Object[] vals = null;
        HashMap<Object, Entity> entityMap = new HashMap<>();
        for (Entity e : entitys) {
            vals = new Object[idColumns.size()];
            i = 0;
            for (String field : idColumns) {
                isAnyPKValueNull = isAnyPKValueNull || (e.getValue(field) == null);
                if (isAnyPKValueNull) {
                    throw new IllegalArgumentException("主键 " + field + " 的值不允许为 null");
                }
                vals[i] = e.getValue(field);
                i++;
            }
            // Each entity is indexed by its id values joined with ArrayUtil.join; returned rows
            // are matched back by joining their id values the same way.
            entityMap.put(ArrayUtil.join(vals), e);
            in.addItem(vals);
        }
        wh.and(in);
        wh.setSQLDialect(this.getSQLDialect());
        // Only the id columns and a constant are selected.
        RcdSet rs =
                query("select " + ids + " 1  from " + JPAReader.get(entity).getTableName()
                        + " " + wh.getListParameterSQL(), wh.getListParameters());
        for (Rcd r : rs) {
            vals = new Object[idColumns.size()];
            i = 0;
            for (String field : idColumns) {
                vals[i] = r.getValue(field);
                i++;
            }
            // A row whose joined ids match no entity adds a null.
            list.add(entityMap.get(ArrayUtil.join(vals)));
        }
        return list;
    }

    /**
     * 将实体对象插入数据库
     *
     * @param entity 实体对象
     */
    @Override
    public boolean insertEntity(Entity entity) {
        // An entity with an empty id gets one generated before the key checks.
        if (entity == null) {
            return false;
        }
        if (entity.isAnyIdValueEmpty()) {
            entity.generateId(this);
        }
        JPAReader jpa = JPAReader.get(entity);

        org.evranex.sql.meta.DBTableMeta tm = getTableMeta(jpa.getTableName());
        java.lang.Object value = null;
        boolean hasAIKey = false;
        org.evranex.sql.meta.DBColumnMeta cm = null;
        // For each id column: auto-increment keys are skipped and flagged, while other keys must
        // have a value, else RuntimeException.
        for (String field : jpa.getIdColumnNames()) {
            cm = tm.getColumn(field);
            if (cm.isPK()) {
                if (cm.isAutoIncrease()) {
                    hasAIKey = true;
                    continue;
                }
                value = entity.getValue(field);
                if (value == null) {
                    throw new RuntimeException("未指定主键" + field + "的值");
                }
            }
        }
        Insert insert = Insert.fromEntity(entity, true);
        long i = -1;
        // With an auto-increment key, the insert returns the generated key. The key is written
        // back only when the table has exactly one key column, and this path returns false only
        // when no connection could be had (-1).
        if (hasAIKey) {
            i = insertAndReturnKey(insert);
            if (i != -1 && tm.getPKColumns().size() == 1) {
                entity.setValue(tm.getPKColumns().get(0).getColumn(), i);
            }
            entity.clearDitryFields();
            return i != -1;
        }
        // Without an auto-increment key, success means exactly one row; the dirty fields are
        // cleared in both cases.
        i = execute(insert);
        entity.clearDitryFields();
        return i == 1;
    }

    /**
     * 批量插入实体记录
     */
    @Override
    public int[] insertEntitys(List<? extends Entity> entitys) {
        ArrayList<SQL> inserts = new ArrayList<>();
        // Null and empty entities are skipped, empty ids are generated; the rest go through
        // batchExecute(List), grouped by statement text.
        for (Entity cd : entitys) {
            if (cd == null || cd.isEmpty()) {
                continue;
            }
            if (cd.isAnyIdValueEmpty()) {
                cd.generateId(this);
            }
            inserts.add(Insert.fromEntity(cd, true));
        }
        // Counts come from batchExecute(SQL...), grouped by statement text, with no entries for
        // the skipped entities.
        return batchExecute(inserts);
    }

    /**
     * 批量插入实体记录
     */
    @Override
    public int[] insertEntitys(Entity... entity) {
        return insertEntitys(Arrays.asList(entity));
    }

    /**
     * 批量插入实体记录
     */
    @Override
    public int[] insertEntitys(EntitySet set) {
        return insertEntitys(set.toList());
    }

    /**
     * 向数据库中插入记录，表名取自记录所属的记录集
     */
    @Override
    public boolean insertRecord(Rcd r) {
        // The table is the first of the owner set's distinct table names.
        return insertRecord(r, r.getOwnerSet().getMetaData().getDistinctTableNames()[0]);
    }

    /**
     * 向指定数据表中插入记录
     */
    @Override
    public boolean insertRecord(Rcd r, String table) {
        return insertRecord(r, table, true);
    }

    /**
     * 向数据库中插入指定表记录
     *
     * @param ignorNulls 是否忽略 null 值
     */
    @Override
    public boolean insertRecord(Rcd r, String table, boolean ignorNulls) {
        // When the record gives no values nothing runs and false is returned. After one inserted
        // row the record's next save action becomes UPDATE, so saveRecord updates it next time.
        Insert insert = Insert.fromRecord(r, table, this, ignorNulls);
        Integer i = 0;
        if (insert.hasValue()) {
            i = execute(insert);
            if (i == 1) {
                r.clearDitryFields();
                r.setNextSaveAction(SaveAction.UPDATE);
            }
        }
        return i == 1;
    }

    /**
     * 从数据库中删除记录
     */
    @Override
    public boolean deleteRecord(Rcd r, String table) {
        // Nothing runs for an empty delete. After one deleted row the next save action becomes
        // INSERT, so saving it again re-creates the row.
        Delete delete = Delete.fromRecord(r, table, this);
        Integer i = 0;
        if (!delete.isEmpty()) {
            i = execute(delete);
            if (i == 1) {
                r.clearDitryFields();
                r.setNextSaveAction(SaveAction.INSERT);
            }
        }
        return i == 1;
    }

    /**
     * 从数据库中删除记录
     */
    @Override
    public boolean deleteRecord(Rcd r) {
        return deleteRecord(r, r.getOwnerSet().getMetaData().getDistinctTableNames()[0]);
    }

    /**
     * 更新实体对象的修改的字段
     */
    @Override
    public boolean updateEntity(Entity entity, SaveMode saveMode) {
        // An update with nothing to set counts as success without a statement; dirty fields are
        // cleared only when exactly one row changed.
        Update up = Update.fromEntity(entity, saveMode);
        if (up.isEmpty()) {
            return true;
        }
        int i = execute(up);
        if (i == 1) {
            entity.clearDitryFields();
        }
        return i == 1;
    }

    /**
     * 批量更新实体记录
     */
    @Override
    public int[] updateEntitys(List<? extends Entity> entitys, SaveMode mode) {
        // Null entities and empty updates are skipped, so the result can be shorter than the
        // input.
        ArrayList<SQL> updates = new ArrayList<>();
        for (Entity cd : entitys) {
            Update up = cd == null ? null : Update.fromEntity(cd, mode);
            if (up == null || up.isEmpty()) {
                continue;
            }
            updates.add(up);
        }
        return batchExecute(updates);
    }

    /**
     * 批量更新实体记录
     */
    @Override
    public int[] updateEntitys(SaveMode mode, Entity... entity) {
        return updateEntitys(Arrays.asList(entity), mode);
    }

    /**
     * 批量更新实体记录
     */
    @Override
    public int[] updateEntitys(EntitySet set, SaveMode mode) {
        return updateEntitys(set.toList(), mode);
    }

    /**
     * 向数据库中更新指定表记录
     */
    @Override
    public boolean updateRecord(Rcd r, String table, SaveMode saveMode) {
        // Nothing runs when the update has no values. After one updated row the dirty fields are
        // cleared and the next save stays UPDATE.
        Update update = Update.fromRecord(r, saveMode, table, this);
        Integer i = 0;
        if (update.hasValue()) {
            i = execute(update);
            if (i == 1) {
                r.clearDitryFields();
                r.setNextSaveAction(SaveAction.UPDATE);
            }
        }
        return i == 1;
    }

    /**
     * 向数据库中更新当前Record
     *
     * @param saveMode 更新的字段 , ALL_FIELDS:所有的字段都更新,NOT_NULL_FIELDS:只更新非null字段,DIRTY_FIELDS:只更新记录集中进行了修改操作的字段
     */
    @Override
    public boolean updateRecord(Rcd r, SaveMode saveMode) {
        // The table comes from the owner set, which must name exactly one table.
        if (r.getOwnerSet() == null) {
            throw new DBMetaException("当前记录集不属于任何RcdSet,无法识别表名,请调用带表名参数的 updateRecord 方法");
        }

        String[] tables = r.getOwnerSet().getMetaData().getDistinctTableNames();
        if (tables.length != 1) {
            throw new DBMetaException("无法正确识别表名,无法识别表名,请调用带表名参数的 updateRecord 方法");
        }
        return updateRecord(r, tables[0], saveMode);
    }

    /**
     * 保存当前实体对象
     */
    @Override
    public boolean saveEntity(Entity entity, SaveMode saveMode) {
        // An empty id means insert, where the id is generated.
        if (entity == null) {
            throw new DataException("不允许保存空的实体");
        }
        boolean flag = false;
        if (entity.isAnyIdValueEmpty()) {
            flag = insertEntity(entity);
        } else {
            // Otherwise existence is checked by the original id values, and the entity is then
            // updated or inserted.
            flag = isEntityExits(entity, true);
            if (flag) { // 存在,执行更新
                flag = updateEntity(entity, saveMode);
            } else { // 不存在,执行插入
                flag = insertEntity(entity);
            }
        }
        return flag;
    }

    /**
     * 将POJO对象保存到数据库中，已存在则更新，否则插入
     *
     * @param withNulls 更新时是否包含null值字段，true表示即使是null也要更新，false表示如果字段值为null那么跳过
     */
    @Override
    public boolean savePOJO(Object pojo, String table, boolean withNulls) {
        // A null value in any key field leads straight to insertPOJO; otherwise one select decides
        // between update and insert.
        if (pojo == null) {
            throw new DataException("不允许保存空的实体");
        }
        java.util.List<String> fields = getPOJODataFields(pojo.getClass(), table);
        DBTableMeta tm = getTableMeta(table);
        java.lang.Object value = null;
        boolean isAnyPKNullValue = false;
        for (String field : fields) {
            value = org.evranex.commons.bean.BeanUtil.getFieldValue(pojo, field);
            DBColumnMeta cm = tm.getColumn(field);
            if (cm.isPK() && (value == null)) {
                isAnyPKNullValue = true;
                break;
            }
        }
        // insertPOJO then either accepts the null key as auto-increment or throws.
        if (isAnyPKNullValue) {
            return insertPOJO(pojo, table);
        }
        if (isPOJOExists(pojo, table)) { // 存在,执行更新
            return updatePOJO(pojo, table, withNulls);
        } else { // 不存在,执行插入
            return insertPOJO(pojo, table);
        }
    }

    /**
     * 保存(数据库批量提交)
     */
    @Override
    @Transactional
    public int[] saveEntitys(List<? extends Entity> entitys, SaveMode mode) {
        // Entities with an empty id are new: they are inserted without an existence query.
        List<Entity> withIds = new ArrayList<>();
        List<Entity> not_exists = new ArrayList<>();
        for (Entity e : entitys) {
            if (e.isAnyIdValueEmpty()) {
                not_exists.add(e);
            } else {
                withIds.add(e);
            }
        }
        // One IN query finds which entities with ids exist; those not found are added to the new
        // ones.
        List<Entity> exists = getExitsEntitys(withIds);
        for (Entity e : withIds) {
            if (!exists.contains(e)) {
                not_exists.add(e);
            }
        }
        // Result order: all update counts first, then all insert counts.
        return java.util.stream.IntStream.concat(Arrays.stream(updateEntitys(exists, mode)),
                Arrays.stream(insertEntitys(not_exists))).toArray();
    }

    /**
     * 保存(数据库批量提交)
     */
    @Override
    public int[] saveEntitys(SaveMode mode, Entity... entity) {
        return saveEntitys(Arrays.asList(entity), mode);
    }

    /**
     * 保存(数据库批量提交)
     */
    @Override
    public int[] saveEntitys(EntitySet set, SaveMode mode) {
        return saveEntitys(set.toList(), mode);
    }

    /**
     * 创建插入动作的Insert
     */
    protected Insert createInsert4POJO(Object pojo, String table) {
        // Returns null when the class maps no field to the table.
        java.util.List<String> fields = getPOJODataFields(pojo.getClass(), table);
        DBTableMeta tm = getTableMeta(table);
        if (fields.size() == 0) {
            return null;
        }
        Insert insert = new Insert(table);
        java.lang.Object value = null;
        DBColumnMeta cm = null;
        for (String field : fields) {
            value = org.evranex.commons.bean.BeanUtil.getFieldValue(pojo, field);
            cm = tm.getColumn(field);
            if (cm.isPK()) {
                if (!(cm.isAutoIncrease())) {
                    if (value == null) {
                        throw new RuntimeException("未指定主键" + field + "的值");
                    }
                }
            }
            // Every mapped field is set, nulls included.
            insert.set(field, value);
        }
        return insert;
    }

    /**
     * 插入POJO对象，其成员变量需要映射到表字段上
     *
     * @param pojo POJO对象,主键必须存在,非自增主键必须赋值
     * @param table 数据表
     */
    @Override
    public boolean insertPOJO(Object pojo, String table) {
        // Entities are passed to insertEntity. A non-auto-increment key without a value throws
        // before the insert is built.
        if (pojo == null) {
            return false;
        }
        if (pojo instanceof Entity) {
            return insertEntity((Entity) pojo);
        }
        java.util.List<String> fields = getPOJODataFields(pojo.getClass(), table);
        DBTableMeta tm = getTableMeta(table);
        if (fields.size() == 0) {
            return false;
        }
        java.lang.Object value = null;
        boolean hasAIKey = false;
        DBColumnMeta cm = null;
        DBColumnMeta aiColumn = null;
        for (String field : fields) {
            cm = tm.getColumn(field);
            if (cm.isPK()) {
                if (cm.isAutoIncrease()) {
                    aiColumn = cm;
                    hasAIKey = true;
                    continue;
                }
                value = org.evranex.commons.bean.BeanUtil.getFieldValue(pojo, field);
                if (value == null) {
                    throw new RuntimeException("未指定主键" + field + "的值");
                }
            }
        }
        Insert insert = createInsert4POJO(pojo, table);
        // On DB2 and SQL Server the auto-increment column is left out of the insert so the database
        // assigns it (SQL Server refuses even a null there).
        if (aiColumn != null && (this instanceof Db2DAO || this instanceof SQLServerDAO)) {
            insert.removeField(aiColumn.getColumn());
        }
        if (insert == null) {
            return false;
        }
        // With an auto-increment key the generated key is returned and written into the POJO when
        // the table has exactly one key; -1 means no connection could be had.
        long i = -1;
        if (hasAIKey) {
            i = insertAndReturnKey(insert);
            // The key is written only for single-key tables.
            if (i != -1 && tm.getPKColumns().size() == 1) {
                org.evranex.commons.bean.BeanUtil.setFieldValue(pojo, tm.getPKColumns().get(0)
                        .getColumn(), i);
            }
            return i != -1;
        }
        i = execute(insert);
        return i == 1;
    }

    /**
     * 创建更新动作的Update
     */
    protected Update createUpdate4POJO(Object pojo, String table, boolean withNulls) {
        // Key fields go to the where clause, the others to set: every one with withNulls, only
        // non-null ones without it. E.g. {id=7, name=null, age=3} without withNulls gives "set
        // age=3 where id=7".
        java.util.List<String> fields = getPOJODataFields(pojo.getClass(), table);
        if (fields.size() == 0) {
            return null;
        }

        DBTableMeta tm = getTableMeta(table);
        Update update = new Update(table);
        java.lang.Object value = null;
        for (String field : fields) {
            value = org.evranex.commons.bean.BeanUtil.getFieldValue(pojo, field);
            // Key values are never set, only used as conditions, and a null key throws.
            if (tm.isPK(field)) {
                if (value == null) {
                    throw new IllegalArgumentException("缺少主键[" + table + "]值");
                }
                update.where().and(field + " = ? ", value);
                continue;
            }
            // With withNulls, null values are written too, clearing those columns.
            if (withNulls) {
                update.set(field, value);
                continue;
            }
            if (value != null) {
                update.set(field, value);
            }
        }
        if (update.where().isEmpty()) {
            String[] pknames =
                    org.evranex.commons.bean.BeanUtil.getFieldValueArray(tm.getPKColumns(), "column",
                            String.class);
            throw new IllegalArgumentException("未指定主键值:" + org.evranex.commons.lang.ArrayUtil.join(pknames));
        }
        return update;
    }

    /**
     * 更新POJO对象，字段必须包含主键字段，否则抛出非法参数异常，更新条件基于主键
     *
     * @param pojo POJO对象
     * @param table 数据表
     * @param withNulls true表示即使是null也要更新，false表示如果字段值为null那么跳过
     */
    @Override
    public boolean updatePOJO(Object pojo, String table, boolean withNulls) {
        if (pojo == null) {
            return false;
        }
        if (pojo instanceof Entity) {
            // Entities map withNulls to ALL_FIELDS, and its absence to NOT_NULL_FIELDS.
            return updateEntity((Entity) pojo, withNulls ? SaveMode.ALL_FIELDS
                    : SaveMode.NOT_NULL_FIELDS);
        }

        Update update = createUpdate4POJO(pojo, table, withNulls);
        // Nothing to set (only key fields, or only nulls without withNulls): nothing is written.
        if (update == null || update.isEmpty()) {
            return false;
        }
        int i = execute(update);
        return i == 1;
    }

    /**
     * 删除实体数据中的主键对应的实体数据
     */
    @Override
    public boolean deleteEntityByPK(Entity entity) {
        // The delete is built from the entity's keys; true only when exactly one row went.
        int i = execute(Delete.fromEntity(entity));
        return i == 1;
    }

    /**
     * 删除POJO数据中的主键对应的实体数据
     */
    @Override
    public boolean deletePOJOByPK(Object pojo, String table) {
        // Entities go to deleteEntityByPK; for POJOs only key fields become conditions.
        if (pojo == null) {
            return false;
        }
        if (pojo instanceof Entity) {
            return deleteEntityByPK((Entity) pojo);
        }
        java.util.List<String> fields = getPOJODataFields(pojo.getClass(), table);
        if (fields.size() == 0) {
            return false;
        }
        DBTableMeta tm = getTableMeta(table);
        Delete delete = new Delete(table);
        java.lang.Object value = null;
        for (String field : fields) {
            value = org.evranex.commons.bean.BeanUtil.getFieldValue(pojo, field);
            // A key field with a null value throws instead of being left out of the condition.
            if (tm.isPK(field)) {
                if (value == null) {
                    throw new IllegalArgumentException("缺少主键[" + table + "]值");
                }
                delete.where().and(field + " = ? ", value);
            }
        }
        if (delete.where().isEmpty()) {
            String[] pknames =
                    org.evranex.commons.bean.BeanUtil.getFieldValueArray(tm.getPKColumns(), "column",
                            String.class);
            throw new IllegalArgumentException("未指定主键值:" + org.evranex.commons.lang.ArrayUtil.join(pknames));
        }
        int i = execute(delete);
        return i == 1;
    }

    /**
     * 删除记录根据主键
     */
    @Override
    public int[] deleteEntitysByPK(List<? extends Entity> entitys) {
        // Null and empty entities are skipped; the rest run as one batch, grouped by text.
        ArrayList<SQL> deletes = new ArrayList<>();
        for (Entity cd : entitys) {
            if (cd == null || cd.isEmpty()) {
                continue;
            }
            deletes.add(Delete.fromEntity(cd));
        }
        return batchExecute(deletes);
    }

    /**
     * 删除记录根据主键
     */
    @Override
    public int[] deleteEntitysByPK(Entity... entity) {
        return deleteEntitysByPK(Arrays.asList(entity));
    }

    /**
     * 删除记录根据主键
     */
    @Override
    public int[] deleteEntitysByPK(EntitySet set) {
        return deleteEntitysByPK(set.toList());
    }

    @Override
    public String toString() {
        // initConnectionInfo can throw for a data source class without the known getters. The SQL
        // shown is the current thread's latest statement.
        initConnectionInfo();
        String info = "user=" + this.getUserName() + "\n" + "url=" + this.getURL();
        SQL sql = latestSQL.get();
        if (sql != null) {
            info = info + "\n" + "sql=" + sql.getSQL();
        }
        return info;
    }

    @Override
    public String joinSQLs(String[] sqls) {
        return SQL.joinSQLs(sqls);
    }

    @Override
    public String joinSQLs(List<String> sqls) {
        return joinSQLs(sqls.toArray(new String[sqls.size()]));
    }

    /**
     * An empty RcdSet bound to the table's metadata, so the record knows its table and columns;
     * marked INSERT so that saveRecord inserts it.
     */
    @Override
    public Rcd createRecord(String table) {
        RcdSet rs = new RcdSet();
        rs.setDBConnectionIdentity(this.getDBConnectionIdentity());
        QueryMetaData.bind(getTableMeta(table), rs, this);
        Rcd r = new Rcd(rs);
        r.setNextSaveAction(SaveAction.INSERT);
        return r;
    }

    /**
     * 向数据库中保存当前Record
     *
     * @param saveMode 更新的字段 , ALL_FIELDS:所有的字段都更新,NOT_NULL_FIELDS:只更新非null字段,DIRTY_FIELDS:只更新记录集中进行了修改操作的字段
     */
    @Override
    public boolean saveRecord(Rcd r, SaveMode saveMode) {
        // NONE is resolved once by an existence check on the original key values; the method then
        // calls itself with INSERT or UPDATE. Any other action returns false.
        if (r.getNextSaveAction() == SaveAction.INSERT) {
            return insertRecord(r);
        } else if (r.getNextSaveAction() == SaveAction.UPDATE) {
            return updateRecord(r, saveMode);
        } else if (r.getNextSaveAction() == SaveAction.NONE) {
            boolean isExists = isRecordExits(r, true);
            r.setNextSaveAction(isExists ? SaveAction.UPDATE : SaveAction.INSERT);
            return this.saveRecord(r, saveMode);
        }
        return false;
    }

    /**
     * Same decisions with an explicit table instead of the owner set's table.
     */
    @Override
    public boolean saveRecord(Rcd r, String table, SaveMode saveMode) {
        if (r.getNextSaveAction() == SaveAction.INSERT) {
            return insertRecord(r, table);
        } else if (r.getNextSaveAction() == SaveAction.UPDATE) {
            return updateRecord(r, table, saveMode);
        } else if (r.getNextSaveAction() == SaveAction.NONE) {
            boolean isExists = isRecordExits(r, table, true);
            r.setNextSaveAction(isExists ? SaveAction.UPDATE : SaveAction.INSERT);
            return this.saveRecord(r, table, saveMode);
        }
        return false;
    }
}
