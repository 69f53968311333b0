/*
 * Stores query rows as a list of maps. DataRowMapper fills it through the package-private add, and
 * rows are read back by 0-based index.
 */
package org.evranex.sql.data;

import java.util.ArrayList;
import java.util.Map;

/**
 * The rows of a query as maps of column label to value, in column order. Values are as the JDBC
 * driver returns them (a Clob read to a String, a Blob to a byte[]).
 */
public class DataSet extends AbstractSet {

	private static final long serialVersionUID = -6960573924226848209L;

	private ArrayList<Map<String, Object>> rows;

	/**
	 * @param size the expected row count, used as the initial capacity
	 * @param useRawType the DAO's flag; values are always as the driver returns them
	 */
	public DataSet(int size, boolean useRawType) {
		// useRawType is not stored. The size only sets the initial capacity; a negative size makes
		// ArrayList throw.
		this.rows = new ArrayList<Map<String, Object>>(size);
	}

	void add(Map<String, Object> row) {
		rows.add(row);
	}

	@Override
	public int size() {
		return rows.size();
	}

	/**
	 * The row at the 0-based index.
	 */
	public Map<String, Object> get(int index) {
		// Throws IndexOutOfBoundsException outside 0 to size() - 1.
		return rows.get(index);
	}
}
