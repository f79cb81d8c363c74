package nl.quarara.common.japi;

/**
 * An adapter that answers XML requests and fetches a program's XML result from a user space.
 */
public interface XmlEnabledAdapter {

     String processXMLRequest(String xmlString) throws Exception;

     /**
      * Receives the 20-character qualified name: name, then library.
      */
     void setUserSpaceName(String spaceName);

     String getXMLResult();
}
