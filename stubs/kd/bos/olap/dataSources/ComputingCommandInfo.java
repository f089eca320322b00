// Stand-in for the host platform: a command that computes cube values from others.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class ComputingCommandInfo extends CommandInfo {
    private static final long serialVersionUID = 1L;

    private final List<FelLambdaExpressionItem> expressionItems = new ArrayList<>();

    private String mainMeaName;
    private String mainDimName;

    public List<FelLambdaExpressionItem> getExpressionItems() {
        return expressionItems;
    }

    public void setMainMeaName(String mainMeaName) {
        this.mainMeaName = mainMeaName;
    }

    public void setMainDimName(String mainDimName) {
        this.mainDimName = mainDimName;
    }

    @Override
    public String toString() {
        return "compute " + expressionItems + " on " + mainDimName + "/" + mainMeaName;
    }
}
