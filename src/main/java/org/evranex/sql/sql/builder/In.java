/*
 * Renders an IN or NOT IN condition over one field or a tuple of fields, adding one parameter per
 * value.
 */
package org.evranex.sql.sql.builder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.evranex.sql.dialect.SQLDialect;

/**
 * An IN condition: "f in (?,?)" for one field, "(f1,f2) in ((?,?),(?,?))" for several, or "not in"
 * after not(). Parameters are the item values in order. Without items an IN matches no row ("1 = 0")
 * and a NOT IN every row ("1 = 1"); only an In without fields is empty.
 */
public class In extends SubSQL
{
    private List<String> fields = new ArrayList<String>();
    /**
     * One tuple per item, holding one value per field.
     */
    private List<Object[]> items = new ArrayList<Object[]>();
    private boolean not = false;

    public In()
    {
    }

    /**
     * One field with its values; a single Collection argument is taken as the list of
     * values.
     */
    public In(String field, Object... items)
    {
	fields.add(field);
	// A single Collection argument is expanded, so new In("id", list) with two elements gives two
	// items rather than one item holding the list.
	if (items.length == 1 && items[0] instanceof Collection) items = ((Collection<?>) items[0]).toArray();
	for (Object item : items)
	{
	    this.items.add(new Object[] { item });
	}
    }

    public In addField(String field)
    {
	fields.add(field);
	return this;
    }

    /**
     * Adds one tuple, with one value per field in addField order.
     */
    public In addItem(Object... values)
    {
	// The array is stored as given and every value in it becomes a parameter, while render writes
	// one "?" per field for each tuple.
	items.add(values);
	return this;
    }

    /**
     * Turns the IN into a NOT IN.
     */
    public In not()
    {
	not = true;
	return this;
    }

    @Override
    protected String render(SQLDialect dialect, List<Object> ps)
    {
	// With no items there is nothing to bind, so a constant condition is written that adds no
	// parameter.
	if (items.isEmpty()) return not ? "1 = 1" : "1 = 0";
	// Example: two fields and three items give "(?,?)" repeated three times,
	// "((?,?),(?,?),(?,?))", with six parameters.
	String tuple = fields.size() == 1 ? "?" : "(" + String.join(",", Collections.nCopies(fields.size(), "?")) + ")";
	for (Object[] item : items)
	{
	    // Values are added item by item, and field by field within an item, which matches the
	    // placeholders read left to right.
	    ps.addAll(Arrays.asList(item));
	}
	String left = fields.size() == 1 ? fields.get(0) : "(" + String.join(",", fields) + ")";
	return left + (not ? " not in (" : " in (") + String.join(",", Collections.nCopies(items.size(), tuple)) + ")";
    }

    @Override
    public boolean isEmpty()
    {
	return fields.isEmpty();
    }
}
