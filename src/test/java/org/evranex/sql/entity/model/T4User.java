/*
 * An entity for table t4_user, written the way the code builder writes one. Typed getters read
 * each column by name through getValue, and chainable setters write through setValue and return
 * this. id is a plain @Id string with no generator annotation. Both generateId overloads delegate
 * to generateIdInternal, with or without a DAO.
 */
package org.evranex.sql.entity.model;

import org.evranex.sql.entity.EntitySet;
import org.evranex.sql.data.Rcd;
import org.evranex.sql.entity.Entity;
import javax.persistence.Table;
import org.evranex.sql.entity.annotations.TableDesc;
import javax.persistence.Id;
import javax.persistence.Column;
import org.evranex.sql.meta.DBTypeCategery;
import org.evranex.sql.entity.annotations.ColumnDesc;
import java.lang.Boolean;
import org.evranex.sql.dao.DAO;

/**
 * t4_user (as EntityCodeBuilder writes it)
 **/
@javax.persistence.Entity
@Table(name="t4_user")
@TableDesc("t4_user")
public class T4User extends Entity {

	public T4User(EntitySet ownerSet,Rcd rcd) {
		super(ownerSet,rcd);
		// Set in both constructors, so every construction path carries the same logicValues pair.
		super.logicValues=new Object[]{"1","0"};
	}

	public T4User() {
		super(null,null);
		super.logicValues=new Object[]{"1","0"};
	}

	@Id
	@Column(name="id",nullable=false,length=32)
	@ColumnDesc(label="id",comment="",internal=false,type=DBTypeCategery.string)
	public String getId() {
		return this.getValue("id",String.class);
	}

	public T4User setId(String value) {
		super.setValue("id",value);
		return this;
	}

	@Column(name="user_name",nullable=true,length=40)
	@ColumnDesc(label="user_name",comment="",internal=false,type=DBTypeCategery.string)
	public String getUserName() {
		return this.getValue("user_name",String.class);
	}

	public T4User setUserName(String value) {
		super.setValue("user_name",value);
		return this;
	}

	/**
	 * age is declared with precision 10 and scale 0 and read back as Integer through getValue's
	 * type argument.
	 */
	@Column(name="age",nullable=true,precision=10,scale=0)
	@ColumnDesc(label="age",comment="",internal=false,type=DBTypeCategery.integer)
	public Integer getAge() {
		return this.getValue("age",Integer.class);
	}

	public T4User setAge(Integer value) {
		super.setValue("age",value);
		return this;
	}

	/**
	 * The one-character valid column is categorised as bool. It is read as Boolean with an
	 * is-prefixed getter, so it can be null when the column is null.
	 */
	@Column(name="valid",nullable=true,length=1)
	@ColumnDesc(label="valid",comment="",internal=false,type=DBTypeCategery.bool)
	public Boolean isValid() {
		return this.getValue("valid",Boolean.class);
	}

	public T4User setValid(Boolean value) {
		super.setValue("valid",value);
		return this;
	}

	@Override 
	public T4User generateId() {
		// Passes null as the DAO; generateId(DAO) below is the variant that hands one over.
		super.generateIdInternal(null);
		return this;
	}

	@Override 
	public T4User generateId(DAO dao) {
		super.generateIdInternal(dao);
		return this;
	}

}
