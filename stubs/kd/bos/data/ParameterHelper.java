// Stand-in for the host platform: helpers on parameter settings (addItem waits for kd.bos.entity.param.FuzzySearch).
package kd.bos.data;

public class ParameterHelper {
}
