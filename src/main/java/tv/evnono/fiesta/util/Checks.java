package tv.evnono.fiesta.util;

/**
 * Argument checks for the array helpers: each throws when its condition fails.
 */
public final class Checks {

  private Checks() {
  }

  /** Returns the reference, or throws a NullPointerException when it is null. */
  public static <T> T checkNotNull(T reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }

  /** An element index must lie in [0, size). */
  public static int checkElementIndex(int index, int size) {
    if (index < 0 || index >= size) {
      throw new IndexOutOfBoundsException(String.format("index (%d) must be in [0, %d)", index, size));
    }
    return index;
  }

  /** A range [start, end) must lie within [0, size], with start not after end. */
  public static void checkPositionIndexes(int start, int end, int size) {
    if (start < 0 || end < start || end > size) {
      throw new IndexOutOfBoundsException(
              String.format("range [%d, %d) must lie within [0, %d]", start, end, size));
    }
  }
}
