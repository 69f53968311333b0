/*
 * An entity for table t4_doc, written the way the code builder writes one. Each annotated getter
 * reads its column by name through getValue. Each setter writes through setValue and returns this,
 * so calls can be chained. Both generateId overloads delegate to generateIdInternal and differ
 * only in whether a DAO is passed. The key has two @Id columns, each with a generator: uid uses
 * UUID, and no uses a PAD sequence named T4_Seq_Doc_No with length 6 and fetch size 2.
 */
package org.evranex.sql.entity.model;

import org.evranex.sql.entity.EntitySet;
import org.evranex.sql.data.Rcd;
import org.evranex.sql.entity.Entity;
import javax.persistence.Table;
import org.evranex.sql.entity.annotations.TableDesc;
import javax.persistence.Id;
import org.evranex.sql.entity.annotations.IdGenerator;
import javax.persistence.Column;
import org.evranex.sql.meta.DBTypeCategery;
import org.evranex.sql.entity.annotations.ColumnDesc;
import org.evranex.sql.dao.DAO;

/**
 * t4_doc: a UUID key and a PAD sequence key (as EntityCodeBuilder writes it)
 **/
@javax.persistence.Entity
@Table(name="t4_doc")
@TableDesc("t4_doc")
public class T4Doc extends Entity {

	public T4Doc(EntitySet ownerSet,Rcd rcd) {
		super(ownerSet,rcd);
		// Both constructors assign the same logicValues pair, so entities created by a set and
		// those created by hand carry identical values.
		super.logicValues=new Object[]{"1","0"};
	}

	public T4Doc() {
		// With no owner set and no record, the entity starts with no loaded row.
		super(null,null);
		super.logicValues=new Object[]{"1","0"};
	}

	@Id
	@IdGenerator(type=IdGenerator.UUID)
	@Column(name="uid",nullable=false,length=32)
	@ColumnDesc(label="uid",comment="",internal=false,type=DBTypeCategery.string)
	public String getUid() {
		return this.getValue("uid",String.class);
	}

	public T4Doc setUid(String value) {
		super.setValue("uid",value);
		return this;
	}

	@Id
	@IdGenerator(name="T4_Seq_Doc_No",type=IdGenerator.PAD,length=6,fetchSize=2)
	@Column(name="no",nullable=false,length=20)
	@ColumnDesc(label="no",comment="",internal=false,type=DBTypeCategery.string)
	public String getNo() {
		return this.getValue("no",String.class);
	}

	public T4Doc setNo(String value) {
		super.setValue("no",value);
		return this;
	}

	@Column(name="title",nullable=true,length=20)
	@ColumnDesc(label="title",comment="",internal=false,type=DBTypeCategery.string)
	public String getTitle() {
		return this.getValue("title",String.class);
	}

	public T4Doc setTitle(String value) {
		super.setValue("title",value);
		return this;
	}

	@Override 
	public T4Doc generateId() {
		// No DAO is passed here; the overload below forwards one for generation that needs it.
		super.generateIdInternal(null);
		return this;
	}

	@Override 
	public T4Doc generateId(DAO dao) {
		super.generateIdInternal(dao);
		return this;
	}

}
