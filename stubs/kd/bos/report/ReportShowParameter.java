// Stand-in for the host platform: the parameters a report form is opened with.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
}
