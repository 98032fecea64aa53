// Stand-in for the host framework's list filter of the REST lists: the filter's name, the column
// or parameter it filters, its display name and the values it offers.
package com.me.ems.framework.common.api.v1.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.util.ArrayList;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LiteFilter {
    private final String filterName;
    private final String filterKey;
    private final String displayName;
    private final List<LiteFilterValue> values;

    public LiteFilter(String filterName, String filterKey, String displayName, List<LiteFilterValue> values) {
        this.filterName = filterName;
        this.filterKey = filterKey;
        this.displayName = displayName;
        this.values = values;
    }

    /** A filter that offers no values. */
    public LiteFilter(String filterName) {
        this(filterName, filterName, null, new ArrayList<>());
    }
}
