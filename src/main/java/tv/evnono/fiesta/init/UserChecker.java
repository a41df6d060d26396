/*
 * Reports whether the signed-in account owns the current live room; any exception in the lookup
 * chain, such as when no room is loaded, yields false.
 */
package tv.evnono.fiesta.init;

import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.LiveRoomState;

public class UserChecker {

    public static boolean isCurrentUserOwner() {
        boolean isOwner = false;
        try {
            isOwner = LiveRoomState.getInstance().getRoom().getUser().getUserId().equals(AccountManager.getInstance().getUserId());
        } catch (Exception e) {
            // ignore
        }
        return isOwner;
    }

}
