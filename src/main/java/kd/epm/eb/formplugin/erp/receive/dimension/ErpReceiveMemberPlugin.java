/*
 * Backs the member receive page, which shows members in a tree entry and can run work
 * asynchronously. Form events, tree node clicks and tree child queries are forwarded to
 * ErpReceiveMemberHelper. The async action "previewtree" runs the helper's preview task. The
 * helper also supplies the model IDs and handles saving and validation. The plugin itself keeps
 * only a size limit, read lazily from the global parameter form and cached.
 */
package kd.epm.eb.formplugin.erp.receive.dimension;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.job.viewplugintask.IViewPluginAsyncTask;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.formplugin.erp.receive.AbstractErpReceiveBaseFormPlugin;
import kd.epm.epbs.common.bean.IContext;

/**
 * 成员接收页面
 */
public class ErpReceiveMemberPlugin extends AbstractErpReceiveBaseFormPlugin implements TreeNodeClickListener, TreeNodeQueryListener, IViewPluginAsyncTask {
    /**
     * Cached limit; null means it has not been read yet. Because the field is public, a value set
     * from outside skips the lookup.
     */
    public Integer limitCount = null;

    /**
     * Reads the dimmanagerlimitsize default on the first call and caches it. A null value, a value
     * below 5 or any exception all fall back to 1000; for example, a configured 3 becomes 1000,
     * while 5 is kept.
     */
    public Integer getLimitCount() {
        if (limitCount == null) {
            try {
                limitCount = (Integer) CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "dimmanagerlimitsize", () -> 1000);
                if (limitCount == null || limitCount < 5) {
                    limitCount = 1000;
                }
            } catch (Exception ignore) {
                limitCount = 1000;
            }
        }
        return limitCount;
    }

    @Override
    public void initialize() {
        super.initialize();
        // Routes the entry grid's package-data events to this plugin's packageData, which only
        // defers to the base class.
        ErpReceiveMemberHelper.getEntryGrid(this).addPackageDataListener(this::packageData);

        // Sends the metadata property teci with the value disname to the treeentryentity control
        // during initialization.
        Map<String, Object> paramMap = new HashMap<>(1);
        paramMap.put("teci", "disname");
        this.getView().updateControlMetadata("treeentryentity", paramMap);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ErpReceiveMemberHelper.registerListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        ErpReceiveMemberHelper.afterDoOperation(this, afterDoOperationEventArgs);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        ErpReceiveMemberHelper.click(this, evt);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ErpReceiveMemberHelper.afterBindData(this);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The interface's default handling runs before the helper's handling.
        TreeNodeClickListener.super.treeNodeClick(evt);
        ErpReceiveMemberHelper.treeNodeClick(this, evt);
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        // There is no super call here; the helper alone answers the request for child nodes.
        ErpReceiveMemberHelper.queryTreeNodeChildren(this, treeNodeEvent);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        ErpReceiveMemberHelper.hyperLinkClick(this, hyperLinkClickEvent);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ErpReceiveMemberHelper.propertyChanged(this, e);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        ErpReceiveMemberHelper.closedCallBack(this, closedCallBackEvent);
    }

    @Override
    public void asyncTask(String actionIdString, Map<String, Object> paramMap) {
        // Only "previewtree" is handled; any other action ID is ignored.
        switch (actionIdString) {
            case "previewtree":
                ErpReceiveMemberHelper.taskAsyncPreviewTree(this);
                break;
            default:
                break;
        }
    }


    /**
     * 接收模型
     */
    @Override
    public Long getModelId() {
        return ErpReceiveMemberHelper.getReceiveModelId(this);
    }

    /**
     * 接收业务模型
     */
    @Override
    public Long getBizModelId() {
        return ErpReceiveMemberHelper.getReceiveBizModelId(this);
    }

    @Override
    protected ReceiveSchemeContext storeData(IContext iContext) {
        return ErpReceiveMemberHelper.storeData(this, iContext);
    }

    @Override
    protected boolean validate(IContext iContext) {
        return ErpReceiveMemberHelper.validate(this, iContext);
    }
}
