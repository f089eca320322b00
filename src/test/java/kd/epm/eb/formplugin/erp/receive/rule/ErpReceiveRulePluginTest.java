/*
 * Checks the rule page. It reads the batch and the target model from a ReceiveSchemeContext that
 * is serialized to base64 and passed as the schemeContext parameter. It then lists that batch's
 * eb_bizruleset rows and marks those whose number already has a mapping for the target model.
 */
package kd.epm.eb.formplugin.erp.receive.rule;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;

/** Opened by the receiving wizard as a page (the list's kind "task" does not fit: it is a form plug-in). */
public class ErpReceiveRulePluginTest {
    @Test
    public void listsTheBatchsRulesMarkingThoseAlreadyReceived() throws Exception {
        // The notice bean carries the batch id, the target model id and the tenant. The context
        // wraps the bean so it can travel as a single string form parameter.
        McSchemeNoticeBean notice = new McSchemeNoticeBean();
        notice.setBatchId(9020000009501L);
        notice.setTarModelId(9020000009502L);
        notice.setTenantinfo("t1");
        ReceiveSchemeContext context = new ReceiveSchemeContext();
        context.setMcSchemeNoticeBean(notice);
        // Row 3 belongs to batch 9020000009599 and must not appear. The only mapping names R2
        // under model 9020000009502, the target model set on the notice.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.erp.receive.rule.ErpReceiveRulePlugin',"
                + "'formId':'eb_erp_receiverule','params':{'schemeContext':'" + SerializationUtils.serializeToBase64(context) + "'},"
                + "'controls':{'entryentity':'kd.bos.form.control.EntryGrid'},"
                + "'data':{'eb_receive_data':["
                + "{'id':1,'batchid':9020000009501,'tenant':'t1','entitynumber':'eb_bizruleset','originseq':2,"
                + "'originbizid':11,'origindatanumber':'R2','origindataname':'Rule2','originext':'a=b+c'},"
                + "{'id':2,'batchid':9020000009501,'tenant':'t1','entitynumber':'eb_bizruleset','originseq':1,"
                + "'originbizid':12,'origindatanumber':'R1','origindataname':'Rule1','originext':'x=y'},"
                + "{'id':3,'batchid':9020000009599,'tenant':'t1','entitynumber':'eb_bizruleset','originseq':3,"
                + "'originbizid':13,'origindatanumber':'R3','origindataname':'Other'}],"
                + "'eb_erp_mappingrelation':[{'id':4,'model':9020000009502,'entitynumber':'eb_bizruleset','origindatanumber':'R2'}]},"
                + "'actions':[]}");
        // R1 comes first even though it is stored second, because its originseq is 1 against R2's
        // 2. R2 is mapped and gets tip 2, R1 gets tip 1, and each row's originext appears as
        // formulashow.
        assertTrue(out, out.contains("entryentity=[{id=12, number=R1, name=Rule1, tip=1, formulashow=x=y}, "
                + "{id=11, number=R2, name=Rule2, tip=2, formulashow=a=b+c}]"));
    }
}
