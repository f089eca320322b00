package kd.epm.eb.formplugin.template.templateview;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;


import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.DefaultPartitionSetting;
import kd.epm.eb.spread.template.partition.PartitionInfo;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * The drill through of a fixed report: from the cells selected in one data area of the report, a
 * subclass rebuilds a dynamic template (dynamic_templateModel) that queries them, with the page
 * members it starts on (defaultMember).
 */
public abstract class FixDrillThroughHelper {

    protected SpreadSelector spreadSelector;
    protected ITemplateModel templateModel;
    protected IEbSpreadManager spreadManager;
    protected IModelCacheHelper modelCacheHelper;
    /** The data areas of the selected cells. */
    protected Set<MultiAreaManager> multiAreaManagers = new LinkedHashSet<>(16);
    /** The dynamic template being built. */
    protected ITemplateModel dynamic_templateModel;
    /** The member each dimension starts on, by dimension number. */
    protected Map<String, String> defaultMember = new HashMap<>(16);

    public FixDrillThroughHelper(SpreadSelector spreadSelector, ITemplateModel templateModel, IEbSpreadManager spreadManager) {
        this.spreadSelector = spreadSelector;
        this.templateModel = templateModel;
        this.spreadManager = spreadManager;
        this.modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
    }

    /** Builds the dynamic template of the selection. */
    public abstract FixDrillThroughHelper getTemplateModel();

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    /** The rebuilt template's partitions: none yet, the report starting at A1. */
    protected void initPartitionInfo(ITemplateModel template) {
        DefaultPartitionSetting partitionSetting = new DefaultPartitionSetting();
        partitionSetting.setPartitionInfo(new PartitionInfo("A1", null));
        template.setPartitionSetting(partitionSetting);
        template.setModelId(templateModel.getModelId());
    }

    /** The rebuilt template's base information: the fixed template's, as a dynamic template. */
    protected void initBgTemplate(ITemplateModel template) {
        BgTemplate baseInfo = ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
        baseInfo.setTemplatetype(Integer.valueOf(BgTemplateTypeEnum.DYNAMIC.getNumber()));
        template.setTemplateBaseInfo(baseInfo);
    }

    /** The fixed template's viewpoint dimensions, each with its member, are the rebuilt template's, and their members its defaults. */
    protected void initViewDimension(ITemplateModel template) {
        for (IViewPointDimensionEntry entry : templateModel.getViewpointmembentry()) {
            IViewPointDimensionEntry viewpoint = new DefaultViewPointDimensionEntry();
            viewpoint.setDimension(entry.getDimension());
            viewpoint.setMember(entry.getMember());
            template.addViewpointmembentry(viewpoint);
            if (entry.getMember() != null) {
                defaultMember.put(entry.getDimension().getNumber(), entry.getMember().getNumber());
            }
        }
    }

    /**
     * The fixed template's page dimensions are the rebuilt template's, each on the member the
     * report's page shows (else the template's members), which is also its default.
     */
    protected void initPageDimension(ITemplateModel template) {
        Map<String, PageViewDimMember> pageMembers = spreadManager.getPageViewDims();
        for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
            String dimNumber = entry.getDimension().getNumber();
            IPageDimensionEntry page = new DefaultPageDimensionEntry();
            page.setDimension(entry.getDimension());
            PageViewDimMember shown = pageMembers == null ? null : pageMembers.get(dimNumber);
            if (shown != null) {
                Member member = modelCacheHelper.getMember(dimNumber, 0L, shown.getNumber());
                page.addOneMember(new DefaultDimMember(member == null ? null : member.getId(), member == null ? null : member.getName(),
                        shown.getNumber(), RangeEnum.ONLY.getIndex()));
                defaultMember.put(dimNumber, shown.getNumber());
            } else {
                entry.getMembers().forEach(page::addOneMember);
            }
            template.addPagemembentry(page);
        }
    }

    /** The metric is shown on the rows of the rebuilt template (it stays among the row dimensions). */
    protected void setMetric(Set<String> rowDimNumbers, String metricNumber) {
        dynamic_templateModel.getAreaRangeEntry().setMetricInRow(true);
    }

    /** Each page dimension of the rebuilt template starts on the member the report's page shows. */
    public FixDrillThroughHelper initDefaultPageDimMember(IFormView reportView) {
        Map<String, PageViewDimMember> pageMembers = spreadManager.getPageViewDims();
        for (IPageDimensionEntry entry : dynamic_templateModel.getPagemembentry()) {
            String dimNumber = entry.getDimension().getNumber();
            PageViewDimMember member = pageMembers == null ? null : pageMembers.get(dimNumber);
            if (member != null && !defaultMember.containsKey(dimNumber)) {
                defaultMember.put(dimNumber, member.getNumber());
            }
        }
        return this;
    }

    /** The rebuilt template. */
    public ITemplateModel collect() {
        return dynamic_templateModel;
    }

    public Map<String, String> getDefaultMember() {
        return defaultMember;
    }
}
