// Stand-in for the host platform: the environment that a data set is computed in.
package kd.bos.algo.env;

public interface Environment {
}
