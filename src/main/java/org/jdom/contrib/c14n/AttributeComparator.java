package org.jdom.contrib.c14n;

import java.util.Comparator;

import org.jdom.Attribute;

/**
 * This class compares attributes in canonical order: by namespace URI, then by local name.
 * It is used to sort attributes at canonicalization.
 */
class AttributeComparator implements Comparator {
	/**
	 * Attributes in no namespace have the empty URI, so they sort before all others.
	 */
	public int compare(Object o1, Object o2) {
		Attribute a1 = (Attribute) o1;
		Attribute a2 = (Attribute) o2;
		int order = a1.getNamespaceURI().compareTo(a2.getNamespaceURI());
		if (order != 0)
			return order;
		return a1.getName().compareTo(a2.getName());
	}
}
