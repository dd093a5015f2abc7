// Stands in for the host agent's API: a traced method; a dispatcher starts an action.
package com.tingyun.api.agent;

public @interface Trace {
    boolean dispatcher() default false;

    String actionType() default "";

    boolean leaf() default false;

    boolean excludeFromActionTrace() default false;
}
