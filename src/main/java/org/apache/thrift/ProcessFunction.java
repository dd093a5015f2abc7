/*
 * Server-side hook on Thrift's process. Before the original runs, it turns the current action into
 * a web action, asks the agent to instrument the handler method on the service implementation, and
 * derives name parts from the processor class. After the original returns, those parts become a
 * low-priority framework action name.
 */
package org.apache.thrift;

import com.zenbevex.agent.plugin.thrift08.ThriftUtil;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.ActionNamePriority;
import com.tingyun.api.agent.Tingyun;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;

import java.lang.reflect.Method;

import org.apache.thrift.protocol.TProtocol;

@Inspect
public abstract class ProcessFunction<I, T extends TBase> {


    @Trace(dispatcher = true, actionType = "web")
    public final void process(int seqid, TProtocol iprot, TProtocol oprot,  I iface)
            throws TException {



        // Stays empty if the preparation fails, so the naming step after callOriginal is skipped.
        String[] name = new String[0];
        try {
            AgentProxy.getAgent().getAction().convertToWebAction();
            Method handlerMethod = ThriftUtil.findMethod(iface, getMethodName());
            if(handlerMethod != null){
                AgentProxy.instrumentation.instrument(handlerMethod,"Thrift");
            }
            // For example, a class named Calc$Processor$add gives {"Calc", "add"}.
            name = ThriftUtil.splitProcessorName(getClass().getName());
        } catch (Throwable e) {
            AgentProxy.getAgent().getLogger()
                    .debug(e, "Agent process thrift process() throws exception:{} ", e.getMessage());
        }

        Inspecter.callOriginal();

        try {
            if (name.length > 0) {
                Tingyun.getAgent().getAction().setActionName(ActionNamePriority.FRAMEWORK_LOW, true, "Thrift", name);
            }

        } catch (Exception e) {
            AgentProxy.getAgent().getLogger()
                    .debug(e, "Agent process thrift process()  setActionName throws exception:{} ", e.getMessage());
        } 

    }

    public abstract String getMethodName();


}
