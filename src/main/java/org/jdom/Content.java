/*
 * A tree node that can sit inside a Parent, keeping a plain parent link and an optional
 * Environment. getParent reports the environment base node's parent when this node is that
 * environment's root. setEnvironment pushes an environment down through an Element's content
 * recursively. clone yields a copy with no parent link.
 */
package org.jdom;

import environments.Environment;

import java.io.Serializable;
import java.util.Iterator;

public abstract class Content implements Cloneable, Serializable {
    protected Parent parent = null;
	private Environment environment;

    protected Content() {}

    public Content detach() {
        if (parent != null) {
            parent.removeContent(this);
        }
        return this;
    }

    public Parent getParent() {
		// When this node is its environment's root node, it reports the base node's parent instead
		// of its own link, so the subtree appears where the base node sits. The root environment
		// has no base node.
		if(environment!=null && environment.getBaseNode()!=null && environment.getRootNode().equals(this))
			return environment.getBaseNode().getParent();
		else
			return parent;
    }

    public Element getParentElement() {
        Parent parent = getParent();
        return (Element) (parent instanceof Element ? parent : null);
    }

    protected Content setParent(Parent parent) {
        this.parent = parent;
        return this;
    }

    /**
     * Follows the raw parent field rather than getParent, so an environment root reports its own
     * parent's document, or null when it has no parent.
     */
    public Document getDocument() {
        if (parent == null) {
            return null;
        }
        return parent.getDocument();
    }

    public abstract String getValue();

    public Object clone() {
        try {
            Content c = (Content) super.clone();
            c.parent = null;
            return c;
        }
        catch (CloneNotSupportedException e) {
           return null;
        }
    }

    /**
     * Equality is identity and final, so hashCode stays Object's and two nodes with equal content
     * are still distinct map keys.
     */
    public final boolean equals(Object ob) {
      if(ob == this)
	return true;
      return false;
    }

    public final int hashCode() {
        return super.hashCode();
    }

	public void setEnvironment(Environment env) {
		if(this instanceof Element){
			for(Iterator contentIterator = ((Element)this).content.iterator(); contentIterator.hasNext();){
				Content child = (Content)contentIterator.next();
				child.setEnvironment(env);
			}
		}
		this.environment = env;
	}
	
	public Environment getEnvironment(){
		return environment;
	}
	
	/**
	 * Public counterpart of the protected setParent, returning nothing, for callers outside this
	 * package.
	 */
	public void setParentLink(Parent parent) {
		this.parent = parent;
	}
}
