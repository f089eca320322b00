package kd.epm.eb.formplugin.rulebatch;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;

/**
 * The rule batches (eb_rulebatch) of a model: opening one (to open, add or copy), and deleting
 * those no business rule belongs to.
 */
public class RuleBatchUtils {
    public static final String FORM_ID = "eb_rulebatch";

    private RuleBatchUtils() {
    }

    /** Opens the rule batch form; the pojo (model, batch, open/new/copy) goes as JSON under its class name. */
    public static void open(IFormView view, OpenRuleBatchPojo openRuleBatchPojo) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        parameter.setCustomParam(OpenRuleBatchPojo.class.getName(), JsonUtils.getJsonString(openRuleBatchPojo));
        parameter.setParentPageId(view.getPageId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /** Refuses (throws) to delete batches that business rules of the model still belong to. */
    public static void deleteRuleBatchCheck(Long modelIdLong, List<Long> ruleBatchIdLongList) {
        if (ruleBatchIdLongList == null || ruleBatchIdLongList.isEmpty()) {
            return;
        }
        List<EbBizruleset> rules = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fnumber", "frulebatch")
                .whereEqual("fmodel", modelIdLong)
                .whereIn("frulebatch", ruleBatchIdLongList)
                .toRowList();
        if (!rules.isEmpty()) {
            String numbers = rules.stream().map(EbBizruleset::getNumberString).collect(Collectors.joining(","));
            throw new KDBizException(ResManager.loadResFormat("规则批次已被业务规则引用，不能删除：%1", "RuleBatchUtils_0",
                    "epm-eb-formplugin", numbers));
        }
    }

    /** Deletes the batches of the model. */
    public static void delete(Long modelIdLong, List<Long> ruleBatchIdLongList) {
        if (ruleBatchIdLongList == null || ruleBatchIdLongList.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(FORM_ID, new QFilter[]{new QFilter("model", "=", modelIdLong),
                new QFilter("id", "in", ruleBatchIdLongList)});
    }

    /**
     * The rules of the ids; refused (throws) when one of them belongs to a rule batch: such rules are
     * changed through their batch.
     */
    public static List<EbBizruleset> checkRuleBatchRule(Collection<Long> ruleIdLongCollection) {
        List<EbBizruleset> rules = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fnumber", "fname", "fmodel", "fbizctrlrangeid", "frulebatch", "fstatus")
                .whereIn("fid", ruleIdLongCollection)
                .toRowList();
        String numbers = rules.stream().filter(rule -> rule.getRulebatchLong() != null && rule.getRulebatchLong() != 0L)
                .map(EbBizruleset::getNumberString).collect(Collectors.joining(","));
        if (!numbers.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("规则属于规则批次，请在规则批次中操作：%1", "RuleBatchUtils_1",
                    "epm-eb-formplugin", numbers));
        }
        return rules;
    }
}
