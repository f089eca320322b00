package kd.epm.eb.common.lazytree.paramterControl;

public interface IParameterControlLazeLoadHandler {
}
