/*
 * Kept at runtime on methods so the aspect can read columnName from the method itself.
 */
package org.evranex.sql.entity.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a hand-written entity getter. EntityAspect replaces its body by
 * Entity.getValue(columnName).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Getter {
	String columnName();
}
