/*
 * Describes one relation between two tables for code generation and can produce its mirror image.
 * The builders read it from table A's side; for table B they call createReversed, which swaps
 * every A/B pair so that the same getters then describe B's side. Values are set through the
 * constructor and setters before generation and are only read afterwards.
 */
package org.evranex.sql.entity.builder;

import org.evranex.sql.entity.JoinImplType;
import org.evranex.sql.sql.builder.SQL;

/**
 * A relation between table A (fieldsA) and table B (fieldsB), optionally through a relation table
 * (relationTable, relarionFields, relationQuery), with the cardinalities A->B and B->A. fieldsA,
 * fieldsB and relarionFields are parallel arrays; a null entry skips that position on its side.
 * Optional overrides: the getter and join method names of each side and the query of each side's
 * rows. The code builders read it from A's side and use createReversed() for B's side.
 */
public class JoinRelation {

	private String tableA;
	private String[] fieldsA;
	private String tableB;
	private String[] fieldsB;
	private RelationType relationAB;
	private RelationType relationBA;
	private String relationTable = null;
	private String[] relarionFields = null;
	private SQL relationQuery = null;
	private JoinImplType joinImplType = JoinImplType.AUTO;
	private String getMethodNameA = null;
	private String getMethodNameB = null;
	private String joinMethodNameA = null;
	private String joinMethodNameB = null;
	private SQL queryA = null;
	private SQL queryB = null;
	/**
	 * True only on objects made by createReversed, which tells the mirrored view apart from the
	 * declared one.
	 */
	private boolean reversed = false;

	public JoinRelation(String tableA, String[] fieldsA, String tableB, String[] fieldsB, RelationType relationAB, RelationType relationBA) {
		this.tableA = tableA;
		this.fieldsA = fieldsA;
		this.tableB = tableB;
		this.fieldsB = fieldsB;
		this.relationAB = relationAB;
		this.relationBA = relationBA;
	}

	/**
	 * A new relation seen from B: the A and B sides (tables, fields, cardinalities, overrides) are
	 * swapped; the relation table, its fields and query and the join type are kept. This object is
	 * not changed.
	 */
	public JoinRelation createReversed() {
		// The constructor call swaps tables, fields and cardinalities, e.g. A=user, B=role,
		// AB=ONE_TO_MANY, BA=ONE_TO_ONE becomes A=role, B=user, AB=ONE_TO_ONE, BA=ONE_TO_MANY.
		JoinRelation r = new JoinRelation(tableB, fieldsB, tableA, fieldsA, relationBA, relationAB);
		r.relationTable = relationTable;
		// The arrays and queries are the same objects as in this relation, so changing an element
		// later affects both.
		r.relarionFields = relarionFields;
		r.relationQuery = relationQuery;
		// The join type and the relation table serve both directions, so they are not swapped.
		r.joinImplType = joinImplType;
		r.getMethodNameA = getMethodNameB;
		r.getMethodNameB = getMethodNameA;
		r.joinMethodNameA = joinMethodNameB;
		r.joinMethodNameB = joinMethodNameA;
		// Query overrides follow their table: the query of B's rows becomes queryA of the reversed
		// relation.
		r.queryA = queryB;
		r.queryB = queryA;
		// Reversing a reversed relation restores the original sides but still marks the result
		// reversed.
		r.reversed = true;
		return r;
	}

	public boolean isReversed() {
		return reversed;
	}

	public String getTableA() {
		return tableA;
	}

	public String[] getFieldsA() {
		return fieldsA;
	}

	public String getTableB() {
		return tableB;
	}

	public String[] getFieldsB() {
		return fieldsB;
	}

	public RelationType getRelationAB() {
		return relationAB;
	}

	public RelationType getRelationBA() {
		return relationBA;
	}

	/**
	 * Null when there is no relation table.
	 */
	public String getRelationTable() {
		return relationTable;
	}

	public void setRelationTable(String relationTable) {
		this.relationTable = relationTable;
	}

	/**
	 * The relation table's fields, parallel to fieldsA and fieldsB; null when there is no relation
	 * table.
	 */
	public String[] getRelarionFields() {
		return relarionFields;
	}

	public void setRelarionFields(String... relarionFields) {
		this.relarionFields = relarionFields;
	}

	/**
	 * The query of the relation table's rows; when null the factory's basic query is used.
	 */
	public SQL getRelationQuery() {
		return relationQuery;
	}

	public void setRelationQuery(SQL relationQuery) {
		this.relationQuery = relationQuery;
	}

	public JoinImplType getJoinImplType() {
		return joinImplType;
	}

	public void setJoinImplType(JoinImplType joinImplType) {
		this.joinImplType = joinImplType;
	}

	/**
	 * The name of the getter A's entity class gets for B; when blank it is derived.
	 */
	public String getGetMethodNameA() {
		return getMethodNameA;
	}

	public void setGetMethodNameA(String getMethodNameA) {
		this.getMethodNameA = getMethodNameA;
	}

	/**
	 * No getter for B's name exists here; it is read as getGetMethodNameA of the reversed
	 * relation.
	 */
	public void setGetMethodNameB(String getMethodNameB) {
		this.getMethodNameB = getMethodNameB;
	}

	/**
	 * The name of the join method A's set class gets for B; when blank it is derived.
	 */
	public String getJoinMethodNameA() {
		return joinMethodNameA;
	}

	public void setJoinMethodNameA(String joinMethodNameA) {
		this.joinMethodNameA = joinMethodNameA;
	}

	/**
	 * Read back as getJoinMethodNameA after createReversed.
	 */
	public void setJoinMethodNameB(String joinMethodNameB) {
		this.joinMethodNameB = joinMethodNameB;
	}

	/**
	 * Read back through getQueryB of the reversed relation, as there is no getQueryA.
	 */
	public void setQueryA(SQL queryA) {
		this.queryA = queryA;
	}

	/**
	 * The query of B's rows; when null the factory's basic query is used.
	 */
	public SQL getQueryB() {
		return queryB;
	}

	public void setQueryB(SQL queryB) {
		this.queryB = queryB;
	}
}
