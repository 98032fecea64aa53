// Stand-in for the host framework's persistence API: the type of the read-only ("cached")
// persistence bean. The bean BeanUtil gives for it is a Persistence on the same H2 data base.
package com.adventnet.persistence;

public class ReadOnlyPersistence {

}
