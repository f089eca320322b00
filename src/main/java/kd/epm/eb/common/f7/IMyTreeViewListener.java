package kd.epm.eb.common.f7;

public interface IMyTreeViewListener {
}
