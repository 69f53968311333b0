/*
 * A typed set over t4_user: createEntity wraps each record in a T4User owned by this set, and the
 * no-argument constructor starts from a null record set.
 */
package org.evranex.sql.entity.model;

import org.evranex.sql.entity.EntitySet;
import org.evranex.sql.data.RcdSet;
import org.evranex.sql.data.Rcd;

/**
 * t4_user (as EntitySetCodeBuilder writes it)
 **/
public class T4UserSet extends EntitySet<T4User> {

	public T4UserSet(RcdSet rs) {
		super(rs);
	}

	public T4UserSet() {
		super(null);
	}

	@Override 
	public T4User createEntity(Rcd r) {
		return new T4User(this,r);
	}

}
