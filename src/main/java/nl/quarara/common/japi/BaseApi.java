/*
 * Runs an IBM i program through the IBM Toolbox for Java and converts its parameters to and from
 * host byte formats. execute asks the subclass for a parameter list through
 * createInputParameterList, then runs the program named by library and name with ProgramCall.
 * After a successful run it passes the same list to handleOutputFromCall. Text and decimal
 * converters are cached in static pools shared by every instance, while call messages and error
 * text are kept per instance. XML helpers read and create child elements, and getXMLResult runs
 * the program against a borrowed user space and returns what that space holds.
 */
package nl.quarara.common.japi;

import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400PackedDecimal;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.AS400ZonedDecimal;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.as400.access.QSYSObjectPathName;

import electric.xml.Document;
import electric.xml.Element;

import java.math.BigDecimal;
import java.util.Hashtable;

import nl.quarara.util.AS400Enhanced;
import nl.quarara.util.UserSpaceEnhanced;

/**
 * BaseAPI contains core functionality to call RPG programs
 * with Java and to convert parameters to and from the AS400 formats.
 */

public abstract class BaseApi implements ApiInterface, XmlEnabledAdapter {

     final boolean DEBUG = false;

     public static final int ALIGN_LEFT = 0;
     public static final int ALIGN_RIGHT = 1;

     public static final String INPUT = "I";
     public static final String OUTPUT = "O";
     public static final String INPUT_AND_OUTPUT = "B";
     public static final int PACKED = 1;
     public static final int ZONED = 2;
     public static final int TEXT = 3;

     /**
      * Maps an Integer field length to an AS400Text converter. The map is static, so all instances
      * share it, and each entry is built with the system of whichever instance first asked for
      * that length.
      */
     static Hashtable textPool;
     static AS400ZonedDecimal[][] zdPool;
     static AS400PackedDecimal[][] pdPool;

     static {
          textPool = new Hashtable();
          // Both pools are indexed directly by field length and decimals, so only lengths 0–30 and
          // decimals 0–16 can be looked up. Any larger value throws
          // ArrayIndexOutOfBoundsException.
          zdPool = new AS400ZonedDecimal[31][17];
          pdPool = new AS400PackedDecimal[31][17];
     }

     /**
      * Set to null after a successful run and filled with the program's messages after a failed
      * run. An exception during the call leaves it as it was.
      */
     AS400Message[] messageList = null;
     AS400Enhanced  as400 = null;
     String programLibrary = null;
     String programName  = null;
     /**
      * Stays null until the first execute. It becomes "" after a successful run and holds a
      * failure or exception text otherwise.
      */
     String callError = null;
     private ProgramParameter[] parameterList = null;

      /**
     * Constructor.
     * @param targetSystem AS400Enhanced the target system
     * @param pgmLibrary String the program library
     * @param pgmName String the RPG Program
     **/
     public BaseApi(AS400Enhanced targetSystem, String pgmLibrary, String pgmName)   {
          initialize(targetSystem,pgmLibrary,pgmName);
     }
     public BaseApi()   {
          super();
     }
     protected void initialize(AS400Enhanced targetSystem, String pgmLibrary, String pgmName)   {
          this.as400 = targetSystem;
          this.programLibrary = pgmLibrary;
          this.programName  = pgmName;
     }

    private void setCallError(String error) {
        this.callError = error;
    }
    
    /**
     * Only usable after execute, because parameterList is assigned there; before that this throws
     * NullPointerException. index is the position in the array that createInputParameterList
     * returned.
     */
    protected byte[] getProgramParameterOutputData(int index) {
        return parameterList[index].getOutputData();
    }    

     /**
     * Return Error when the call fails.
     * @return String error text or empty string when no error have been occured.
     * */
     public String getCallError()  {
          return this.callError;
     }

     /**
     * Return the AS400/iSeries system.
     * @return AS400Enhanced AS400/iSeries system.
     * */
     public  AS400Enhanced getAS400()   {
          return this.as400;
     }
     
     public  String getProgramName() {
         return this.programName;
     }
     public  String getProgramLibrary() {
         return this.programLibrary;
     }

     /**
     * AS400/iSeries messages that have been generated while executing execute() method.
     * @return AS400Message Array of AS400Messages
     * */
     public AS400Message[] getAS400Messages()  {
          return this.messageList;
     }
     /**
     * AS400/iSeries messages that have been generated while executing execute() method.
     * @return String Concatenation of all text from AS400Messages
     * */
     public String getAS400MessagesAsString()   {
          // Each message becomes one entry in the string; for example, two messages give
          // "Error(0)=first;Error(1)=second;".
          if (this.messageList==null)   return "";
          StringBuffer sb = new StringBuffer();
          AS400Message[] msg = getAS400Messages();
          for   (int i=0; i < msg.length; i++)   {
               sb.append("Error("+i+")="+msg[i].getText() + ";");
          }
          return sb.toString();
     }

     /**
     * execute() : this method must be called explicitly.
     */
     public boolean execute()   {
          // The list is rebuilt on every execute and kept in the field so
          // getProgramParameterOutputData can read output bytes after the call.
          parameterList = createInputParameterList();
          return handleProgramCall(parameterList);
     }

     private boolean handleProgramCall(ProgramParameter[] parmList)   {
          boolean callOK = false;
          try   {
               // This limit is checked before any connection is made. The exception is caught
               // below, so execute returns false and getCallError carries this text.
               if   (parmList.length > 35) throw new Exception(" RPG program has more than 35 parameters. This is not supported by the AS400 Toolkit !! ");
               ProgramCall pgm = new ProgramCall(this.as400,
                    QSYSObjectPathName.toPath(this.programLibrary,this.programName,"PGM"),parmList);
               callOK = pgm.run();
               if   (!callOK)   {
                    // The messages are stored before the error text is printed, because
                    // getAS400MessagesAsString reads messageList.
                    messageList = pgm.getMessageList();
                    System.out.println("Errors during call :" + getAS400MessagesAsString());
                    setCallError("BaseAPI call Failure - use getAS400Messages()  or getAS400MessagesAsString() to obtain indept information");
               }   else   {
                    messageList = null;
                    setCallError("");
                    // Output is handled only after a successful run, with the same array that
                    // ProgramCall filled.
                    handleOutputFromCall(parmList);
               }
          }   catch(Exception e)   {
               // callOK is still false here when the program did not run, so execute reports
               // failure. The system, user, library and program are printed to help trace the
               // failing call.
               setCallError("BaseAPI Exception="+e.getMessage());
               System.out.println("Error calling API : AS400      = " + getAS400().getSystemName());
               System.out.println("                    UserId     = " + getAS400().getUserId() );
               System.out.println("                    Library    = " + getProgramLibrary() );
               System.out.println("                    Program    = " + getProgramName());
               System.out.println("                    Exception  = " + e.getMessage());
               System.out.println("In case of an Connection refused: connect exception, you");
               System.out.println("have to check whether on the AS400 all host servers are ");
               System.out.println("started. ( STRHOSTSVR SERVER(*ALL)).");
               e.printStackTrace();
          }
          return callOK;
     }


     /**
     * String helper methods.
     * */
     private AS400Text getAS400TextFromPool(int fieldLength)   {
          // Converters are keyed only by field length, so every text field of the same length
          // reuses one AS400Text.
          Integer fLen = new Integer(fieldLength);
          if (textPool.containsKey(fLen)==false)   {
               textPool.put(fLen, new AS400Text(fieldLength,as400));
          }
          return (AS400Text) textPool.get(fLen);
     }

     protected int stringToByte(String inputString, int fieldLength, int alignment, byte[] buffer, int offset) {
         return stringToByte (inputString,fieldLength,alignment,' ',buffer,offset);
         
     }
     protected int stringToByte(String inputString, int fieldLength, int alignment, char filler, byte[] buffer, int offset) {
         // align pads but never shortens its input, and the next call cuts the result to
         // fieldLength. For example, "ABCDEFG" with length 5 becomes "ABCDE".
         String workString = align(inputString,fieldLength,alignment,filler);
         return stringToByte (workString,fieldLength,buffer,offset);
     }

     protected int stringToByte(String inputString, int fieldLength, byte[] buffer, int offset)   {
          AS400Text txt = getAS400TextFromPool(fieldLength);
          // smallestValueOf keeps substring within the string's bounds when the input is shorter
          // than the field. The returned value is the count reported by toBytes for the bytes
          // written at offset.
          int end = smallestValueOf(fieldLength,inputString.length());
          return txt.toBytes(inputString.substring(0,end),buffer,offset);
     }


     protected byte[] stringToByte(String inputString, int fieldLength, int alignment)   {
     	return stringToByte( inputString, fieldLength, alignment,' ');
   	 
     }
     protected byte[] stringToByte(String inputString, int fieldLength, int alignment, char filler)   {
    	String workString = align(inputString,fieldLength,alignment,filler);
        return stringToByte (workString,fieldLength);
     }    

    protected byte[] stringToByte(String inputString, int fieldLength)   {
         AS400Text txt = getAS400TextFromPool(fieldLength);
         // The string is cut to at most fieldLength characters before conversion, so a longer
         // value never exceeds the field.
         return txt.toBytes(inputString.substring(0,smallestValueOf(fieldLength,inputString.length())));
    }

    /**
     * Pads the input with filler up to fieldLength, on the left for ALIGN_RIGHT and on the right
     * for any other value. For example, ("AB", 5, ALIGN_RIGHT, '0') gives "000AB". Input that is
     * already fieldLength characters or longer is returned unchanged.
     */
    private  String align (String inputString, int fieldLength, int alignment, char filler) {
  
	   	StringBuffer sb = new StringBuffer(fieldLength);

	 	if (alignment == ALIGN_RIGHT) {
		   	for (int i=0; i<fieldLength-inputString.length(); i++) sb.append(filler);
	     	sb.append(inputString);
	    } else {
	    	sb.append(inputString);
	        for (int i=0; i<fieldLength-inputString.length(); i++) sb.append(filler);
	    }
	  	return sb.toString();
  
    }    

      protected String byteToString(byte[] returnedValue, int offset, int fieldLength)   {
           // Decodes fieldLength bytes starting at offset, using the pooled converter for that
           // length.
           AS400Text txt = getAS400TextFromPool(fieldLength);
           return (String) txt.toObject(returnedValue,offset);
      }

     /**
     * AS400PackedDecimal pool
     * */
     private AS400PackedDecimal getAS400PackedDecimalFromPool(int fieldLength, int decimals)   {
          // Converters are created lazily on first use and reused for every later field with the
          // same length and decimals.
          if (pdPool[fieldLength][decimals]==null)   {
               pdPool[fieldLength][decimals] = new AS400PackedDecimal(fieldLength,decimals);
          }
          return pdPool[fieldLength][decimals];
     }
     /**
     * AS400ZonedDecimal pool
     * */
     private AS400ZonedDecimal getAS400ZonedDecimalFromPool(int fieldLength, int decimals)   {
          if (zdPool[fieldLength][decimals]==null)   {
               zdPool[fieldLength][decimals] = new AS400ZonedDecimal(fieldLength,decimals);
          }
          return zdPool[fieldLength][decimals];
     }

     protected byte[] bigDecimalToByte(BigDecimal value, int fieldLength, int decimals, int fieldType)   {
          // Any fieldType other than ZONED, TEXT included, is encoded as packed decimal.
          if (fieldType==ZONED)   {
               AS400ZonedDecimal zd = getAS400ZonedDecimalFromPool(fieldLength,decimals);
               return zd.toBytes(value);
          }   else   {
               AS400PackedDecimal pd = getAS400PackedDecimalFromPool(fieldLength,decimals);
               return pd.toBytes(value);
          }
     }

     protected int bigDecimalToByte(BigDecimal value,
                                int fieldLength, byte[] buffer, int decimals, int fieldType)   {
          // Writes at the start of buffer, with offset 0.
          return bigDecimalToByte (value,fieldLength,buffer, 0,decimals, fieldType);
     }



     protected int bigDecimalToByte(BigDecimal value,
                                int fieldLength, byte[] buffer, int offset, int decimals, int fieldType)   {
          if (fieldType==ZONED)   {
               AS400ZonedDecimal zd = getAS400ZonedDecimalFromPool(fieldLength,decimals);
               return zd.toBytes(value,buffer,offset);
          }   else   {
               AS400PackedDecimal pd = getAS400PackedDecimalFromPool(fieldLength,decimals);
               return pd.toBytes(value,buffer,offset);
          }
     }


    protected int bigDecimalToByte(String sValue,
    int fieldLength, byte[] buffer, int offset, int decimals, int fieldType)   {
     // The string is parsed with the BigDecimal constructor, so non-numeric text throws
     // NumberFormatException before anything is written.
     BigDecimal value = new BigDecimal(sValue);
    if (fieldType==ZONED)   {
        AS400ZonedDecimal zd = getAS400ZonedDecimalFromPool(fieldLength,decimals);
        return zd.toBytes(value,buffer,offset);
    }   else   {
        AS400PackedDecimal pd = getAS400PackedDecimalFromPool(fieldLength,decimals);
        return pd.toBytes(value,buffer,offset);
    }
}


     /**
     * BigDecimal helper methods
     * */

     protected BigDecimal byteToBigDecimal(byte[] buffer, int offset, int fieldLength, int decimals, int fieldType)   {
          // Decoding branches the opposite way from encoding: any fieldType other than PACKED is
          // read as zoned decimal.
          if   (fieldType==PACKED)   {
               AS400PackedDecimal pd = getAS400PackedDecimalFromPool(fieldLength,decimals);
               return (BigDecimal) pd.toObject(buffer,offset);
          }   else   {
               AS400ZonedDecimal zd = getAS400ZonedDecimalFromPool(fieldLength,decimals);
               return (BigDecimal) zd.toObject(buffer,offset);
          }
     }

     protected BigDecimal byteToBigDecimal(byte[] buffer, int fieldLength, int decimals, int fieldType)   {
          return byteToBigDecimal( buffer, 0, fieldLength, decimals, fieldType);
     }

     private int smallestValueOf(int x, int y)   {
          return (x < y ? x : y);
     }


     /**
     * XML methods
     */


     public static Element getElement(Element e, String name)   {
          // Returns the named child, adding an empty one first when it is missing, so callers
          // always get a non-null element to write into.
          Element result = e.getElement (name);
          if   (result == null)   {
               e.addElement(name);
               result = e.getElement (name);
          }
          return result;
     }

     protected String getElementValueAsString(Element inputElement, String name)   {
          // A missing child yields "" instead of null.
          String result = inputElement.getTextString(name);
          if   (result == null   ) {
               result = "";
          }
          return result;
     }

     public BigDecimal getElementValueAsBigDecimal(Element inputElement, String name)   {
          String result = inputElement.getTextString(name);
          // A missing child counts as zero. Text that is present but not numeric makes the
          // BigDecimal constructor throw NumberFormatException.
          if   (result == null   ) {
               result = "0";
          }
          return new BigDecimal(result);
     }

     public static void setElementValue(Element outputElement, String name, String value)   {
          getElement(outputElement,name).setText(value);
     }


     /**
     * Default implementation: replaces the "OutputArguments" part of the request
     * with an Error element stating that the adapter does not implement this method.
     */
     public String processXMLRequest(String xmlString) throws Exception   {
          Document d = new Document(xmlString);
        // The existing OutputArguments element is removed first so that getElement creates an
        // empty one, which drops whatever the request carried there.
        d.getRoot().removeElement("OutputArguments");
          Element output = getElement(d.getRoot(),"OutputArguments");
          setElementValue(output,"Error",
               "API Adapter class does not implement the processXMLRequest method");
          return d.toString();
     }

    /**
     * Executes the program with a pooled user space and returns the trimmed contents of that user space,
     * or an error text when the call fails.
     */
    public String getXMLResult() {
        // The borrowed user space must go back to the system in every path. The failure branch and
        // the finally block both return it.
        UserSpaceEnhanced us = getAS400().getUserSpace();
        // The space name is passed before execute so that a subclass's override can include it in
        // the parameters that execute builds.
        setUserSpaceName(us.getNameForAS400UserSpaceApi());
        // A failed call leaves no valid result in the user space, so the call's error is returned instead.
        if (!execute()) {
            getAS400().returnUserSpace(us);
            return "Error while calling program " + getProgramLibrary() + "/" + getProgramName() + ". Message=" + getCallError();
        }
        String result = "";
        int length = -1;
        try {
            // If length is still -1 in the error text, getLength itself failed before any read.
            length = us.getLength();
            // Reads the whole space from position 0 and removes leading and trailing whitespace
            // from the text.
            result = us.read(0, length).trim();
        } catch (Exception e) {
            result = "Error while getting result from userspace: " + us.getPath() + " with length=" + length +
                ". Message=" + e.getMessage();
        } finally {
            getAS400().returnUserSpace(us);
        }
        return result;
    }

    public void setUserSpaceName(String spaceName) {
        // This default keeps nothing and only prints a warning, so getXMLResult depends on a
        // subclass override to pass the name on.
        System.out.println("BaseAPI::setUserSpaceName WARNING!! default implementation for setUserSpaceName method is used. You must reimplement this method in the subclass");
    }
    
     /**
     * Mandatory methods to be implemented by extending classes
     *
     */
     abstract public ProgramParameter[] createInputParameterList();
     /**
      * Receives the same array that was passed to ProgramCall, and only after a successful run, so
      * output data can be read from its parameters.
      */
     abstract public void handleOutputFromCall(ProgramParameter[] parmList);


}
