package kd.epm.eb.olap.impl.execute.impl.expr.panel;

import kd.epm.eb.common.cache.impl.Member;

public enum ExprPanelType {

    Member;
}
