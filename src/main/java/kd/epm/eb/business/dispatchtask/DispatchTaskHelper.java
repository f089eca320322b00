package kd.epm.eb.business.dispatchtask;

public class DispatchTaskHelper {
}
