/*
 * Backs a batch-edit dialog that sets one of three on/off columns of t_eb_template for a set of
 * template ids sent by the parent form. afterCreateNewData reads a JSON BatchModifyPojo from the
 * show parameter and keeps it in the page cache. propertyChanged relabels the value field to match
 * the column chosen in the selector. On btnok, click reads the pojo back, writes the flag in
 * batches of 50 ids, notifies the parent, writes an operation log, returns the pojo as JSON and
 * closes. The OK path therefore depends on afterCreateNewData having stored the pojo first.
 */
package kd.epm.eb.formplugin.batchmodify;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.pojo.BatchModifyPojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class BatchModifyPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(BatchModifyPlugin.class);

    public static final String eb_batch_modify = "eb_batch_modify";
    public static final String batch_modify_key_combofield = "batch_modify_key_combofield";
    /**
     * Serves both as an option value of the selector field and as the test that picks the
     * frunrulewhenopen column.
     */
    public static final String runrulewhenopen = "runrulewhenopen";
    /**
     * Key of the field holding the boolean to write; propertyChanged changes its caption and the
     * OK handler reads its value.
     */
    public static final String value = "value";

    @Override
    public void registerListener(EventObject e){
        try{
            super.registerListener(e);
            // 取消、确定
            this.addClickListeners(new String[]{"btncancel","btnok"});
        }catch(Exception ex){
            CommonServiceHelper.dealException(this, "BatchModifyPlugin#registerListener", ex);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e){
        try{
            // The parent must store the pojo's JSON under the pojo class name as the custom
            // parameter key, since that is the key read here.
            String contentString = getView().getFormShowParameter().getCustomParam(BatchModifyPojo.class.getName());
            BatchModifyPojo batchModifyPojo = JsonUtils.readValue(contentString, BatchModifyPojo.class);
            // Cached in the page cache so the OK handler in click reads the same id set later in
            // the dialog's life.
            CacheUtils.put(getPageCache(), batchModifyPojo);
        }catch(Exception ex){
            CommonServiceHelper.dealException(this, "BatchModifyPlugin#afterCreateNewData", ex);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        String key = e.getProperty().getName();
        // Reacts only to the selector field, whose name must match the one read in the OK handler.
        if("modify_key_combofied".equals(key)){
            // Only the first entry of the change set is used.
            ChangeData changeData = e.getChangeSet()[0];
            Object newValue = changeData.getNewValue();
            if(newValue!=null){
                Map<String,Object> map = new HashMap<>(1);
                if(runrulewhenopen.equals(newValue)){
                    map.put("caption",new LocaleString(ResManager.loadKDString("打开报表运行规则","BatchModifyPlugin_9", "epm-eb-formplugin", new Object[0])));
                }else if("virtualmodeswitch".equals(newValue)){
                    map.put("caption",new LocaleString(ResManager.loadKDString("虚模式开关","BatchModifyPlugin_12", "epm-eb-formplugin", new Object[0])));
                }else if("synccalcrule".equals(newValue)){
                    map.put("caption",new LocaleString(ResManager.loadKDString("报表保存同步计算规则","BatchModifyPlugin_14", "epm-eb-formplugin", new Object[0])));
                }
                // For an option other than the three known ones the map stays empty, so the
                // control is updated without a new caption.
                this.getView().updateControlMetadata(value,map);
            }
        }
    }

    @Override
    public void click(EventObject evt){
        try{
            Control source = (Control)evt.getSource();
            String keyString = source.getKey();
            switch(keyString){
                case "btncancel":
                    LambdaUtils.run(() -> getView().close());
                    break;
                case "btnok":
                    LambdaUtils.run(() -> {
                        BatchModifyPojo batchModifyPojo = CacheUtils.get(getPageCache(), BatchModifyPojo.class);
                        // The ids to update come only from the cached pojo, not from anything
                        // edited in this dialog.
                        Set<Long> templateIdLongSet = batchModifyPojo.getIdLongSet();
                        String fieldNameString = (String) getModel().getValue("modify_key_combofied");
                        // A blank choice throws here; the outer catch passes it to dealException,
                        // so no rows are written and the dialog stays open.
                        if(StringUtils.isBlank(fieldNameString)){
                            throw new KDBizException(ResManager.loadKDString("请选择需要批量编辑的字段。","BatchModifyPlugin_1", "epm-eb-formplugin", new Object[0]));
                        }
                        // Any other selector value skips the update, log and close, leaving the
                        // dialog open.
                        if(runrulewhenopen.equals(fieldNameString) || "virtualmodeswitch".equals(fieldNameString) || "synccalcrule".equals(fieldNameString)){
                            // Batches of 50 keep each IN list bounded: for example, 120 ids give
                            // batches of 50, 50 and 20, each run as its own statement.
                            List<List<Long>> pageList = Lists.partition(new ArrayList<>(templateIdLongSet), 50);
                            // Only a value equal to Boolean.TRUE gives "1"; null or false give
                            // "0". Despite its name, this string is written to whichever of the
                            // three columns was chosen.
                            String frunrulewhenopen = Boolean.TRUE.equals(getModel().getValue(value)) ? "1" : "0";
                            for(List<Long> sub : pageList){
                                SqlBuilder sqlBuilder = new SqlBuilder();
                                if(runrulewhenopen.equals(fieldNameString)){
                                    sqlBuilder.append("update t_eb_template set frunrulewhenopen = ?",new Object[]{frunrulewhenopen});
                                }else if("virtualmodeswitch".equals(fieldNameString)){
                                    sqlBuilder.append("update t_eb_template set fvirtualmodeswitch = ?",new Object[]{frunrulewhenopen});
                                }else if("synccalcrule".equals(fieldNameString)){
                                    sqlBuilder.append("update t_eb_template set fsynccalcrule = ?",new Object[]{frunrulewhenopen});
                                }
                                // appendIn adds the fid IN condition for this batch's ids only, so
                                // each statement touches at most 50 rows.
                                sqlBuilder.append(" where ");
                                sqlBuilder.appendIn("fid",sub.toArray());
                                pageExecute(sqlBuilder);
                            }
                            // The notice goes to the parent view because this dialog closes right
                            // after.
                            getView().getParentView().showSuccessNotification(ResManager.loadKDString("成功","BatchModifyPlugin_4", "epm-eb-formplugin", new Object[0]));
                            MultiLangEnumBridge opName = new MultiLangEnumBridge("批量编辑",
                                    "BatchModifyPlugin_13", "epm-eb-formplugin");
                            if(runrulewhenopen.equals(fieldNameString)){
                                MultiLangEnumBridge descOp = new MultiLangEnumBridge("批量修改打开报表运行规则状态：%1$s,报表:%2$s", "BatchModifyPlugin_10", "epm-eb-formplugin");
                                // The log records the new state and every id joined by commas in
                                // one entry, not one entry per batch.
                                writeLog(null, "batchEdit", opName, descOp, new String[]{frunrulewhenopen, StringUtils.join(templateIdLongSet.toArray(), ",")});
                            }else if("virtualmodeswitch".equals(fieldNameString)){
                                MultiLangEnumBridge descOp = new MultiLangEnumBridge("批量修改虚模式开关状态：%1$s，报表：%2$s。", "BatchModifyPlugin_11", "epm-eb-formplugin");
                                writeLog(null, "batchEdit", opName, descOp, new String[]{frunrulewhenopen, StringUtils.join(templateIdLongSet.toArray(), ",")});
                            }else if("synccalcrule".equals(fieldNameString)){
                                MultiLangEnumBridge descOp = new MultiLangEnumBridge("批量修改报表保存同步计算规则状态：%1$s，报表：%2$s。", "BatchModifyPlugin_15", "epm-eb-formplugin");
                                writeLog(null, "batchEdit", opName, descOp, new String[]{frunrulewhenopen, StringUtils.join(templateIdLongSet.toArray(), ",")});
                            }
                            // The returned JSON carries the button key "btnok" along with the
                            // original ids.
                            batchModifyPojo.setKeyString(keyString);
                            getView().returnDataToParent(JsonUtils.getJsonString(batchModifyPojo));
                            this.getView().close();
                        }
                    });
                 // Also reached after the btnok case, which has no break; it only leaves the
                 // switch.
                 default:
                     break;
            }
        }catch(Exception ex){
            CommonServiceHelper.dealException(this, "BatchModifyPlugin#click", ex);
        }
    }

    private void pageExecute(SqlBuilder sqlBuilder){
        // Every batch is run on the DbUtils.EPM_DBROUTE route as a separate statement.
        DB.execute(DbUtils.EPM_DBROUTE, sqlBuilder);
    }
}
