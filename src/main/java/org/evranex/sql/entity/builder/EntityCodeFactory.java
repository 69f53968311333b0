/*
 * Configures and runs the generation of entity sources. The caller sets the DAO, packages, naming,
 * comment checks, id generator config, default column metadata, relations and an optional table
 * query builder, and then calls build. For each table build creates a new EntityCodeBuilder and
 * EntitySetCodeBuilder and passes them this factory, from which they read every setting. Settings
 * must therefore be complete before build; a change made between builds affects only the later
 * tables.
 */
package org.evranex.sql.entity.builder;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.evranex.sql.dao.DAO;
import org.evranex.sql.entity.builder.classbuiler.AbstractTableQueryBuilder;
import org.evranex.sql.entity.builder.classbuiler.DefaultColumnMetas;
import org.evranex.sql.entity.builder.classbuiler.EntityCodeBuilder;
import org.evranex.sql.entity.builder.classbuiler.EntitySetCodeBuilder;
import org.evranex.sql.entity.builder.naming.DefaultNameConvertor;
import org.evranex.sql.entity.builder.naming.INameConvertor;

/**
 * 实体代码生成入口. Holds the settings the code builders read (DAO, naming, target package and
 * directory, comment checks, id generator config, default column comments, relations, table
 * queries); build(tables) writes X.java and XSet.java for each table into
 * entityDir/&lt;short package&gt;/.
 *
 * The config map is keyed by the lower-cased table name; each value is a JSONObject with the
 * JSONArray "generator" of {"field":column,"type":NONE|SNOWFLAKE|SUID|UUID|&lt;SequenceType&gt;,
 * "length":n}.
 */
public class EntityCodeFactory {

	private DAO dao;
	private INameConvertor nameConvertor = new DefaultNameConvertor();
	private String entityPkg;
	private File entityDir;
	private boolean strict = false;
	private boolean dbCommentAllowBlank = true;
	/**
	 * Starts empty; setConfigMap replaces it with a copy whose keys are normalised, e.g. "
	 * CRM_User " becomes "crm_user".
	 */
	private JSONObject configMap = new JSONObject();
	/**
	 * Null until set, and builders then get null from getDefaultColumnMetas.
	 */
	private DefaultColumnMetas defaultColumnMetas = null;
	private ArrayList<JoinRelation> relations = new ArrayList<JoinRelation>();
	private AbstractTableQueryBuilder tableQueryBuilder = null;

	/**
	 * @param entityPkg the base package of the generated classes
	 * @param entityDir the source directory of that package
	 */
	public EntityCodeFactory(DAO dao, String entityPkg, File entityDir) {
		this.dao = dao;
		this.entityPkg = entityPkg;
		this.entityDir = entityDir;
	}

	/**
	 * Generates the entity and set classes of the given tables, or of every table of the DAO when
	 * none is given. Each table gets fresh builders.
	 */
	public void build(String... tables) {
		// Null and an empty array both mean every table; the DAO's list is fetched at call time.
		if (tables == null || tables.length == 0) {
			tables = dao.getTableNames();
		}
		for (String t : tables) {
			// For each table the entity class is generated before its set class; an exception from
			// one table ends the loop, so later tables are not generated.
			new EntityCodeBuilder(this).build(t);
			new EntitySetCodeBuilder(this).build(t);
		}
	}

	public DAO getDAO() {
		return dao;
	}

	public INameConvertor getNameConvertor() {
		return nameConvertor;
	}

	/**
	 * Its class must be public with a public no-arg constructor: generated join methods name the
	 * class and Joinner creates it again at runtime.
	 */
	public void setNameConvertor(INameConvertor nameConvertor) {
		this.nameConvertor = nameConvertor;
	}

	public String getEntityPkg() {
		return entityPkg;
	}

	public void setEntityPkg(String entityPkg) {
		this.entityPkg = entityPkg;
	}

	public File getEntityDir() {
		return entityDir;
	}

	public void setEntityDir(File entityDir) {
		this.entityDir = entityDir;
	}

	/**
	 * In strict mode, unless blank DB comments are allowed, a table or column without comment stops
	 * the build.
	 */
	public boolean isStrict() {
		return strict;
	}

	public void setStrict(boolean strict) {
		this.strict = strict;
	}

	public boolean isDBCommentAllowBlank() {
		return dbCommentAllowBlank;
	}

	public void setDBCommentAllowBlank(boolean dbCommentAllowBlank) {
		this.dbCommentAllowBlank = dbCommentAllowBlank;
	}

	public JSONObject getConfigMap() {
		return configMap;
	}

	/**
	 * The keys are stored trimmed and lower-cased.
	 */
	public void setConfigMap(Map<String, Object> configMap) {
		this.configMap = new JSONObject();
		for (Map.Entry<String, Object> e : configMap.entrySet()) {
			// Values are stored as given; when two keys differ only in case or surrounding spaces,
			// the later entry in iteration order wins.
			this.configMap.put(e.getKey().trim().toLowerCase(), e.getValue());
		}
	}

	public DefaultColumnMetas getDefaultColumnMetas() {
		return defaultColumnMetas;
	}

	public void setDefaultColumnMetas(DefaultColumnMetas defaultColumnMetas) {
		this.defaultColumnMetas = defaultColumnMetas;
	}

	/**
	 * The relations in which tableName is table A or table B, ignoring case.
	 */
	public ArrayList<JoinRelation> getRelations(String tableName) {
		ArrayList<JoinRelation> list = new ArrayList<JoinRelation>();
		// A relation of a table with itself is listed once, since each relation is added at most
		// once.
		for (JoinRelation jr : relations) {
			// Case is ignored, e.g. USER matches a relation declared on user.
			if (jr.getTableA().equalsIgnoreCase(tableName) || jr.getTableB().equalsIgnoreCase(tableName)) {
				list.add(jr);
			}
		}
		return list;
	}

	public void addRelation(JoinRelation relation) {
		relations.add(relation);
	}

	public void setTableQueryBuilder(AbstractTableQueryBuilder tableQueryBuilder) {
		this.tableQueryBuilder = tableQueryBuilder;
	}

	/**
	 * The query of a table's rows used by generated join methods: the table query builder's query,
	 * or "select * from table" without one. It is pasted into a Java string literal.
	 */
	public String getBasicQuery(String tableName) {
		// When a builder is set, its query is used as is, with no fall back to the default.
		if (tableQueryBuilder != null) {
			return tableQueryBuilder.getQuery(tableName);
		}
		// The table name is inserted unquoted, e.g. crm_user gives select * from crm_user.
		return "select * from " + tableName;
	}
}
