/*
 * Helpers shared by the Thrift hooks: a reflective method lookup by name, a URL builder, the split
 * of processor class names into action-name parts, and the check of the plugin's enable flag.
 */
package com.zenbevex.agent.plugin.thrift08;

import com.tingyun.agent.proxy.AgentProxy;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThriftUtil {

    private static final Pattern PROCESSOR_PATTERN = Pattern.compile("(.*)\\$Processor\\$(.*)");

    /**
     * Walks from the runtime class up to, but not including, Object and returns the first declared
     * method with that name, of any visibility; overloads are not told apart, and null means none
     * was found.
     */
    public static Method findMethod(final Object target, final String name) {
        Class<?> clazz = target.getClass();
        while (clazz != Object.class) {
            for (Method m : clazz.getDeclaredMethods()) {
                if (m.getName().equals(name)) {
                    return m;
                }
            }
            clazz = clazz.getSuperclass();
        }
        return null;
    }


    public static String buildUrl(String protocol, String server, int port, String path) {
        StringBuilder sb = new StringBuilder();
        if (protocol != null) {
            sb.append(protocol).append("://");
        }
        if (server != null) {
            sb.append(server);
            if (port >= 0 && port != 80) {
                sb.append(":").append(port);
            }
            if (path == null || !path.startsWith("/")) {
                sb.append("/");
            }
        }
        if (path != null) {
            sb.append(path);
        }


        return sb.toString();
    }

    /**
     * Splits a processor class name of the form {@code Outer$Processor$method} into its two parts;
     * a name that does not match is returned alone.
     *
     * @param processorName the processor class name
     * @return the parts of the name
     */
    public static String[] splitProcessorName(String processorName) {
        Matcher m = PROCESSOR_PATTERN.matcher(processorName);
        String[] name = new String[0];
        if (m.matches()) {
            name = new String[]{m.group(1), m.group(2)};
        } else {
            name = new String[]{processorName};
        }
        return name;
    }

    public static boolean isThriftEnabled()
    {
        try
        {

            // Any failure reading or casting the config value, such as a non-Boolean entry, yields
            // false.
            return ((Boolean)AgentProxy.getAgent().getConfig().getValue("thrift.enabled",false)).booleanValue();
        }
        catch (Exception e)
        {
            return false;
        }
    }


}
