/*
 * Gives ConditionExpression its where prefix by calling startWithWhere once, when the object is
 * constructed.
 */
package org.evranex.sql.sql.builder;

/**
 * The where clause of a statement: the conditions rendered as "where c1 and c2 ...", or an empty
 * text when there is none. Select, Update and Delete each hold one.
 */
public class Where extends ConditionExpression<Where>
{
    public Where()
    {
	startWithWhere();
    }
}
