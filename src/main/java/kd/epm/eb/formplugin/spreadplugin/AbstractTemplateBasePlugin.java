package kd.epm.eb.formplugin.spreadplugin;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.entity.memberF7.SingleTreeF7Parameter;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerSerializerUtil;

/**
 * Base of the plug-ins of pages that show a report of a template of their own (the report analysis): the page's
 * template model (kept in the page cache as "TemplateModel" and "bgtemplate_info", as the report processes keep
 * theirs), the spread manager of the report shown and the member F7 of the template's dimensions.
 */
public abstract class AbstractTemplateBasePlugin extends AbstractSpreadPlugin {

    private ITemplateModel templateModel;

    public ITemplateModel getTemplateModel() {
        if (templateModel == null) {
            String template = getPageCache().get("TemplateModel");
            if (StringUtils.isNotEmpty(template)) {
                templateModel = TemplateModelJSONUtil.parseITemplateModel(template);
                String templateInfo = getPageCache().get("bgtemplate_info");
                if (StringUtils.isNotEmpty(templateInfo)) {
                    templateModel.setTemplateBaseInfo((BgTemplate) ObjectSerialUtil.deSerializedBytes(templateInfo));
                }
            }
        }
        return templateModel;
    }

    public void setTemplateModel(ITemplateModel templateModel) {
        this.templateModel = templateModel;
    }

    /** The spread manager of the report shown on the page, as its report process keeps it in the page cache. */
    public IEbSpreadManager getSpreadManager() {
        return EbSpreadManagerSerializerUtil.read(getPageCache().getBigObject("spread_mananger_cache_key"));
    }

    /**
     * Opens the member tree of the field's dimension (one member) instead of the field's own F7: the members of the
     * business model, in the parameter's view and data sets, the view fixed when the parameter says so.
     */
    public void switchSingleTreeF7(BeforeF7SelectEvent e, Long bizModel, SingleTreeF7Parameter parameter) {
        Long modelId = getModelId();
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, getCurrentDimNumber(e.getProperty().getName()));
        f7Param.setBusModelId(bizModel);
        f7Param.setViewId(parameter.getDefaultViewId());
        f7Param.setDatasetIds(parameter.getDataSetIds());
        f7Param.setEnableView(!parameter.isForceDisableView());
        NewF7Utils.openF7(e, f7Param);
    }
}
