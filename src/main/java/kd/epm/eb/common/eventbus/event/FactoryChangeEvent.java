package kd.epm.eb.common.eventbus.event;

public class FactoryChangeEvent {
}
