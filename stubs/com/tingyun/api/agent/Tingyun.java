// Stands in for the host agent's API: the same agent that AgentProxy hands out.
package com.tingyun.api.agent;

import com.tingyun.agent.proxy.AgentProxy;

public class Tingyun {
    public static AgentProxy.Agent getAgent() {
        return AgentProxy.getAgent();
    }
}
