package kd.epm.eb.business.adjust.validator;

public class AdjustBillOpValidator {
}
