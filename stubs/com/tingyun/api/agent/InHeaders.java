// Stands in for the host agent's API: the headers of an incoming request.
package com.tingyun.api.agent;

public interface InHeaders {
    String getHeader(String name);

    HeaderType getHeaderType();

    boolean canBack();
}
