/*
 * Carries the agent's request metadata across Thrift calls as an extra string field.
 * injectMetadata writes that field before a struct's field stop on the client side.
 * extractMetadata reads a field the protocol is about to skip and, on the server side, hands its
 * text to the transaction state. Both tell client from server by the traced invocation target or
 * the ThriftSide attribute, and both log failures at debug level instead of throwing.
 */
package com.zenbevex.agent.plugin.thrift08;

import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.agent.proxy.TracedMethod;
import com.tingyun.agent.proxy.reflect.Invoker;
import com.tingyun.agent.proxy.zormbie.ZombieTracedMethod;
import com.tingyun.api.agent.Tingyun;

import java.nio.ByteBuffer;

import org.apache.thrift.ProcessFunction;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

public class ThriftTracer {
    /**
     * Read once at class load but parsed on each injection; an unparsable value falls back to
     * -32767.
     */
    private static String fieldId = System.getProperty("tingyun.config.thrift.field_id",
                                                       "-32767");


    public static void injectMetadata(TProtocol protocol) {
        try {

            TracedMethod tracedMethod = AgentProxy.getAgent().getTracedMethod();
            // No field is written when the plugin is disabled or there is no usable traced method.
            if (!ThriftUtil.isThriftEnabled() || tracedMethod == null || tracedMethod instanceof ZombieTracedMethod) {
                return;
            }

            Object target = Invoker.invokeMethodByName(tracedMethod, "getInvocationTarget", new Object[0]);
            Object side = AgentProxy.getAgent().getAction().getAgentAttributes().get("ThriftSide");
            String remoteSide = null;
            if(side instanceof String) {
                remoteSide = (String) side;
            }

            int fid = -32767;
            try {
                fid = Integer.parseInt(fieldId);
            } catch (NumberFormatException e) {
                AgentProxy.getAgent().getLogger()
                        .debug(e, "Thrift: writeFieldStop() throws exception:{} ", e.getMessage());
            }
            // Either a client target or a ThriftSide of client is enough; null or empty metadata
            // writes nothing, leaving the struct unchanged.
            if(target instanceof TServiceClient || (remoteSide != null && "client".equals(remoteSide))){//only inject client side
                String metadata = AgentProxy.getAgent().getAction().getTransactionState()
                                            .getRequestMetadata();
                if (null != metadata && metadata.length() > 0) {
                    protocol.writeFieldBegin(new TField("__x__tingyun__id__", TType.STRING, (short) fid));
                    // The metadata goes out as UTF-8 bytes, e.g. a 12-character ASCII string
                    // becomes 12 bytes.
                    protocol.writeBinary(ByteBuffer.wrap(metadata.getBytes("UTF-8")));
                    protocol.writeFieldEnd();
                }
            }else if(target instanceof ProcessFunction || (remoteSide != null && "server".equals(remoteSide))){//server side
                //nothing to do
            }

        } catch (Exception e) {
            AgentProxy.getAgent().getLogger()
                    .debug(e, "Thrift: writeFieldStop() throws exception:{} ", e.getMessage());
        }
    }

    /**
     * Returns true once it has read a string field's value itself, so the caller must not skip it
     * again; false leaves skipping to the caller, as for non-string types, a null protocol or a
     * disabled plugin.
     */
    public static boolean extractMetadata(TProtocol protocol, byte type) {
        boolean consumed = false;

        try {
            if (!ThriftUtil.isThriftEnabled() || type != TType.STRING || protocol == null) {
                return false;
            }

            ByteBuffer input = protocol.readBinary();
            if (input != null) {
                // Decodes the bytes from position to limit as UTF-8, the charset they are written in.
                String text = new String(input.array(), input.position(), input.remaining(), "UTF-8");
                TTransport transport = protocol.getTransport();
                if (transport instanceof TSocket) {
                    text = new String(input.array(), "UTF-8");

                } else if (transport instanceof TFramedTransport) {
                    // When the buffer starts past index zero, only bytes from position to limit
                    // are decoded, e.g. position 4 and limit 20 give 16 bytes.
                    if (input.position() > 0) {

                        int dataoff = input.position();
                        int len = input.limit() - dataoff;
                        byte[] data = new byte[len];

                        System.arraycopy(input.array(), dataoff, data, 0, len);
                        text = new String(data, "UTF-8");
                    }


                } else {
                    Tingyun.getAgent().getLogger()
                            .debug("Process thrift TTransport not supported:{}", transport.getClass()
                                    .getSimpleName());
                }
                // The value has been read off the protocol by now, so the field counts as consumed
                // even if no side is found below.
                consumed = true;

                TracedMethod tracedMethod = AgentProxy.getAgent().getTracedMethod();
                if (tracedMethod == null) {
                    return consumed;
                }
                // The side is judged from the parent of the current traced method; without a
                // usable parent nothing more is done.
                TracedMethod parentTracedMethod = tracedMethod.getParentTracedMethod();
                if (parentTracedMethod == null || parentTracedMethod instanceof ZombieTracedMethod) {
                    return consumed;
                }

                Object target = Invoker.invokeMethodByName(parentTracedMethod, "getInvocationTarget", new Object[0]);
                Object side = AgentProxy.getAgent().getAction().getAgentAttributes().get("ThriftSide");
                String remoteSide = null;
                if(side instanceof String) {
                    remoteSide = (String) side;
                }
                if(target instanceof TServiceClient || (remoteSide != null && "client".equals(remoteSide))){//process response side
                    // walk up to ten levels of the parent chain
                    int depth = 0;
                    do {
                        parentTracedMethod = parentTracedMethod.getParentTracedMethod();
                        depth++;
                        if (parentTracedMethod == null || depth >= 10) {
                            break;
                        }
                    } while (true);
                }else if(target instanceof ProcessFunction || (remoteSide != null && "server".equals(remoteSide))){//process request side
                    // Only text containing the ID marker is handed to the transaction state, but
                    // every server-side value is logged.
                    if (text.contains("TingyunID")) {
                        AgentProxy.getAgent().getAction().getTransactionState().processRequestMetadata(text);
                    }
                    Tingyun.getAgent().getLogger().debug("Process thrift request info:{}", text);
                }

            }

        }
        catch (Throwable e)
        {
            // Failures are logged, and the result keeps the consumed value reached so far.
            AgentProxy.getAgent().getLogger()
                    .debug(e, "Agent process thrift skip throws exception:{} ", e.getMessage());
        }


        return consumed;


    }



}
