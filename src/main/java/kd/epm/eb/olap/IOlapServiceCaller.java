package kd.epm.eb.olap;

import java.util.Set;

public interface IOlapServiceCaller {

    void existData(Long arg0, String arg1, Set<Long> arg2);
}
