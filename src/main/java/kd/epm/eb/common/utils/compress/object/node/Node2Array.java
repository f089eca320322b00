package kd.epm.eb.common.utils.compress.object.node;

public class Node2Array {
}
