/*
 * Wraps a list of ExamineFormulaExtend objects, exposed by a getter only. The list is returned as
 * stored, not copied.
 */
package kd.epm.eb.common.examine.domain;

import java.util.List;

import kd.epm.eb.common.pojo.examine.ExamineFormulaExtend;

public class ExamineDto {
    private List<ExamineFormulaExtend> examineFormulaExtends;

    public List<ExamineFormulaExtend> getExamineFormulaExtends() {
        return examineFormulaExtends;
    }
}
