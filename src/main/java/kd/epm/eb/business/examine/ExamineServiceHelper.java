package kd.epm.eb.business.examine;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Services of the examines (checks) of a model.
 */
public class ExamineServiceHelper {

    private static final ExamineServiceHelper INSTANCE = new ExamineServiceHelper();

    private static final String REPORT = "eb_examine_result_report";
    private static final String ANNOTATION = "eb_examine_annotation";

    public static ExamineServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Moves the annotations that the model's check results hold in the older form (a remark on
     * the result itself, no annotation record) into annotation records (eb_examine_annotation:
     * model, annotator, remark, createtime, dimrange) that the results then point at. Gives the
     * message of what was done, null when there was nothing to upgrade.
     */
    public String upgradeExamineAnnotation(Long modelId) {
        DynamicObject[] reports = BusinessDataServiceHelper.load(REPORT,
                "id,model,annotation,annotationremark,annotationtime,modifier,dimrange",
                new QFilter("model", "=", modelId).toArray());
        List<DynamicObject> upgraded = new ArrayList<>();
        for (DynamicObject report : reports) {
            String remark = report.getString("annotationremark");
            if (report.getLong("annotation") != 0L || remark == null || remark.isEmpty()) {
                continue;
            }
            DynamicObject annotation = BusinessDataServiceHelper.newDynamicObject(ANNOTATION);
            annotation.set("model", modelId);
            annotation.set("annotator", report.get("modifier"));
            annotation.set("remark", remark);
            annotation.set("createtime", report.get("annotationtime"));
            annotation.set("dimrange", report.getString("dimrange"));
            SaveServiceHelper.save(new DynamicObject[]{annotation});
            report.set("annotation", annotation.getLong("id"));
            upgraded.add(report);
        }
        if (upgraded.isEmpty()) {
            return null;
        }
        SaveServiceHelper.save(upgraded.toArray(new DynamicObject[0]));
        return ResManager.loadResFormat("升级成功，已升级%1条批注。", "ExamineServiceHelper_0", "epm-eb-business", upgraded.size());
    }
}
