/*
 * Wraps one received metadata string as an inbound header set: getHeader answers only for the data
 * header name and returns null for any other name, the header type is HTTP, and canBack is false.
 */
package com.zenbevex.agent.plugin.thrift08;

import com.tingyun.api.agent.HeaderType;
import com.tingyun.api.agent.InHeaders;

public class DataInHeaders implements InHeaders {
    private final String headerValue;

    public DataInHeaders(String headerValue) {
        this.headerValue = headerValue;
    }

    @Override
    public String getHeader(String name) {
        if ("X-Tingyun-Data".equals(name)) {
            return headerValue;
        }
        return null;
    }

    @Override
    public HeaderType getHeaderType() {
        return HeaderType.HTTP;
    }

    @Override
    public boolean canBack() {
        return false;
    }
}
