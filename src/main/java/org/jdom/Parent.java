/*
 * A node that owns an ordered list of Content children, with index-based and Filter-based access,
 * removal, cloning and descendant iteration, plus links up to its own parent, document and
 * environment.
 */
package org.jdom;

import environments.Environment;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.jdom.filter.Filter;

public interface Parent extends Cloneable, Serializable {

    public int getContentSize();

    public int indexOf(Content child);

    public List cloneContent();

    public Content getContent(int index);

    public List getContent();

    public List getContent(Filter filter);

    public List removeContent();

    public List removeContent(Filter filter);

    public boolean removeContent(Content child);

    public Content removeContent(int index);

    public Object clone();

    public Iterator getDescendants();

    public Iterator getDescendants(Filter filter);
    
    public Parent getParent();

    public Document getDocument();
    /**
     * Mirrors Content.getEnvironment, so containers and leaf nodes both expose the environment
     * they belong to.
     */
    public Environment getEnvironment();
}
