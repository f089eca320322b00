// Stand-in for the host platform: the fuzzy search setting of an F7 (kd.bos.data.ParameterHelper keeps its items).
package kd.bos.entity.param;

import java.io.Serializable;

public class FuzzySearch implements Serializable {
    private static final long serialVersionUID = 1L;
}
