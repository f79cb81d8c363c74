package nl.quarara.common.japi;

import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.ProgramParameter;

/**
 * An adapter that calls one RPG program: it builds the parameters, runs the call and reads the results.
 */
public interface ApiInterface {

     ProgramParameter[] createInputParameterList();

     boolean execute();

     /**
      * Receives the same array that createInputParameterList built, now holding the program's
      * output.
      */
     void handleOutputFromCall(ProgramParameter[] parmList);

     String getCallError();

     AS400Message[] getAS400Messages();

     String getAS400MessagesAsString();
}
