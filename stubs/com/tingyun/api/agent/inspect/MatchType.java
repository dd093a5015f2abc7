// Stands in for the host agent's API: the class of that name, or each direct subclass of it.
package com.tingyun.api.agent.inspect;

public enum MatchType {
    ExactClass, BaseClass
}
