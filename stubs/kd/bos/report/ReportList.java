// Stand-in for the host platform: the list control of a report form.
package kd.bos.report;

import kd.bos.form.control.Control;

public class ReportList extends Control {
}
