// Stand-in for the host framework's uploaded-file records: the DCFiles row of a file of a customer.
package com.me.ems.framework.common.api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;

public class FileAccess {
    public FileAccess() { }

    public DataObject getFileDetailsDO(Long fileID, Long customerID) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("DCFiles", "FILE_ID"), fileID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("DCFiles", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        return SyMUtil.getPersistence().get("DCFiles", criteria);
    }
}
