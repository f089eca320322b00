// Stand-in for the host platform: the data set engine; the stand-in computes in memory.
package kd.bos.algo;

import kd.bos.algo.env.Environment;

public class Algo implements Environment {
    private final String name;

    protected Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }
}
