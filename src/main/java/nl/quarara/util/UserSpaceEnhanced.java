package nl.quarara.util;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.UserSpace;

/**
 * A user space that names itself as the IBM i APIs take it. It is reached by program calls in the
 * server job of its system, so that a space in QTEMP is the one the called programs see.
 */
public class UserSpaceEnhanced extends UserSpace {

    public UserSpaceEnhanced(AS400 system, String path) {
        super(system, path);
        setMustUseProgramCall(true);
        // Sockets are used even when running on the IBM i, so the space is reached through the
        // same host-server job as the program calls.
        setMustUseSockets(true);
    }

    /**
     * @return String the qualified name: the space's name, then its library, each padded with blanks to 10.
     */
    public String getNameForAS400UserSpaceApi() {
        QSYSObjectPathName path = new QSYSObjectPathName(getPath());
        // For example, QTEMP/JAPIUS1 gives "JAPIUS1   QTEMP     ", which is 20 characters.
        return String.format("%-10s%-10s", path.getObjectName(), path.getLibraryName());
    }
}
