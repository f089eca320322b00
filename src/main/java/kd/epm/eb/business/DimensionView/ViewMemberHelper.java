package kd.epm.eb.business.DimensionView;

public class ViewMemberHelper {
}
