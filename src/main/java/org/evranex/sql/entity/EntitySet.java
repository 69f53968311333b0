/*
 * Ordered list of entities, usually built over a record set, with helpers to index, group, join
 * and serialize them. createInstance builds a subclass through its RcdSet constructor and, when
 * asked, wraps each record with the subclass's createEntity. toMap and groupAsMap both key
 * entities with makeGroupKey. The DAO comes from setDAO, or else from the record set.
 */
package org.evranex.sql.entity;

import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.evranex.sql.dao.DAO;
import org.evranex.sql.data.Rcd;
import org.evranex.sql.data.RcdSet;

public abstract class EntitySet<T extends Entity> implements Iterable<T>,Serializable 
{

    private static final long serialVersionUID = 2365793844318174056L;
    /**
     * Returns null when the subclass lacks a public RcdSet constructor or construction fails. With
     * filldata false the set starts empty even if rs holds records.
     */
    public static EntitySet createInstance(Class<? extends EntitySet> entitySetType, RcdSet rs, boolean filldata)
    {
        EntitySet entityList = null;
        try
        {
            Constructor constructor = entitySetType.getConstructor(RcdSet.class);
            entityList = (EntitySet)constructor.newInstance(rs);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

        if (filldata)
        {
            Entity e = null;
            for(Rcd r : rs)
            {
                e = entityList.createEntity(r);
                entityList.addEntity(e);
            }
        }

        return entityList;
    }
    
    private ArrayList<T>              entities = null;
    private RcdSet rs;
    public  List<T> toList()
    {
        // A read-only view over the live list, so later addEntity calls show through it.
        return Collections.unmodifiableList(entities);
    }
   
    
    /**
     * Keeps one entity per key; when keys collide, the later entity wins.
     */
    @SuppressWarnings("unchecked")
    public Map<Object, T> toMap(String... fields)
    {
        Map<Object, T> map = new HashMap<Object, T>();
        Object key = null;
        for(T e : entities)
        {
            key = makeGroupKey(e,fields);
            map.put(key, e);
        }
        return map;
    }
  
    /**
     * Each group keeps the iteration order of the set, and every key maps to a list holding at
     * least one entity.
     */
    @SuppressWarnings("unchecked")
    public Map<Object, List<T>> groupAsMap(String... field)
    {
        HashMap<Object, List<T>> map = new HashMap<Object, List<T>>(5);
        Object key = null;
        List<T> list = null;
        for (T r : this)
        {
            key = makeGroupKey(r,field);
            list = map.get(key);
            if (list == null)
            {
                list = new ArrayList<T>();
                map.put(key, list);
            }
            list.add(r);
        }
        return map;
    }

    public RcdSet getRcdSet()
    {
        return rs;
    }
    public EntitySet(RcdSet rs)
    {        
        entities = new ArrayList<T>();
        this.rs = rs;
    }
    
    public abstract T createEntity(Rcd rcd);
    
    public EntitySet addEntity(T e)
    {
        entities.add(e);
        return this;
    }
    
    public T getEntity(int index)
    {
        return entities.get(index);
    }
    
    public int size()
    {
        return entities.size();
    }
    
    private Joinner<T>   joinner = null;
    /**
     * Each call builds a new Joinner over this set and returns its result.
     */
    public EntitySet join(JoinParameter join)
    {
        joinner   = new Joinner<T>(this);
        return joinner.join(join);
    }
    

    @Override
    public Iterator<T> iterator()
    {
        return entities.iterator();
    }

    public RcdSet rcdset()
    {
        return rs;
    }
    
    public Stream<T> stream()
    {
        return entities.stream();
    }

    private DAO    dao = null;

    public void setDAO(DAO dao)
    {
        this.dao = dao;
    }

    /**
     * Falls back to the record set's DAO and returns null when neither is available.
     */
    public DAO getDAO()
    {
        DAO dao = this.dao;
        if (dao == null && rcdset() != null)
        {
            dao = rcdset().getDAO();
        }
        
        return dao;
    }

    
    public JSONArray toJSONArrayWithJSONObject()
    {
        JSONArray array = new JSONArray();
        for(T t : entities)
        {
            array.add(t.toJSONObject());
        }
        return array;
    }
    public Object toJSONArrayWithJSONObject(String... limitFields)
    {
        JSONArray array = new JSONArray();
        for(T t : entities)
        {
            array.add(t.toJSONObject(limitFields));
        }
        return array;
    }

    @Override
    public String toString()
    {
        // When a record set exists it is the source of the JSON, rather than the entity list.
        if(rs!=null)
        {
            return rs.toJSONArrayWithJSONObject().toJSONString();
        }
        else if(entities!=null)
        {
            JSONArray arr = new JSONArray();
            for(Entity e : entities)
            {
                arr.add(e.toJSONObject());
            }
            return arr.toJSONString();
        }
        else
        {
            return super.toString();
        }
    }
    
    /**
     * A single field returns its raw value, which may be null. Several fields join their values
     * with underscores, so values a, 7 and null give a_7_null. No fields throws
     * IllegalArgumentException.
     */
    public static Object makeGroupKey(Entity e,String ... field)
    {
        if(field.length==0)
        {
            throw new IllegalArgumentException("至少包含一个字段");
        }
        if(field.length==1)
        {
            return e.getValue(field[0]);
        }
        String key = "";
        for(int i=0;i<field.length;i++)
        {
            key += e.getValue(field[i])+"_";
        }
        // Each field adds a trailing underscore, so the last one is removed.
        if(key.length()>0)
        {
            key = key.substring(0, key.length()-1);
        }
        return key;
    }
}
