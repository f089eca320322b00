// Stand-in for the host platform: one assignment of a compute command: the target members and the expression.
package kd.bos.olap.dataSources;

import java.io.Serializable;

public class FelLambdaExpressionItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String expressLeft;
    private String expression;

    public void setExpressLeft(String expressLeft) {
        this.expressLeft = expressLeft;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExpressLeft() {
        return expressLeft;
    }

    public String getExpression() {
        return expression;
    }

    @Override
    public String toString() {
        return expressLeft + " = " + expression;
    }
}
