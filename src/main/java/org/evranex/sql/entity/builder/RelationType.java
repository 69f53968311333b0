/*
 * Kept once per direction, so a relation holds one value for A to B and one for B to A.
 */
package org.evranex.sql.entity.builder;

/**
 * Cardinality of a relation seen from one side: one entity or a set of entities on the other side.
 */
public enum RelationType {
	ONE_TO_ONE, ONE_TO_MANY
}
