/*
 * Kept at runtime on methods so the aspect can read the column name; since the entity is returned,
 * setter calls can be chained.
 */
package org.evranex.sql.entity.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a hand-written entity setter. EntityAspect replaces its body by
 * Entity.setValue(columnName, firstArgument) and returns the entity.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Setter {
	String columnName();
}
