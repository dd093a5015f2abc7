// Stands in for the host agent: keeps per thread the current action and the stack of traced
// methods that the woven @Trace methods enter and leave; ended actions join finishedActions.
package com.tingyun.agent.proxy;

import com.tingyun.agent.proxy.zormbie.ZombieTracedMethod;
import com.tingyun.api.agent.ActionNamePriority;
import com.tingyun.api.agent.datastore.RPCParameters;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class AgentProxy {
    public static final Instrumenter instrumentation = new Instrumenter();
    public static final List<Action> finishedActions = new CopyOnWriteArrayList<>();
    private static final Agent AGENT = new Agent();
    private static final TracedMethod ZOMBIE = new ZombieTracedMethod();
    private static final ThreadLocal<Deque<TracedMethod>> TRACED_METHODS = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<Action> ACTION = new ThreadLocal<>();

    public static Agent getAgent() {
        return AGENT;
    }

    /** Entering a woven @Trace method; a dispatcher starts an action when none is under way. */
    public static void enter(boolean dispatcher, Object invocationTarget) {
        if (dispatcher && ACTION.get() == null) {
            ACTION.set(new Action());
        }
        Deque<TracedMethod> stack = TRACED_METHODS.get();
        stack.push(ACTION.get() == null ? ZOMBIE : new TracedMethod(stack.peek(), invocationTarget, ACTION.get()));
    }

    /** Leaving a woven @Trace method; the action ends when the stack is empty. */
    public static void leave() {
        Deque<TracedMethod> stack = TRACED_METHODS.get();
        stack.pop();
        if (stack.isEmpty() && ACTION.get() != null) {
            finishedActions.add(ACTION.get());
            ACTION.remove();
        }
    }

    public static class Agent {
        private final Logger logger = new Logger();
        private final Config config = new Config();

        public TracedMethod getTracedMethod() {
            TracedMethod top = TRACED_METHODS.get().peek();
            return top == null ? ZOMBIE : top;
        }

        public Action getAction() {
            return ACTION.get();
        }

        public Logger getLogger() {
            return logger;
        }

        public Config getConfig() {
            return config;
        }
    }

    public static class Action {
        private final Map<String, Object> attributes = new ConcurrentHashMap<>();
        private final TransactionState transactionState = new TransactionState();
        public final List<RPCParameters> externalCalls = new CopyOnWriteArrayList<>();
        public String name;
        public boolean web;

        public void setActionName(ActionNamePriority priority, boolean override, String category, String... parts) {
            name = category + "/" + String.join("/", parts);
        }

        public void convertToWebAction() {
            web = true;
        }

        public Map<String, Object> getAgentAttributes() {
            return attributes;
        }

        public TransactionState getTransactionState() {
            return transactionState;
        }
    }

    public static class TransactionState {
        /** The outgoing request metadata, set by whoever starts the action. */
        public String requestMetadata;
        public String incomingMetadata;

        public String getRequestMetadata() {
            return requestMetadata;
        }

        public void processRequestMetadata(String metadata) {
            incomingMetadata = metadata;
        }
    }

    public static class Logger {
        public void debug(String format, Object... args) {
            System.err.println("[agent] " + String.format(format.replace("{}", "%s"), args));
        }

        public void debug(Throwable e, String format, Object... args) {
            debug(format, args);
            System.err.println("[agent]     " + e);
        }
    }

    public static class Config {
        public Object getValue(String key, Object defaultValue) {
            String value = System.getProperty("tingyun.config." + key);
            return value != null && defaultValue instanceof Boolean ? Boolean.valueOf(value) : defaultValue;
        }
    }

    public static class Instrumenter {
        public final Set<Method> instrumented = new CopyOnWriteArraySet<>();

        public void instrument(Method method, String metricPrefix) {
            instrumented.add(method);
        }
    }
}
