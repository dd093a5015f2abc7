// Stands in for the host agent: the traced method handed out when no action is under way.
package com.tingyun.agent.proxy.zormbie;

import com.tingyun.agent.proxy.TracedMethod;

public class ZombieTracedMethod extends TracedMethod {
    public ZombieTracedMethod() {
        super(null, null, null);
    }
}
