// Stand-in for the host framework's list-filter source: a module gives the values of the list
// filters that it knows.
package com.me.ems.framework.common.api.v1.service;

import com.me.ems.framework.common.api.v1.model.LiteFilter;
import com.me.ems.framework.uac.api.v1.model.User;
import javax.ws.rs.core.MultivaluedMap;

public interface LiteFilterFetchValue {
    LiteFilter fetchValuesForFilter(String filterName, User user, MultivaluedMap params);
}
