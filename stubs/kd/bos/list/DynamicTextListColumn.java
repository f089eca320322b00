// Stand-in for the host platform: a list column of text computed by an expression.
package kd.bos.list;

public class DynamicTextListColumn extends ListColumn {
    private String formatExpression;

    public void setFormatExpression(String formatExpression) {
        this.formatExpression = formatExpression;
    }
}
