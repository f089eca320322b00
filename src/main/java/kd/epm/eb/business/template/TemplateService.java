package kd.epm.eb.business.template;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.helper.template.TemplateProcessHelper;
import kd.epm.eb.common.template.style.TemplateStylePojo;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.template.multilang.helper.TemplateFormulaSettingHelper;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * What the template pages keep of templates and their style schemes.
 */
public class TemplateService {

    private static final TemplateService INSTANCE = new TemplateService();

    public static TemplateService getInstance() {
        return INSTANCE;
    }

    /**
     * Adds a style scheme (eb_templatestyle) of the model: its row, column and cell styles in rowjson, coljson and celjson,
     * as the template designer's service converts and saves it.
     */
    public void saveTemplateStyle(Long modelId, TemplateStylePojo pojo) {
        kd.epm.eb.formplugin.template.service.TemplateService.getInstance().saveTemplateStyle(modelId, pojo);
    }

    /**
     * The id of the model's default style scheme; when the model has none, a scheme with the
     * default styles (number "default") is added and made the default.
     */
    public Long insertDefaultTemplateStylePojo(Long modelId) {
        DynamicObject existing = QueryServiceHelper.queryOne("eb_templatestyle", "id",
                new QFilter("model", "=", modelId).and("isdefault", "=", Boolean.TRUE).toArray());
        if (existing != null) {
            return existing.getLong("id");
        }
        TemplateStylePojo pojo = new TemplateStylePojo();
        TemplateProcessHelper.setDefaultTemplateStylePojo(pojo);
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("eb_templatestyle");
        row.set("number", "default");
        row.set("name", "default");
        row.set("model", modelId);
        row.set("isdefault", Boolean.TRUE);
        row.set("rowjson", JSON.toJSONString(pojo.getRowPojo()));
        row.set("coljson", JSON.toJSONString(pojo.getColumnPojo()));
        row.set("celjson", JSON.toJSONString(pojo.getCellPojo()));
        row.set("creatorfield", UserUtils.getUserId());
        row.set("createdatefield", TimeServiceHelper.now());
        row.set("modifierfield", UserUtils.getUserId());
        row.set("modifydatefield", TimeServiceHelper.now());
        DynamicObject saved = SaveServiceHelper.save(new DynamicObject[]{row})[0];
        return saved.getLong("id");
    }

    /** Refuses a template number that another template of the model has (a null or 0 id is a new template). */
    public void checkNumberUnique(Long templateId, Long modelId, String number) {
        QFilter filter = new QFilter("model", "=", modelId).and("number", "=", number);
        if (templateId != null && templateId != 0L) {
            filter.and("id", "!=", templateId);
        }
        if (QueryServiceHelper.exists("eb_templateentity", filter.toArray())) {
            throw new KDBizException(ResManager.loadResFormat("同一体系下已经存在编码为“%1”的模板。",
                    "DynamicTemplateEdit_0", "epm-eb-formplugin", number));
        }
    }

    /** The business model of a data set; null when no data set is given. */
    public Long getBusinessmodelIdLong(DynamicObject dataset) {
        if (dataset == null) {
            return null;
        }
        return dataset.getLong("businessmodel_id");
    }

    /** The template designer's check of the dimension relations chosen for a template (see the designer's service). */
    public void checkSelectedDimrelation(List<Long> dimensionRelationIds, Long modelId, Long businessModelId) {
        kd.epm.eb.formplugin.template.service.TemplateService.getInstance().checkSelectedDimrelation(dimensionRelationIds, modelId, businessModelId);
    }

    /** The template designer's check that no other template of the model has the name (see the designer's service). */
    public void checkNameUnique(Long templateId, Long modelId, String name) {
        kd.epm.eb.formplugin.template.service.TemplateService.getInstance().checkNameUnique(templateId, modelId, name);
    }

    /**
     * Saves the template through the template designer's service, with the formula texts of
     * every language the designer keeps in the page's context.
     */
    public void saveTemplate(Long templateId, DynamicObject template, ITemplateModel templateModel, IPageCache pageCache) {
        kd.epm.eb.formplugin.template.service.TemplateService.getInstance().saveTemplate(templateId, template, templateModel);
        TemplateFormulaSettingHelper.saveToDb(TemplateFormulaSettingHelper.getTemplateFormulaSettingContextCache(pageCache),
                templateModel.getModelId(), template.getLong("id"), templateModel.getFormulaMap());
    }
}
