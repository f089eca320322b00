package kd.epm.eb.spread.command.style;

public class CellGroupNodeInfo {


}
