/*
 * Hook matched on TProtocol as a base class. writeFieldStop first lets the tracer append the
 * metadata field, so that field comes before the stop marker that ends the struct. The abstract
 * methods declare the protocol calls the tracer uses.
 */
package org.apache.thrift.protocol;

import com.zenbevex.agent.plugin.thrift08.ThriftTracer;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;

import java.nio.ByteBuffer;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransport;

@Inspect(type = MatchType.BaseClass)
public abstract class TProtocol
{

	public void writeFieldStop() throws TException {
	   ThriftTracer.injectMetadata(this);
	   Inspecter.callOriginal();
	}


	public abstract TTransport getTransport();

	public abstract ByteBuffer readBinary() throws TException;
	public abstract void writeFieldBegin(TField field) throws TException;
	public abstract void writeFieldEnd() throws TException;
	public abstract void writeBinary(ByteBuffer buffer) throws TException;


}
