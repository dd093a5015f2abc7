/*
 * Client-side hook for Thrift calls. sendBase reports each outgoing call as an external RPC with
 * the method name and the remote host and port, then lets the original send run. receiveBase is
 * traced around the original receive.
 */
package org.apache.thrift;

import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.datastore.RPCParameters;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;

import java.lang.reflect.Field;
import java.net.Socket;

import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

@Inspect
public abstract class TServiceClient {

  public abstract TProtocol getOutputProtocol();

  /**
   * Host and port keep a placeholder name and 80 when the transport is neither a socket nor a
   * framed transport wrapping one.
   */
  @Trace(leaf = true)
  protected void sendBase(String methodName, TBase<?,?> args) throws TException {
    try {
	  TTransport transport = getOutputProtocol().getTransport();

	  String host = "unkonwnhost";
	  int port = 80;
	  if (transport instanceof TSocket) {
	     Socket socket = ((TSocket) transport).getSocket();
		 host = socket.getInetAddress().getHostName();
		 port = socket.getPort();
	  } else if (transport instanceof TFramedTransport) {
		 try {
		 // The socket is taken from the framed transport's transport_ field, read reflectively;
		 // accessibility is switched on only when needed and then restored.
		 Field field = transport.getClass().getDeclaredField("transport_");
		 if (!field.isAccessible()) {
		   field.setAccessible(true);
	       TTransport ttran = (TTransport)field.get(transport);
		   field.setAccessible(false);
		   if (ttran instanceof TSocket)
		   {
		     Socket socket = ((TSocket)ttran).getSocket();
			 host = socket.getInetAddress().getHostName();
			 port = socket.getPort();
		   }
		 } else {
		   TTransport ttran = (TTransport)field.get(transport);
		   if (ttran instanceof TSocket)
		   {
		     Socket socket = ((TSocket)ttran).getSocket();
			 host = socket.getInetAddress().getHostName();
			 port = socket.getPort();
		   }
		 }
		 } catch (NoSuchFieldException e) {
		   // These lookup failures happen before any host is set, so the call is still reported
		   // with the default host and port.
		   AgentProxy.getAgent().getLogger()
						.debug(e, "Thrift remote call get host port  throws exception:{} ", e.getMessage());
		 } catch (SecurityException e) {
		   AgentProxy.getAgent().getLogger()
						.debug(e, "Thrift remote call get host port  throws exception:{} ", e.getMessage());
		 } catch (IllegalArgumentException e){
		   AgentProxy.getAgent().getLogger()
						.debug(e, "Thrift remote call get host port  throws exception:{} ", e.getMessage());
		 } catch (IllegalAccessException e){
		    AgentProxy.getAgent().getLogger()
						.debug(e, "Thrift remote call get host port  throws exception:{} ", e.getMessage());
		 }
	  }
	  
  	  // The report carries no path and uses the method name as its operator.
  	  AgentProxy.getAgent().getTracedMethod().reportAsExternal(RPCParameters.vendor("Thrift")
					                                                .protocol("thrift")
					                                                .instance(host, port)
					                                                .path(null)
					                                                .operator(methodName)
					                                                .noOutboundHeaders()
					                                                .build());
    } catch (Throwable e) {
      // Failures anywhere above, such as a null socket, are only logged, so the original send
      // below still runs.
      AgentProxy.getAgent().getLogger()
              .debug(e, "Agent process thrift sendBase() throws exception:{} ", e.getMessage());
    }

	Inspecter.callOriginal();  
  }

  /**
   * Adds no logic of its own beyond tracing the original receive.
   */
  @Trace
  protected void receiveBase(TBase result, String methodName) throws TException {
	Inspecter.callOriginal();
  }
}
