package kd.epm.eb.formplugin.erp.scheme;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.epbs.business.erp.bean.McSchemeBean;

/** The context of a distribution scheme as the scheme's wizard hands it to its pages ("schemeContext"). */
public final class ErpSchemeJobs {
    private ErpSchemeJobs() {
    }

    public static DisSchemeContext context(long schemeId, long modelId) {
        McSchemeBean scheme = new McSchemeBean();
        scheme.setId(schemeId);
        scheme.setModelId(modelId);
        scheme.setBizModelId(0L);
        DisSchemeContext context = new DisSchemeContext();
        context.setSchemeBean(scheme);
        return context;
    }

    public static String encoded(DisSchemeContext context) {
        return SerializationUtils.serializeToBase64(context);
    }

    /** A context with templates and members chosen (dimension to view to member ids). */
    public static String encoded(long schemeId, long modelId, Set<Long> templateIds, Map<String, Map<Long, List<Long>>> members) {
        DisSchemeContext context = context(schemeId, modelId);
        if (templateIds != null) {
            context.setSelectedTemplateIds(templateIds);
        }
        if (members != null) {
            context.setSelectedMemberIds(members);
        }
        return encoded(context);
    }
    static final String FORM = "{'kind':'form','plugin':'kd.epm.eb.formplugin.erp.scheme.bizrule.%s','formId':'eb_disscheme_bizrule','appId':'eb',"
            + "'params':{'schemeContext':'%s'},"
            + "'controls':{'treeviewap':'kd.bos.form.control.TreeView','searchap':'kd.bos.form.control.Search','tabap':'kd.bos.form.container.Tab','billlistap':'kd.bos.list.BillList'},"
            + "'data':{'eb_templateentity':[{'id':31,'number':'T1','name':'预算表1','model':94700000007},{'id':32,'number':'T2','name':'预算表2','model':94700000007},{'id':33,'number':'T3','name':'其他','model':94700000007}],"
            + "'eb_bizruleset':[{'id':94700000041,'number':'R1','name':'规则1','model':94700000007},{'id':94700000042,'number':'R2','name':'规则2','model':94700000007}]},"
            + "'sql':['create table if not exists t_eb_bizruleset (fid bigint)','alter table t_eb_bizruleset add column if not exists fnumber varchar(50)',"
            + "'alter table t_eb_bizruleset add column if not exists frulebatch bigint','delete from t_eb_bizruleset where fid in (94700000041, 94700000042)',"
            + "'insert into t_eb_bizruleset (fid, fnumber, frulebatch) values (94700000041, \\u0027R1\\u0027, 0), (94700000042, \\u0027R2\\u0027, 0)'],'actions':[%s]}";

    /** The rules page of scheme 7001 of model 7 (templates 31, 32 chosen; 33 not), with two rules. */
    public static String rulesPage(String plugin, String actions) throws Exception {
        return Jobs.run(String.format(FORM, plugin, encoded(7001L, 94700000007L, new LinkedHashSet<>(Arrays.asList(31L, 32L)), null), actions));
    }
}
