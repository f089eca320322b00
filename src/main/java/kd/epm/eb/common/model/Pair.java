package kd.epm.eb.common.model;

public class Pair {
}
