// Stand-in for the host framework's usage tracker interface: each module's tracker reports its counts.
package com.me.devicemanagement.onpremise.server.metrack;

import java.util.Properties;

public interface MEDMTracker {
    Properties getTrackerProperties();
}
