package kd.epm.eb.common.applytemplatecolumn;

public class BaseColumn {
}
