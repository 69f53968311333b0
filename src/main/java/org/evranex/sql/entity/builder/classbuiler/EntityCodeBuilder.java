/*
 * Generates the Java entity source for one database table. build reads table and column metadata
 * through the DAO, plus the per-table id-generator config and default column comments from the
 * factory. It writes a class with @Table and @Column annotations, typed getters, chainable
 * setters, generateId overrides, and one getter per relation, which appendJoinGetMethod emits.
 * Imports are collected into imps while the body is written and are substituted for a placeholder
 * when the file is saved. In strict mode with blank database comments disallowed, a missing table
 * or column comment stops generation with IllegalArgumentException.
 */
package org.evranex.sql.entity.builder.classbuiler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import jodd.util.StringUtil;

import org.joda.time.DateTime;
import org.evranex.commons.code.CodeBuilder;
import org.evranex.commons.log.Logger;
import org.evranex.sql.dao.DAO;
import org.evranex.sql.dao.sequence.SequenceType;
import org.evranex.sql.data.Rcd;
import org.evranex.sql.entity.Entity;
import org.evranex.sql.entity.EntitySet;
import org.evranex.sql.entity.annotations.ColumnDesc;
import org.evranex.sql.entity.annotations.IdGenerator;
import org.evranex.sql.entity.annotations.TableDesc;
import org.evranex.sql.entity.builder.EntityCodeFactory;
import org.evranex.sql.entity.builder.JoinRelation;
import org.evranex.sql.entity.builder.RelationType;
import org.evranex.sql.meta.DBColumnMeta;
import org.evranex.sql.meta.DBTableMeta;
import org.evranex.sql.meta.DBTypeCategery;

public class EntityCodeBuilder extends ClassBuilder{
	
	public EntityCodeBuilder(EntityCodeFactory fac){
		super(fac);
	}
	
	//需要引用的包路径
	private ArrayList<String> imps=new ArrayList<String>();
	/**
	 * 增加引用文件路径
	 */
	private void addImport(String className){
		if(imps.contains(className)){
			return;
		}
		imps.add(className);
	}
	
	@Override
	public void build(String tableName) {
		CodeBuilder code=new CodeBuilder();
		
		String shortPkg=nameConvertor.getPackageName(tableName);//短包路径
		String pkg=rawEntityPkg+"."+shortPkg;//完整包路径
		String clsName=nameConvertor.getClassName(tableName);
		
		DBTableMeta tableMeta=dao.getTableMeta(tableName);
		List<DBColumnMeta> columns=tableMeta.getColumns();
		
		//添加包引用
		code.ln("package "+pkg+";");
		
		//准备Id生成器配置
		JSONObject config=(JSONObject) factory.getConfigMap().get(tableName.trim().toLowerCase());
		HashMap<String,JSONObject> idgnMap=new HashMap<String,JSONObject>();
		if(config!=null){
			JSONArray idgns=config.getJSONArray("generator");
			for(int i=0;i<idgns.size();i++){
				// Generator entries are keyed by trimmed, lower-cased field so the primary-key
				// lookup further down matches whatever case the column uses.
				idgnMap.put(idgns.getJSONObject(i).getString("field").trim().toLowerCase(), idgns.getJSONObject(i));
			}
		}
		
		addImport(EntitySet.class.getName());
		addImport(Rcd.class.getName());
		addImport(Entity.class.getName());
		
		//加入import引用
		for(DBColumnMeta column:columns){
			// String, Integer, Long and Double live in java.lang and need no import. Arrays are
			// skipped because getName yields no importable name, while getSimpleName later still
			// gives a usable X[] type.
			String javaType=column.getDBTypeCatagery().getType().getName();
			if(javaType.equals(String.class.getName())
			||javaType.equals(Integer.class.getName())
			||javaType.equals(Long.class.getName())
			||javaType.equals(Double.class.getName())
			||column.getDBTypeCatagery().getType().isArray()
			){
				continue;
			}
			addImport(javaType);
		}
		
		//占位import
		code.ln("");
		// The import list is only complete after the body is written, because the annotations and
		// relation getters add imports as they go; this marker is replaced with the import lines
		// when the file is written.
		code.ln("#improts#");
		code.ln("");
		
		String datestr=new DateTime().toString("yyyy-MM-dd HH:mm:ss");
		code.ln("/*");
		code.ln(" * 此类代码为自动生成，请勿修改 !");
		code.ln(" */");
		code.ln("");
		code.ln("/**");
		String tableDesc=tableName;
		// Outside strict mode, or when blank comments are allowed, a missing table comment just
		// falls back to the table name as the description.
		if(factory.isStrict() && !factory.isDBCommentAllowBlank()){
			if(StringUtil.isBlank(tableMeta.getComments())){
				throw new IllegalArgumentException(tableName+" 缺少表注释");
			}
		}
		if(!StringUtil.isBlank(tableMeta.getComments())){
			tableDesc=tableMeta.getComments();
		}
		code.ln(" * "+tableDesc);
		code.ln(" * @author tity-code-builder-powered-by-jdoe");
		code.ln(" * @date "+datestr);
		code.ln(" **/");
		addImport(Table.class.getName());
		addImport(TableDesc.class.getName());
		code.ln("@javax.persistence.Entity");
		code.ln("@Table(name=\""+tableName+"\")");
		code.ln("@TableDesc(\""+tableDesc+"\")");
		code.ln("public class "+clsName+" extends Entity {");
		
		//默认列注释
		DefaultColumnMetas dcm=factory.getDefaultColumnMetas();
		
		// A column is marked internal=true in @ColumnDesc only when its name appears exactly
		// (case-sensitive) in this list.
		List<String> internalFields=Arrays.asList(factory.getDAO().getDBTreaty().getFields());
		
		//参数集
		appendJavaDoc(code,1,"用于按照当前实体指定参数集");
		// For package com.x.user and class User this emits "[$:allfields:com.x.user.User:&]".
		code.ln(1,"public static final String PARAM_NAMES=\"[$:allfields:"+pkg+"."+clsName+":&]\";");
		appendJavaDoc(code,1,"用于按照当前实体主键指定参数集");
		code.ln(1,"public static final String PARAM_PK_NAMES=\"[$:pkfields:"+pkg+"."+clsName+":&]\";");
		code.ln("");
		
		//输出构造函数
		appendJavaDoc(code,1,"构造函数(从数据库构建)");
		code.ln(1,"public "+clsName+"(EntitySet ownerSet,Rcd rcd) {");
		code.ln(2,"super(ownerSet,rcd);");
		// Both constructors fill logicValues with the treaty's true and false values, each quoted
		// as a string literal.
		code.ln(2,"super.logicValues=new Object[]{\""+factory.getDAO().getDBTreaty().getTrueValue()+"\",\""+factory.getDAO().getDBTreaty().getFalseValue()+"\"};");
		code.ln(1,"}");
		code.ln("");
		appendJavaDoc(code,1,"构造函数(直接构建)");
		code.ln(1,"public "+clsName+"() {");
		code.ln(2,"super(null,null);");
		code.ln(2,"super.logicValues=new Object[]{\""+factory.getDAO().getDBTreaty().getTrueValue()+"\",\""+factory.getDAO().getDBTreaty().getFalseValue()+"\"};");
		code.ln(1,"}");
		
		//输出每个字段的get,set方法
		for(DBColumnMeta column:columns){
			String comment=column.getComment();
			// A blank database comment falls back to the configured default, matched by table
			// first, then by column; the annotation then takes its label and comment.
			DBColumnMeta desc=column;
			if(StringUtil.isBlank(comment) && dcm!=null){
				comment=dcm.getShortComment(column.getTable(), column.getColumn());
				if(!StringUtil.isBlank(comment)) desc=dcm.getDBColumnMeta(column.getTable(), column.getColumn());
			}
			// The check runs after the fallback, so a non-blank default comment satisfies strict
			// mode.
			if(factory.isStrict() && !factory.isDBCommentAllowBlank()){
				if(StringUtil.isBlank(comment)){
					throw new IllegalArgumentException(tableName+"."+column.getColumn()+" 缺少注释，格式:  显示名;详细说明");
				}
			}
			String javaTypeName=column.getDBTypeCatagery().getType().getSimpleName();
			code.ln("");
			
			//取字段值
			code.ln(1,"/**");
			code.ln(1," * 获取字段 "+column.getColumn()+" 的值<br/>");
			if(!StringUtil.isBlank(comment)){
				code.ln(1," * "+comment);
			}
			code.ln(1," */");
			// Every primary-key column gets @Id, but @IdGenerator is written only when the config
			// names a usable type.
			if(column.isPK()){//主键标注
				addImport(Id.class.getName());
				code.ln(1,"@Id");
				
				JSONObject gern=idgnMap.get(column.getColumn().toLowerCase());//查看当前字段是否有配置生成器
				String idgcode="@IdGenerator(";
				boolean useIdg=false;
				if(gern!=null){
					addImport(IdGenerator.class.getName());
					String type=gern.getString("type");//生成器类型
					// A missing type or NONE leaves useIdg false, so no generator annotation is
					// emitted.
					if(type!=null && !"NONE".equalsIgnoreCase(type)){
						if("SNOWFLAKE".equalsIgnoreCase(type) || "SUID".equalsIgnoreCase(type) || "UUID".equalsIgnoreCase(type)){
							useIdg=true;
							idgcode+="type=IdGenerator."+type.toUpperCase()+",";
						}else{//判断序列生成器
							// valueOf throws IllegalArgumentException for a name that is no
							// SequenceType constant, in any case.
							SequenceType st=SequenceType.valueOf(type.toUpperCase());
							if(st!=null){
								useIdg=true;
								// For table T_USER and column ID this adds name="seq_t_user_id".
								idgcode+="name=\"seq_"+tableName.toLowerCase()+"_"+column.getColumn().toLowerCase()+"\",";
								idgcode+="type=IdGenerator."+type.toUpperCase()+",";
								Integer len=gern.getInteger("length");
								// The length attribute is added only for a positive configured
								// length.
								if(len!=null && len>0){
									idgcode+="length="+len+",";
								}
							}
						}
					}
				}
				// Drops the trailing comma each attribute leaves behind; for example,
				// "@IdGenerator(type=IdGenerator.SNOWFLAKE," becomes
				// "@IdGenerator(type=IdGenerator.SNOWFLAKE)".
				idgcode=idgcode.substring(0, idgcode.length()-1);
				idgcode+=")";
				if(useIdg){
					code.ln(1,idgcode);
				}
			}
			addImport(Column.class.getName());
			addImport(DBTypeCategery.class.getName());
			// nullable is always written, and length, precision and scale only when the metadata
			// has them. A nullable NAME column of length 50 gives
			// @Column(name="NAME",nullable=true,length=50).
			String columnLine="@Column(name=\""+column.getColumn()+"\",nullable="+column.isNullable();
			if(column.getDataLength()!=null){
				columnLine+=",length="+column.getDataLength();
			}
			if(column.getPrecision()!=null){
				columnLine+=",precision="+column.getPrecision();
			}
			if(column.getScale()!=null){
				columnLine+=",scale="+column.getScale();
			}
			columnLine+=")";
			code.ln(1,columnLine);
			addImport(ColumnDesc.class.getName());
			// Label and comment come from desc, which is the default metadata when the fallback
			// supplied the comment, otherwise the column itself.
			code.ln(1,"@ColumnDesc(label=\""+desc.getLabel()+"\",comment=\""+desc.getShortComment()
			+"\",internal="+(internalFields.contains(column.getColumn()))
			+",type=DBTypeCategery."+column.getDBTypeCatagery().name()+")");
			// The getter reads through Entity.getValue by column name, converting to the column's
			// Java type via the class literal.
			code.ln(1,"public "+javaTypeName+" "+nameConvertor.getGetMethodName(column.getColumn(),column.getDBTypeCatagery())+"() {");
			code.ln(2,"return this.getValue(\""+column.getColumn()+"\","+javaTypeName+".class);");
			code.ln(1,"}");
			
			//设置字段值
			code.ln("");
			code.ln(1,"/**");
			code.ln(1," * 设置字段 "+column.getColumn()+" 的值<br/>");
			if(!StringUtil.isBlank(comment)){
				code.ln(1," * "+comment);
			}
			code.ln(1," */");
			// Setters return the entity itself, so calls can be chained.
			code.ln(1,"public "+clsName+" "+nameConvertor.getSetMethodName(column.getColumn(),column.getDBTypeCatagery())+"("+javaTypeName+" value) {");
			code.ln(2,"super.setValue(\""+column.getColumn()+"\",value);");
			code.ln(2,"return this;");
			code.ln(1,"}");
		}
		
		//生成并设置ID值的方法
		code.ln("");
		appendJavaDoc(code,1,"生成并设置ID值");
		code.ln(1,"@Override ");
		// Both overrides delegate to generateIdInternal, passing null here and the given DAO in
		// the other, and return this with the concrete type.
		code.ln(1,"public "+clsName+" generateId() {");
		code.ln(2,"super.generateIdInternal(null);");
		code.ln(2,"return this;");
		code.ln(1,"}");
		
		addImport(DAO.class.getName());
		code.ln("");
		appendJavaDoc(code,1,"通过指定的DAO，生成并设置ID值");
		code.ln(1,"@Override ");
		code.ln(1,"public "+clsName+" generateId(DAO dao) {");
		code.ln(2,"super.generateIdInternal(dao);");
		code.ln(2,"return this;");
		code.ln(1,"}");
		
		//关联get方法
		ArrayList<JoinRelation> jrs=factory.getRelations(tableName);
		for(JoinRelation jr:jrs){
			appendJoinGetMethod(code,jr,tableName);
		}
		
		//结束实体类
		code.ln("");
		code.ln("}");
		
		//开始写出文件
		String imports="";
		// Imports are written in the order they were first added, one per line.
		for(String type:imps){
			imports+="import "+type+";\n";
		}
		
		HashMap<String,String> replace=new HashMap<String,String>();
		replace.put("#improts#", imports);
		
		// The file lands in a subdirectory of the entity directory named by the short package,
		// e.g. <entityDir>/user/User.java.
		File file=new File(rawEntityDir.getAbsolutePath()+"/"+shortPkg+"/"+clsName+".java");
		
		code.wirteToFile(file,replace);
	}
	/**
	 * 添加关联方法
	 */
	private void appendJoinGetMethod(CodeBuilder code,JoinRelation jr,String tableName){
		// After this step the current table is always side A, so the getter returns side B's
		// entity or set.
		if(jr.getTableB().equalsIgnoreCase(tableName)){//如果B表是指定的表，则反转关系
			jr=jr.createReversed();
		}
		Logger.info(jr.getTableA()+" join "+jr.getTableB());
		String entityClassName=nameConvertor.getClassName(jr.getTableB());
		String entityClassShortPkg=nameConvertor.getPackageName(jr.getTableB());
		// The relation getter relies on a companion class named <EntityClass>Set in the same
		// package as the related entity.
		String listFullPkg=rawEntityPkg+"."+entityClassShortPkg+"."+entityClassName+"Set";
		addImport(listFullPkg);
		String listEntPkg=rawEntityPkg+"."+entityClassShortPkg+"."+entityClassName;
		addImport(listEntPkg);
		
		code.ln("");
		String getMethodName="";
		String[] fieldsA=jr.getFieldsA();
		String[] fieldsB=jr.getFieldsB();
		// When the relation was reversed, the method name is built from the B-side fields instead
		// of the A-side ones.
		String nameFields[]=fieldsA;//最后生成名字时使用的字段
		if(jr.isReversed()){
			nameFields=fieldsB;
		}
		// Both tables must exist in the database, otherwise an IllegalArgumentException names the
		// missing one.
		if(!dao.isTableExists(jr.getTableA())){
			throw new IllegalArgumentException(jr.getTableA() + "表不存在");
		}
		if(!dao.isTableExists(jr.getTableB())){
			throw new IllegalArgumentException(jr.getTableB() + "表不存在");
		}
		//检测A,B表关联字段是否全部都是主键
		boolean isAllFieldsPK=true;
		boolean isBothSinglePK=dao.getTableMeta(jr.getTableA()).getPKColumnCount()==1
							&& dao.getTableMeta(jr.getTableB()).getPKColumnCount()==1;
		for(String field:fieldsA){
			if(!StringUtil.isBlank(field)&&!factory.getDAO().getTableColumnMeta(jr.getTableA(), field).isPK()){
				isAllFieldsPK=false;
				break;
			}
		}
		for(String field:fieldsB){
			if(!StringUtil.isBlank(field)&&!factory.getDAO().getTableColumnMeta(jr.getTableB(), field).isPK()){
				isAllFieldsPK=false;
				break;
			}
		}
		
		if(jr.getRelationAB()==RelationType.ONE_TO_ONE){
			if(isBothSinglePK && isAllFieldsPK){
				getMethodName="get"+entityClassName;
			}else{
				getMethodName="get";
				// For field dept_id and entity Dept, if toClassNameStyle gives DeptId, the name
				// becomes getDeptIdDept.
				for(String field:nameFields){
					getMethodName+=nameConvertor.toClassNameStyle(field);
				}
				getMethodName+=entityClassName;
			}
			
			// A getter name set explicitly on the relation replaces the computed one entirely.
			if(!StringUtil.isBlank(jr.getGetMethodNameA())){
				getMethodName=jr.getGetMethodNameA();
			}
			code.ln(1,"public "+entityClassName+" "+getMethodName+"() {");
			// The join id built from table B and both field lists is the key passed to
			// getOneToOneRef.
			code.ln(2,"return ("+entityClassName+")this.getOneToOneRef(\""+nameConvertor.getJoinId(jr.getTableB(), jr.getFieldsA(), jr.getFieldsB(), jr.getRelarionFields())+"\");");
			code.ln(1,"}");
		}
		if(jr.getRelationAB()==RelationType.ONE_TO_MANY){
			if(isBothSinglePK && isAllFieldsPK){
				getMethodName="get"+entityClassName;
			}else{
				getMethodName="get";
				for(String field:nameFields){
					getMethodName+=nameConvertor.toClassNameStyle(field);
				}
				getMethodName+=entityClassName;
			}
			
			// The Set suffix is added before the explicit-name check, so an explicit name is used
			// exactly as given.
			getMethodName+="Set";
			
			if(!StringUtil.isBlank(jr.getGetMethodNameA())){
				getMethodName=jr.getGetMethodNameA();
			}
			code.ln(1,"public "+entityClassName+"Set "+getMethodName+"() {");
			code.ln(2,"return ("+entityClassName+"Set)this.getOneToManyRef(\""+nameConvertor.getJoinId(jr.getTableB(), jr.getFieldsA(), jr.getFieldsB(), jr.getRelarionFields())+"\");");
			code.ln(1,"}");
		}
	}
}
