package kd.epm.eb.control;

public class BgControlCallerImpl {
}
