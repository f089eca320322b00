package kd.epm.eb.business.adjust;

public class AdjustBillValidator {
}
