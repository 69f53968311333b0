/*
 * Maps a T7_ORA row (integer key ID, NAME, QTY) to typed getters and chaining setters over
 * Entity's value store, keyed by upper-case column names. The annotations carry column metadata
 * such as nullability, length, precision and type category. Both generateId forms delegate to
 * generateIdInternal and return this typed as T7Ora.
 */
package org.evranex.sql.dao;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import org.evranex.sql.data.Rcd;
import org.evranex.sql.entity.Entity;
import org.evranex.sql.entity.EntitySet;
import org.evranex.sql.entity.annotations.ColumnDesc;
import org.evranex.sql.entity.annotations.TableDesc;
import org.evranex.sql.meta.DBTypeCategery;

/**
 * Entity of table T7_ORA, shaped like EntityCodeBuilder output.
 */
@javax.persistence.Entity
@Table(name = "T7_ORA")
@TableDesc("T7_ORA")
public class T7Ora extends Entity {

	public T7Ora(EntitySet ownerSet, Rcd rcd) {
		super(ownerSet, rcd);
		// Every instance gets the same logic-value pair, including one built by the no-argument
		// constructor.
		super.logicValues = new Object[] { "1", "0" };
	}

	public T7Ora() {
		// A standalone entity has no owner set and no backing record.
		this(null, null);
	}

	@Id
	@Column(name = "ID", nullable = false, precision = 10, scale = 0)
	@ColumnDesc(label = "ID", comment = "", internal = false, type = DBTypeCategery.integer)
	public Integer getId() {
		return this.getValue("ID", Integer.class);
	}

	public T7Ora setId(Integer value) {
		super.setValue("ID", value);
		return this;
	}

	@Column(name = "NAME", nullable = true, length = 40)
	@ColumnDesc(label = "NAME", comment = "", internal = false, type = DBTypeCategery.string)
	public String getName() {
		return this.getValue("NAME", String.class);
	}

	public T7Ora setName(String value) {
		super.setValue("NAME", value);
		return this;
	}

	@Column(name = "QTY", nullable = true, precision = 10, scale = 0)
	@ColumnDesc(label = "QTY", comment = "", internal = false, type = DBTypeCategery.integer)
	public Integer getQty() {
		return this.getValue("QTY", Integer.class);
	}

	public T7Ora setQty(Integer value) {
		super.setValue("QTY", value);
		return this;
	}

	@Override
	public T7Ora generateId() {
		// With no DAO given, null is passed to generateIdInternal.
		super.generateIdInternal(null);
		return this;
	}

	@Override
	public T7Ora generateId(DAO dao) {
		super.generateIdInternal(dao);
		return this;
	}
}
