package kd.epm.eb.spread.command.style;

public enum VerticalAlignEnum {

    TOP;
}
