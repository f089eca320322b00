package kd.epm.eb.formplugin.customtree.model;

public class TreeConfig {
}
