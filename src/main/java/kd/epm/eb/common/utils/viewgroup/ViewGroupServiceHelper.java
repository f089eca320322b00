package kd.epm.eb.common.utils.viewgroup;

public class ViewGroupServiceHelper {
}
