/*
 * Drives a DataRowMapper over a JDBC ResultSet and returns the DataSet the mapper fills.
 */
package org.evranex.sql.data;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Fills the mapper's DataSet with rows until the mapper's limit is reached.
 */
public class DataResultSetExtractor implements ResultSetExtractor<DataSet> {

	private DataRowMapper mapper;

	public DataResultSetExtractor(DataRowMapper mapper) {
		this.mapper = mapper;
	}

	@Override
	public DataSet extractData(ResultSet rs) throws SQLException {
		int row = 0;
		// The limit is checked before rs.next(), so the cursor never moves past the last wanted
		// row. A limit of 5 maps rows 0 to 4; a limit of 0 or -1 reads them all.
		while ((mapper.limit < 1 || row < mapper.limit) && rs.next()) {
			mapper.mapRow(rs, row++);
		}
		// This is the set given to the mapper, now holding the rows.
		return mapper.set;
	}
}
