/*
 * Base class for budgeting list forms that adds upgrade and permission checks to the platform list
 * plugin's events. Clicks, toolbar items and operations go through upgradeIntercept and
 * checkPermission before the platform acts. Hyperlink clicks first resolve an entity id: the bill
 * form behind a generic list, or the entity from getBGRPSpecialEntity. They then check a
 * permission item and fall back to the user's root permission on the model. Subclasses steer the
 * class through hooks such as the column keys to hide, getModelId and checkDataRulePerm. The
 * operation-log helpers take the application from getBizAppId and the entity number from the
 * model's entity type, and destory clears the model, member-property and template caches.
 */
package kd.epm.eb.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ChatEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.ebupgrades.utils.UpgradeHandler;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.license.EBLicense;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.spread.template.cache.TemplateCache;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * @Description: 列表插件抽象类
 */
public abstract class AbstractListPlugin extends kd.bos.list.plugin.AbstractListPlugin implements EBPermission,
        EBLicense, EbMembPerm, HyperLinkClickListener,
        CommonMethod, UpgradeHandler, BeforeF7SelectListener, AfterF7SelectListener {
    /** The log of the budgeting plug-ins. */
    protected static final Log loggerv = LogFactory.getLog(AbstractListPlugin.class);


    /**
     * Registers only the member F7 after-select listener, whose events arrive in afterF7Select and
     * are handed to dealMemberF7CloseCallback.
     */
    @Override
    public void registerListener(EventObject e) {
        addMemberF7AfterSelListener();
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        // Runs after the platform has built the column list, so the removals act on the final set
        // of columns.
        hideColums(args);
    }

    /**
     * Collects keys from both hooks into one set and removes each column whose list field key is
     * in that set. If addColumnKeysToHide adds one key and addColumnKeysToHide4NewEb another, a
     * new EB form loses both columns and any other form loses only the first. An empty set leaves
     * the list untouched.
     */
    private void hideColums(BeforeCreateListColumnsArgs args) {
        Set<String> toHideKeys = new HashSet<>(16);
        addColumnKeysToHide(toHideKeys);
        if (isNewEbForm()) {
            addColumnKeysToHide4NewEb(toHideKeys);
        }

        if (notEmpty(toHideKeys)) {
            List<IListColumn> listColumns = args.getListColumns();
            listColumns.removeIf(col -> toHideKeys.contains(col.getListFieldKey()));
        }
    }

    /**
     * 子类实现批量隐藏列key的方法
     *
     * @param colsToHide
     */
    @SuppressWarnings(value = {"all"})
    protected void addColumnKeysToHide(Set<String> colsToHide) {
    }

    /**
     * Hook for keys hidden only when isNewEbForm() is true; it fills the same set as
     * addColumnKeysToHide, so a key added by both hooks is harmless.
     */
    protected void addColumnKeysToHide4NewEb(Set<String> colsToHide) {
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The bg mark is set before the default fields, and both run after the platform's own
        // pre-binding work.
        setBgMarkBeforeBindData();
        setBgDefaultField();
    }

    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
        setBgMarkOnSetView(formView);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Order: the open time is recorded first, then the EB pre-open handling, then the
        // view-permission check, all after the platform's own pre-open step.
        setOpenPageTime(e);
        ebPreOpen(e);
        checkViewPermPreOpen(e);
    }


    /**
     * 提供获取列表对象的方法
     *
     * @return
     */
    public BillList getBillListControl() {
        // Looks the list up by the control key billlistap; getSelectedRows treats a null result as
        // a form without that list.
        BillList billList = this.getControl("billlistap");
        return billList;
    }

    /**
     * The value of a field of the list form (its filter fields); for a reference field, the
     * property of the referenced data (e.g. getValue("model", "id")).
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(String key, String property) {
        // A null property, or a value that is not a DynamicObject (including null), returns the
        // raw field value. The cast to T is unchecked, so a wrong T shows up as a
        // ClassCastException where the caller uses the result.
        Object value = getModel().getValue(key);
        if (property != null && value instanceof DynamicObject) {
            value = ((DynamicObject) value).get(property);
        }
        return (T) value;
    }

    /**
     * The value of a field of the entry's focused row; for a reference field, the property of the
     * referenced data (e.g. getFocusEntryValue("entryentity", "reportprocess", "id")); null when no
     * row has the focus.
     */
    @SuppressWarnings("unchecked")
    public <T> T getFocusEntryValue(String entryKey, String key, String property) {
        // A negative index means the entry has no focused row; for a focused row, the same
        // property rule as in getValue applies.
        int row = getModel().getEntryCurrentRowIndex(entryKey);
        if (row < 0) {
            return null;
        }
        Object value = getModel().getValue(key, row);
        if (property != null && value instanceof DynamicObject) {
            value = ((DynamicObject) value).get(property);
        }
        return (T) value;
    }

    /** The rows selected in the list (control billlistap); none when the form has no such list. */
    public ListSelectedRowCollection getSelectedRows() {
        BillList billList = getBillListControl();
        return billList == null ? new ListSelectedRowCollection() : billList.getSelectedRows();
    }

    protected <T> T getFormCustomParam(final String key) {
        // The cast is unchecked: the caller's type decides, and a mismatch fails where the value
        // is used.
        return (T) this.getView().getFormShowParameter().getCustomParam(key);
    }


    /**
     * 可修改列表链接事件混入项目Start
     */

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Only Control sources carry a key; the upgrade interception runs before the permission
        // check, and both use the control key.
        if (evt.getSource() instanceof Control) {
            upgradeIntercept(this.getView(), ((Control) evt.getSource()).getKey());
            checkPermission(getView(), ((Control) evt.getSource()).getKey());
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Same order as beforeClick, keyed by the toolbar item key.
        upgradeIntercept(this.getView(), evt.getItemKey());
        checkPermission(getView(), evt.getItemKey());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Operations are checked by their operation type, not their key, and only when the source
        // is a FormOperate.
        if (args.getSource() instanceof FormOperate) {
            checkPermission(getView(), ((FormOperate) args.getSource()).getType());
        }
    }

    @Override
    @SdkDeprecated
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }



    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Permission is checked against the view's entity, unless getBGRPSpecialEntity returns a
        // non-empty id, which then replaces it.
        String entityId = getView().getEntityId();
        // 检查合并升级相关拦截
        this.upgradeIntercept(getView(), "");

        String specialEntity = this.getBGRPSpecialEntity();
        if (StringUtils.isNotEmpty(specialEntity)) {
            entityId = specialEntity;
        }
        //有修改权限允许点击
        int is = checkItemPermission(getUserId(), getModelId(), AppMetadataCache.getAppInfo(getBizAppId()).getId(), entityId, "4715a0df000000ac");
        if (is == 0) {
            if (MemberPermHelper.ifUserHasRootPermByModel(getUserId(), getModelId())) {
                return;
            }
            throw new KDBizException(ResManager.loadKDString("你没有此操作权限。", "AbstractListPlugin_3", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String entityId=getView().getEntityId();
        IFormView view = getView();
        // Four generic list entity ids are replaced by the ListView's bill form id, so the check
        // targets the listed bill instead of the list form; any other entity id is kept.
        if (view instanceof ListView && "bos_list".equals(entityId)) {
            entityId = ((ListView)view).getBillFormId();
        }else if(view instanceof ListView && "bos_templatetreelist".equals(entityId)){
            entityId = ((ListView)view).getBillFormId();
        }else if(view instanceof ListView && "bgc_recipientmapboslist".equals(entityId)){
            entityId = ((ListView)view).getBillFormId();
        }else if(view instanceof ListView && "eb_approvebill_newlist".equals(entityId)){
            entityId = ((ListView)view).getBillFormId();
        }
        // 检查合并升级相关拦截
        this.upgradeIntercept(getView(), "");

        // The special entity overrides even the bill form id resolved above.
        String specialEntity = this.getBGRPSpecialEntity();
        if (StringUtils.isNotEmpty(specialEntity)) {
            entityId = specialEntity;
        }
        // Uses the same hard-coded permission item as hyperLinkClick, passed to
        // doEBCheckPermission together with the localized operation name.
        doEBCheckPermission(entityId, "4715a0df000000ac",
                ResManager.loadKDString("修改", "AbstractListPlugin_4", "epm-eb-formplugin", new Object[0]));
    }


    /**
     * 可修改列表链接事件混入项目End
     */

    public boolean isCheckModel() {
        return true;
    }

    public Long getModelId() {
        // 0 by default; the value is passed to checkItemPermission and to the root-permission
        // lookup in this class.
        return 0L;
    }

    /**
     * The result keys the AppMetadataCache lookups in the permission checks and the operation
     * logs.
     */
    public String getBizAppId() {
        //判断是否是报告合拼
        return this.getBizAppId4BGRP();
    }

    /**
     * 获取编号
     *
     * @return
     */
    public String getBizEntityNumber() {
       // The entity number written to the logs is the name of the model's data entity type.
       return this.getModel().getDataEntityType().getName();
    }

    /**
     * 写操作日志
     * @param opName
     * @param opDescription
     */
    @Deprecated
    public void writeLog(String opName, String opDescription) {
        String bizAppId = this.getBizAppId();
        // Skips logging when the app id is null; the other overloads pass it on as it is.
        if (bizAppId != null){
            OperationLogUtil.log(bizAppId, getBizEntityNumber(), opName, opDescription);
        }
    }
    /**
     * 写操作日志方法
     * @param opKey 操作类型，如修改\审核\等等
     * @param opName 操作名称
     * @param opDescription 描述
     */
    public void writeLog(String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription){
        // Passes null for the keyword and for the description arguments. A call with exactly three
        // arguments binds here rather than to the varargs overload.
        writeLog(null, opKey, opName, opDescription, null);
    }

    public void writeLog(String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription,boolean status){
        // Same as the three-argument form, with the status passed through to OperationLogUtil.
        writeLog(null, opKey, opName, opDescription, null,status);
    }

    /**
     * 写操作日志方法
     * @param opKey 操作类型，如修改\审核\等等
     * @param opName 操作名称
     * @param opDescription 描述
     * @param opDescArgs
     */
    public void writeLog(String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String... opDescArgs) {
        writeLog( null, opKey, opName, opDescription, opDescArgs);
    }

    /**
     * 写操作日志方法
     * @param wordKey 操作关键字
     * @param opKey 操作类型，如修改\审核\等等
     * @param opName 操作名称
     * @param opDescription 描述
     * @param opDescArgs
     */
    public void writeLog(String wordKey, String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String[] opDescArgs) {
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), wordKey, opKey, opName, opDescription, opDescArgs);
    }

    /**
     * 写操作日志方法
     * @param wordKey 操作关键字
     * @param opKey 操作类型，如修改\审核\等等
     * @param opName 操作名称
     * @param opDescription 描述
     * @param opDescArgs
     */
    public void writeLog(String wordKey, String opKey, MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String[] opDescArgs,boolean status) {
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), wordKey, opKey, opName, opDescription, opDescArgs,status);
    }

    /**
     * 写操作日志，自定义编码
     * @param entityNumber
     * @param keyWord
     * @param opKey 操作类型，如修改\审核\等等
     * @param opName
     * @param opDescription
     * @param opDescArgs
     */
    public void writeLogWithEntityNumber(String entityNumber, String keyWord, String opKey, MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String[] opDescArgs) {
        // Unlike the other overloads, this one logs under the caller's entity number instead of
        // getBizEntityNumber().
        OperationLogUtil.log(getBizAppId(), entityNumber, keyWord, opKey, opName, opDescription, opDescArgs);
    }

    @Deprecated
    public void writeSuccessLog(String opName, String objNumber) {
        // Formats the message with the object number as %1 and the operation name as %2. It then
        // goes through the deprecated writeLog, so nothing is written when getBizAppId() is null.
        writeLog(opName, ResManager.loadResFormat("编号“%1”，%2成功。", "AbstractListPlugin_1", "epm-eb-formplugin", new Object[]{objNumber, opName}));
    }

    @Deprecated
    public void writeFailLog(String opName, String objNumber) {
        // Same as writeSuccessLog with the failure text; this message puts the operation name in
        // quotes.
        writeLog(opName, ResManager.loadResFormat("编号“%1”，“%2”失败。", "AbstractListPlugin_2", "epm-eb-formplugin", new Object[]{objNumber, opName}));
    }

    @Deprecated
    public void writeLogWithEntityNumber(String entityNumber, String opName, String opDescription) {
        OperationLogUtil.log(getBizAppId(), entityNumber, opName, opDescription);
    }

    @Override
    public void destory() {
        super.destory();
        // 清理模型及成员属性缓存
        ModelCacheContext.remove();
        MemberPropCacheService.remove();
        // 清除模版缓存
        TemplateCache.remove();
    }

    @Override
    public void chat(ChatEvent e) {
        // Every chat event on the list is cancelled.
        e.setCancel(true);
    }


    /**
     * Empty override: closed callbacks do nothing here unless a subclass overrides this method.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // Hands every F7 selection to dealMemberF7CloseCallback; a subclass that overrides this
        // method must call super to keep the member F7 handling.
        dealMemberF7CloseCallback(afterF7SelectEvent);
    }

    /**
     * 校验指定实体的权限项
     * @param permItemId  权限项ID
     */
    public void checkItemPermission(String entityNumber, String permItemId) {
        // Same rule as hyperLinkClick, but for an entity and permission item chosen by the caller,
        // and without the upgrade interception or the special-entity substitution.
        int is = checkItemPermission(getUserId(), getModelId(), AppMetadataCache.getAppInfo(getBizAppId()).getId(), entityNumber, permItemId);
        if (is == 0) {
            if (MemberPermHelper.ifUserHasRootPermByModel(getUserId(), getModelId())) {
                return;
            }
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "AbstractListPlugin_8", "epm-eb-formplugin", new Object[0]));
        }
    }


    /**
     * 校验权限
     * @param permItemIdSet 权限项ID的set
     * @param needUpgradeIntercept 合并升级中，是否需要拦截
     */
    public void checkItemPermissionSet(Set<String> permItemIdSet, boolean needUpgradeIntercept) {
        // A null or empty set returns at once, so no check is made and nothing is thrown.
        if(CollectionUtils.isEmpty(permItemIdSet)){
            return;
        }
        String entityId = getView().getEntityId();
        if (needUpgradeIntercept){
            // 检查合并升级相关拦截
            this.upgradeIntercept(getView(), "");
        }

        String specialEntity = this.getBGRPSpecialEntity();
        if (StringUtils.isNotEmpty(specialEntity)) {
            entityId = specialEntity;
        }

        int is = 0;
        // Holding any one item is enough, because the loop stops at the first non-zero result.
        // With items A and B, where A gives 0 and B gives 1, is ends at 1 and no exception
        // follows; if both give 0, the root-permission fallback decides.
        for(String perm : permItemIdSet) {
            is = checkItemPermission(getUserId(), getModelId(), AppMetadataCache.getAppInfo(getBizAppId()).getId(), entityId, perm);
            if (is !=0) {
                break;
            }
        }
        if (is == 0) {
            if (MemberPermHelper.ifUserHasRootPermByModel(getUserId(), getModelId())) {
                return;
            }
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "AbstractListPlugin_8", "epm-eb-formplugin", new Object[0]));
        }
    }

    /** Whether the list's rows are subject to the data rule permissions; not by default. */
    protected Boolean checkDataRulePerm() {
        return Boolean.FALSE;
    }

    /** A list this page opens (an F7 list) runs in this page's application, with this page's rights. */
    public void addSpecialParam(ListShowParameter parameter) {
        parameter.setAppId(getView().getFormShowParameter().getAppId());
        parameter.setCustomParam("isHasRight", true);
    }
}
