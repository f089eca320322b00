package kd.epm.eb.common.tree;

public class Recorder {
}
