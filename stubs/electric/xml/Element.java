/*
 * Stand-in for Electric XML (electric.xml): see Child.
 */
package electric.xml;

/** An XML element. */
public class Element extends Parent {

    Element(org.w3c.dom.Element element) {
        super(element);
    }

    /** @return the text of the child element with this name, or null when there is none */
    public String getTextString(String name) {
        Element child = getElement(name);
        return child == null ? null : child.node.getTextContent();
    }

    /** Replaces everything in this element with the text. */
    public void setText(String text) {
        node.setTextContent(text);
    }
}
