package kd.epm.eb.spread.command.style;

public enum HorizontalAlignEnum {

    Center, LEFT;
}
