package com.me.osd.winaccess;

/**
 * One element of a network enumeration (a domain, workgroup or computer) as the native
 * addNEChildren calls of OSDWinAccessProvider return it. The native library creates it through
 * the no-argument constructor and sets name; a computer's name comes with the leading "\\" of its
 * UNC form, e.g. "\\PC01".
 */
public class OSDNetworkElementProvider {

    /**
     * Stays null until the native library sets it.
     */
    public String name = null;
}
