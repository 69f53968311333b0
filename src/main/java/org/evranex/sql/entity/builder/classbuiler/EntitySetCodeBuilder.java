/*
 * Generates the Java source of a per-table "Set" class: a subclass of EntitySet typed to the
 * table's entity, with two constructors, a createEntity factory, static fromMap and fromList
 * builders, and one join method for each relation the factory returns for the table. build writes
 * the text into a CodeBuilder with a "#improts#" placeholder line. Meanwhile addImport collects
 * fully qualified class names into imps. When writing the file, those names are turned into import
 * statements and put in place of the placeholder. appendJoinMethod uses buildEntityQueryCode,
 * buildRelarionQueryCode and joinFields to render SQL and field arrays as Java literal text, and
 * shares imps with build.
 */
package org.evranex.sql.entity.builder.classbuiler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jodd.util.StringUtil;
import com.alibaba.fastjson.JSON;

import org.joda.time.DateTime;
import org.evranex.commons.code.CodeBuilder;
import org.evranex.sql.data.Rcd;
import org.evranex.sql.data.RcdSet;
import org.evranex.sql.entity.EntitySet;
import org.evranex.sql.entity.JoinImplType;
import org.evranex.sql.entity.JoinParameter;
import org.evranex.sql.entity.builder.EntityCodeFactory;
import org.evranex.sql.entity.builder.JoinRelation;
import org.evranex.sql.entity.builder.RelationType;
import org.evranex.sql.meta.DBTableMeta;
import org.evranex.sql.sql.builder.SE;

/**
 * 生成实体集合类代码
 */
public class EntitySetCodeBuilder extends ClassBuilder {

	public EntitySetCodeBuilder(EntityCodeFactory factory) {
		super(factory);
	}

	/**
	 * Ordered list of fully qualified class names with no duplicates; insertion order decides the
	 * order of the generated import lines.
	 */
	private ArrayList<String> imps = new ArrayList<String>();

	/**
	 * Linear contains check keeps duplicates out, e.g. adding RcdSet's name twice leaves one
	 * entry.
	 */
	private void addImport(String className) {
		if (imps.contains(className)) {
			return;
		}
		imps.add(className);
	}

	/**
	 * 构建指定的类
	 * 
	 * @param tableName
	 */
	@Override
	public void build(String tableName) {
		CodeBuilder code = new CodeBuilder();

		// 类名构建
		String shortPkg = nameConvertor.getPackageName(tableName);
		String pkg = rawEntityPkg + "." + shortPkg;
		String clsName = nameConvertor.getClassName(tableName) + "Set";
		String entityClsName = nameConvertor.getClassName(tableName);

		DBTableMeta tableMeta = dao.getTableMeta(tableName);
		tableMeta.getColumns();

		// package 声明
		code.ln("package " + pkg + ";");
		code.ln("");
		// 导包
		code.ln("#improts#");
		code.ln("");

		// Imports are registered after the placeholder line is emitted; they are only rendered at
		// the end, so they can be added at any point before then.
		addImport(EntitySet.class.getName());
		addImport(RcdSet.class.getName());
		code.ln("");
		// Timestamp written into the generated @date tag, so every regeneration changes the file
		// text.
		String datestr = new DateTime().toString("yyyy-MM-dd HH:mm:ss");
		
		code.ln("/*");
		code.ln(" * 此类代码为自动生成，请勿修改 !");
		code.ln(" */");
		code.ln("");
		// 类声明
		code.ln("/**");
		// In strict mode, when blank DB comments are not allowed, a table without a comment aborts
		// with IllegalArgumentException before any file is written; otherwise a blank comment is
		// emitted as is.
		if(this.factory.isStrict() && !this.factory.isDBCommentAllowBlank() && StringUtil.isBlank(tableMeta.getComments())) {
			throw new IllegalArgumentException(tableName+" 缺少表注释");
		}
		code.ln(" * " + tableMeta.getComments());
		code.ln(" * @author tity-code-builder-powered-by-jdoe");
		code.ln(" * @date " + datestr);
		code.ln(" **/");
		code.ln("public class " + clsName + " extends EntitySet<" + entityClsName + "> {");
		code.ln("");
		// The generated RcdSet constructor wraps existing records, while the no-argument one below
		// passes null to the superclass.
		code.ln(1, "public " + clsName + "(RcdSet rs) {");
		code.ln(2, "super(rs);");
		code.ln(1, "}");
		code.ln("");
		appendJavaDoc(code, 1, "构造函数,构建空集合");
		code.ln(1, "public " + clsName + "() {");
		code.ln(2, "super(null);");
		code.ln(1, "}");

		// 实体创建方法
		addImport(Rcd.class.getName());
		code.ln("");
		code.ln(1, "@Override ");
		code.ln(1, "public " + entityClsName + " createEntity(Rcd r) {");
		code.ln(2, "return new " + entityClsName + "(this,r);");
		code.ln(1, "}");

		/**
		 * 快速构建方法
		 */
		addImport(Map.class.getName());
		code.ln("");

		appendJavaDoc(code, 1,"快速构建函数,从Map构建,null值或非" + entityClsName + "类型的对象忽略");
		// The generated fromMap reads only the map's values; keys are ignored, and null or
		// foreign-type values are skipped.
		code.ln(1, "public static " + clsName + " fromMap(Map map) {");
		code.ln(2, clsName + " set=new " + clsName + "();");
		code.ln(2, "Object obj=null;");
		code.ln(2, "for (Object key : map.keySet()) {");
		code.ln(3, "obj=map.get(key);");
		code.ln(3, "if(obj==null || !(obj instanceof " + entityClsName + ")) {continue;}");
		code.ln(3, "set.addEntity((" + entityClsName + ")obj);");
		code.ln(2, "}");
		code.ln(2, "return set;");
		code.ln(1, "}");
		
		addImport(List.class.getName());
		code.ln("");

		appendJavaDoc(code,1,"快速构建函数,从List构建,null值或非" + entityClsName + "类型的对象忽略");
		code.ln(1, "public static " + clsName + " fromList(List list) {");
		code.ln(2, clsName + " set=new " + clsName + "();");
		code.ln(2, "for (Object obj : list) {");
		code.ln(3, "if(obj==null || !(obj instanceof " + entityClsName + ")) {continue;}");
		code.ln(3, "set.addEntity((" + entityClsName + ")obj);");
		code.ln(2, "}");
		code.ln(2, "return set;");
		code.ln(1, "}");

		// 生成连接方法
		ArrayList<JoinRelation> jrs = this.factory.getRelations(tableName);
		// appendJoinMethod adds imports as it emits code, so every relation must be processed
		// before the import text is assembled below.
		for (JoinRelation jr : jrs) {
			appendJoinMethod(code, jr, tableName);
		}

		code.ln("");
		code.ln("}");

		// Each collected name becomes one line, e.g. [a.B, c.D] gives "import a.B;\nimport
		// c.D;\n".
		String imports = "";
		for (String type : imps) {
			imports = imports + "import " + type + ";\n";
		}
		HashMap<String, String> replace = new HashMap<String, String>();
		replace.put("#improts#", imports);

		// 写出到文件
		File file = new File(this.rawEntityDir.getAbsolutePath() + "/" + shortPkg + "/" + clsName + ".java");
		// Target is rawEntityDir/shortPkg/<clsName>.java, matching the package built above.
		code.wirteToFile(file, replace);
	}

	/**
	 * 添加类连接方法
	 * 
	 * @param code
	 * @param jr
	 * @param tableName
	 */
	private void appendJoinMethod(CodeBuilder code, JoinRelation jr, String tableName) {

		// If the current table is stored as side B, the relation is reversed so that tableB
		// becomes the other table and the method returns that table's Set.
		if (jr.getTableB().equalsIgnoreCase(tableName)) {// 逆转
			jr = jr.createReversed();
		}

		// B 表是想要连接的实体，此处先固定类命名风格
		String entityClassName = nameConvertor.getClassName(jr.getTableB()); // member
		String listClassName = entityClassName + "Set";// memberSet
		String listClassShortPkg = nameConvertor.getPackageName(jr.getTableB());
		String listFullPkg = rawEntityPkg + "." + listClassShortPkg + "." + listClassName;

		addImport(listFullPkg); // 集合类的完整类名

		addImport(JoinParameter.class.getName());
		addImport(SE.class.getName());
		// The generated code names the convertor class by its simple name in setNameConvertorType,
		// so its class must be imported.
		addImport(this.nameConvertor.getClass().getName());
		addImport(JoinImplType.class.getName());
		addImport(RelationType.class.getName());

		// 判断连接方法命名，默认为 joinMember ，如果是复合主键则为joinXXXOnYYYY
		String[] fieldsA = jr.getFieldsA();
		String[] fieldsB = jr.getFieldsB();
		// The method-name suffix uses fieldsA, or fieldsB when the relation reports itself
		// reversed.
		String[] nameFields = fieldsA;

		if (jr.isReversed()) {
			nameFields = fieldsB;
		}

		boolean isAllFieldsPK = true;
		// isAllFieldsPK turns false as soon as any non-blank join field on either side is not a
		// primary key column; blank fields are skipped.
		boolean isBothSinglePK = dao.getTableMeta(jr.getTableA()).getPKColumnCount() == 1 && dao.getTableMeta(jr.getTableB()).getPKColumnCount() == 1;

		for (String field : fieldsA) {
			if (!StringUtil.isBlank(field) && !factory.getDAO().getTableColumnMeta(jr.getTableA(), field).isPK()) {
				isAllFieldsPK = false;
				break;
			}
		}

		for (String field : fieldsB) {
			if (!StringUtil.isBlank(field) && !factory.getDAO().getTableColumnMeta(jr.getTableB(), field).isPK()) {
				isAllFieldsPK = false;
				break;
			}
		}

		// Only when all join fields are PKs and both tables have exactly one PK column is the
		// plain name kept; otherwise "On" plus each name field through toClassNameStyle is
		// appended, e.g. fields {a,b} give "joinMemberOn" + style(a) + style(b).
		String joinMethodName = "join" + entityClassName + "";
		if (!isAllFieldsPK || !isBothSinglePK) {
			joinMethodName += "On";
			for (String field : nameFields) {
				joinMethodName += nameConvertor.toClassNameStyle(field);
			}
		}

		// A non-blank configured name on the relation overrides the computed one.
		if (!StringUtil.isBlank(jr.getJoinMethodNameA())) {
			joinMethodName = jr.getJoinMethodNameA();
		}
		

		code.ln("");
		code.ln(1, "public " + listClassName + " " + joinMethodName + "() {");
		// The join id comes from the convertor and is embedded as a quoted string literal.
		code.ln(2, "JoinParameter join=new JoinParameter(\"" + nameConvertor.getJoinId(jr.getTableB(), jr.getFieldsA(), jr.getFieldsB(), jr.getRelarionFields()) + "\"," + listClassName + ".class);");


		/**
		 * 直接构建成 SE
		 */
		String entityQuery = this.buildEntityQueryCode(jr);
		// Both query strings are already Java argument lists (quoted SQL, then parameter
		// literals), so wrapping them in "new SE(...)" passes the SQL and its parameters as
		// separate arguments.
		String relationQuery = this.buildRelarionQueryCode(jr);

		code.ln(2, "join.setLocalJoinFields(" + joinFields(jr.getFieldsA()) + ");");

		code.ln(2, "join.setNameConvertorType(" + this.nameConvertor.getClass().getSimpleName() + ".class);");
		code.ln(2, "join.setJoinImplType(JoinImplType." + jr.getJoinImplType().name() + ");");
		code.ln(2, "join.setEntityQuerySQL(new SE(" + entityQuery + "));");
		// Relation query and relation fields are emitted only when a relation table exists,
		// signalled by a non-null return.
		if (relationQuery != null) {
			code.ln(2, "join.setRelationQuerySQL(new SE(" + relationQuery + "));");
			code.ln(2, "join.setRelationJoinFields(" + joinFields(jr.getRelarionFields()) + ");");
		}
		code.ln(2, "join.setRelationType(RelationType." + jr.getRelationAB().name() + ",RelationType." + jr.getRelationBA().name() + ");");
		code.ln(2, "join.setEntityJoinFields(" + joinFields(jr.getFieldsB()) + ");");
		code.ln(2, "return (" + listClassName + ") this.join(join);");
		code.ln(1, "}");

	}

	private String buildRelarionQueryCode(JoinRelation jr) {
		// Returns null when the relation has no intermediate table, which tells appendJoinMethod
		// to skip the relation settings.
		if (jr.getRelationTable() == null) {
			return null;
		}

		String relationQuery = "\"select * from " + jr.getRelationTable() + "\"";

		if (jr.getRelationQuery() != null) {
			relationQuery = "\"" + jr.getRelationQuery().getListParameterSQL() + "\"";
			Object[] ps = jr.getRelationQuery().getListParameters();
			// Parameters become Java literals after the SQL string: Strings are quoted and escaped,
			// others use toString, e.g. ["x", 5] gives "sql","x",5.
			for (Object p : ps) {
				if (p instanceof String) {
					relationQuery += "," + JSON.toJSONString(p);
				} else {
					relationQuery += "," + p + "";
				}
			}
		} else {
			// Without an explicit relation query, the factory's basic query for the table is used
			// as a single quoted literal with no parameters.
			relationQuery = "\"" + this.factory.getBasicQuery(jr.getRelationTable()) + "\"";
		}
		return relationQuery;
	}

	/**
	 * 构建SQL语句
	 * 
	 * @param jr
	 */
	private String buildEntityQueryCode(JoinRelation jr) {

		// When queryB is set, its parameters follow the SQL as literals: Strings go through JSON
		// quoting, others through toString. Otherwise the factory's basic query for tableB is
		// used.
		String entityQuery = "\"select * from " + jr.getTableB() + "\"";

		if (jr.getQueryB() != null) {
			entityQuery = "\"" + jr.getQueryB().getListParameterSQL() + "\"";
			Object[] ps = jr.getQueryB().getListParameters();
			for (Object p : ps) {
				if (p instanceof String) {
					entityQuery += "," + JSON.toJSONString(p);
				} else {
					entityQuery += "," + p + "";
				}
			}
		} else {
			entityQuery = "\"" + this.factory.getBasicQuery(jr.getTableB()) + "\"";
		}
		return entityQuery;

	}

	private String joinParams(Object[] arr) {
		String tmp = "";
		for (Object obj : arr) {
			if (obj instanceof String) {
				tmp += JSON.toJSONString(obj) + ",";
			} else {
				tmp += "" + obj + ",";
			}
		}
		tmp = tmp.substring(0, tmp.length() - 1);
		return tmp;
	}

	/**
	 * Renders names as Java literals: non-null values are quoted and null is kept bare, e.g.
	 * {"id",null} gives "id",null. The trailing comma is cut by substring, so an empty array
	 * throws StringIndexOutOfBoundsException.
	 */
	private String joinFields(String[] arr) {
		String tmp = "";
		for (String string : arr) {
			if (string != null) {
				tmp += "\"" + string + "\",";
			} else {
				tmp += "" + string + ",";
			}
		}
		tmp = tmp.substring(0, tmp.length() - 1);
		return tmp;
	}

}
