package nl.quarara.util;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.QSYSObjectPathName;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An AS400 system that also keeps a pool of user spaces, in which programs leave their XML results.
 */
public class AS400Enhanced extends AS400 {

    private static final int USER_SPACE_LENGTH = 65536;
    /**
     * Static, so space names stay unique across every AS400Enhanced in the JVM (JAPIUS1, JAPIUS2,
     * ...).
     */
    private static final AtomicInteger userSpaceNumber = new AtomicInteger();
    /**
     * Used as a stack: the space returned last is handed out first.
     */
    private final Deque<UserSpaceEnhanced> freeUserSpaces = new ArrayDeque<UserSpaceEnhanced>();

    public AS400Enhanced(String systemName, String userId, char[] password) {
        super(systemName, userId, password);
    }

    /**
     * Hands out a free user space, creating one in QTEMP when none is free.
     */
    public synchronized UserSpaceEnhanced getUserSpace() {
        if (!freeUserSpaces.isEmpty()) return freeUserSpaces.pop();
        UserSpaceEnhanced us = new UserSpaceEnhanced(this,
             QSYSObjectPathName.toPath("QTEMP", "JAPIUS" + userSpaceNumber.incrementAndGet(), "USRSPC"));
        try {
            // Replace is true, so an existing space with the same name in QTEMP is recreated
            // instead of failing.
            us.create(USER_SPACE_LENGTH, true, " ", (byte) 0, "BaseApi XML result", "*ALL");
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create user space " + us.getPath() + ": " + e.getMessage(), e);
        }
        return us;
    }

    /**
     * Takes a user space back, cleared so that the next user does not see this result; a space that
     * cannot be cleared is not handed out again.
     */
    public synchronized void returnUserSpace(UserSpaceEnhanced us) {
        try {
            // Zeroes the whole space. Without this, a short result written after a long one would
            // keep the long one's tail.
            us.write(new byte[us.getLength()], 0);
            freeUserSpaces.push(us);
        } catch (Exception e) {
            // The space is dropped but not deleted. Later spaces get new names from the counter.
            System.out.println("AS400Enhanced: user space " + us.getPath() + " left out of the pool: " + e.getMessage());
        }
    }
}
