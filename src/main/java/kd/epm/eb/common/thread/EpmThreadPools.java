package kd.epm.eb.common.thread;

public class EpmThreadPools {
}
