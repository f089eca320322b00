package kd.epm.eb.common.pojo.examine;

public class ExamineFormulaInfo {
}
