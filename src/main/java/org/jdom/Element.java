package org.jdom;

import environments.Environment;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jdom.filter.ElementFilter;
import org.jdom.filter.Filter;

/**
 * An XML element tied to the environments of the tree.
 * <p>
 * While child visiting is on and the element has an environment, every child reader hands each
 * encrypted child (an xenc EncryptedData element) through Environment.visitNode, so callers see
 * the decrypted root of the child's environment, or the encrypted node itself when it cannot be
 * decrypted. The stored content keeps the encrypted node. Changes made through this class mark the
 * element's environment modified, and added content is linked to that environment.
 */
public class Element extends Content implements Parent {

	/** Namespace URI of xenc, which security.XMLEncrypt writes */
	private static final String XMLENC_URI = "http://www.w3.org/2001/04/xmlenc#";

	/** Local name */
	protected String name;

	/** Namespace of the element */
	protected Namespace namespace;

	/** Extra namespace declarations, null until the first one is added */
	protected List additionalNamespaces;

	/** Attributes as stored */
	AttributeList attributes = new AttributeList(this);

	/** Children as stored, encrypted nodes included */
	ContentList content = new ContentList(this);

	/** Whether child readers hand encrypted children through the environment */
	private boolean visitChild = true;

	/** Left empty for factories that fill the fields themselves. */
	protected Element() {
	}

	/**
	 * @param name local name
	 * @param namespace namespace, null for none
	 */
	public Element(String name, Namespace namespace) {
		setName(name);
		setNamespace(namespace);
	}

	/**
	 * @param name local name, in no namespace
	 */
	public Element(String name) {
		this(name, (Namespace) null);
	}

	/**
	 * @param name local name
	 * @param uri namespace URI, without prefix
	 */
	public Element(String name, String uri) {
		this(name, Namespace.getNamespace("", uri));
	}

	/**
	 * @param name local name
	 * @param prefix namespace prefix
	 * @param uri namespace URI
	 */
	public Element(String name, String prefix, String uri) {
		this(name, Namespace.getNamespace(prefix, uri));
	}

	/** Returns whether this is an xenc EncryptedData element
	 * 
	 * @return true for EncryptedData in the xenc namespace
	 */
	public boolean isEncryptedNode() {
		return "EncryptedData".equals(name) && XMLENC_URI.equals(getNamespaceURI());
	}

	/** Children are read as stored until setVisitChildOn.
	 */
	public void setVisitChildOff() {
		visitChild = false;
	}

	/** Encrypted children are handed through the environment again when read.
	 */
	public void setVisitChildOn() {
		visitChild = true;
	}

	/** Returns a stored child as readers see it
	 * 
	 * @param child stored child
	 * @return the environment's answer for an encrypted element child, otherwise the child
	 */
	private Object visit(Object child) {
		if (visitChild && child instanceof Element && ((Element) child).isEncryptedNode()) {
			Environment env = getEnvironment();
			if (env != null)
				return env.visitNode((Element) child);
		}
		return child;
	}

	/** Marks the environment modified, if there is one.
	 */
	private void modified() {
		Environment env = getEnvironment();
		if (env != null)
			env.setModified();
	}

	/** Links added content to this element's environment and marks it modified.
	 * 
	 * @param child added content
	 */
	private void added(Content child) {
		child.setEnvironment(getEnvironment());
		modified();
	}

	public String getName() {
		return name;
	}

	/** Sets the local name
	 * 
	 * @param name local name
	 * @return this element
	 */
	public Element setName(String name) {
		String reason = Verifier.checkElementName(name);
		if (reason != null)
			throw new IllegalNameException(name, "element", reason);
		this.name = name;
		modified();
		return this;
	}

	public Namespace getNamespace() {
		return namespace;
	}

	/** Sets the namespace
	 * 
	 * @param namespace namespace, null for none
	 * @return this element
	 */
	public Element setNamespace(Namespace namespace) {
		if (namespace == null)
			namespace = Namespace.NO_NAMESPACE;
		this.namespace = namespace;
		modified();
		return this;
	}

	public String getNamespacePrefix() {
		return namespace.getPrefix();
	}

	public String getNamespaceURI() {
		return namespace.getURI();
	}

	/** Returns the namespace bound to a prefix here or on an ancestor
	 * 
	 * @param prefix prefix, "" for the default namespace
	 * @return the namespace, null if the prefix is not bound
	 */
	public Namespace getNamespace(String prefix) {
		if (prefix == null)
			return null;
		if (prefix.equals("xml"))
			return Namespace.XML_NAMESPACE;
		if (prefix.equals(getNamespacePrefix()))
			return namespace;
		if (additionalNamespaces != null) {
			for (int i = 0; i < additionalNamespaces.size(); i++) {
				Namespace ns = (Namespace) additionalNamespaces.get(i);
				if (prefix.equals(ns.getPrefix()))
					return ns;
			}
		}
		Element parent = getParentElement();
		if (parent != null)
			return parent.getNamespace(prefix);
		return null;
	}

	/** Returns the name with its prefix, if any
	 * 
	 * @return prefix:name or name
	 */
	public String getQualifiedName() {
		if (getNamespacePrefix().equals(""))
			return name;
		return getNamespacePrefix() + ":" + name;
	}

	/** Declares a namespace on this element
	 * 
	 * @param additional namespace to declare
	 */
	public void addNamespaceDeclaration(Namespace additional) {
		String reason = Verifier.checkNamespaceCollision(additional, this);
		if (reason != null)
			throw new IllegalAddException(this, additional, reason);
		if (additionalNamespaces == null)
			additionalNamespaces = new ArrayList(5);
		additionalNamespaces.add(additional);
		modified();
	}

	/** Returns the extra namespace declarations
	 * 
	 * @return read-only list of Namespace
	 */
	public List getAdditionalNamespaces() {
		if (additionalNamespaces == null)
			return Collections.EMPTY_LIST;
		return Collections.unmodifiableList(additionalNamespaces);
	}

	/** Returns whether the element is the root element of a document
	 * 
	 * @return true when the parent is a Document
	 */
	public boolean isRootElement() {
		return getParent() instanceof Document;
	}

	/** Returns whether this element is above the given one
	 * 
	 * @param element element to check
	 * @return true if this element is one of its ancestors
	 */
	public boolean isAncestor(Element element) {
		Parent p = element.getParent();
		while (p instanceof Element) {
			if (p == this)
				return true;
			p = p.getParent();
		}
		return false;
	}

	/** Returns the text of all descendants, as children are read
	 * 
	 * @return the string value
	 */
	public String getValue() {
		StringBuffer value = new StringBuffer();
		for (Iterator i = getContent().iterator(); i.hasNext();) {
			Object child = i.next();
			if (child instanceof Element)
				value.append(((Element) child).getValue());
			else if (child instanceof Text)
				value.append(((Text) child).getText());
		}
		return value.toString();
	}

	/** Returns the text held directly by this element
	 * 
	 * @return the text, "" if there is none
	 */
	public String getText() {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < content.size(); i++) {
			Object child = content.get(i);
			if (child instanceof Text)
				text.append(((Text) child).getText());
		}
		return text.toString();
	}

	/** Returns the text held directly by this element, trimmed
	 * 
	 * @return the trimmed text
	 */
	public String getTextTrim() {
		return getText().trim();
	}

	/** Replaces the content by a text
	 * 
	 * @param text text, null to leave no content
	 * @return this element
	 */
	public Element setText(String text) {
		content.clear();
		if (text != null)
			return addContent(new Text(text));
		modified();
		return this;
	}

	/** Returns the text of the first child with this name, in no namespace
	 * 
	 * @param name local name
	 * @return its text, null when there is no such child
	 */
	public String getChildText(String name) {
		Element child = getChild(name);
		if (child == null)
			return null;
		return child.getText();
	}

	public int getContentSize() {
		return content.size();
	}

	/** Returns the children as they are read. Changes to the list change the stored content.
	 * 
	 * @return live list of the children
	 */
	public List getContent() {
		return new VisitedContent();
	}

	/**
	 * @param index index in the content
	 * @return the child at that place, as read
	 */
	public Content getContent(int index) {
		return (Content) visit(content.get(index));
	}

	/** Returns the children, as read, that the filter matches
	 * 
	 * @param filter filter applied to the children as read
	 * @return read-only list
	 */
	public List getContent(Filter filter) {
		List list = new ArrayList();
		for (int i = 0; i < content.size(); i++) {
			Object child = visit(content.get(i));
			if (filter.matches(child))
				list.add(child);
		}
		return Collections.unmodifiableList(list);
	}

	/**
	 * @return read-only list of the child elements, as read
	 */
	public List getChildren() {
		return getContent(new ElementFilter());
	}

	/**
	 * @param name local name, in no namespace
	 * @return read-only list of the child elements with that name
	 */
	public List getChildren(String name) {
		return getChildren(name, Namespace.NO_NAMESPACE);
	}

	/**
	 * @param name local name
	 * @param ns namespace
	 * @return read-only list of the child elements with that name
	 */
	public List getChildren(String name, Namespace ns) {
		return getContent(new ElementFilter(name, ns));
	}

	/**
	 * @param name local name, in no namespace
	 * @return the first child element with that name, null if none
	 */
	public Element getChild(String name) {
		return getChild(name, Namespace.NO_NAMESPACE);
	}

	/**
	 * @param name local name
	 * @param ns namespace
	 * @return the first child element with that name, null if none
	 */
	public Element getChild(String name, Namespace ns) {
		List children = getChildren(name, ns);
		if (children.isEmpty())
			return null;
		return (Element) children.get(0);
	}

	/** Returns where a child stands. A decrypted root stands where its encrypted base node is.
	 * 
	 * @param child child to find
	 * @return index in the content, -1 if absent
	 */
	public int indexOf(Content child) {
		int index = content.indexOf(child);
		Environment env = (child == null) ? null : child.getEnvironment();
		if (index < 0 && env != null && env.getRootNode() == child)
			index = content.indexOf(env.getBaseNode());
		return index;
	}

	/**
	 * @param child content to append
	 * @return this element
	 */
	public Element addContent(Content child) {
		content.add(child);
		added(child);
		return this;
	}

	/**
	 * @param index place of the new content
	 * @param child content to insert
	 * @return this element
	 */
	public Element addContent(int index, Content child) {
		content.add(index, child);
		added(child);
		return this;
	}

	/**
	 * @param newContent content that replaces the whole content
	 * @return this element
	 */
	public Element setContent(Collection newContent) {
		content.clearAndSet(newContent);
		for (Iterator i = newContent.iterator(); i.hasNext();)
			added((Content) i.next());
		modified();
		return this;
	}

	/**
	 * @return the removed content, as stored
	 */
	public List removeContent() {
		List old = new ArrayList(content);
		content.clear();
		modified();
		return old;
	}

	/**
	 * @param filter filter applied to the stored content
	 * @return the removed content
	 */
	public List removeContent(Filter filter) {
		List old = new ArrayList();
		for (int i = content.size() - 1; i >= 0; i--) {
			if (filter.matches(content.get(i)))
				old.add(0, content.remove(i));
		}
		if (!old.isEmpty())
			modified();
		return old;
	}

	/** Removes a child. Removing a decrypted root removes its encrypted base node.
	 * 
	 * @param child child to remove
	 * @return true if it was found
	 */
	public boolean removeContent(Content child) {
		int index = indexOf(child);
		if (index < 0)
			return false;
		removeContent(index);
		return true;
	}

	/**
	 * @param index index of the child to remove
	 * @return the removed child, as stored
	 */
	public Content removeContent(int index) {
		Content old = (Content) content.remove(index);
		modified();
		return old;
	}

	/**
	 * @return copies of the children, as read
	 */
	public List cloneContent() {
		List list = new ArrayList();
		for (Iterator i = getContent().iterator(); i.hasNext();)
			list.add(((Content) i.next()).clone());
		return list;
	}

	public Iterator getDescendants() {
		return new DescendantIterator(this);
	}

	public Iterator getDescendants(Filter filter) {
		return new FilterIterator(new DescendantIterator(this), filter);
	}

	/**
	 * @return the attributes, live
	 */
	public List getAttributes() {
		return attributes;
	}

	/**
	 * @param name local name, in no namespace
	 * @return the attribute, null if absent
	 */
	public Attribute getAttribute(String name) {
		return getAttribute(name, Namespace.NO_NAMESPACE);
	}

	/**
	 * @param name local name
	 * @param ns namespace
	 * @return the attribute, null if absent
	 */
	public Attribute getAttribute(String name, Namespace ns) {
		return (Attribute) attributes.get(name, ns);
	}

	/**
	 * @param name local name, in no namespace
	 * @return the value, null if absent
	 */
	public String getAttributeValue(String name) {
		return getAttributeValue(name, Namespace.NO_NAMESPACE);
	}

	/**
	 * @param name local name
	 * @param ns namespace
	 * @return the value, null if absent
	 */
	public String getAttributeValue(String name, Namespace ns) {
		Attribute attribute = getAttribute(name, ns);
		if (attribute == null)
			return null;
		return attribute.getValue();
	}

	/** Adds an attribute, replacing one of the same name
	 * 
	 * @param attribute attribute without parent
	 * @return this element
	 */
	public Element setAttribute(Attribute attribute) {
		attributes.add(attribute);
		modified();
		return this;
	}

	/**
	 * @param name local name, in no namespace
	 * @param value value
	 * @return this element
	 */
	public Element setAttribute(String name, String value) {
		return setAttribute(new Attribute(name, value));
	}

	/**
	 * @param name local name
	 * @param ns namespace
	 * @return true if the attribute was there
	 */
	public boolean removeAttribute(String name, Namespace ns) {
		boolean removed = attributes.remove(name, ns);
		if (removed)
			modified();
		return removed;
	}

	/** Deep copy, detached and without environment. Children are copied as read.
	 * 
	 * @return the copy
	 */
	public Object clone() {
		Element element = (Element) super.clone();
		element.content = new ContentList(element);
		element.attributes = new AttributeList(element);
		for (int i = 0; i < attributes.size(); i++)
			element.attributes.add(((Attribute) attributes.get(i)).clone());
		if (additionalNamespaces != null)
			element.additionalNamespaces = new ArrayList(additionalNamespaces);
		for (Iterator i = getContent().iterator(); i.hasNext();)
			element.content.add(((Content) i.next()).clone());
		element.setEnvironment(null);
		return element;
	}

	/**
	 * The content as getContent answers it. Reads go through visit; changes go to the stored
	 * content and are linked and marked as those of addContent and removeContent.
	 */
	private class VisitedContent extends AbstractList {

		public int size() {
			return content.size();
		}

		public Object get(int index) {
			return visit(content.get(index));
		}

		public void add(int index, Object child) {
			addContent(index, (Content) child);
		}

		public Object set(int index, Object child) {
			Object old = content.set(index, child);
			added((Content) child);
			return old;
		}

		public Object remove(int index) {
			return removeContent(index);
		}
	}
}
