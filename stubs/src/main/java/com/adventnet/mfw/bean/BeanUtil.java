// Stand-in for the host framework's bean registry: the persistence beans the module looks up
// ("OSDPersistence" and the read-only "OSDCachedPersistence"), both on the same H2 data base.
package com.adventnet.mfw.bean;

import com.adventnet.persistence.Persistence;

public class BeanUtil {
    private static final Persistence PERSISTENCE = new Persistence();

    public static Object lookup(String beanName) {
        if ("OSDPersistence".equals(beanName) || "OSDCachedPersistence".equals(beanName)) {
            return PERSISTENCE;
        }
        throw new IllegalArgumentException("No bean named " + beanName);
    }
}
