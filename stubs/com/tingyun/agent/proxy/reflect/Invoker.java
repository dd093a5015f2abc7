// Stands in for the host agent: calls a public method that the caller's types do not declare.
package com.tingyun.agent.proxy.reflect;

import java.lang.reflect.Method;

public class Invoker {
    public static Object invokeMethodByName(Object target, String name, Object[] args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
