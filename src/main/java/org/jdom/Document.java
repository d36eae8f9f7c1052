package org.jdom;

import environments.Environment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.filter.Filter;

/**
 * An XML document: a DocType, comments and processing instructions around one root element.
 * It holds the environment its tree belongs to (the root environment for the server's tree).
 */
public class Document implements Parent {

	/** Content as stored */
	ContentList content = new ContentList(this);

	/** URI the document was read from, null if unknown */
	protected String baseURI;

	/** Environment of the document's tree */
	private Environment environment;

	/** Starts an empty document, which needs a root element before use.
	 */
	public Document() {
	}

	/**
	 * @param rootElement root element, or null
	 * @param docType DocType, or null
	 * @param baseURI base URI, or null
	 */
	public Document(Element rootElement, DocType docType, String baseURI) {
		if (docType != null)
			content.add(docType);
		if (rootElement != null)
			content.add(rootElement);
		this.baseURI = baseURI;
	}

	/**
	 * @param rootElement root element, or null
	 * @param docType DocType, or null
	 */
	public Document(Element rootElement, DocType docType) {
		this(rootElement, docType, null);
	}

	/**
	 * @param rootElement root element, or null
	 */
	public Document(Element rootElement) {
		this(rootElement, null, null);
	}

	/** Sets the environment of the document's tree
	 * 
	 * @param env environment
	 */
	public void setEnvironment(Environment env) {
		this.environment = env;
	}

	public Environment getEnvironment() {
		return environment;
	}

	public final void setBaseURI(String uri) {
		this.baseURI = uri;
	}

	/**
	 * @return the DocType, null if there is none
	 */
	public DocType getDocType() {
		int index = content.indexOfDocType();
		if (index < 0)
			return null;
		return (DocType) content.get(index);
	}

	/**
	 * @return true if the document holds an element
	 */
	public boolean hasRootElement() {
		return content.indexOfFirstElement() >= 0;
	}

	/**
	 * @return the root element
	 * @throws IllegalStateException if there is none
	 */
	public Element getRootElement() {
		int index = content.indexOfFirstElement();
		if (index < 0)
			throw new IllegalStateException("Root element not set");
		return (Element) content.get(index);
	}

	/** Replaces the root element, or adds it at the end when there is none
	 * 
	 * @param rootElement new root element
	 * @return this document
	 */
	public Document setRootElement(Element rootElement) {
		int index = content.indexOfFirstElement();
		if (index < 0)
			content.add(rootElement);
		else
			content.set(index, rootElement);
		return this;
	}

	/** Removes the root element
	 * 
	 * @return the removed root element, null if there was none
	 */
	public Element detachRootElement() {
		int index = content.indexOfFirstElement();
		if (index < 0)
			return null;
		return (Element) removeContent(index);
	}

	public int getContentSize() {
		return content.size();
	}

	public int indexOf(Content child) {
		return content.indexOf(child);
	}

	/**
	 * @return live list of the content
	 */
	public List getContent() {
		return content;
	}

	public Content getContent(int index) {
		return (Content) content.get(index);
	}

	/**
	 * @param filter filter
	 * @return live list of the content that the filter matches
	 */
	public List getContent(Filter filter) {
		return content.getView(filter);
	}

	/**
	 * @param child content to append
	 * @return this document
	 */
	public Document addContent(Content child) {
		content.add(child);
		return this;
	}

	/**
	 * @param index place of the new content
	 * @param child content to insert
	 * @return this document
	 */
	public Document addContent(int index, Content child) {
		content.add(index, child);
		return this;
	}

	/**
	 * @param index place of the content to replace
	 * @param child new content
	 * @return this document
	 */
	public Document setContent(int index, Content child) {
		content.set(index, child);
		return this;
	}

	public List removeContent() {
		List old = new ArrayList(content);
		content.clear();
		return old;
	}

	public List removeContent(Filter filter) {
		List old = new ArrayList();
		for (int i = content.size() - 1; i >= 0; i--) {
			if (filter.matches(content.get(i)))
				old.add(0, content.remove(i));
		}
		return old;
	}

	public boolean removeContent(Content child) {
		return content.remove(child);
	}

	public Content removeContent(int index) {
		return (Content) content.remove(index);
	}

	public List cloneContent() {
		List list = new ArrayList();
		for (Iterator i = content.iterator(); i.hasNext();)
			list.add(((Content) i.next()).clone());
		return list;
	}

	/** Deep copy of the document, without environment
	 * 
	 * @return the copy
	 */
	public Object clone() {
		Document doc = new Document();
		doc.baseURI = baseURI;
		doc.content.addAll(cloneContent());
		return doc;
	}

	public Iterator getDescendants() {
		return new DescendantIterator(this);
	}

	public Iterator getDescendants(Filter filter) {
		return new FilterIterator(new DescendantIterator(this), filter);
	}

	/**
	 * @return null, a document has no parent
	 */
	public Parent getParent() {
		return null;
	}

	/**
	 * @return this document
	 */
	public Document getDocument() {
		return this;
	}
}
