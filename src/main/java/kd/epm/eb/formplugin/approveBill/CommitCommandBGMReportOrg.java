package kd.epm.eb.formplugin.approveBill;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * The submit of an organisation on the report preparation list: the reports not yet submitted
 * (unprepared, saved, incomplete) of the organisation chosen in the tree (select_org, its number) and of its
 * subordinates, for the scheme's year, version and data type chosen on the page.
 */
public class CommitCommandBGMReportOrg extends CommitCommandBGMTaskOrg {

    private static final List<String> NOT_SUBMITTED = Arrays.asList(BgTaskStateEnum.UNPREPARED.getNumber(),
            BgTaskStateEnum.TEMPSAVE.getNumber(), BgTaskStateEnum.INCOMPLETE.getNumber());

    public CommitCommandBGMReportOrg(String key) {
        super(key);
    }

    @Override
    protected int getProcessType() {
        return ProcessTypeEnum.REPORT.getIndex();
    }

    @Override
    protected ITemplateModel getTemplateModel() {
        return formPlugin.getReportProcessPlugin().getTemplateModel();
    }

    @Override
    protected boolean isClosed(Collection<ApproveBillRptTemp> rptTemps) {
        return false;
    }

    /** The page's year, version and data type, and the organisation chosen in the tree (the list keeps current_org only while a report is open). */
    @Override
    protected void getPeiodVersionDataTypeInfo(ApproveBillSubMitInfo bgmBill) {
        CommitCommandBGMReport.setPageDims(formView, bgmBill);
        bgmBill.getSubmitDims().setOrgId(selectedOrg().getId());
    }

    /** The organisation chosen in the tree: the page caches its number (select_org); null when none is chosen. */
    private Member selectedOrg() {
        return ModelCacheContext.getOrCreate(formPlugin.getModelId()).getMember(SysDimensionEnum.Entity.getNumber(), null, formView.getPageCache().get("select_org"));
    }

    @Override
    protected Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewBatch(IFormView formView) {
        Member org = selectedOrg();
        Long orgId = org == null ? null : org.getId();
        if (!IDUtils.isNotNull(orgId)) {
            formView.showMessage(ResManager.loadKDString("请选择一个组织。", "CommitCommand_10", "epm-eb-formplugin"));
            return null;
        }
        Long modelId = formPlugin.getModelId();
        List<Member> orgs = ModelCacheContext.getOrCreate(modelId).getMember(SysDimensionEnum.Entity.getNumber(), null, orgId, RangeEnum.ALL.getIndex());
        List<Long> orgIds = orgs == null || orgs.isEmpty() ? Arrays.asList(orgId) : orgs.stream().map(Member::getId).collect(Collectors.toList());
        QFilter filter = new QFilter("model", "=", modelId).and("entity", "in", orgIds).and("status", "in", NOT_SUBMITTED);
        for (String dim : new String[]{"year", "version", "datatype"}) {
            DynamicObject member = (DynamicObject) formView.getModel().getValue(dim);
            if (member != null) {
                filter.and("year".equals(dim) ? "period" : dim, "=", member.getLong("id"));
            }
        }
        return CommitCommandBGMReport.reportTemps(filter);
    }
}
