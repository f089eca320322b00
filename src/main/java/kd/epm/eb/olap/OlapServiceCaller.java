package kd.epm.eb.olap;

import java.util.Set;

public class OlapServiceCaller implements IOlapServiceCaller {

    public void existData(Long arg0, String arg1, Set<Long> arg2) {
        throw new UnsupportedOperationException("existData");
    }
}
