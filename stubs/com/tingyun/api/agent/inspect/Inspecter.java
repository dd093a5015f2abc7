// Stands in for the host agent's API: the weaver replaces each call by the original method body.
package com.tingyun.api.agent.inspect;

public class Inspecter {
    public static void callOriginal() {
    }
}
