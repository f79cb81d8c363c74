/*
 * Stand-in for Electric XML (electric.xml): see Child.
 */
package electric.xml;

import org.w3c.dom.Node;

/** A node that holds elements. */
public abstract class Parent extends Child {

    Parent(Node node) {
        super(node);
    }

    /** @return the first child element with this name, or null when there is none */
    public Element getElement(String name) {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof org.w3c.dom.Element && child.getNodeName().equals(name)) {
                return new Element((org.w3c.dom.Element) child);
            }
        }
        return null;
    }

    /** Appends a new, empty element with this name. */
    public Element addElement(String name) {
        org.w3c.dom.Document owner = node instanceof org.w3c.dom.Document ? (org.w3c.dom.Document) node : node.getOwnerDocument();
        return new Element((org.w3c.dom.Element) node.appendChild(owner.createElement(name)));
    }

    /** Removes the first child element with this name; @return the removed element, or null when there is none */
    public Element removeElement(String name) {
        Element element = getElement(name);
        if (element != null) node.removeChild(element.node);
        return element;
    }
}
