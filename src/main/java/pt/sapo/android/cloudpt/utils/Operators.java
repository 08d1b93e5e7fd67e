/*
 * Treats null and an empty collection alike, so one call covers both.
 */
package pt.sapo.android.cloudpt.utils;

import java.util.Collection;

public class Operators {

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
