// Stand-in for SuperSLiM's linear section layout (com.tonicartos.superslim), which is not served.
// Written from the app's callers (FriendListAdapter): only the id a section names its layout by.
package com.tonicartos.superslim;

public class LinearSLM {

    public static final String ID = "linear";
}
