// Stand-in for the host framework's resource look-up: the Resource rows that match a criteria.
package com.me.devicemanagement.framework.server.resource;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;

public class ResourceDataProvider {
    public static DataObject getResourceDO(Criteria criteria) throws DataAccessException {
        return SyMUtil.getPersistence().get("Resource", criteria);
    }
}
