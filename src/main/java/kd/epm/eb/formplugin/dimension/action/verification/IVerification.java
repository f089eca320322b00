package kd.epm.eb.formplugin.dimension.action.verification;

public interface IVerification {
}
