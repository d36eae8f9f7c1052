package org.jdom.contrib.c14n;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Comment;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.EntityRef;
import org.jdom.Namespace;
import org.jdom.ProcessingInstruction;
import org.jdom.Text;
import org.jdom.filter.Filter;

/**
 * <p>Produces byte stream of the canonicalized XML.</p>
 * <p>This canonicalization does not support XML schema or XSLT canonicalization specification.
 *  Nor processing xml files without known or specified DTD.
 * <br>TODO: 
 * <ul>
 * <li>Make optional XML schema or XSLT canonicalization if needed.
 * <li>Report all entities that are not predefined as an error.
 * <li>DTD support in any form breaks the canonicalization.
 * <li>Escape '&' and '<' in PIs
 * </ul>
 * </p>
 */
public class Canonicalizer {
    /**
     * Output is always UTF-8 and buffered. It reaches the stream only at the flush at the end of
     * write(Document).
     */
    private Writer _out;
    private boolean _withComments=false;
    private Comparator _attributeComparator = new AttributeComparator();
    private Comparator _namespaceComparator = new NamespaceComparator();
    private NamespaceStack _namespaceStack;
    /**
     * Reused for every element; it holds only the declarations that element newly introduces.
     */
    private List _namespaceList = new ArrayList();
    
	public Canonicalizer(OutputStream out, boolean withComments) {
		_withComments=withComments;
        try{
        _out = new BufferedWriter(new OutputStreamWriter(out,"UTF8"));
        }catch(UnsupportedEncodingException e){
            // Every Java platform must support UTF-8, so this is not expected in practice.
            throw new RuntimeException("Severe error! Doest not understand UTF-8!");
        }
	}
    
    public Canonicalizer(OutputStream out){
        this(out,false);
    }

	/**
	 * Write the given Document.
	 * 
	 * @param doc Document to output.
	 *  
	 * @throws IOException - if there's any problem writing.
	 */
	final public void write(Document doc) throws IOException {
        // Each document gets a fresh stack, so no scope leaks from an earlier write.
        _namespaceStack = new NamespaceStack();
        // Only PIs, comments and elements are kept, so text and whitespace at document level are
        // never written.
        List contents = doc.getContent(new Filter() {
            private static final long serialVersionUID = -8222444192255444167L;

            public boolean matches(Object obj) {
                if ((obj instanceof ProcessingInstruction) || (obj instanceof Comment) || (obj instanceof Element))
                    return true; // only these can be outside root element
                                 // we suppose that these entities do not break the fact of parsed XML.
                                 // comments are only added if requested.
                return false;
            } });
        int index = 0;
        Content child;
        // content before the root element: a line break follows each written PI or comment
        while (true) {
            // If the document holds no element, this runs past the end of the list and throws
            // IndexOutOfBoundsException.
            child = (Content) contents.get(index);
            writeContent(child);
            index++;
            if (child instanceof ProcessingInstruction)
                _out.write('\n');
            else if (child instanceof Comment && _withComments)
                _out.write('\n');
            else if (child instanceof Element)
                break;
        }
        // note, that child is a root Element
        Content nextChild;
        // After the root, the line break goes before each PI or comment, so nothing trails the
        // last node. Without comments enabled, both the break and the comment are skipped.
        for(int i=index;i<contents.size();i++){
            nextChild=(Content)contents.get(i);
            if (nextChild instanceof ProcessingInstruction)
                _out.write('\n');
            else if (nextChild instanceof Comment && _withComments)
                _out.write('\n');
            writeContent(nextChild);
        }
		_out.flush();
    }

    /**
     * EntityRef aborts the whole write, and any other content type writes nothing.
     */
    private void writeContent(Content c) throws IOException {
        if (c instanceof Element) {
            write((Element) c);
        } else if (c instanceof Text) {
            write((Text) c);
        } else if (c instanceof ProcessingInstruction) {
            write((ProcessingInstruction) c);
        } else if (c instanceof Comment) {
            write((Comment) c);
        } else if (c instanceof EntityRef) {
            throw new RuntimeException("Cannot produce canonical XML from unexpanded entities");
        }
    }

    private void write(ProcessingInstruction pi) throws IOException {
        _out.write("<?");
        _out.write(pi.getTarget());
        // The space appears only when data is present, giving <?target?> or <?target data?>.
        if (pi.getData().length() > 0) {
            _out.write(' ');
            _out.write(pi.getData()); // escaping!
        }
        _out.write("?>");
    }

    private void write(Comment comment) throws IOException {
        if(_withComments){
            _out.write("<!--");
            _out.write(comment.getText());
            _out.write("-->");
        }
    }

    private void write(Element e) throws IOException {
        // Declarations pushed by this element are popped after its end tag, so siblings see only
        // the ancestors' scope.
        int namespaceMark=_namespaceStack.size();
        writeStartTag(e);
        // writeStartTag also writes all children, so the end tag follows them.
        writeEndTag(e);
        while (_namespaceStack.size() > namespaceMark) {
            _namespaceStack.pop();
        }
	}

	private void writeStartTag(Element e) throws IOException {
		_out.write("<");
		_out.write(e.getQualifiedName());
        writeNamespaces(e);
        writeAttributes(e);
		_out.write(">");

		Iterator contentIterator = e.getContent().iterator();
        while (contentIterator.hasNext()) {
			Content child = (Content) contentIterator.next();
			writeContent(child);
		}
	}

    /**
     * Write any namespace declaration required for the given element.
     */
    
    private void writeNamespaces(Element e) throws IOException {
        _namespaceList.clear();
        addElementNamespace(e);
        Iterator nsIterator = e.getAdditionalNamespaces().iterator();
        while (nsIterator.hasNext())
            addNamespace((Namespace) nsIterator.next());
        Iterator attributeIterator = e.getAttributes().iterator();
        Attribute a;
        Namespace ns;
        while (attributeIterator.hasNext()) {
            a = (Attribute) attributeIterator.next();
            ns = a.getNamespace();
            // The xml namespace is never declared, and unprefixed attributes need no declaration.
            if((ns!=Namespace.NO_NAMESPACE) && (ns!=Namespace.XML_NAMESPACE))
                addNamespace(ns);
        }
        Namespace[] nsa = (Namespace[])_namespaceList.toArray(new Namespace[0]);
        // Declarations are sorted by prefix. The default namespace, with an empty prefix, always
        // comes first.
        Arrays.sort(nsa, _namespaceComparator);
        for (int i = 0; i < nsa.length; i++) {
            String prefix = nsa[i].getPrefix();
            String uri = nsa[i].getURI();
            _out.write(" xmlns");
            // An empty prefix writes xmlns="uri". For NO_NAMESPACE the URI is empty, giving
            // xmlns="", which undeclares an inherited default.
            if(!prefix.equals("")){ 
            	_out.write(":");
            	_out.write(prefix);
            }
            _out.write("=\"");
            _out.write(uri);
            _out.write("\"");
        }
    }

    private void addElementNamespace(Element element) {
        Namespace ns = element.getNamespace();
        // If element have no namespace, there's nothing to do unless there's
        // already an xmlns="..." in effect, in which case we must undeclare it.
        if(ns==Namespace.XML_NAMESPACE) return;
        if (ns == Namespace.NO_NAMESPACE && _namespaceStack.getURI("") == null) return;
        addNamespace(ns);
    }

    /*
     * Make sure that the given namespace has been declared on this
     * or an ancestor element (if not, add it). Also ensures that this
     * declaration isn't already pending.
     */
    private void addNamespace(Namespace ns) {
        String prefix = ns.getPrefix();
        String uri = ns.getURI();
        // Declarations already in scope with the same URI are skipped. Because the push happens at
        // once, a namespace repeated on the same element is declared only once.
        if (uri.equals(_namespaceStack.getURI(prefix)))
            return;
        _namespaceList.add(ns);
        _namespaceStack.push(ns);
    }

    private void writeAttributes(Element e) throws IOException {
        List l = e.getAttributes();
        if (l.size() == 0) return;
        Attribute[] attributes = new Attribute[l.size()];
        for (int i = 0; i < attributes.length; i++) {
            attributes[i] = (Attribute) l.get(i);
        }
        // Attribute order in the output comes only from this comparator, not from the document.
        Arrays.sort(attributes, _attributeComparator);
        for (int i = 0; i < attributes.length; i++) {
            write(attributes[i]);
        }
    }

    private void write(Attribute attribute) throws IOException {
        char c;
        _out.write(' ');
        _out.write(attribute.getQualifiedName());        
        _out.write("=\"");
        
        // Note: we are not using the normalized value here.
        String value = attribute.getValue();
        // The normalizetion of attribute values which 
        // must be done before namespace mapping according to the [3.3.3 XML-Namespaces]
        // is done when attribute is added to elements
        for (int i=0; i<value.length(); i++) {
            c=value.charAt(i);
            // The quote is escaped because values are written in double quotes. Tab, LF and CR
            // become character references so a re-parse does not normalize them to spaces. '>' is
            // left as is.
            switch (c) {
               case '"': _out.write("&quot;"); break;
               case '&': _out.write("&amp;"); break;
               case '<': _out.write("&lt;"); break;
               case '\t': _out.write("&#x9;"); break;
               case '\n': _out.write("&#xA;"); break;
               case '\r': _out.write("&#xD;"); break;
               default: _out.write(c);
            }
        }
        _out.write("\"");
    }

    private void writeEndTag(Element e) throws IOException {
        _out.write("</");
        _out.write(e.getQualifiedName());
        _out.write(">");
    }

    private void write(Text text) throws IOException {
         char c;
         String value = text.getText();
         int length = value.length();
         for (int i=0; i<length; i++) {
              c=value.charAt(i);
              // CR becomes &#xD; so a re-parse does not turn it into LF. Quotes need no escaping
              // in text.
              switch (c) {
                 case '&': _out.write("&amp;"); break;
                 case '<': _out.write("&lt;"); break;
                 case '>': _out.write("&gt;"); break;
                 case '\r': _out.write("&#xD;"); break;
                 default: _out.write(c);
              }
         }
    }
}
