package kd.epm.eb.common.pojo.MultiDim;

public class DimViewInfo {
}
