package kd.epm.eb.formplugin.excel.reportQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.AdHocSolution;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.ExcelViewSolution;

/** The report query of the Excel add-in: the list of the user's query schemes. */
public class ExcelReportQueryHelper {

    /** The user's query schemes of the data set, as the add-in's list shows them. */
    public List<ExcelViewSolution> getSolutionList(Map<String, Object> param) {
        List<ExcelViewSolution> list = new ArrayList<>(8);
        for (AdHocSolution solution : ExcelReportQuerySchema.getSolutionList(param)) {
            ExcelViewSolution view = new ExcelViewSolution();
            view.setId(solution.getId());
            view.setNumber(solution.getNumber());
            view.setName(solution.getName());
            view.setDataSetId(solution.getDataSetId());
            view.setLocked(solution.isLocked());
            list.add(view);
        }
        return list;
    }
}
