package kd.epm.eb.common.execanalyse;

public class SplitDimRange {
}
