// Stand-in for the host platform: a command that reads cube values.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectCommandInfo extends CommandInfo {
    private static final long serialVersionUID = 1L;

    private final List<String> dims = new ArrayList<>();
    private final List<String> measures = new ArrayList<>();
    private boolean excludeNull;
    private int top;

    public void addDims(String... names) {
        dims.addAll(Arrays.asList(names));
    }

    public void addMeasures(String... names) {
        measures.addAll(Arrays.asList(names));
    }

    public void setExcludeNull(boolean excludeNull) {
        this.excludeNull = excludeNull;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public List<String> getDims() {
        return dims;
    }

    public boolean isExcludeNull() {
        return excludeNull;
    }

    /** The most rows to read; 0 for all. */
    public int getTop() {
        return top;
    }
}
