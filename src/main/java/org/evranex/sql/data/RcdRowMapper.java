/*
 * Copies each JDBC row, value by value, into a new Rcd owned by the target set and appends it
 * there; the extractor drives the calls and reads the set and limit fields directly.
 */
package org.evranex.sql.data;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps each result row to an Rcd (next save action NONE, values as loaded) and adds it to the set.
 * Used through RcdResultSetExtractor, which stops after limit rows (a limit below 1, such as -1,
 * means no limit).
 */
public class RcdRowMapper implements RowMapper<Rcd> {

	final RcdSet set;

	final int limit;

	/**
	 * @param begin the 1-based number of the first row when the DAO pages the query itself, else 0;
	 *            no row is skipped, as the query already starts there
	 */
	public RcdRowMapper(RcdSet set, int begin, int limit) {
		this.set = set;
		this.limit = limit;
	}

	@Override
	public Rcd mapRow(ResultSet rs, int rowNum) throws SQLException {
		Rcd r = new Rcd(set);
		// The column count comes from the set's metadata, so QueryMetaData.install must have run
		// first; with empty metadata the record gets no values.
		int n = set.getMetaData().getColumnCount();
		for (int i = 0; i < n; i++) {
			// JDBC columns are 1-based while Rcd positions are 0-based, so position 0 reads column
			// 1.
			r.load(i, readValue(rs, i + 1));
		}
		set.add(r);
		return r;
	}

	/**
	 * rs.getObject, with a Clob read to a String and a Blob to a byte[].
	 */
	static Object readValue(ResultSet rs, int column) throws SQLException {
		Object v = rs.getObject(column);
		if (v instanceof Clob) {
			Clob c = (Clob) v;
			return c.getSubString(1, (int) c.length());
		}
		if (v instanceof Blob) {
			Blob b = (Blob) v;
			return b.getBytes(1, (int) b.length());
		}
		return v;
	}
}
