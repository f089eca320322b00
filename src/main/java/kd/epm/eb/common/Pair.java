package kd.epm.eb.common;

public class Pair {
}
