/*
 * Holds the settings of one join from a local entity set and turns them into the SQL that fetches
 * the matching entities. The field arrays are parallel: position i of the local, entity and
 * relation arrays names fields that must match. Setters are called first; getFinalQuerySQL then
 * combines the stored entity and relation queries with the caller's local query into one
 * parameterised SE. The name convertor is created anew on each call.
 */
package org.evranex.sql.entity;

import java.util.ArrayList;
import java.util.Collections;

import org.evranex.commons.lang.StringUtil;
import org.evranex.sql.entity.builder.RelationType;
import org.evranex.sql.entity.builder.naming.DefaultNameConvertor;
import org.evranex.sql.entity.builder.naming.INameConvertor;
import org.evranex.sql.sql.builder.SE;
import org.evranex.sql.sql.builder.SQL;

/**
 * Describes one join from a local entity set to the entities of another table, as configured by
 * the generated joinXxx methods: the ref id, the joined set type, the parallel join field arrays
 * (local, entity and, through a relation table, relation), the queries and the relation types.
 * getFinalQuerySQL builds the query Joinner runs.
 */
public class JoinParameter {

	private String refId;
	@SuppressWarnings("rawtypes")
	private Class<? extends EntitySet> entitySetType;
	private String[] localJoinFields;
	private String[] entityJoinFields;
	private String[] relationJoinFields = null;
	private Class<? extends INameConvertor> nameConvertorType = null;
	private JoinImplType joinImplType = JoinImplType.AUTO;
	private SQL entityQuerySQL;
	private SQL relationQuerySQL = null;
	private RelationType relationType;
	private RelationType reverseRelationType;

	@SuppressWarnings("rawtypes")
	public JoinParameter(String refId, Class<? extends EntitySet> entitySetType) {
		this.refId = refId;
		this.entitySetType = entitySetType;
	}

	public String getRefId() {
		return refId;
	}

	@SuppressWarnings("rawtypes")
	public Class<? extends EntitySet> getEntitySetType() {
		return entitySetType;
	}

	public String[] getLocalJoinFields() {
		return localJoinFields;
	}

	public void setLocalJoinFields(String... fields) {
		this.localJoinFields = fields;
	}

	public String[] getEntityJoinFields() {
		return entityJoinFields;
	}

	public void setEntityJoinFields(String... fields) {
		this.entityJoinFields = fields;
	}

	/**
	 * Null when no relation table is used.
	 */
	public String[] getRelationJoinFields() {
		return relationJoinFields;
	}

	public void setRelationJoinFields(String... fields) {
		this.relationJoinFields = fields;
	}

	public void setNameConvertorType(Class<? extends INameConvertor> type) {
		this.nameConvertorType = type;
	}

	/**
	 * A new instance of the type given to setNameConvertorType, or of DefaultNameConvertor when none
	 * was given.
	 */
	public INameConvertor getNameConvertor() {
		// Each call builds a new instance, so the type needs an accessible no-arg constructor; any
		// reflection failure becomes an IllegalArgumentException naming the type.
		Class<? extends INameConvertor> type = nameConvertorType == null ? DefaultNameConvertor.class : nameConvertorType;
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("无法创建命名转换器 " + type.getName(), e);
		}
	}

	public JoinImplType getJoinImplType() {
		return joinImplType;
	}

	public void setJoinImplType(JoinImplType joinImplType) {
		this.joinImplType = joinImplType;
	}

	public void setEntityQuerySQL(SQL sql) {
		this.entityQuerySQL = sql;
	}

	public SQL getRelationQuerySQL() {
		return relationQuerySQL;
	}

	public void setRelationQuerySQL(SQL sql) {
		this.relationQuerySQL = sql;
	}

	/**
	 * ab is the relation from the local table to the joined one, ba the reverse one.
	 */
	public void setRelationType(RelationType ab, RelationType ba) {
		this.relationType = ab;
		this.reverseRelationType = ba;
	}

	public RelationType getRelationType() {
		return relationType;
	}

	public RelationType getReverseRelationType() {
		return reverseRelationType;
	}

	/**
	 * Selects the rows of the entity query whose join fields match the local join fields of the
	 * rows selected by localSQL. Positions whose field is null or blank are skipped. Without a
	 * relation query:
	 * <pre>select E.* from (entity query) E where (E.e1,..) in (select L.l1,.. from (localSQL) L)</pre>
	 * With a relation query, one row per matching relation row, with the relation fields as extra
	 * columns:
	 * <pre>select E.*, R.r1,.. from (entity query) E join (relation query) R on E.ei=R.ri ..
	 * where (R.rj,..) in (select L.lj,.. from (localSQL) L)</pre>
	 * The parameters follow the order of the texts: entity query, relation query, localSQL.
	 */
	public SQL getFinalQuerySQL(SQL localSQL) {
		StringBuilder sql = new StringBuilder();
		ArrayList<Object> ps = new ArrayList<Object>();
		ArrayList<String> left = new ArrayList<String>();
		ArrayList<String> right = new ArrayList<String>();
		if (relationQuerySQL == null) {
			sql.append("select E.* from (").append(entityQuerySQL.getListParameterSQL()).append(") E");
			addParameters(ps, entityQuerySQL);
			for (int i = 0; i < entityJoinFields.length; i++) {
				// A position is used only when both fields are set, e.g. entity {"id","code"} and
				// local {"user_id",""} give (E.id) in (select L.user_id ...); the local array must
				// be at least as long as the entity array.
				if (StringUtil.isBlank(entityJoinFields[i]) || StringUtil.isBlank(localJoinFields[i])) continue;
				left.add("E." + entityJoinFields[i]);
				right.add("L." + localJoinFields[i]);
			}
		} else {
			sql.append("select E.*");
			// Each returned row carries the relation values it matched as extra columns, e.g. ",
			// R.user_id".
			for (String f : relationJoinFields) {
				if (!StringUtil.isBlank(f)) sql.append(", R.").append(f);
			}
			sql.append(" from (").append(entityQuerySQL.getListParameterSQL()).append(") E join (");
			sql.append(relationQuerySQL.getListParameterSQL()).append(") R on ");
			addParameters(ps, entityQuerySQL);
			addParameters(ps, relationQuerySQL);
			// The separator is empty before the first condition and " and " after it, so skipped
			// positions leave no stray and.
			String and = "";
			for (int i = 0; i < entityJoinFields.length; i++) {
				// Only the entity field is tested here; the relation field at the same position
				// must then be set.
				if (StringUtil.isBlank(entityJoinFields[i])) continue;
				sql.append(and).append("E.").append(entityJoinFields[i]).append("=R.").append(relationJoinFields[i]);
				and = " and ";
			}
			// The IN test compares relation fields with local fields, while entity fields only
			// link E to R, e.g. entity {"id",""}, relation {"role_id","user_id"} and local
			// {"","id"} give on E.id=R.role_id where (R.user_id) in (select L.id ...).
			for (int i = 0; i < localJoinFields.length; i++) {
				if (StringUtil.isBlank(localJoinFields[i])) continue;
				left.add("R." + relationJoinFields[i]);
				right.add("L." + localJoinFields[i]);
			}
		}
		// left and right grow together, so the tuples on both sides of IN always have the same
		// size.
		sql.append(" where (").append(String.join(",", left)).append(") in (select ").append(String.join(",", right));
		sql.append(" from (").append(localSQL.getListParameterSQL()).append(") L)");
		addParameters(ps, localSQL);
		// The stored queries are left unchanged; the result carries the combined text and the
		// collected values.
		return new SE(sql.toString(), ps.toArray());
	}

	private static void addParameters(ArrayList<Object> ps, SQL sql) {
		// Adds the query's list parameters as separate elements, in their order.
		Collections.addAll(ps, sql.getListParameters());
	}
}
