/*
 * Hand-written Thrift service with one method, echo, which takes and returns a string. Client
 * sends the argument struct with sendBase and fills a result struct with receiveBase. Processor
 * maps the message name echo to a ProcessFunction that reads the arguments, calls the handler and
 * writes the result. Text serves as both structs, picking its struct and field names from its
 * field id.
 */
package com.zenbevex.agent.plugin.thrift08.example;

import java.util.Collections;

import org.apache.thrift.ProcessFunction;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseProcessor;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/** The service string echo(1: string text), written the way Thrift 0.8's compiler writes one. */
public class EchoService {
    public interface Iface {
        String echo(String text) throws TException;
    }

    public static class Client extends TServiceClient implements Iface {
        public Client(TProtocol prot) {
            super(prot, prot);
        }

        @Override
        public String echo(String text) throws TException {
            // Writes a CALL message named echo whose body is field 1.
            sendBase("echo", new Text((short) 1, text));
            Text result = new Text((short) 0, null);
            // Throws TApplicationException when the server answers with an exception message
            // instead of a reply.
            receiveBase(result, "echo");
            // Null if the reply carried no field 0.
            return result.value;
        }
    }

    public static class Processor<I extends Iface> extends TBaseProcessor<I> {
        public Processor(I iface) {
            // The key must equal the message name the client sends, or the processor answers with
            // an invalid-method exception.
            super(iface, Collections.<String, ProcessFunction<I, ? extends TBase>>singletonMap("echo", new echo<I>()));
        }

        public static class echo<I extends Iface> extends ProcessFunction<I, Text> {
            public echo() {
                super("echo");
            }

            @Override
            protected Text getEmptyArgsInstance() {
                return new Text((short) 1, null);
            }

            @Override
            protected Text getResult(I iface, Text args) throws TException {
                // Wraps the handler's reply as field 0, the success field the client reads.
                return new Text((short) 0, iface.echo(args.value));
            }
        }
    }

    /** The arguments (field 1, text) and the result (field 0, success) of echo. */
    public static class Text implements TBase<Text, TFieldIdEnum> {
        private final TField field;
        public String value;

        public Text(short fieldId, String value) {
            // Id 0 names the field success, and any other id names it text.
            this.field = new TField(fieldId == 0 ? "success" : "text", TType.STRING, fieldId);
            this.value = value;
        }

        @Override
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            for (TField read = iprot.readFieldBegin(); read.type != TType.STOP; read = iprot.readFieldBegin()) {
                // Only a STRING field with this struct's own id is taken; any other field is
                // skipped whole, so extra fields in the stream do not break reading. A later match
                // overwrites value.
                if (read.id == field.id && read.type == TType.STRING) {
                    value = iprot.readString();
                } else {
                    TProtocolUtil.skip(iprot, read.type);
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        @Override
        public void write(TProtocol oprot) throws TException {
            // Id 0 gives echo_result, otherwise echo_args; TBinaryProtocol puts no struct name on
            // the wire.
            oprot.writeStructBegin(new TStruct(field.id == 0 ? "echo_result" : "echo_args"));
            // A null value writes only the stop marker, so it reads back as null.
            if (value != null) {
                oprot.writeFieldBegin(field);
                oprot.writeString(value);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

        // Not used by the echo calls.
        @Override
        public TFieldIdEnum fieldForId(int fieldId) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isSet(TFieldIdEnum fieldId) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object getFieldValue(TFieldIdEnum fieldId) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setFieldValue(TFieldIdEnum fieldId, Object fieldValue) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Text deepCopy() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            value = null;
        }

        @Override
        public int compareTo(Text other) {
            throw new UnsupportedOperationException();
        }
    }
}
