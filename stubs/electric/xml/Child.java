/*
 * Stand-in for Electric XML (electric.xml), which no registry serves: only the members that BaseApi
 * calls, handing the work on to the JDK's own DOM parser and serializer.
 */
package electric.xml;

import java.io.StringWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Node;

/** A node of an XML document. */
public abstract class Child {

    final Node node;

    Child(Node node) {
        this.node = node;
    }

    /** @return the node and all below it as XML text */
    public String toString() {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
