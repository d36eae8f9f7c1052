package org.jdom.contrib.c14n;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Namespace;

/**
 * The namespace declarations in scope while an element tree is written. Declarations are
 * pushed as elements make them and popped when those elements end.
 */
class NamespaceStack {
	private List _stack = new ArrayList();

	public void push(Namespace ns) {
		_stack.add(ns);
	}

	public Namespace pop() {
		return (Namespace) _stack.remove(_stack.size() - 1);
	}

	public int size() {
		return _stack.size();
	}

	/**
	 * Returns the URI that the innermost declaration of the prefix binds, or null if the prefix
	 * is not declared.
	 */
	public String getURI(String prefix) {
		for (int i = _stack.size() - 1; i >= 0; i--) {
			Namespace ns = (Namespace) _stack.get(i);
			if (ns.getPrefix().equals(prefix))
				return ns.getURI();
		}
		return null;
	}
}
