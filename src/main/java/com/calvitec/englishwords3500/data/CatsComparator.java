/*
 * Orders categories by name, ignoring case, so sorting gives case-insensitive alphabetical order.
 */
package com.calvitec.englishwords3500.data;

import java.util.Comparator;

class CatsComparator implements Comparator<Dictionary.Category> {

	@Override
	public int compare(Dictionary.Category _cat1, Dictionary.Category _cat2) {
		return _cat1.name.compareToIgnoreCase(_cat2.name);
	}

}
