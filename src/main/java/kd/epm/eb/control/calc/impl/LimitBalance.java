package kd.epm.eb.control.calc.impl;

public class LimitBalance {
}
