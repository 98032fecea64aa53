// Stand-in for the host's remote-resource service, which sends a command to the agent on one of
// its managed computers: a command is taken (true) for a resource that has a Resource row, and
// logged; for any other resource it is refused (false).
package com.adventnet.sym.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.resource.ResourceDataProvider;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RemoteResourceUtil {
    private static Logger logger = Logger.getLogger(RemoteResourceUtil.class.getName());

    public Boolean executeOSDImageReplication(Long dsResourceID) throws Exception {
        return takeCommand("executeOSDImageReplication", dsResourceID);
    }

    public Boolean executeOSDImageCreatorInstall(Long dcResourceID) throws Exception {
        return takeCommand("executeOSDImageCreatorInstall", dcResourceID);
    }

    public Boolean executeOSDDriverCollectorInstall(Long dcResourceID) throws Exception {
        return takeCommand("executeOSDDriverCollectorInstall", dcResourceID);
    }

    private Boolean takeCommand(String command, Long resourceID) throws Exception {
        if (ResourceDataProvider.getResourceDO(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL)).isEmpty()) {
            return false;
        }
        logger.log(Level.INFO, command + " taken for resource " + resourceID);
        return true;
    }
}
