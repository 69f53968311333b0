/*
 * Kept at runtime on classes, so the description can be read from an entity class by reflection.
 */
package org.evranex.sql.entity.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The description of the table an entity class maps: its comment, or the table name when it has
 * none.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TableDesc {
	String value();
}
