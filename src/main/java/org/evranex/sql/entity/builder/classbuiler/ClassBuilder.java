/*
 * Base for generators that write source code for one table per build call: the constructor copies
 * the DAO, name converter, entity package and output directory out of the factory, and subclasses
 * use them in build(tableName).
 */
package org.evranex.sql.entity.builder.classbuiler;

import java.io.File;

import org.evranex.commons.code.CodeBuilder;
import org.evranex.sql.dao.DAO;
import org.evranex.sql.entity.builder.EntityCodeFactory;
import org.evranex.sql.entity.builder.naming.INameConvertor;

public abstract class ClassBuilder{
	protected EntityCodeFactory factory=null;
	protected DAO dao;
	protected INameConvertor nameConvertor;
	protected String rawEntityPkg;
	protected File rawEntityDir;
	
	public ClassBuilder(EntityCodeFactory fac){
		this.factory=fac;
		this.dao=fac.getDAO();
		this.nameConvertor=fac.getNameConvertor();
		this.rawEntityPkg=fac.getEntityPkg();
		this.rawEntityDir=fac.getEntityDir();
	}
	
	public abstract void build(String tableName);
	
	/**
	 * Writes a Javadoc block at the given indent with one " * " line per string; with no strings,
	 * only the opening and closing lines are written.
	 */
	protected void appendJavaDoc(CodeBuilder code,int tab,String...comment){
		code.ln(tab,"/**");
		for(String c:comment){
			code.ln(tab," * "+c);
		}
		code.ln(tab,"*/");
	}
}
