/*
 * Holds fallback column metadata that subclasses register in initColumns, which runs from the
 * constructor. Entries tied to a table take precedence over entries keyed by column alone, and all
 * keys and lookups are lower-cased, so matching ignores case.
 */
package org.evranex.sql.entity.builder.classbuiler;

import java.util.HashMap;

import org.evranex.sql.meta.DBColumnMeta;

public abstract class DefaultColumnMetas{
	private HashMap<String,DBColumnMeta> columns=new HashMap<String,DBColumnMeta>();
	
	public DefaultColumnMetas(){
		this.initColumns();
	}
	
	/**
	 * 初始化默认列注释
	 */
	public abstract void initColumns();
	
	/**
	 * 增加列注释
	 */
	protected void add(DBColumnMeta cm){
		if(cm.getTable()==null){
			columns.put(cm.getColumn().toLowerCase(),cm);
		}else{
			columns.put(cm.getTable().toLowerCase()+"-"+cm.getColumn().toLowerCase(),cm);
		}
	}
	
	/**
	 * 查询列注释
	 */
	public DBColumnMeta getDBColumnMeta(String table,String field){
		// For table Users and field Name, the key users-name is tried first, then name.
		DBColumnMeta cm=columns.get(table.toLowerCase()+"-"+field.toLowerCase());
		if(cm==null){
			cm=columns.get(field.toLowerCase());
		}
		return cm;
	}
	
	public String getShortComment(String table,String field){
		DBColumnMeta cm=getDBColumnMeta(table,field);
		if(cm==null){
			return null;
		}
		return cm.getShortComment();
	}
}
