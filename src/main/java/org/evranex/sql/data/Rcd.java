/*
 * Holds one row as three parallel lists indexed like the owner set's columns: current values,
 * values as loaded, and dirty marks. Loading code fills both value lists through load. Callers
 * change values through setValue, which marks a column dirty on a real change. clearDitryFields
 * makes the current values the new baseline. Every name lookup goes through the owner's
 * QueryMetaData.name2index.
 */
package org.evranex.sql.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

/**
 * One row of an RcdSet. The columns follow the owner set's QueryMetaData. Besides the current
 * values, the record keeps the values as loaded (original values), which columns setValue changed
 * (dirty fields), and its next save action (NONE after a query).
 * <p>
 * A column name is looked up exactly first, then ignoring case.
 */
public class Rcd implements Serializable {

	private static final long serialVersionUID = -2297604830271358702L;

	private RcdSet ownerSet;

	/**
	 * values, originalValues and dirty hold one entry per column of the owner's metadata.
	 */
	ArrayList<Object> values;

	ArrayList<Object> originalValues;

	private ArrayList<Boolean> dirty;

	private SaveAction nextSaveAction = SaveAction.NONE;

	/**
	 * A record of the set with every column null. It is not added to the set.
	 */
	public Rcd(RcdSet owner) {
		this.ownerSet = owner;
		// The owner and its metadata must already exist, because the column count is read here.
		int n = owner.getMetaData().getColumnCount();
		values = new ArrayList<Object>(n);
		originalValues = new ArrayList<Object>(n);
		dirty = new ArrayList<Boolean>(n);
		for (int i = 0; i < n; i++) {
			values.add(null);
			originalValues.add(null);
			dirty.add(false);
		}
	}

	/**
	 * A copy of the record (values, original values, dirty marks, next save action) for another
	 * set with the same columns.
	 */
	Rcd copy(RcdSet owner) {
		// new Rcd(owner) builds null-filled lists that are then replaced. The lists are new, but
		// the value objects in them are shared, not cloned.
		Rcd r = new Rcd(owner);
		r.values = new ArrayList<Object>(values);
		r.originalValues = new ArrayList<Object>(originalValues);
		r.dirty = new ArrayList<Boolean>(dirty);
		r.nextSaveAction = nextSaveAction;
		return r;
	}

	/**
	 * Sets a value as loaded from the database: current and original, not dirty.
	 */
	void load(int index, Object value) {
		// The index must already exist; these lists never grow here.
		values.set(index, value);
		originalValues.set(index, value);
	}

	void removeColumn(int index) {
		values.remove(index);
		originalValues.remove(index);
		dirty.remove(index);
	}

	/**
	 * May be null.
	 */
	public RcdSet getOwnerSet() {
		return ownerSet;
	}

	/**
	 * The column names in column order.
	 */
	public String[] getFields() {
		// A fresh array from the metadata on each call.
		return ownerSet.getMetaData().getColumns();
	}

	/**
	 * 0-based.
	 */
	public Object getValue(int index) {
		return values.get(index);
	}

	/**
	 * Null when the record has no such column.
	 */
	public Object getValue(String field) {
		// Null stands both for a missing column and for a null value; getFields tells the two
		// apart.
		int i = ownerSet.getMetaData().name2index(field);
		return i == -1 ? null : values.get(i);
	}

	/**
	 * The value as loaded, before changes (for a new record, null). Null when the record has no such
	 * column.
	 */
	public Object getOriginalValue(String field) {
		int i = ownerSet.getMetaData().name2index(field);
		return i == -1 ? null : originalValues.get(i);
	}

	/**
	 * Sets a value; the column becomes dirty when the new value differs from the current one.
	 */
	public void setValue(int index, Object value) {
		// Objects.equals treats two nulls as equal, so setting null on a null column leaves it
		// clean. Setting a value back to its original keeps the column dirty, since this method
		// only ever sets the mark to true.
		if (!Objects.equals(values.get(index), value)) {
			dirty.set(index, true);
		}
		values.set(index, value);
	}

	/**
	 * Sets a value by column name, as setValue(int, Object).
	 *
	 * @throws IllegalArgumentException when the record has no such column
	 */
	public void setValue(String field, Object value) {
		int i = ownerSet.getMetaData().name2index(field);
		if (i == -1) {
			throw new IllegalArgumentException("字段 " + field + " 不存在");
		}
		setValue(i, value);
	}

	/**
	 * True when setValue changed the column since the record was loaded or last cleaned.
	 */
	public boolean isDirtyField(String field) {
		int i = ownerSet.getMetaData().name2index(field);
		// An unknown column is reported as not dirty.
		return i != -1 && dirty.get(i);
	}

	/**
	 * Clears the dirty marks, and the current values become the original values: called after the
	 * record was written to or deleted from the database.
	 */
	public void clearDitryFields() {
		for (int i = 0; i < dirty.size(); i++) {
			dirty.set(i, false);
		}
		// A new list, so later setValue calls no longer change the originals.
		originalValues = new ArrayList<Object>(values);
	}

	/**
	 * True when every value is null.
	 */
	public boolean isEmpty() {
		// A record fresh from the constructor is empty; a record with any non-null value is not.
		for (Object v : values) {
			if (v != null) return false;
		}
		return true;
	}

	public SaveAction getNextSaveAction() {
		return nextSaveAction;
	}

	public void setNextSaveAction(SaveAction nextSaveAction) {
		this.nextSaveAction = nextSaveAction;
	}

	/**
	 * Column name to value, in column order.
	 */
	public JSONObject toJSONObject() {
		// JSONObject(true) keeps insertion order, so the keys follow column order.
		JSONObject json = new JSONObject(true);
		String[] fields = getFields();
		for (int i = 0; i < fields.length; i++) {
			json.put(fields[i], values.get(i));
		}
		return json;
	}

	/**
	 * Only the given fields that are columns of the record, keyed by the name as given.
	 */
	public JSONObject toJSONObject(String... fields) {
		JSONObject json = new JSONObject(true);
		int i;
		for (String f : fields) {
			i = ownerSet.getMetaData().name2index(f);
			// Unknown names are skipped, and a name given twice is written once. A name in a
			// different case still finds its column, but the key keeps the case as given.
			if (i != -1) json.put(f, values.get(i));
		}
		return json;
	}
}
