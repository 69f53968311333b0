/*
 * Collects, once per entity class, the column names, id columns, column descriptions and id
 * generators declared on its public getters, and answers lookups by column name that tolerate a
 * different case. Readers live in a static map shared by all threads. get(Entity) first reduces a
 * generated subclass to its user class, and get(EntitySet) finds the entity class in the generic
 * superclass. All lists and maps are filled in the constructor and only read afterwards.
 */
package org.evranex.sql.entity;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import org.evranex.sql.entity.annotations.ColumnDesc;
import org.evranex.sql.entity.annotations.IdGenerator;

/**
 * Reads the JPA mapping of an entity class: the table from @Table on the class, the columns from
 * @Column on its getters, the ids from @Id, and @ColumnDesc / @IdGenerator on the same getters.
 * Every lookup is keyed by @Column.name(). One reader is built per class and cached.
 */
@SuppressWarnings("rawtypes")
public class JPAReader {

	private static final ConcurrentHashMap<Class<?>, JPAReader> readers = new ConcurrentHashMap<Class<?>, JPAReader>();

	public static JPAReader get(Class<?> entityClass) {
		JPAReader reader = readers.get(entityClass);
		// The first call for a class reads its annotations; later calls return the cached reader.
		if (reader == null) {
			reader = new JPAReader(entityClass);
			readers.put(entityClass, reader);
		}
		return reader;
	}

	public static JPAReader get(Entity entity) {
		return get(org.springframework.util.ClassUtils.getUserClass(entity));
	}

	/**
	 * The entity class is the type argument X of the set's superclass declaration
	 * "extends EntitySet<X>", so this works for an empty set.
	 */
	public static JPAReader get(EntitySet set) {
		Class<?> c = set.getClass();
		while (c != null) {
			Type t = c.getGenericSuperclass();
			// Only a direct parameterisation of EntitySet counts: for A extends B and B extends
			// EntitySet<User>, the walk finds A's superclass B unparameterised, then B's
			// superclass EntitySet<User>, and returns User's reader.
			if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == EntitySet.class) {
				return get((Class<?>) ((ParameterizedType) t).getActualTypeArguments()[0]);
			}
			c = c.getSuperclass();
		}
		// Reached when no superclass declaration in the chain is a parameterised EntitySet, e.g. a
		// raw extends EntitySet.
		throw new IllegalArgumentException(set.getClass().getName() + " 未声明实体类型 (extends EntitySet<X>)");
	}

	private String tableName = null;
	private List<String> columnNames = new ArrayList<String>();
	private List<String> idColumnNames = new ArrayList<String>();
	private Map<String, ColumnDesc> columnDescs = new HashMap<String, ColumnDesc>();
	private Map<String, IdGenerator> idGenerators = new LinkedHashMap<String, IdGenerator>();
	// lower-cased column name -> column name as declared
	private Map<String, String> lowerNames = new HashMap<String, String>();

	private JPAReader(Class<?> cls) {
		Table table = cls.getAnnotation(Table.class);
		if (table != null) {
			tableName = table.name();
		}
		// getMethods includes inherited public methods and returns them in no specified order, so
		// columnNames follows no declared order.
		for (Method m : cls.getMethods()) {
			Column column = m.getAnnotation(Column.class);
			if (column == null) continue;
			String name = column.name();
			// A column annotated on two getters, such as an override and the method it overrides,
			// is registered once, from the first method seen.
			if (columnNames.contains(name)) continue;
			columnNames.add(name);
			// When names differ only in case, the last one put owns the lower-cased key.
			lowerNames.put(name.toLowerCase(), name);
			if (m.getAnnotation(Id.class) != null) {
				idColumnNames.add(name);
			}
			ColumnDesc desc = m.getAnnotation(ColumnDesc.class);
			if (desc != null) {
				columnDescs.put(name, desc);
			}
			IdGenerator idg = m.getAnnotation(IdGenerator.class);
			if (idg != null) {
				idGenerators.put(name, idg);
			}
		}
	}

	/**
	 * The declared column name for field: an exact match first, then one ignoring case; null when
	 * field is no column.
	 */
	private String columnName(String field) {
		if (field == null) return null;
		if (columnNames.contains(field)) return field;
		// E.g. with column USER_ID, field user_id fails the exact check and resolves through
		// lowerNames to USER_ID.
		return lowerNames.get(field.toLowerCase());
	}

	public String getTableName() {
		return tableName;
	}

	public List<String> getColumnNames() {
		return columnNames;
	}

	/**
	 * Never null; empty when no getter has @Id.
	 */
	public List<String> getIdColumnNames() {
		return idColumnNames;
	}

	public boolean isIdColumn(String column) {
		String name = columnName(column);
		return name != null && idColumnNames.contains(name);
	}

	/**
	 * Null when field is no column or its getter has no @ColumnDesc.
	 */
	public ColumnDesc getColumnDesc(String field) {
		String name = columnName(field);
		if (name == null) return null;
		return columnDescs.get(name);
	}

	/**
	 * Column name -> its @IdGenerator; empty when there is none.
	 */
	public Map<String, IdGenerator> getIdGenerators() {
		return idGenerators;
	}
}
