// Stand-in for the host framework's Windows access provider: the base of a module's native access
// provider (OSDWinAccessProvider loads its own native library); the base itself holds nothing.
package com.me.devicemanagement.onpremise.winaccess;

public class WinAccessProvider {
    public WinAccessProvider() {
    }
}
