package kd.epm.eb.formplugin.rpa.export;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.business.rpa.model.DBFModel;
import kd.epm.eb.formplugin.regularreport.helper.dto.JqCheckResultHint;
import kd.epm.eb.formplugin.regularreport.helper.dto.JqFloatAreaData;
import kd.epm.eb.formplugin.regularreport.helper.dto.JqReportData;

/**
 * 表间 DBFModel Helper 封装结构
 */
public class JqDBFModelHelper {

    /**
     * @Description 填充 DBFModel 到浮动区内部单元的 合法性检查提示信息
     * @Param jqFloatAreaData 浮动区对象
     * @Param dbfModelList 关联的校验公式DBFModel列表
     */
    public static void fillDBFModel(JqFloatAreaData jqFloatAreaData, List<DBFModel> dbfModelList) {
    }

    /**
     * @Description 填充 DBFModel 到上报单元 合法性检查提示信息
     * @Param jqReportData 表间导入上报单元对象
     * @Param dbfModelList 关联的校验公式DBFModel列表
     */
    public static void fillDBFModel(JqReportData jqReportData, List<DBFModel> dbfModelList) {
        // A null report unit is ignored, so callers need not check before filling hints.
        if( jqReportData == null ){
            return;
        }

        // 确保列表对象存在
        if( jqReportData.getCheckResultHints() == null ){
            // The hint list is created lazily so the shared overload below always has a list to
            // append to.
            jqReportData.setCheckResultHints( new ArrayList<>(16) );
        }

        // 填充 DBFModel 到列表中
        fillDBFModel( jqReportData.getCheckResultHints(), dbfModelList );
    }

    /**
     * @Description 核心：填充 DBFModel 到上报单元对应的 合法性检查提示信息列表
     * @Param jqCheckResultHintList 关联的上报单元 的 合法性检查提示信息列表
     * @Param dbfModelList 关联的校验公式DBFModel列表
     */
    public static void fillDBFModel(List<JqCheckResultHint> jqCheckResultHintList, List<DBFModel> dbfModelList) {
        // A null target list or an empty model list leaves the target untouched; existing hints
        // are never cleared, only appended to.
        if( jqCheckResultHintList == null || dbfModelList == null || dbfModelList.isEmpty() ){
            return;
        }

        // 填充 DBFModel 信息
        for (DBFModel dbfModel : dbfModelList) {
            // One new hint per model in list order, so duplicates in the model list produce
            // duplicate hints.
            JqCheckResultHint jqCheckResultHint = new JqCheckResultHint();
            jqCheckResultHint.setFormulaNumber( dbfModel.getFormulaNumber() );          // 公式编号
            jqCheckResultHint.setFormulaExpression( dbfModel.getFormulaScheme() );      // 公式表达式
            jqCheckResultHint.setRow( dbfModel.getRow() );                      // 行号
            jqCheckResultHint.setColumn( dbfModel.getColumn() );                // 列号
            jqCheckResultHint.setFloatMembers( dbfModel.getFloatMembers() );    // 浮动维度成员值列表
            jqCheckResultHint.setErrorHint( dbfModel.getErrorHint() );          // 错误提示

            // 将 jqCheckResultHint 加入到 jqCheckResultHintList
            jqCheckResultHintList.add( jqCheckResultHint );
        }
    }
}
