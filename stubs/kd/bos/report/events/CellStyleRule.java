// Stand-in for the host platform: a rule that styles the report cells that meet a condition.
package kd.bos.report.events;

public class CellStyleRule {
}
