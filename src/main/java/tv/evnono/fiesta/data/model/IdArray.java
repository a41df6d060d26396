/*
 * Wraps a package-visible list of string ids, with no accessors.
 */
package tv.evnono.fiesta.data.model;

import java.util.ArrayList;

public class IdArray {
    ArrayList<String> ids;


}
