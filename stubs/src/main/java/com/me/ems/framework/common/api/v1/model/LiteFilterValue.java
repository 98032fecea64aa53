// Stand-in for the host framework's list-filter value: the key that is filtered on and the name
// shown for it.
package com.me.ems.framework.common.api.v1.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LiteFilterValue<K, V> {
    private K key;
    private V displayName;

    public LiteFilterValue() { }

    public void setDisplayName(V displayName) { this.displayName = displayName; }
    public void setKey(K key) { this.key = key; }
}
