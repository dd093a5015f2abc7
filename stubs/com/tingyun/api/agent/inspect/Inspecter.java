// Stands in for the host agent's API: the weaver turns each call into a call of the original method.
package com.tingyun.api.agent.inspect;

public class Inspecter {
    public static void callOriginal() {
    }
}
