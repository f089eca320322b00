package kd.epm.eb.formplugin.sonmodel.entity;

public class MainSubControlMsg {
}
