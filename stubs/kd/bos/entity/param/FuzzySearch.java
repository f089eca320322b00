// Stand-in for the host platform: the fields an F7 searches in as the user types, with their captions.
package kd.bos.entity.param;

import java.io.Serializable;

public class FuzzySearch implements Serializable {
    private static final long serialVersionUID = 1L;
}
