/*
 * Runs the echo service on a loopback TSimpleServer in a background thread and calls it through a
 * TSocket client, plain or framed, collecting the upper-cased replies. The constructor binds an
 * ephemeral port, so port is known before call starts serving. The finally block in call closes
 * the client, stops the server and joins its thread. main prints the replies, the finished actions
 * and the instrumented methods.
 */
package com.zenbevex.agent.plugin.thrift08.example;

import com.tingyun.agent.proxy.AgentProxy;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/** Does the host's part: serves the echo service on loopback and calls it. Arguments: [framed] word... */
public class EchoExample {
    private final TServerSocket serverSocket;
    public final int port;

    public EchoExample() throws TTransportException {
        // Port 0 lets the system pick a free port, which is read back below.
        serverSocket = new TServerSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        port = serverSocket.getServerSocket().getLocalPort();
    }

    public static class EchoHandler implements EchoService.Iface {
        @Override
        public String echo(String text) {
            return text.toUpperCase();
        }
    }

    /** Calls once for each word, inside a client action unless metadata is null. */
    public List<String> call(boolean framed, String metadata, String... words) throws Exception {
        TServer.Args args = new TServer.Args(serverSocket).processor(new EchoService.Processor<>(new EchoHandler()));
        if (framed) {
            // Framing must match on both sides, since framed transport prefixes each message with
            // its length.
            args.transportFactory(new TFramedTransport.Factory());
        }
        TServer server = new TSimpleServer(args);
        // serve() blocks accepting connections until stop(), so it gets its own thread.
        Thread serving = new Thread(server::serve);
        serving.start();
        TTransport transport = new TSocket("localhost", port, 5000);
        transport = framed ? new TFramedTransport(transport) : transport;
        // The server socket has been listening since the constructor, so connecting works even
        // before serve() reaches accept.
        transport.open();
        EchoService.Client client = new EchoService.Client(new TBinaryProtocol(transport));
        List<String> replies = new ArrayList<>();
        if (metadata != null) {
            // Starts a dispatcher action around all the echo calls, carrying this metadata as the
            // outgoing request metadata.
            AgentProxy.enter(true, null);
            AgentProxy.getAgent().getAction().getTransactionState().requestMetadata = metadata;
        }
        try {
            for (String word : words) {
                replies.add(client.echo(word));
            }
        } finally {
            if (metadata != null) {
                AgentProxy.leave();
            }
            transport.close();
            server.stop();
            // TSimpleServer handles each connection on the serving thread, so joining it lets the
            // server side's work finish before the caller looks at finishedActions.
            serving.join();
        }
        return replies;
    }

    public static void main(String[] args) throws Exception {
        boolean framed = args.length > 0 && args[0].equals("framed");
        String[] words = Arrays.copyOfRange(args, framed ? 1 : 0, args.length);
        for (String reply : new EchoExample().call(framed, "TingyunID=example;tx=1", words)) {
            System.out.println("reply: " + reply);
        }
        for (AgentProxy.Action action : AgentProxy.finishedActions) {
            System.out.println("action: " + action.name + ", web: " + action.web + ", incoming metadata: "
                    + action.getTransactionState().incomingMetadata + ", external calls: " + action.externalCalls);
        }
        System.out.println("instrumented: " + AgentProxy.instrumentation.instrumented);
    }
}
