package kd.epm.eb.common.approveBill.Entity;

public enum CentralBillType {
    ;
}
