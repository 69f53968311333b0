/*
 * Tells the save step which statement to run for one record.
 */
package org.evranex.sql.data;

/**
 * A record's next save action. INSERT and UPDATE act directly; NONE lets the DAO check the
 * database by the original key values and then pick UPDATE or INSERT.
 */
public enum SaveAction {
	NONE, INSERT, UPDATE
}
