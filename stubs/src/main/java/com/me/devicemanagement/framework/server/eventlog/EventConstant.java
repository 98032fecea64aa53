// Stand-in for the host framework's event codes: the base class of a module's event-code class.
package com.me.devicemanagement.framework.server.eventlog;

public class EventConstant {
    public EventConstant() { }
}
