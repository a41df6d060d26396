/*
 * Wraps one GuestInfo behind a getter, but the field is package-private, so code in this package
 * can reassign it.
 */
package tv.evnono.fiesta.event.room;

import tv.evnono.fiesta.data.model.live.helper.GuestInfo;

public class GuestInfoHolder {

  GuestInfo guestInfo;

  public GuestInfoHolder(GuestInfo guestInfo) {
    this.guestInfo = guestInfo;
  }

  public GuestInfo getGuestInfo() {
    return guestInfo;
  }
}
