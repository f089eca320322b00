package kd.epm.eb.business.adjust.validator;

public abstract class AbstractAdjustValidator {
}
