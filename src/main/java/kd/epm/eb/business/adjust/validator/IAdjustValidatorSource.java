package kd.epm.eb.business.adjust.validator;

public interface IAdjustValidatorSource {
}
