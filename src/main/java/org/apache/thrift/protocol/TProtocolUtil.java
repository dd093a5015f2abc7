/*
 * Hook on Thrift's skip. When the tracer reports it has already read the field as metadata, the
 * original skip is bypassed; otherwise the original skip runs unchanged.
 */
package org.apache.thrift.protocol;

import com.zenbevex.agent.plugin.thrift08.ThriftTracer;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;

import org.apache.thrift.TException;

@Inspect
public class TProtocolUtil
{

	@Trace(excludeFromActionTrace = true)
	public static void skip(TProtocol prot, byte type) throws TException {
		if (ThriftTracer.extractMetadata(prot, type)) {
			return;
		} else {
			Inspecter.callOriginal();
		}
	}

}
