/*
 * Runs the Thrift plugin against a real echo server and client on loopback, and against single
 * structs written and read through an in-memory buffer inside hand-started actions, then checks
 * what the finished actions recorded. Request metadata set on the writing side's action should
 * arrive as incoming metadata on the reading side. The tests check that it does not arrive when
 * the feature is off, when the metadata lacks TingyunID, when there is no client action, or when
 * the writer's side is not client. They also cover external-call reporting, action naming, handler
 * instrumentation and the ThriftUtil and DataInHeaders helpers.
 */
package com.zenbevex.agent.plugin.thrift08;

import static org.junit.Assert.*;

import com.tingyun.agent.proxy.AgentProxy;
import com.zenbevex.agent.plugin.thrift08.example.EchoExample;
import com.zenbevex.agent.plugin.thrift08.example.EchoService;

import java.util.Collections;
import java.util.List;

import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TMemoryBuffer;
import org.junit.Before;
import org.junit.Test;

public class ThriftPluginTest {
    private static final String METADATA = "TingyunID=test;tx=1";
    private static final List<String> REPLY = Collections.singletonList("HELLO");

    @Before
    public void setUp() {
        // Read through the agent config as key thrift.enabled; one test turns it off, so each test
        // turns it back on.
        System.setProperty("tingyun.config.thrift.enabled", "true");
        // The list is static and shared, so actions from an earlier test would otherwise answer
        // action() lookups.
        AgentProxy.finishedActions.clear();
    }

    /** The finished action that is web (the server's) or not (the client's). */
    private static AgentProxy.Action action(boolean web) {
        // Takes the earliest matching action; get() throws NoSuchElementException, failing the
        // test, when no such action has finished.
        return AgentProxy.finishedActions.stream().filter(action -> action.web == web).findFirst().get();
    }

    private static String serverIncoming() {
        return action(true).getTransactionState().incomingMetadata;
    }

    private static AgentProxy.Action startAction(String side) {
        // A dispatcher enter with no action on this thread starts one; the caller's leave() ends
        // it and adds it to finishedActions.
        AgentProxy.enter(true, null);
        AgentProxy.Action action = AgentProxy.getAgent().getAction();
        action.getAgentAttributes().put("ThriftSide", side);
        action.getTransactionState().requestMetadata = METADATA;
        return action;
    }

    /** Writes the text "hello" inside an action of that side. */
    private static TMemoryBuffer write(String side) throws Exception {
        TMemoryBuffer buffer = new TMemoryBuffer(64);
        startAction(side);
        new EchoService.Text((short) 1, "hello").write(new TBinaryProtocol(buffer));
        AgentProxy.leave();
        return buffer;
    }

    /** Reads "hello" back inside an action of that side; returns the metadata that it received. */
    private static String read(String side, TMemoryBuffer buffer) throws Exception {
        EchoService.Text text = new EchoService.Text((short) 1, null);
        AgentProxy.Action action = startAction(side);
        text.read(new TBinaryProtocol(buffer));
        AgentProxy.leave();
        assertEquals("hello", text.value);
        return action.getTransactionState().incomingMetadata;
    }

    @Test
    public void clientCallIsReportedAsExternalAndItsReplyReadPlainAndFramed() throws Exception {
        for (boolean framed : new boolean[]{false, true}) {
            AgentProxy.finishedActions.clear();
            EchoExample example = new EchoExample();
            assertEquals(REPLY, example.call(framed, METADATA, "hello"));
            // The client action holds exactly one external call, printed as vendor, protocol,
            // host:port and operator with no path, e.g. "Thrift thrift localhost:54321 echo".
            assertEquals("[Thrift thrift localhost:" + example.port + " echo]", action(false).externalCalls.toString());
            assertEquals(METADATA, serverIncoming());
        }
    }

    @Test
    public void serverCallIsANamedWebActionThatInstrumentsTheHandler() throws Exception {
        new EchoExample().call(false, METADATA, "hello");
        assertEquals("Thrift/" + EchoService.class.getName() + "/echo", action(true).name);
        assertTrue(AgentProxy.instrumentation.instrumented
                .contains(EchoExample.EchoHandler.class.getMethod("echo", String.class)));
    }

    @Test
    public void nothingIsHandedOnWithoutTingyunIdOrClientAction() throws Exception {
        // tx=1 lacks TingyunID, so nothing reaches the server although a client action exists.
        assertEquals(REPLY, new EchoExample().call(false, "tx=1", "hello"));
        assertNull(serverIncoming());
        AgentProxy.finishedActions.clear();
        // Null metadata makes call() start no client action at all.
        assertEquals(REPLY, new EchoExample().call(false, null, "hello"));
        assertNull(serverIncoming());
    }

    @Test
    public void nothingIsSentWhenDisabled() throws Exception {
        System.setProperty("tingyun.config.thrift.enabled", "false");
        assertEquals(REPLY, new EchoExample().call(false, METADATA, "hello"));
        TMemoryBuffer buffer = write("client");
        // Turned back on before reading, so the null result shows the writer added nothing.
        System.setProperty("tingyun.config.thrift.enabled", "true");
        assertNull(read("server", buffer));
    }

    @Test
    public void thriftSideAttributeSetsTheSideOfAnyTracedMethod() throws Exception {
        assertEquals(METADATA, read("server", write("client")));
        // Same metadata, but side "other" makes the writer hand on nothing.
        assertNull(read("server", write("other")));
    }

    @Test
    public void unknownFieldOfAnotherTypeIsLeftToTheOriginalSkip() throws Exception {
        TMemoryBuffer buffer = new TMemoryBuffer(64);
        TBinaryProtocol protocol = new TBinaryProtocol(buffer);
        // An I32 field with id 7 comes before the text field; Text.read skips it as unknown, and
        // it is not taken for metadata.
        protocol.writeFieldBegin(new TField("count", TType.I32, (short) 7));
        protocol.writeI32(42);
        new EchoService.Text((short) 1, "hello").write(protocol);
        assertNull(read("server", buffer));
    }

    @Test
    public void thriftUtilFindsMethodsBuildsUrlsAndSplitsProcessorNames() {
        EchoService.Client client = new EchoService.Client(null);
        // sendBase is declared on TServiceClient, not on Client, so the lookup reaches
        // superclasses.
        assertEquals(TServiceClient.class, ThriftUtil.findMethod(client, "sendBase").getDeclaringClass());
        assertNull(ThriftUtil.findMethod(client, "hashCode"));
        assertEquals("thrift://host:9090/echo", ThriftUtil.buildUrl("thrift", "host", 9090, "echo"));
        // Port 80 is left out and the path's leading slash is not doubled.
        assertEquals("thrift://host/echo", ThriftUtil.buildUrl("thrift", "host", 80, "/echo"));
        assertArrayEquals(new String[]{"a.Echo", "echo"}, ThriftUtil.splitProcessorName("a.Echo$Processor$echo"));
        // A name without $Processor$ comes back as one element.
        assertArrayEquals(new String[]{"a.Echo"}, ThriftUtil.splitProcessorName("a.Echo"));
    }

    @Test
    public void dataInHeadersHoldsOneHeaderWithNoWayBack() {
        DataInHeaders headers = new DataInHeaders(METADATA);
        assertEquals(METADATA, headers.getHeader("X-Tingyun-Data"));
        assertNull(headers.getHeader("X-Other"));
        assertFalse(headers.canBack());
    }
}
