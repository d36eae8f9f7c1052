package org.jdom.contrib.c14n;

import java.util.Comparator;

import org.jdom.Namespace;

/**
 * This class compares (by lexicographical rule) the prefixes of the given namespaces.
 * It is used to sort namespaces declarations at canonicalization.
 */
class NamespaceComparator implements Comparator{
	/**
	 * Only prefixes are compared, using String.compareTo, so "" sorts before any other prefix.
	 * Namespaces with equal prefixes compare as equal.
	 */
	public int compare(Object o1, Object o2) {
        Namespace n1 = (Namespace)o1;
        Namespace n2 = (Namespace)o2;
    	return n1.getPrefix().compareTo(n2.getPrefix());
	}
}
