package kd.epm.eb.common.tree;

public interface ITreeNode {
}
