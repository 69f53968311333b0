/*
 * Holds the Rcds of one query in row order together with their QueryMetaData, and offers column
 * views, de-duplication, column removal and conversion to entities or JSON. Records are appended
 * only from inside this package, by the row mapper, and the metadata is replaced when a result is
 * installed. The connection identity, time point and page infos are inherited fields; distinct
 * carries them over to the sets it builds.
 */
package org.evranex.sql.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;

import org.evranex.sql.dao.DAO;
import org.evranex.sql.entity.EntitySet;

/**
 * The records of a query, in row order, with their QueryMetaData. A new set has empty metadata
 * (no columns) until a query result or QueryMetaData.bind installs one.
 */
public class RcdSet extends AbstractSet implements Iterable<Rcd> {

	private static final long serialVersionUID = 1493764407916356416L;

	/**
	 * Shared by all sets, so two sets created in the same millisecond still get different ids.
	 */
	private static final AtomicLong SEQUENCE = new AtomicLong();

	private ArrayList<Rcd> rcds = new ArrayList<Rcd>();

	/**
	 * Records keep their values by this metadata's column positions, so the two must change
	 * together.
	 */
	private QueryMetaData metaData = new QueryMetaData(this);

	private String id = null;

	public RcdSet() {
	}

	void setMetaData(QueryMetaData metaData) {
		this.metaData = metaData;
	}

	void add(Rcd r) {
		rcds.add(r);
	}

	public QueryMetaData getMetaData() {
		return metaData;
	}

	/**
	 * The DAO registered under the set's connection identity, or null.
	 */
	public DAO getDAO() {
		return DAO.getInstance(dbConnectionIdentity);
	}

	@Override
	public int size() {
		return rcds.size();
	}

	/**
	 * 0-based.
	 */
	public Rcd getRcd(int index) {
		return rcds.get(index);
	}

	@Override
	public Iterator<Rcd> iterator() {
		return rcds.iterator();
	}

	/**
	 * An id unique to this set, at most 18 characters (base-36 time and counter), fixed at the
	 * first call.
	 */
	public String getId() {
		if (id == null) {
			// Base-36 time followed by the base-36 counter, e.g. counter value 37 adds "11".
			id = Long.toString(System.currentTimeMillis(), 36) + Long.toString(SEQUENCE.incrementAndGet(), 36);
		}
		return id;
	}

	/**
	 * A new set with the same metadata, connection identity and page infos, holding a copy of the
	 * first record of each distinct value tuple of fields. This set is not changed.
	 */
	public RcdSet distinct(String... fields) {
		RcdSet set = new RcdSet();
		set.dbConnectionIdentity = dbConnectionIdentity;
		set.timePoint = timePoint;
		set.setPageInfos(pageSize, pageIndex, totalRecord, totalPage, sql);
		set.pagedSQL = pagedSQL;
		// The new metadata is bound to the new set, and each kept record is copied with the new
		// set as its owner.
		set.metaData = metaData.copy(set);
		HashSet<List<Object>> keys = new HashSet<List<Object>>();
		Object[] key;
		for (Rcd r : rcds) {
			key = new Object[fields.length];
			for (int i = 0; i < fields.length; i++) {
				key[i] = r.getValue(fields[i]);
			}
			// Arrays.asList gives a List whose equals and hashCode follow its elements, so two
			// records with values (1, "a") give equal keys; HashSet.add returns false for the
			// second one, which is skipped, and null values match each other too.
			if (keys.add(Arrays.asList(key))) {
				set.rcds.add(r.copy(set));
			}
		}
		return set;
	}

	/**
	 * The values of the column, one per record, in row order.
	 */
	public List<Object> getValueList(String field) {
		List<Object> list = new ArrayList<Object>(rcds.size());
		for (Rcd r : rcds) {
			list.add(r.getValue(field));
		}
		return list;
	}

	/**
	 * Drops the column from the metadata and from every record; nothing happens when it is absent.
	 */
	public void removeColumn(String field) {
		// name2index gives -1 for an unknown name; the metadata and every record drop the same
		// position so they stay aligned.
		int i = metaData.name2index(field);
		if (i == -1) return;
		metaData.removeColumn(i);
		for (Rcd r : rcds) {
			r.removeColumn(i);
		}
	}

	/**
	 * One entity per record, through EntitySet.createInstance.
	 */
	@SuppressWarnings("unchecked")
	public <T extends EntitySet> T toEntitySet(Class<T> type) {
		return (T) EntitySet.createInstance(type, this, true);
	}

	/**
	 * One JSONObject per record.
	 */
	public JSONArray toJSONArrayWithJSONObject() {
		JSONArray array = new JSONArray();
		for (Rcd r : rcds) {
			array.add(r.toJSONObject());
		}
		return array;
	}
}
