/*
 * Turns ResultSet rows into ordered maps of label to value and appends each to a DataSet. The
 * column labels are read once, from the metadata at the first row, and reused for every later row.
 */
package org.evranex.sql.data;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps each result row to a map of column label to value and adds it to the DataSet. Used through
 * DataResultSetExtractor, which stops after limit rows (a limit below 1, such as -1, means no
 * limit).
 */
public class DataRowMapper implements RowMapper<Map<String, Object>> {

	final DataSet set;

	final int limit;

	private String[] labels = null;

	public DataRowMapper(DataSet set, int limit) {
		this.set = set;
		this.limit = limit;
	}

	@Override
	public Map<String, Object> mapRow(ResultSet rs, int rowNum) throws SQLException {
		// Labels are read on the first call only, so one mapper serves a single result set.
		if (labels == null) {
			ResultSetMetaData md = rs.getMetaData();
			labels = new String[md.getColumnCount()];
			for (int i = 0; i < labels.length; i++) {
				labels[i] = md.getColumnLabel(i + 1);
			}
		}
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (int i = 0; i < labels.length; i++) {
			// Values are read through RcdRowMapper.readValue; JDBC column indexes are 1-based.
			row.put(labels[i], RcdRowMapper.readValue(rs, i + 1));
		}
		// When labels repeat, as in a join, the map keeps only the last column's value, at the
		// position of the first.
		set.add(row);
		return row;
	}
}
