package kd.epm.eb.formplugin.customtree;

public class CustomTreeBuilder {
}
