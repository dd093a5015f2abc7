// Stands in for the host agent's API.
package com.tingyun.api.agent;

public enum HeaderType {
    HTTP
}
