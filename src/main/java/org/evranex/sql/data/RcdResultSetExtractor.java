/*
 * Fills the set held by a RcdRowMapper from one JDBC result and returns that same set object.
 */
package org.evranex.sql.data;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Fills the mapper's RcdSet: installs the QueryMetaData built from the result (even when it has no
 * row), then maps rows until the mapper's limit is reached.
 */
public class RcdResultSetExtractor implements ResultSetExtractor<RcdSet> {

	private RcdRowMapper mapper;

	public RcdResultSetExtractor(RcdRowMapper mapper) {
		this.mapper = mapper;
	}

	@Override
	public RcdSet extractData(ResultSet rs) throws SQLException {
		// The metadata goes in before any row is read because mapRow sizes each record by it; an
		// empty result still gets its columns.
		QueryMetaData.install(rs.getMetaData(), mapper.set);
		int row = 0;
		// The limit is tested before rs.next(), so with limit 3 rows 0, 1 and 2 are mapped and the
		// cursor is never moved past them.
		while ((mapper.limit < 1 || row < mapper.limit) && rs.next()) {
			mapper.mapRow(rs, row++);
		}
		return mapper.set;
	}
}
