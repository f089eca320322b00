package kd.epm.eb.olap.impl.store;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.OlapConnection;

/**
 * A connection to the cube of a model's data set, computing on its facts (OlapFactTable). An
 * assignment names the target members on its left ("Dim@member,..."); its expression is either
 * value('Dim@member,...'), the value of the cell with those members in place of the target's, or
 * null, which clears the target cells; the command's filters bound the cells.
 */
public class OlapFactConnection extends OlapConnection {
    private static final Pattern VALUE = Pattern.compile("value\\('(.*)'\\)");

    private final Long modelId;
    private final Long datasetId;

    public OlapFactConnection(Long modelId, Long datasetId) {
        this.modelId = modelId;
        this.datasetId = datasetId;
    }

    @Override
    protected void compute(ComputingCommandInfo command) {
        Map<String, Set<String>> scope = new LinkedHashMap<>();
        command.getFilters().forEach((dim, members) -> scope.put(dim, new LinkedHashSet<>(Arrays.asList(members))));
        for (FelLambdaExpressionItem item : command.getExpressionItems()) {
            Map<String, String> target = members(item.getExpressLeft());
            Matcher value = VALUE.matcher(item.getExpression().trim());
            Map<String, String> source = value.matches() ? members(value.group(1)) : null;
            Map<String, Set<String>> read = new LinkedHashMap<>(scope);
            (source != null ? source : target).forEach((dim, member) -> read.put(dim, new LinkedHashSet<>(Arrays.asList(member))));
            Map<Map<String, String>, Object> cells = new LinkedHashMap<>();
            OlapFactTable.query(modelId, datasetId, read).forEach((key, cellValue) -> {
                Map<String, String> cell = OlapFactTable.members(key);
                cell.putAll(target);
                cells.put(cell, source == null ? null : cellValue);
            });
            OlapFactTable.save(modelId, datasetId, cells);
        }
    }

    /** The members of "Dim@member,Dim@member". */
    private static Map<String, String> members(String text) {
        Map<String, String> members = new LinkedHashMap<>();
        for (String part : text.split(",")) {
            int at = part.indexOf('@');
            if (at > 0) {
                members.put(part.substring(0, at).trim(), part.substring(at + 1).trim());
            }
        }
        return members;
    }
}
