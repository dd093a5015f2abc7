// Stands in for the host agent: a traced method on the current thread's stack.
package com.tingyun.agent.proxy;

import com.tingyun.api.agent.datastore.RPCParameters;

public class TracedMethod {
    private final TracedMethod parent;
    private final Object invocationTarget;
    private final AgentProxy.Action action;

    protected TracedMethod(TracedMethod parent, Object invocationTarget, AgentProxy.Action action) {
        this.parent = parent;
        this.invocationTarget = invocationTarget;
        this.action = action;
    }

    public TracedMethod getParentTracedMethod() {
        return parent;
    }

    /** The traced method's receiver, null for a static method; the plugin calls it by name. */
    public Object getInvocationTarget() {
        return invocationTarget;
    }

    /** The zombie has no action, and records nothing. */
    public void reportAsExternal(RPCParameters parameters) {
        if (action != null) {
            action.externalCalls.add(parameters);
        }
    }
}
