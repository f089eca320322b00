// Stand-in for the host platform: how a base-data form is opened (a bill form's show parameter here).
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
    private static final long serialVersionUID = 1L;
}
