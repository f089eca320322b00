/*
 * Holds dimension numbers, rows of member keys and a String-to-Integer map. The getters hand out
 * the stored array, list and map themselves, so changes through them alter this object.
 */
package kd.epm.eb.common.examine.bo;

import java.util.List;
import java.util.Map;

public class ExamineCheckMemGroup {
    private String[] dimNums;
    private List<String[]> memberKeys;
    private Map<String, Integer> dimIndex;

    public String[] getDimNums() {
        return dimNums;
    }

    public List<String[]> getMemberKeys() {
        return memberKeys;
    }

    public Map<String, Integer> getDimIndex() {
        return dimIndex;
    }
}
