package kd.epm.eb.formplugin.erp.receive;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;

/**
 * Runs a receiving page as the receiving wizard opens it: a form with the batch's context
 * (tenant t1) in its "schemeContext" parameter. The jobs list gives these pages the kind "task",
 * which does not fit: they are form plug-ins.
 */
public final class ErpReceiveJobs {
    private ErpReceiveJobs() {
    }

    public static String run(String plugin, long batchId, long modelId, String data) throws Exception {
        return run(plugin, batchId, modelId, data, "");
    }

    public static String run(String plugin, long batchId, long modelId, String data, String actions) throws Exception {
        McSchemeNoticeBean notice = new McSchemeNoticeBean();
        notice.setBatchId(batchId);
        notice.setTarModelId(modelId);
        notice.setTenantinfo("t1");
        ReceiveSchemeContext context = new ReceiveSchemeContext();
        context.setMcSchemeNoticeBean(notice);
        return Jobs.run("{'kind':'form','plugin':'" + plugin + "','formId':'eb_erp_receive',"
                + "'params':{'schemeContext':'" + SerializationUtils.serializeToBase64(context) + "'},"
                + "'controls':{'entryentity':'kd.bos.form.control.EntryGrid','tabap':'kd.bos.form.container.Tab',"
                + "'treeviewap':'kd.bos.form.control.TreeView','searchap':'kd.bos.form.control.Search','dimtree':'kd.bos.form.control.TreeView','viewtree':'kd.bos.form.control.TreeView','splitcontainerap1':'kd.bos.form.control.SplitContainer','searchdim':'kd.bos.form.control.Search','searchview':'kd.bos.form.control.Search',"
                + "'treeentryentity':'kd.bos.form.control.TreeEntryGrid'},'data':{" + data + "},'actions':[" + actions + "]}");
    }

    /** A received record of the batch. */
    public static String received(long batchId, String entity, int seq, long originId, String number, String name, String more) {
        return "{'id':" + (batchId % 100000 * 100 + seq) + ",'batchid':" + batchId + ",'tenant':'t1','entitynumber':'" + entity
                + "','originseq':" + seq + ",'originbizid':" + originId + ",'origindatanumber':'" + number
                + "','origindataname':'" + name + "'" + more + "}";
    }
}
