package kd.epm.eb.common.eventbus;

public class EventBusUtil {

}
