// Stands in for the host agent's API: marks a template class that the host weaves into Thrift.
package com.tingyun.api.agent.inspect;

public @interface Inspect {
    MatchType type() default MatchType.ExactClass;
}
