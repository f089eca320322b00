/*
 * Lets callers pass a report plugin its report model, selector filters, model and box ids, design
 * mode and calc type, and read back the cells the user changed.
 */
package kd.epm.eb.formplugin.analysiscanvas.report;

import java.util.List;
import java.util.Map;

import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;

public interface IAnalysisReportProcess {

    void setReportModel(ReportModel reportModel);

    void setFilterDim(Map<String, String> filterDim);

    void setModelId(Long modelId);

    void setBoxId(Long boxId);

    /**
     * 设计态
     * @param designMode 是否是设计模式
     */
    void setDesignMode(Boolean designMode);

    /**
     * 计算类型
     * @param calcType calcType
     */
    void setCalcType(AnalysisCanvasConstants.CalcType calcType);

    /**
     * 获取修改的单元格
     */
    List<Map<String, Object>> getChangeCell();

}
