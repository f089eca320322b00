package kd.epm.eb.formplugin.customstatustab;

public class CustomStatusTab {
}
