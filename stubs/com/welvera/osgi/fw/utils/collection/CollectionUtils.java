/*
 * Stand-in for the framework's utils part, which this project does not hold.
 */
package com.welvera.osgi.fw.utils.collection;

import java.util.Collection;

public final class CollectionUtils {

	private CollectionUtils() {

	}

	public static boolean isNullOrEmpty(final Collection<?> collection) {
		return (collection == null) || collection.isEmpty();
	}
}
