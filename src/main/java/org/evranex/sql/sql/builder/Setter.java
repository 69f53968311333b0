/*
 * Fluent contract for assigning column values before execution; every method returns T so that
 * calls chain. A value can be a plain object, a SQL fragment, or an SE given directly or built
 * from an expression and its parameters, and quote switches quoting on or off.
 */
package org.evranex.sql.sql.builder;

/**
 * @param <T>
 */
public interface Setter<T> extends ExecutableSQL
{

    public T set(String field, Object value);

    public T sets(Object... values);

    public T setsIf(Object... values);

    public T setIf(String field, Object value);

    /**
     * 以 SQL 表达式设置字段值<br>
     * 
     * @param field
     * @param sql
     * @return
     */
    public T set(String field, SQL sql);

    public T setSE(String field, SE se);

    public T setSEIf(String fld, SE se);

    public T setSE(String field, String expr, Object... params);

    public T setSEIf(String field, String expr, Object... params);


    /**
     * 设置是否开启引号
     * 
     * @param enable
     * @return
     */
    public T quote(boolean enable);

    public T quote();

}
