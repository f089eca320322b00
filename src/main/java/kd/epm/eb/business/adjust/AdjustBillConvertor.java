package kd.epm.eb.business.adjust;

public class AdjustBillConvertor {
}
