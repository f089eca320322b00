package kd.epm.eb.control.impl.model;

public class BgControlSetting {
}
