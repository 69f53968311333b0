/*
 * Wraps one row-like object whose field values live in two places: columns known to the record's
 * metadata are read and written through the Rcd, and any other field goes into the data map.
 * setValue is the write path that converts boolean columns using logicValues, compares against the
 * current value to mark dirty fields, notes every field it touches and keeps a per-field history,
 * so getOriginalValue can return the earliest recorded value. Persistence methods resolve a DAO
 * through getDAO and hand the entity to it, and generateIdInternal fills id columns from the
 * generators declared on the subclass. Related entities and entity sets are kept in two maps keyed
 * by a reference id.
 */
package org.evranex.sql.entity;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evranex.commons.collection.TypedHashMap;
import org.evranex.commons.lang.DataParser;
import org.evranex.sql.dao.DAO;
import org.evranex.sql.dao.sequence.SequenceType;
import org.evranex.sql.dao.shell.PrimaryDAO;
import org.evranex.sql.data.Rcd;
import org.evranex.sql.data.RcdSet;
import org.evranex.sql.data.SaveMode;
import org.evranex.sql.entity.annotations.ColumnDesc;
import org.evranex.sql.entity.annotations.IdGenerator;
import org.evranex.sql.meta.DBTypeCategery;

/*
 *
 * 这个类保存有两份数据,一份是关系型数据,存放于record中
 * 另一份是Object型数据,存放在data中
 *
 * record()   获取关系型对象
 *
 * 这两类数据访问方式相同,存储方式不同
 *
 **/

public abstract class Entity implements Serializable
{
    private static final long    serialVersionUID = 8662208645401167103L;

    // 关系型数据,不在其元数据中的字段存放于data中
    private Rcd                  rcd              = null;

    /**
     * Returns null for entities built without a record; all of their fields then live in data.
     */
    public Rcd record()
    {
        return rcd;
    }

    // / true/false 值可以映射为数据库中的0或1，或Y或N，或Y或空字符串。
    protected Object[]                     logicValues = null;

    private EntitySet ownerList = null;
    public EntitySet getOwnerSet()
    {
        return ownerList;
    }

    /**
     * Reads the original value and converts it to the requested type with DataParser.
     */
    public <T> T getOriginalValue(String field,Class<T> type)
    {
        Object ov = getOriginalValue(field);
        
        return DataParser.parse(type, ov);
    }
    /**
     * Returns the first entry of the field's history, looked up by lowercase name. If there is no
     * history, the list is empty or its first entry is null, it falls back to the current value.
     * Example: a field holding 5 that is set to 7 and then to 9 has history [5, 7], so 5 is
     * returned.
     */
    public Object getOriginalValue(String field)
    {
        Object ov = null;
        if(versions !=null)
        {
            ArrayList<Object> vs = versions.get(field.toLowerCase());
            if(vs!=null && vs.size()>0)
            {
                ov = vs.get(0);
            }
        }
        if(ov==null)
        {
            ov = getValue(field);
        }
        return ov;
    }
    
    /**
     * Holds the fields the record's metadata does not know, or every field when there is no
     * record. Keys are stored exactly as passed to setValue, so reads must use the same case.
     */
    protected TypedHashMap<String, Object> data             = null;

    /**
     * True when the map is missing or every value in it is null, so a map holding only null values
     * counts as empty.
     */
    private boolean            isDataEmpty()
    {
        if(data==null) return true;
        boolean empty = true;
        for(Map.Entry<String, Object> e : data.entrySet())
        {
            if(e.getValue()!=null)
            {
                empty = false;
                break;
            }
        }
        return empty;
    }
    // 当有数据时返回false,所有数据都为null时,认为数据是空数据
    public boolean isEmpty()
    {
        if(rcd == null && data==null)
        {
            return true;
        }
        else if(rcd != null && data==null)
        {
            return rcd.isEmpty();
        }
        else if(rcd == null && data!=null)
        {
            return isDataEmpty();
        }
        else if(rcd != null && data!=null)
        {
            return isDataEmpty() && rcd.isEmpty();
        }
        
        return true;
    }

    /**
     * Lowercase names of the fields whose value changed through setValue. Only clearDitryFields
     * empties this list.
     */
    private ArrayList<String> dirtyFields = new ArrayList<String>();
    
    public void clearDitryFields()
    {
        dirtyFields.clear();
    }
    
    public ArrayList<String> getDirtyFields()
    {
        return dirtyFields;
    }
    /**
     * Matches the exact string against the lowercase names stored by setValue, so a mixed-case
     * name such as userName is never found.
     */
    public boolean isDirtyField(String field)
    {
        return dirtyFields.contains(field);
    }
    
    //判断新值与字段当前值是否不同
    private boolean checkDirty(String field,Object value)
    {
        Object current = getValue(field);
        boolean dirty = false;
        if(value==null && current==null)
        {
            dirty = false;
        }
        else if(value!=null && current==null)
        {
            dirty = true;
        }
        else if(value==null && current!=null)
        {
            dirty = true;
        }
        else if(value.equals(current))
        {
            dirty=false;
        }
        else
        {
            dirty = true;
        }
        return dirty;
        
    }
    private TypedHashMap<String, Object> originalValues = null;

    /**
     * Only a record-less entity gets its data map up front; with a record, setValue creates the
     * map at the first field the metadata does not contain.
     */
    public Entity(EntitySet ownerList,Rcd rcd)
    {
        this.rcd = rcd;
        this.ownerList = ownerList;
        
        if (rcd == null)
        {
            data = new TypedHashMap<String, Object>(false);
        }
    }
   
    /**
     * Lowercase names of every field passed to setValue, whether or not its value changed.
     */
    private ArrayList<String> settedFields = new ArrayList<String>();
    public boolean isSettedField(String field)
    {
        return settedFields.contains(field);
    }
    
    private transient JPAReader jpa  = null;

    /**
     * Caches the reader for the subclass; the field is transient, so a deserialized entity looks
     * the reader up again on first use.
     */
    private JPAReader getJPAReader()
    {
        if (jpa != null) return jpa;

        jpa = JPAReader.get(this.getClass());
        return jpa;
    }
    //各个字段被覆盖前的历史值序列,原始值在开头
    private TypedHashMap<String, ArrayList<Object>> versions = null;
    /**
     * Appends the value a field held before a write. The first call for a field creates its list
     * but skips a null old value, so a field that started as null keeps an empty list until its
     * second write; after that, null values are appended too.
     */
    private void setVersioningValue(String index,Object value)
    {
        if(versions==null)
        {
            versions = new TypedHashMap<String, ArrayList<Object>>();
        }
        ArrayList<Object> vs = versions.get(index);
        if(vs==null)
        {
            vs = new ArrayList<Object>();
            versions.put(index, vs);
            
            //首次记录且旧值为null时,不放入列表
            if(value==null)
            {
                return;
            }
        }
        
        vs.add(value);
    }
    //field 如果是 columnName,则请务必保持字段的大小写
    //字段使用lowerCase作为存储
    public void setValue(String field, Object value)
    {
        // Boolean columns are stored as one of two logicValues entries: a parsed true becomes
        // logicValues[0], while false or an unparseable value becomes logicValues[1], for example
        // Y and N.
        JPAReader jpa = getJPAReader();
        ColumnDesc desc = jpa.getColumnDesc(field);
        if(desc!=null && desc.type() == DBTypeCategery.bool)
        {
            Boolean b = DataParser.parseBoolean(value);
            if(b==null) b=false;
            value = b?logicValues[0]:logicValues[1];
            
        }
        
        // The old value and the dirty flag are taken before the write, because both compare
        // against what is stored now.
        Object ov = getValue(field);
        boolean dirty = checkDirty(field, value);
        if (record() != null)
        {
            // A field the record's metadata knows by name goes into the record at its column
            // index; an index of -1 sends it to the data map.
            int i = record().getOwnerSet().getMetaData().name2index(field);
            if (i != -1)
            {
                record().setValue(i, value);
            }
            else
            {
                if(data==null) data = new TypedHashMap<String, Object>();
                data.put(field, value);
            }
        }
        else
        {
            if(data==null) data = new TypedHashMap<String, Object>();
            data.put(field, value);
            
        }
        
        // The tracking lists and the history use the lowercase name, while the stores above
        // received the name as passed.
        field = field.toLowerCase();
        if(dirty && !dirtyFields.contains(field)) dirtyFields.add(field);
        if(!settedFields.contains(field)) settedFields.add(field);
        setVersioningValue(field,ov);
    }

    /**
     * Mirrors the routing in setValue: columns known to the record's metadata come from the
     * record, anything else from the data map under the exact name, and null when neither holds
     * the field.
     */
    public Object getValue(String field)
    {
        if (record() != null)
        {
            int i = record().getOwnerSet().getMetaData().name2index(field);
            if (i != -1)
            {
                return record().getValue(i);
            }
            else
            {
                if(data!=null) {
                    return data.get(field);
                }
                else
                {
                    return null;
                }
            }
        }
        else
        {
            if(data!=null) {
                return data.get(field);
            }
            else
            {
                return null;
            }
        }
    }
    
    public <T> T getValue(String field, Class<T> type)
    {
        Object value = getValue(field);
        value = DataParser.parse(type, value);
        return (T)value;
    }
    
    /**
     * Starts from the record's JSON and copies the data map over it, so a data key equal to a
     * record key replaces the record's value.
     */
    public JSONObject toJSONObject()
    {
        JSONObject json = null;

        if (record() != null)
        {
            json = record().toJSONObject();
        }
        
        if(json==null) json = new JSONObject();
        if(data!=null) json.putAll(data);
        return json;
    }

    /**
     * Only listed fields are included; a field is copied from the data map only when its key
     * matches the listed name exactly.
     */
    public JSONObject toJSONObject(String... fields)
    {
        JSONObject json = null;

        if (record() != null)
        {
            json = record().toJSONObject(fields);
        }
        if(json==null) json = new JSONObject();
        if(data!=null)
        {
            for(String fld : fields)
            {
                if(data.containsKey(fld)) json.put(fld, data.get(fld));
            }
        }
        
        return json;
    }

    public String toString()
    {
        return toJSONObject().toJSONString();
    }

    // 用于存放需要关联的信息
    // key 是关联标识
    // value 是与此实体关联的另一个实体;
    // 主要用于一个实体关联了另一个实体的情况

    private HashMap<String, Entity> oneToOneRefs = new HashMap<String, Entity>();

    /**
     * Stores one related entity per reference id; a second call with the same id replaces the
     * first.
     */
    public void setOneToOneRef(String refId, Entity entity)
    {
        oneToOneRefs.put(refId, entity);
    }

    public Entity getOneToOneRef(String refId)
    {
        return oneToOneRefs.get(refId);
    }

    // 用于存放需要关联的信息
    // key 是关联标识
    // value 是与此实体关联的另一个实体列表;
    // 主要用于一个实体关联了多条数据的情况

    private HashMap<String, org.evranex.sql.entity.EntitySet> oneToManyRefs = new HashMap<String, org.evranex.sql.entity.EntitySet>();
    
    /**
     * Creates an empty set of the given type only when none is registered for the reference id, so
     * repeated calls keep entities already added; the record set's rows are not wrapped.
     */
    void createOneToManyListIf(String refId,Class<? extends EntitySet> entityListType,RcdSet rs)
    {
        EntitySet list = oneToManyRefs.get(refId);
        if(list==null)
        {
            list = EntitySet.createInstance(entityListType, rs,false);
            oneToManyRefs.put(refId, list);
        }
    }

    void setOneToManyRef(String refId, org.evranex.sql.entity.EntitySet list)
    {
        oneToManyRefs.put(refId, list);
    }
    
    /**
     * Requires a set already registered for refId through createOneToManyListIf or
     * setOneToManyRef.
     */
    void addOneToManyRef(String refId, Entity entity)
    {
        EntitySet list = oneToManyRefs.get(refId);
        list.addEntity(entity);
    }

    public org.evranex.sql.entity.EntitySet getOneToManyRef(String refId)
    {
        return oneToManyRefs.get(refId);
    }

    // ////////////////////////////////////////////////
    // 数据库信息
    // ////////////////////////////////////////////////
    
    private String dbIdentity = null;
    
    /**
     * Keeps only the connection identity, so getDAO looks the DAO up again by that identity.
     */
    public void setDAO(DAO dao)
    {
        dbIdentity = dao.getDBConnectionIdentity();
    }
    
    /**
     * Resolution order: the DAO registered under the stored identity, then the DAO of the record's
     * owning set, then the primary DAO.
     */
    public DAO getDAO()
    {
        DAO dao = DAO.getInstance(dbIdentity);
        if(dao==null && rcd!=null)
        {
            dao = rcd.getOwnerSet().getDAO();
        }
        
        if(dao==null)
        {
            dao = PrimaryDAO.instance();
        }
        
        return dao;
    }
    
    /**
     * True only when the entity has a record whose owning set carries a DAO.
     */
    public boolean isFromDB()
    {
        if(rcd == null) return false;
        if(rcd.getOwnerSet() == null) return false;
        if(rcd.getOwnerSet().getDAO() == null ) return false;
        
        return true;
    }
    
    /**
     * Finds the set class by appending Set to this class's full name, so a.b.User gives
     * a.b.UserSet; returns null when no such class exists.
     */
    public Class getEntitySetClass()
    {
        String entitySetName = this.getClass().getName() + "Set";
        Class cls = null;
        try
        {
            cls = Class.forName(entitySetName);
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        return cls;
    }
////////////////////////////////////////////////
////////////////////////////////////////////////

    public Entity load()
    {
        // Each persistence call resolves the DAO through getDAO at call time and returns that
        // DAO's result.
        return getDAO().loadEntity(this);
    }
    public boolean insert()
    {
        return getDAO().insertEntity(this);
    }
    public boolean update(SaveMode saveMode)
    {
        return getDAO().updateEntity(this, saveMode);
    }
    
    /**
     * The shorthand update and save methods differ only in the SaveMode they pass to the DAO.
     */
    public boolean updateAllFields()
    {
        return getDAO().updateEntity(this, SaveMode.ALL_FIELDS);
    }
    public boolean updateDirtyFields()
    {
        return getDAO().updateEntity(this, SaveMode.DIRTY_FIELDS);
    }
    public boolean updateNotNullFields()
    {
        return getDAO().updateEntity(this, SaveMode.NOT_NULL_FIELDS);
    }
    public boolean save(SaveMode saveMode)
    {
        return getDAO().saveEntity(this, saveMode);
    }
    
    public boolean saveAllFields()
    {
        return getDAO().saveEntity(this, SaveMode.ALL_FIELDS);
    }
    public boolean saveDirtyFields()
    {
        return getDAO().saveEntity(this, SaveMode.DIRTY_FIELDS);
    }
    public boolean saveNotNullFields()
    {
        return getDAO().saveEntity(this, SaveMode.NOT_NULL_FIELDS);
    }

    public boolean delete()
    {
        return getDAO().deleteEntityByPK(this);
    }

    // 以自身作为样本,删除所有满足此样本(相等条件)的记录
    public int deleteEntitysAsSample()
    {
        return getDAO().deleteEntitys(this);
    }

    public <T extends EntitySet> T queryEntitySet()
    {
        return getDAO().queryEntitySet(this);
    }
    
    public <T extends EntitySet> T queryEntitySetPage(final int pageSize,final int pageIndex)
    {
        return getDAO().queryEntitySetPage(this, pageSize, pageIndex);
    }
    
    
    /**
     * An entity with no declared id columns reports false; otherwise it reports true as soon as
     * any id value is null or an empty string.
     */
    public boolean isAnyIdValueEmpty()
    {
        JPAReader reader = JPAReader.get(this.getClass());
        List<String> ids = reader.getIdColumnNames();
        if(ids == null || ids.isEmpty()) return false;
        
        Object val = null;
        
        for (String id : ids)
        {
            val = getValue(id);
            if (val == null || "".equals(val))
            {
               return true;
            }
        }
        
        return false;
    }
 
////////////////////////////////////////////////
////////////////////////////////////////////////
   
    public abstract Entity generateId();
    public abstract Entity generateId(DAO dao);
    /**
     * Fills each id column that has a generator by writing through setValue, so the column is also
     * marked as set, and as dirty when its value changes. NONE leaves the column alone; SNOWFLAKE,
     * SUID and UUID take a value from the DAO; any other type is read as a SequenceType name.
     */
    protected void generateIdInternal(DAO dao)
    {
        // A null DAO falls back to getDAO and then to the primary DAO.
        if(dao==null)
        {
            dao = getDAO();
            if(dao==null) dao = DAO.getPrimaryDAO();
        }
        
        JPAReader reader = JPAReader.get(this.getClass());
        Map<String, IdGenerator> idgmap = reader.getIdGenerators();
        for(Map.Entry<String, IdGenerator> idge : idgmap.entrySet())
        {
            IdGenerator idg = idge.getValue();
            if("NONE".equalsIgnoreCase(idg.type())) continue;
            if("SNOWFLAKE".equalsIgnoreCase(idg.type()))
            {
                this.setValue(idge.getKey(), dao.getSnowflakeId());
                continue;
            }
            if("SUID".equalsIgnoreCase(idg.type()))
            {
                this.setValue(idge.getKey(), dao.getSUID());
                continue;
            }
            if("UUID".equalsIgnoreCase(idg.type()))
            {
                this.setValue(idge.getKey(), dao.getUUID());
                continue;
            }
            SequenceType sequenceType = SequenceType.valueOf(idg.type());
            if(sequenceType != null)
            {
                // A missing sequence is created with the declared length and fetch size before its
                // first value is drawn.
                boolean exists = dao.isSequenceExists(idg.name());
                if(!exists)
                {
                    dao.createSequence(idg.name(), sequenceType, idg.length());
                    dao.setSequenceFetchSize(idg.name(), idg.fetchSize());
                }
                ColumnDesc cd = reader.getColumnDesc(idge.getKey());
                Object value = null;
                // String columns receive the sequence's string value, and all other column types
                // its numeric value.
                if(cd.type()==DBTypeCategery.string)
                {
                    value = dao.getNextSequenceValue(idg.name());
                }
                else
                {
                    value = dao.getNextSequenceNumberValue(idg.name());
                }
                this.setValue(idge.getKey(), value);
                continue;
            }
        }
    }
}
