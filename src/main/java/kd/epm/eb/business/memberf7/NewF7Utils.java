package kd.epm.eb.business.memberf7;

public class NewF7Utils {
}
