package kd.epm.eb.formplugin.excel.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import kd.epm.eb.spread.control.SpreadContainer;

/**
 * The spread of the Excel add-in. It has no form on the server: each command that a report sends
 * the spread is kept, in order, in its operate maps (the command's name to the argument lists of
 * its calls), which the web API hands back to the add-in, together with what the server shows
 * (ExcelApiCommon.KEY_MESSAGE) and the add-in's own flags.
 */
public class ExcelSpreadContainer extends SpreadContainer {

    private final LinkedHashMap<String, Object> operateMaps = new LinkedHashMap<>(16);

    public ExcelSpreadContainer() {
        super(null, "excel");
    }

    public LinkedHashMap<String, Object> getOperateMaps() {
        return operateMaps;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void invoke(String method, Object... args) {
        List<Object> calls = (List<Object>) operateMaps.computeIfAbsent(method, key -> new ArrayList<>(4));
        calls.add(Arrays.asList(args));
    }
}
