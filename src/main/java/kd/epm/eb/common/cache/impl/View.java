package kd.epm.eb.common.cache.impl;

public class View {
}
