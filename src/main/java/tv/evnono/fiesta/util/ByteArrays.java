/*
 * Static helpers over byte arrays: linear searches, joining, padding, conversion from number
 * collections, and a fixed-size List<Byte> view that reads and writes straight through to a shared
 * array range. The private range searches serve both the public searches and the view, which
 * passes its own offset and end.
 */
package tv.evnono.fiesta.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

/**
 * Static utility methods pertaining to {@code byte} primitives and arrays.
 */
public final class ByteArrays {


  private ByteArrays() {
  }

  /**
   * Returns the {@code int} value of the given {@code byte}.
   */
  public static int toInt(byte v){
    // Widening keeps the sign: (byte) 0xFF gives -1, not 255.
    return (int) v;
  }

    public static boolean contains(byte[] array, byte target) {
        for (byte value : array) {
            if (value == target) {
                return true;
            }
        }
        return false;
    }

    public static int indexOf(byte[] array, byte target) {
        return indexOfInRange(array, target, 0, array.length);
    }

    private static int indexOfInRange(byte[] array, byte target, int start, int end) {
        for (int i = start; i < end; i++) {
            if (array[i] == target) {
                return i;
            }
        }
        return -1;
    }

  /**
   * An empty pattern matches at 0. A pattern longer than the outer array makes the loop bound zero
   * or less, so the result is -1.
   */
  public static int indexOfSubarray(@NonNull byte[] outerArray, @NonNull byte[] smallerArray) {
    if (smallerArray.length == 0) {
      return 0;
    }
    outer:
    for (int i = 0; i < outerArray.length - smallerArray.length + 1; i++) {
      for (int j = 0; j < smallerArray.length; j++) {
        if (outerArray[i + j] != smallerArray[j]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }

  public static int lastIndexOf(byte[] array, byte target) {
        return lastIndexOfInRange(array, target, 0, array.length);
    }

    private static int lastIndexOfInRange(byte[] array, byte target, int start, int end) {
        for (int i = end - 1; i >= start; i--) {
            if (array[i] == target) {
                return i;
            }
        }
        return -1;
    }

  public static byte[] concat(byte[]... arrays) {
    int length = 0;
    for (byte[] array : arrays) {
      length += array.length;
    }
    byte[] result = new byte[length];
    int pos = 0;
    for (byte[] array : arrays) {
      System.arraycopy(array, 0, result, pos, array.length);
      pos += array.length;
    }
    return result;
  }

  public static byte[] padTo(@NonNull byte[] original, int atLeastLength, int increments) {
    // Only a short array is copied, zero-filled to atLeastLength plus increments: length 3 with
    // (8, 4) gives 12 bytes. Length 10 returns the same array, not a copy.
    return (original.length < atLeastLength)
            ? copyOfLength(original, atLeastLength + increments)
            : original;
  }

  private static byte[] copyOfLength(byte[] original, int length) {
    byte[] result = new byte[length];
    System.arraycopy(original, 0, result, 0, Math.min(original.length, length));
    return result;
  }

  public static byte[] toByteArray(@NonNull Collection<? extends Number> collection) {
    if (collection instanceof ByteArrayView) {
      // A view is copied straight from its range, without unboxing each element.
      return ((ByteArrayView) collection).copyToArray();
    }

    Object[] boxedArray = collection.toArray();
    int length = boxedArray.length;
    byte[] array = new byte[length];
    for (int i = 0; i < length; i++) {
      // Each element is narrowed by byteValue, so 300 becomes 44.
      array[i] = ((Number) Checks.checkNotNull(boxedArray[i])).byteValue();
    }
    return array;
  }

  public static List<Byte> asList(byte... backingArray) {
    if (backingArray.length == 0) {
      // Empty input gets the shared empty list. subList does the same, so a ByteArrayView is never
      // empty, and isEmpty and toString rely on that.
      return Collections.emptyList();
    }
    return new ByteArrayView(backingArray);
  }

  /**
   * List view backed by a range of a {@code byte} array.
   */
  private static class ByteArrayView extends AbstractList implements Serializable, RandomAccess {

    private static final long serialVersionUID = 0;

    /**
     * The view covers data from offset inclusive to end exclusive. The array is held, not copied,
     * so changes on either side show on the other.
     */
    final byte[] data;
    final int offset;
    final int end;

    @Override
    public Object get(int index) {
      return getByte(index);
    }

    @Override
    public Object set(int index, Object element) {
      return setByte(index, (Byte) element);
    }

    ByteArrayView(byte[] data) {
      this(data, 0, data.length);
    }

    public int size() {
      return end - offset;
    }

    public boolean isEmpty() {
      return false;
    }

    public Byte getByte(int index) {
      Checks.checkElementIndex(index, size());
      return data[offset + index];
    }

    public boolean contains(Object o) {
      return (o instanceof Byte) && indexOfInRange(data, (Byte) o, offset, end) != -1;
    }

    public int indexOf(Object o) {
      if (o instanceof Byte) {
        int i = indexOfInRange(data, (Byte) o, offset, end);
        if (i >= 0) {
          // indexOfInRange returns a position in the whole array; subtracting offset makes it
          // relative to the view.
          return i - offset;
        }
      }
      return -1;
    }

    public int lastIndexOf(Object o) {
      if (o instanceof Byte) {
        int i = lastIndexOfInRange(data, (Byte) o, offset, end);
        if (i >= 0) {
          return i - offset;
        }
      }
      return -1;
    }

    public Byte setByte(int index, Byte element) {
      Checks.checkElementIndex(index, size());
      byte oldValue = data[offset + index];
      // The write goes into the backing array at offset plus index.
      data[offset + index] = Checks.checkNotNull(element).byteValue();
      return oldValue;
    }

    @NonNull
    public List<Byte> subList(int fromIndex, int toIndex) {
      int size = size();
      Checks.checkPositionIndexes(fromIndex, toIndex, size);
      if (fromIndex == toIndex) {
        return Collections.emptyList();
      }
      // The sublist shares data, with bounds shifted by this view's offset: with view offset 2,
      // subList(1, 3) covers array indices 3 and 4.
      return new ByteArrayView(data, offset + fromIndex, offset + toIndex);
    }

    @Override
    public boolean equals(@Nullable Object object) {
      if (object == this) {
        return true;
      }
      // Two views compare their ranges byte by byte. Any other object falls back to AbstractList's
      // element comparison.
      if (object instanceof ByteArrayView) {
        ByteArrayView that = (ByteArrayView) object;
        int size = size();
        if (that.size() != size) {
          return false;
        }
        for (int i = 0; i < size; i++) {
          if (data[offset + i] != that.data[that.offset + i]) {
            return false;
          }
        }
        return true;
      }
      return super.equals(object);
    }

    @Override
    public int hashCode() {
      int result = 1;
      for (int i = offset; i < end; i++) {
        // This is the same 31-based fold as List.hashCode, since a Byte hashes to its value, so an
        // equal list of another kind hashes alike: [1, 2] gives 31*32+2 = 994.
        result = 31 * result + ByteArrays.toInt(data[i]);
      }
      return result;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder(size() * 5);
      // Reads data[offset] without a size check, relying on the view never being empty.
      builder.append('[').append(data[offset]);
      for (int i = offset + 1; i < end; i++) {
        builder.append(", ").append(data[i]);
      }
      return builder.append(']').toString();
    }

    byte[] copyToArray() {
      int size = size();
      byte[] result = new byte[size];
      System.arraycopy(data, offset, result, 0, size);
      return result;
    }

    ByteArrayView(byte[] array, int start, int end) {
      this.data = array;
      this.offset = start;
      this.end = end;
    }
  }

}
