// Stands in for the host agent's API: an external call as reported by a traced method.
package com.tingyun.api.agent.datastore;

public class RPCParameters {
    private final String vendor;
    private String protocol;
    private String host;
    private int port;
    private String path;
    private String operator;

    private RPCParameters(String vendor) {
        this.vendor = vendor;
    }

    public static RPCParameters vendor(String vendor) {
        return new RPCParameters(vendor);
    }

    public RPCParameters protocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    public RPCParameters instance(String host, int port) {
        this.host = host;
        this.port = port;
        return this;
    }

    public RPCParameters path(String path) {
        this.path = path;
        return this;
    }

    public RPCParameters operator(String operator) {
        this.operator = operator;
        return this;
    }

    /** The host adds no headers to this call's request. */
    public RPCParameters noOutboundHeaders() {
        return this;
    }

    public RPCParameters build() {
        return this;
    }

    @Override
    public String toString() {
        return vendor + " " + protocol + " " + host + ":" + port + (path == null ? "" : "/" + path) + " " + operator;
    }
}
