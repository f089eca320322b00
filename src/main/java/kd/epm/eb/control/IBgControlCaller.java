package kd.epm.eb.control;

public interface IBgControlCaller {
}
