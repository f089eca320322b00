package kd.epm.eb.common.f7;

public class TreeViewListenerHelper {

}
