/*
 * Stand-in for Electric XML (electric.xml): see Child.
 */
package electric.xml;

import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;
import org.xml.sax.InputSource;

/** An XML document, parsed from text. */
public class Document extends Parent {

    public Document(String xml) {
        super(parse(xml));
    }

    private static org.w3c.dom.Document parse(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a well-formed XML document: " + e.getMessage(), e);
        }
    }

    /** @return the document's root element */
    public Element getRoot() {
        return new Element(((org.w3c.dom.Document) node).getDocumentElement());
    }
}
