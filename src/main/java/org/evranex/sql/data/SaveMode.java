/*
 * Three options that select which columns an update writes.
 */
package org.evranex.sql.data;

/**
 * Which fields an update writes: ALL_FIELDS 所有的字段都更新, NOT_NULL_FIELDS 只更新非null字段,
 * DIRTY_FIELDS 只更新记录集中进行了修改操作的字段.
 */
public enum SaveMode {
	ALL_FIELDS, NOT_NULL_FIELDS, DIRTY_FIELDS
}
