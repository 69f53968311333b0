/*
 * Chosen per join and stored in JoinParameter, where AUTO is the default.
 */
package org.evranex.sql.entity;

/**
 * How a join selects the local rows: BY_QUERY reuses the local set's SQL, BY_VALUE copies the local
 * key values into a temp table, AUTO lets Joinner choose by query time and set size.
 */
public enum JoinImplType {
	AUTO, BY_QUERY, BY_VALUE
}
