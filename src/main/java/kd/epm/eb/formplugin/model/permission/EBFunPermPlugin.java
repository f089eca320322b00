/*
 * Supplies the budget-model variant of the function-permission form. Before the form opens, it
 * passes a comma-joined list of application numbers and a model dimension as custom parameters.
 * Clicking a model row in the orglist grid narrows that list to the applications matching the
 * model's report type and stores it in the page cache. The same click hides editing buttons for a
 * user with root permission on that model. Both list builders also append numbers from
 * epm_perm_config that the metadata cache resolves.
 */
package kd.epm.eb.formplugin.model.permission;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.ModelServiceHelper;

public class EBFunPermPlugin extends FunPermPlugin implements RowClickEventListener{
    private static final Log log = LogFactory.getLog(EBFunPermPlugin.class);
    @Override
    public void initialize() {
        super.initialize();
        // Registering this plugin as the grid's listener is what routes row clicks on the model
        // grid to entryRowClick.
        EntryGrid eg = this.getControl("orglist");
        eg.addRowClickListener(this);

    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Numbers come from every epm_perm_config row, and collecting them into a set drops
        // repeats.
        Set<String> cusAppNums = QueryServiceHelper.query("epm_perm_config","appnum",new QFilter[0]).stream().map(doc -> doc.getString("appnum")).collect(Collectors.toSet());
        List<String> defaultApps = Lists.newArrayList("eb","bgmd","bgc","bgm","bgbd","bgrp");
        cusAppNums.forEach(appNum -> {
            // A number already in the list is skipped, and one whose lookup returns null or throws
            // is left out, so the list only gains applications the cache resolves; a failure is
            // logged and the loop moves to the next number.
            if(!defaultApps.contains(appNum)) {
                try {
                    AppInfo appInfoByNumber = AppMetadataCache.getAppInfoByNumber(appNum);
                    if(appInfoByNumber != null) {
                        defaultApps.add(appNum);
                    }
                } catch (Exception ex) {
                    log.error("获取应用信息失败："+appNum,ex);
                }

            }
        });
        // For example, one extra resolvable configured number gives eb,bgmd,bgc,bgm,bgbd,bgrp
        // followed by that number.
        e.getFormShowParameter().setCustomParam("FormShowParam_appNum",String.join(",",defaultApps));
        e.getFormShowParameter().setCustomParam("FormShowParam_dimension","DIM_EPM_MODEL");
        FormShowParameter fs = (FormShowParameter) e.getSource();
        fs.setHasRight(true);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(true, "dim_num", "dim_name");
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = this.getControl("orglist");
        int[] rows = entryGrid.getSelectRows();
        // A negative event row or an empty selection leaves no model to read, so nothing changes.
        if(evt.getRow()<0 || rows.length==0){
            return;
        }
        // The model comes from the first selected row, not from the event's row.
        DynamicObject model = this.getModel().getEntryRowEntity("orglist", rows[0]);
        Long modelId = model.getLong("org_id");
        String appNums = getAppNum(modelId);
        // Uses the same key that preOpenForm sets as a custom parameter, keeping this model's
        // narrower list in the page cache.
        this.getPageCache().put("FormShowParam_appNum",appNums);

        DynamicObject user = (DynamicObject) this.getModel().getValue("user");
        // The buttons show when no user is chosen or the user lacks root permission on this model,
        // and are hidden otherwise.
        boolean canSave =user == null ||
                !ModelServiceHelper.isUserHasRootPermByModel(user.getLong("id"),modelId);

        this.getView().setVisible(canSave,"baritem_save");
        this.getView().setVisible(canSave,"btn_addnode","btn_delnode");

    }

    /**
     * Maps the model's reporttype to application numbers, for example the EB type gives the EB and
     * BGC numbers, then appends configured applications the same way preOpenForm does.
     */
    public String getAppNum(Long org_id){
        DynamicObject doc = QueryServiceHelper.queryOne("epm_model","reporttype",new QFilter[]{new QFilter("id","=",org_id)});
        if(doc != null){
            String apps="";
            if (ApplicationTypeEnum.BGMD.getIndex().equals(doc.getString("reporttype"))) {
                apps=ApplicationTypeEnum.BGMD.getAppnum()+","+ApplicationTypeEnum.BGM.getAppnum()+","+ApplicationTypeEnum.BGC.getAppnum()+","+ApplicationTypeEnum.BGBD.getAppnum()+","+ApplicationTypeEnum.BGRP.getAppnum();
            } else if (ApplicationTypeEnum.EB.getIndex().equals(doc.getString("reporttype"))) {
                apps=ApplicationTypeEnum.EB.getAppnum()+","+ApplicationTypeEnum.BGC.getAppnum();
            } else if (ApplicationTypeEnum.BGBD.getIndex().equals(doc.getString("reporttype"))) {
                apps=ApplicationTypeEnum.BGBD.getAppnum();
            } else if (ApplicationTypeEnum.BG.getIndex().equals(doc.getString("reporttype"))) {
                apps=ApplicationTypeEnum.EB.getAppnum()+","+ApplicationTypeEnum.BGC.getAppnum()+","+ApplicationTypeEnum.BGRP.getAppnum()+","+ApplicationTypeEnum.BGBD.getAppnum();
            }

            Set<String> cusAppNums = QueryServiceHelper.query("epm_perm_config","appnum",new QFilter[0]).stream().map(e -> e.getString("appnum")).collect(Collectors.toSet());
            List<String> defaultApps = Lists.newArrayList(apps.split(","));
            cusAppNums.forEach(appNum -> {
                if(!defaultApps.contains(appNum)) {
                    try {
                        AppInfo appInfoByNumber = AppMetadataCache.getAppInfoByNumber(appNum);
                        if(appInfoByNumber != null) {
                            defaultApps.add(appNum);
                        }
                    } catch (Exception ex) {
                        log.error("获取应用信息失败："+appNum,ex);
                    }

                }
            });
            return String.join(",",defaultApps);
        }
        // An id with no epm_model row gets only the EB number, without any configured
        // applications.
        return ApplicationTypeEnum.EB.getAppnum();
    }
}
