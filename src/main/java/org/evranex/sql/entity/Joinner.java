/*
 * Loads the entities related to a local entity set and links the two sides with references in both
 * directions. join decides how the local side feeds the final query. BY_QUERY re-runs the set's
 * own SQL. BY_VALUE copies the set's key values into a temp table and selects them by set id. The
 * query result is deduplicated and turned into an entity set. One of the make*Ref methods then
 * indexes both sides by the string keys from gerKey and sets the forward reference plus the
 * reverse one named by the join's name convertor. The fields set by the constructor are never
 * reassigned.
 */
package org.evranex.sql.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.evranex.commons.encrypt.MD5Util;
import org.evranex.commons.lang.ArrayUtil;
import org.evranex.commons.log.Logger;
import org.evranex.sql.dao.DAO;
import org.evranex.sql.data.Rcd;
import org.evranex.sql.data.RcdSet;
import org.evranex.sql.entity.builder.RelationType;
import org.evranex.sql.entity.builder.naming.INameConvertor;
import org.evranex.sql.meta.DBColumnMeta;
import org.evranex.sql.meta.DBType;
import org.evranex.sql.sql.builder.Insert;
import org.evranex.sql.sql.builder.SE;
import org.evranex.sql.sql.builder.SQL;

@SuppressWarnings({"unchecked", "rawtypes"})
class Joinner<T extends Entity> implements Iterable<T>{
	private EntitySet  entitySet=null;
	// Runtime class of the local set, so reverse one-to-many lists are built as the same set type
	// as the local side.
	private Class  entityListType=null;
	// Record set behind the local entities; it supplies the DAO, the stored SQL metadata and the
	// id that tags temp-table rows.
	private RcdSet rs=null;
	private String tableName=null;
	private RcdSet rcdset(){
		return rs;
	}
	private int size(){
		return entitySet.size();
	}
	@SuppressWarnings({ "unchecked", "hiding" })
	@Override
	public Iterator<T> iterator() {
		return entitySet.iterator();
	}
	public Joinner(EntitySet entitySet) {
		this.entitySet=entitySet;
		this.rs=entitySet.rcdset();
		this.tableName=JPAReader.get(entitySet).getTableName();
		this.entityListType=entitySet.getClass();
	}
	
	// Runs the join query and wires references. The local entities are modified in place, and the
	// returned set holds the joined entities.
	public EntitySet join(JoinParameter join ) {
		JoinImplType implType=join.getJoinImplType();
		if(implType==JoinImplType.AUTO){
			// AUTO picks BY_QUERY only if the original query time is at most 500 and the set holds
			// at least 500 rows. For example, 1200 rows fetched in 300 picks BY_QUERY, while 100
			// rows picks BY_VALUE.
			if(rcdset().getMetaData().getSqlTime()<=500&&rcdset().size()>=500){
				implType=JoinImplType.BY_QUERY;
			}else{
				implType=JoinImplType.BY_VALUE;
			}
		}
		// With neither a plain nor a paged SQL stored there is nothing to re-run, so BY_VALUE is
		// forced whatever type was requested or chosen.
		if(this.rs.getMetaData().getSQL()==null
				&&
		   this.rs.getMetaData().getPagedSQL()==null){
			implType=JoinImplType.BY_VALUE;
		}
		EntitySet<Entity> entityList=null;
		SQL localSQL=null;
		if(implType==JoinImplType.BY_QUERY){
			localSQL=this.rs.getMetaData().getSQL();
			// A paged set uses its paged SQL, so the join covers only the current page and not
			// every row the plain SQL would return.
			if(this.rs.getPageSize()>0){
				localSQL=this.rs.getMetaData().getPagedSQL();
			}
		}else if(implType==JoinImplType.BY_VALUE){
			String []localFields=join.getLocalJoinFields();
			long t0=System.currentTimeMillis();
			 String table=createTempData(this.rs.getDAO(),localFields,this.rs);
			long t1=System.currentTimeMillis();
			Logger.info("构建临时数据 "+this.rs.size()+",耗时："+(t1-t0)+"ms");
			 // Rows in the temp table are tagged with the set id, because sets with the same key
			 // layout share one table. Without local entities there is no temp table, and the local
			 // table gives no rows.
			 localSQL=table==null?new SE("select * from "+tableName+" where 1=0"):new SE("select * from "+table+" where x_tity_rsid=?",this.rs.getId());
		}
		
		SQL finalSQL=join.getFinalQuerySQL(localSQL);
		RcdSet entityRS=this.rs.getDAO().query(finalSQL);
		if(join.getRelationType()==RelationType.ONE_TO_ONE){
			String[] entityFields=join.getEntityJoinFields();
			// Deduplicating on the entity join fields leaves one entity per key, which
			// makeOneToOneRef relies on when it maps keys to single entities.
			entityRS=entityRS.distinct(entityFields);
			entityList=entityRS.toEntitySet(join.getEntitySetType());
			makeOneToOneRef(entityList,join);
		}
		// With no local entities and no one-to-one results, the raw query result is returned as an
		// entity set with no references wired.
		if(this.size()==0&&(entityList==null||entityList.size()==0)){
			entityList=entityRS.toEntitySet(join.getEntitySetType());
			return entityList;
		}
		if(join.getRelationType()==RelationType.ONE_TO_MANY){
			// Rows from a relation query carry link columns. Their values are saved per row index
			// before the columns are dropped. The later distinct collapses duplicate entity rows,
			// but the link pairs survive by index.
			if(join.getRelationQuerySQL()!=null){
				String [] relarionFields=join.getRelationJoinFields();
				
				HashMap<String,List> relarionFieldValues=new HashMap<>(2);
				for(String f:relarionFields){
					relarionFieldValues.put(f, entityRS.getValueList(f));
				}
				for(String f:relarionFields){
					entityRS.removeColumn(f);
				}
				
				String[] entityFields=ArrayUtil.removeEmptys(join.getEntityJoinFields());
				// Row count before distinct, which is the valid index range of the saved link
				// value lists.
				int relationLength=entityRS.size();
				entityRS=entityRS.distinct(entityFields);
				entityList=entityRS.toEntitySet(join.getEntitySetType());
				makeOneToManyRefWithRelation(entityList, entityRS,
						relarionFieldValues, relationLength, join);
			}else{
			entityList=entityRS.toEntitySet(join.getEntitySetType());
			makeOneToManyRef(entityList,join);
			}
		}
		return entityList;
	}
	// Links local and joined entities through link rows, in both directions, so each side can
	// reach many entities on the other.
	private void makeOneToManyRefWithRelation(EntitySet<Entity> entityList, RcdSet entityRs,
			HashMap<String, List> relarionFieldValues, int relationLength, JoinParameter join) {
		
		String[] localAssFields=join.getRelationJoinFields();
		String[] entityAssFields=join.getRelationJoinFields();
		String[] localFields=join.getLocalJoinFields();
		String[] entityFields=join.getEntityJoinFields();
		
		ArrayList<String> tmp=null;
		tmp=new ArrayList<>();
		// Link fields stay paired by position with the local and entity join arrays, so only the
		// positions whose join field is not null are kept.
		for(int i=0;i<localFields.length;i++){
			if(localFields[i]!=null){
				tmp.add(localAssFields[i]);
			}
		}
		localAssFields=tmp.toArray(new String[tmp.size()]);
		
		tmp=new ArrayList<>();
		for(int i=0;i<entityFields.length;i++){
			if(entityFields[i]!=null){
				tmp.add(entityAssFields[i]);
			}
		}
		entityAssFields=tmp.toArray(new String[tmp.size()]);
		
		// Stripping empties only after the pairing keeps the join field arrays aligned with the
		// filtered link field arrays.
		localFields=ArrayUtil.removeEmptys(localFields);
		entityFields=ArrayUtil.removeEmptys(entityFields);
		HashMap<Object,Entity> entityIndexedMapPK=null;
		HashMap<Object,Entity> localIndexedMapPK=null;
		// When the join fields are primary keys on both tables, each key names one entity, so a
		// plain key-to-entity map replaces the key-to-list maps.
		boolean  bothUsingPK= ( this.rs.getDAO().getTableMeta(tableName).checkPK(localFields))
				&&(
					this.rs.getDAO().getTableMeta(JPAReader.get(entityList).getTableName()).checkPK(entityFields)
				);
		
		if(bothUsingPK){
			entityIndexedMapPK=new HashMap<>(8);
			localIndexedMapPK =new HashMap<>(8);
		}
		String key="";
		HashMap<Object,ArrayList<Entity>> entityIndexedMap=new HashMap<>(entityList.size()/2);
		for(Entity ent:entityList){
			key=gerKey(entityFields, ent);
			if(bothUsingPK){
				entityIndexedMapPK.put(key, ent);
			}else
			{
			ArrayList<Entity> list=entityIndexedMap.get(key);
			if(list==null){
				list=new ArrayList<>();
				entityIndexedMap.put(key, list);
			}
			list.add(ent);
			}
		}
		HashMap<Object,ArrayList<Entity>> localIndexedMap=new HashMap<>(8);
		for(Entity ent:this){
			key=gerKey(localFields, ent);
			if(bothUsingPK){
				localIndexedMapPK.put(key, ent);
			}else{
				ArrayList<Entity> list=localIndexedMap.get(key);
				if(list==null){
					list=new ArrayList<>();
					localIndexedMap.put(key, list);
				}
				list.add(ent);
			}
		}
		
		HashMap<Object,ArrayList<String>> localKeyIndexedMap=new HashMap<>(8);
		HashMap<Object,ArrayList<String>> entityKeyIndexedMap=new HashMap<>(8);
		// For each link row, the keys are built in the same "value-" format as gerKey, so they
		// match the entity indexes. A row with local value 7 and entity value 42 gives "7-" and
		// "42-" and is recorded in both direction maps.
		for(int i=0;i<relationLength;i++){
			String localKey="";
			for(String field:localAssFields){
				localKey+=relarionFieldValues.get(field).get(i)+"-";
			}
			String entityKey="";
			for(String field:entityAssFields){
				entityKey+=relarionFieldValues.get(field).get(i)+"-";
			}
			
			//local key map
			ArrayList<String> localKeyList=localKeyIndexedMap.get(localKey);
			if(localKeyList==null){
				localKeyList=new ArrayList<>();
				localKeyIndexedMap.put(localKey, localKeyList);
			}
			localKeyList.add(entityKey);
			//entity key map reverser
			ArrayList<String> entityKeyList=entityKeyIndexedMap.get(entityKey);
			if(entityKeyList==null){
				entityKeyList=new ArrayList<>();
				entityKeyIndexedMap.put(entityKey, entityKeyList);
			}
			entityKeyList.add(localKey);
		}
		
		
		for(Entity ent:this){
			key=gerKey(localFields, ent);
			// Called for every local entity before the lookup, including entities with no matching
			// link rows.
			ent.createOneToManyListIf(join.getRefId(),join.getEntitySetType(),entityRs);
			ArrayList<String> entityKeys=localKeyIndexedMap.get(key);
			if(entityKeys!=null){
				for(String k:entityKeys){
					if(bothUsingPK){
						Entity basicEntity=entityIndexedMapPK.get(k);
						ent.addOneToManyRef(join.getRefId(),basicEntity);
					}else{
						ArrayList<Entity> ls=entityIndexedMap.get(k);
						if(ls!=null){
							for(Entity basicEntity:ls){
								ent.addOneToManyRef(join.getRefId(),basicEntity);
							}
						}
					}
				}
			}
		}
		
		////////////////////entity manager one to many//
		
		INameConvertor nc = join.getNameConvertor();
		// The reverse reference id comes from the name convertor, given the local table and the
		// join field arrays. The other make*Ref methods derive it the same way.
		String reverseRefId=nc.getJoinId(tableName,join.getEntityJoinFields(),join.getLocalJoinFields(),join.getRelationJoinFields());
		for(Entity ent:entityList){
			key=gerKey(entityFields, ent);
			ent.createOneToManyListIf(reverseRefId,this.entityListType,rs);
			ArrayList<String> entityKeys=entityKeyIndexedMap.get(key);
			if(entityKeys!=null){
				for(String k:entityKeys){
					if(bothUsingPK){
						Entity basicEntity=localIndexedMapPK.get(k);
						ent.addOneToManyRef(reverseRefId,basicEntity);
					}else{
						ArrayList<Entity> ls=localIndexedMap.get(k);
						if(ls!=null){
							for(Entity basicEntity:ls){
								ent.addOneToManyRef(reverseRefId,basicEntity);
							}
						}
					}
				}
			}
		}
		
	}
	
	// Groups the joined entities by their join key. Each local entity gets a set of its matches,
	// or an empty set built on the result record set when none match.
	private void makeOneToManyRef(EntitySet<Entity> entityList,JoinParameter join) {
		HashMap<Object,ArrayList<Entity> > map=new HashMap<>(8);
		String[] fields=join.getEntityJoinFields();
		String key="";
		for(Entity entx:entityList){
			key=gerKey(fields, entx);
			ArrayList<Entity> list=map.get(key);
			if(list==null){
				list=new ArrayList<Entity>();
				map.put(key, list);
			}
			list.add(entx);
		}
		
		fields=join.getLocalJoinFields();
		INameConvertor nc = join.getNameConvertor();
		
		HashMap<Object,ArrayList<Entity>> localMap=new HashMap<>(8);
		String reverseRefId=nc.getJoinId(tableName,join.getEntityJoinFields(),join.getLocalJoinFields(),join.getRelationJoinFields());
		for(Entity localEntity:this){
			key=gerKey(fields, localEntity);
			ArrayList<Entity> rcds=map.get(key);
			EntitySet entlist;
			if(rcds==null){
				entlist=EntitySet.createInstance(join.getEntitySetType(), entityList.rcdset(),false);
			}else{
				entlist=EntitySet.createInstance(join.getEntitySetType(), entityList.rcdset(),false);
				for(Entity basicEntity:rcds){
					entlist.addEntity(basicEntity);
				}
			}
			localEntity.setOneToManyRef(join.getRefId(),entlist);
			// A reverse one-to-one points each matched entity back at this local entity. If
			// several local entities share a key, the last one iterated wins.
			if(join.getReverseRelationType()==RelationType.ONE_TO_ONE){
				for(Object obj:entlist){
					Entity ent=(Entity)obj;
					ent.setOneToOneRef(reverseRefId,localEntity);
				}
			}
			// Local entities are collected by key here so that, after the loop, each joined entity
			// can get a list of all locals sharing its key.
			if(join.getReverseRelationType()==RelationType.ONE_TO_MANY){
				ArrayList<Entity> list=localMap.get(key);
				if(list==null){
					list=new ArrayList<>();
					localMap.put(key, list);
				}
				list.add(localEntity);
			}
		}
		// Every joined entity gets a reverse list, empty when no local entity shares its key.
		if(join.getReverseRelationType()==RelationType.ONE_TO_MANY){
			fields=join.getEntityJoinFields();
			for(Entity entx:entityList){
				key=gerKey(fields,entx);
				ArrayList<Entity> localEntitys=localMap.get(key);
				EntitySet localList=null;
				if(localEntitys==null){
					localList=EntitySet.createInstance(this.entityListType, this.rcdset(), false);
				}else{
					localList=EntitySet.createInstance(this.entityListType, this.rcdset(), false);
					for(Entity basicEntity:localEntitys){
						localList.addEntity(basicEntity);
					}
				}
				entx.setOneToManyRef(nc.getJoinId(tableName,join.getEntityJoinFields(),join.getLocalJoinFields(),join.getRelationJoinFields()), localList);
			}
		}
	}
	
	// Sets a single reference from each local entity to the joined entity with the same key. Local
	// entities with no match get no forward reference.
	private void makeOneToOneRef(EntitySet<Entity> entityList,JoinParameter join) {
		HashMap<Object,Entity> map=new HashMap<>(entityList.size());
		String[] fields=join.getEntityJoinFields();
		String key="";
		
		
		for(Entity ent:entityList){
			key=gerKey(fields, ent);
			// If two entities share a key, the later one replaces the earlier. The distinct in
			// join leaves one entity per key.
			map.put(key, ent);
		}
		
		INameConvertor nc = join.getNameConvertor();
		
		HashMap<Object,ArrayList<Entity>> localMap=new HashMap<>(8);
		fields=join.getLocalJoinFields();
		for(Entity localEntity:this){
			key=gerKey(fields, localEntity);
			Entity ent=map.get(key);
			if(ent!=null){
				localEntity.setOneToOneRef(join.getRefId(),ent);
				if(join.getReverseRelationType()==RelationType.ONE_TO_ONE){
					ent.setOneToOneRef(nc.getJoinId(tableName,join.getEntityJoinFields(),join.getLocalJoinFields(),join.getRelationJoinFields()),localEntity);
				}
			}
			if(join.getReverseRelationType()==RelationType.ONE_TO_MANY){
				ArrayList<Entity> list=localMap.get(key);
				if(list==null){
					list=new ArrayList<>();
					localMap.put(key, list);
				}
				list.add(localEntity);
			}
		}
		String reverseRefId=nc.getJoinId(tableName,join.getEntityJoinFields(),join.getLocalJoinFields(),join.getRelationJoinFields());
		if(join.getReverseRelationType()==RelationType.ONE_TO_MANY){
			fields=join.getEntityJoinFields();
			for(Entity entx:entityList){
				key=gerKey(fields,entx);
				ArrayList<Entity> localEntitys=localMap.get(key);
				EntitySet localList=null;
				if(localEntitys==null){
					localList=EntitySet.createInstance(this.entityListType, rs, false);
				}else{
					localList=EntitySet.createInstance(this.entityListType, rs, false);
					for(Entity basicEntity:localEntitys){
						localList.addEntity(basicEntity);
					}
				}
				entx.setOneToManyRef(reverseRefId, localList);
			}
		}
	}

	// Concatenates the values of the non-null fields, each followed by "-". Values 3 and "a" give
	// "3-a-", and a null value appends "null". Keys from different field lists match only when
	// their values line up in the same order.
	private String gerKey(String[] fields, Entity entx) {
		StringBuilder builder=new StringBuilder();
		for(String field:fields){
			if(field!=null){
				builder.append(entx.record().getValue(field)).append("-");
			}
		}
		return builder.toString();
	}
	
	// Copies the distinct local key values into a temp table and returns its name. It returns null
	// when there are no local entities, so join selects nothing.
	private String createTempData(DAO dao,String[] fields,RcdSet rs) {
		
		fields=ArrayUtil.removeEmptys(fields);
		ArrayList<Object[]>ps=new ArrayList<>();
		ArrayList<String>keys=new ArrayList<>();
		// Checked after removeEmptys, so the arrays above are simply discarded on an empty set.
		if(this.size()==0)return null;
		StringBuilder builder=new StringBuilder();
		Object value=null;
		for(Rcd r:rs){
			int i=0;
			builder.setLength(0);
			// Slot 0 holds the set id and the key values follow in field order. Fields are already
			// free of nulls, so fields.length+1 slots are enough.
			Object[] arr=new Object[fields.length+1];
			arr[0]=rs.getId();
			String key="";
			for(String field:fields){
				if(field!=null){
					value=r.getValue(field);
					arr[i+1]=value;
					i++;
					builder.append(value).append("-");
				}
			}
			key=builder.toString();
			// Rows with a key already seen are skipped, so each distinct key is inserted once per
			// set.
			if(!keys.contains(key)){
				keys.add(key);
				ps.add(arr);
			}
		}
		String table="sys_join";
		
		String dbTypes="";
		Insert insert=new Insert();
		// The placeholder values only fix the insert's column list. The real values for each row
		// are bound from ps by batchExecute.
		insert.set("x_tity_rsid", 0);
		builder.setLength(0);
		for(String field:fields){
			if(field!=null){
				builder.append(field).append(":").append(dao.getTableColumnMeta(tableName,field).getDbType()).append(",");
				insert.set(field, 0);
			}
		}
		dbTypes=builder.toString();
		
		// The table name gets a hash of the field names and column types as a suffix. Each key
		// layout therefore gets its own table, shared by every set with that layout, and rows are
		// told apart by x_tity_rsid.
		String md5=MD5Util.encrypt16(dbTypes);
		
		table=table+"_"+md5.toLowerCase();  
		
		insert.into(table);

		// The table is created only when absent. On MySQL it is a temporary MEMORY table with an
		// index on the set id column, which is what the select in join filters on.
		if(!dao.isTableExists(table)){
			String fldsql="";
			builder.setLength(0);
			for(String field:fields){
				if(field!=null){
					DBColumnMeta column=dao.getTableColumnMeta(tableName, field);
					builder.append(",").append(field).append(" ").append(column.getDbType());
					// The column length is appended when the metadata has one, for example
					// varchar(32).
					if(column.getDataLength()!=null)builder.append("(").append(column.getDataLength()).append(")");
				}
			}
			fldsql= builder.toString();
			String sqls[]=null;
			if(dao.getDBType()==DBType.MYSQL){
				sqls=new String[]{
					"CREATE TEMPORARY TABLE "+table+" (x_tity_rsid varchar(18) NOT NULL"+fldsql+") ENGINE=MEMORY DEFAULT CHARSET=utf8 MAX_ROWS=100000000",
					"ALTER  TABLE  "+table+"  ADD INDEX sys_join_idx_"+md5+" (x_tity_rsid )"
				};
			}else{
				sqls=new String[]{
					"empty"
				};
			}
			dao.multiExecute(sqls);
		}
		
		long t0=System.currentTimeMillis();
		dao.batchExecute(insert.getListParameterSQL(), ps);
		long t1=System.currentTimeMillis();
		Logger.info("batch:"+(t1-t0));
		return table;
	
	}
}
