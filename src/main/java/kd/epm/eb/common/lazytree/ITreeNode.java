package kd.epm.eb.common.lazytree;

public interface ITreeNode {
}
