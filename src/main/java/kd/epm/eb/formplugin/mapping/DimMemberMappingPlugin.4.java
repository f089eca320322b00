package kd.epm.eb.formplugin.mapping;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.job.viewplugintask.IViewPluginAsyncTask;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeMappingEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.WildcardStatusEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * description: 系统维度成员映射表插件
 *
 * @className DimMemberMappingPlugin
 */
public class DimMemberMappingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ClickListener, BasedataFuzzySearchListener, EntryGridBindDataListener, IViewPluginAsyncTask {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "addentry": // 新增分录
                if (checkSelect(true)) {
                    initBusinessbasedata("businessbasedata");
                    addLine();
                }
                break;
            case "deleteentry": // 删除分录
                delLine();
                break;
            case "reigst": // 注册基础资料
                openReigstBaseDataListPage();
                break;
            case "refreshbasedata": // 刷新基础资料编码/名称
                // Before refreshing, the user confirms how many entry rows will change. The answer
                // comes back under refreshBaseData_actionId, and an empty entry only shows a tip.
                int entryRowCount = this.getModel().getEntryRowCount("entryentity");
                if (entryRowCount > 0) {
                    this.getView().showConfirm(ResManager.loadResFormat("本次操作会更新%1$s条分录的基础资料编码和名称，是否继续？", "DimMemberMappingPlugin_75", "epm-eb-formplugin", entryRowCount),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshBaseData_actionId", this));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("无需要更新的数据。", "DimMemberMappingPlugin_78", "epm-eb-formplugin", new Object[0]));
                }
                break;
            case "async_save":
                // Saving only starts once every required header field has passed.
                if (passMustSelectCheckBoolean()) {
                    asyncSave();
                }
                break;
            case "async_close":
                // The "async" page cache flag chooses between the async exit path and a plain
                // close.
                if (CacheUtils.getBoolean(getPageCache(), "async")) {
                    asyncExit();
                } else {
                    this.getView().close();
                }
                break;
            case "async_refreshop":
                asyncRefreshop();
                break;
            default:
                break;
        }

    }


    /**
     * @return boolean
     * @description 校验必录项
     */
    public boolean passMustSelectCheckBoolean() {
        IDataModel model = getModel();

        String str = ObjUtils.getString(model.getValue("number"));
        if (StringUtils.isEmpty(str)) {
            this.getView().showErrorNotification(ResManager.loadKDString("编码不允许为空。", "DimMemberMappingPlugin_90", "epm-eb-formplugin", new Object[0]));
            return false;
        }


        Object o = model.getValue("name");
        // The name is only checked when the field holds a localized value, and only the current
        // locale's text is checked.
        if (o instanceof OrmLocaleValue) {
            OrmLocaleValue ormLocaleValue = (OrmLocaleValue) o;
            String nameString = ObjUtils.getString(ormLocaleValue.getLocaleValue());
            if (StringUtils.isEmpty(nameString)) {
                this.getView().showErrorNotification(ResManager.loadKDString("名称不允许为空。", "DimMemberMappingPlugin_91", "epm-eb-formplugin", new Object[0]));
                return false;
            }
        }

        Object bussmodel = model.getValue("bussmodel");
        if (bussmodel == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择业务模型。", "DimMemberMappingPlugin_92", "epm-eb-formplugin", new Object[0]));
            return false;
        }

        // The business base data field holds a form id, which the member picker uses later. It
        // must be set before entries can be mapped.
        str = ObjUtils.getString(model.getValue("businessbasedata"));
        if (StringUtils.isEmpty(str)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择业务基础资料。", "DimMemberMappingPlugin_93", "epm-eb-formplugin", new Object[0]));
            return false;
        }

        str = ObjUtils.getString(model.getValue("dimnumber"));
        if (StringUtils.isEmpty(str)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择维度。", "DimMemberMappingPlugin_94", "epm-eb-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * @description: 给选中的的行的biznumber或biznumberext列添加通配符 %
     */
    public void addWildcard() {
        EntryGrid entryGrid = this.getControl("entryentity");
        // The wildcard always applies to the focused cell, not to the selected rows, so a focused
        // column and row are both required.
        String col = entryGrid.getEntryState().getFocusField();
        if (StringUtils.isEmpty(col)) {
            this.getView().showTipNotification(ResManager.loadKDString("未选择单元格", "DimMemberMappingPlugin_47", "epm-eb-formplugin", new Object[0]));
            return;
        }
        int row = entryGrid.getEntryState().getFocusRow();
        DynamicObject entryDyn = (DynamicObject) this.getModel().getEntryRowEntity("entryentity", row);
        if (entryDyn == null) {
            this.getView().showTipNotification(ResManager.loadKDString("所选单元格为空。", "DimMemberMappingPlugin_49", "epm-eb-formplugin", new Object[0]));
            return;
        }

        if ("biznumber".equalsIgnoreCase(col)) { // 选中的列为业务基础资料编码,编号字段为biznumber值
            String operVal = entryDyn.getString("biznumber");
            if (StringUtils.isEmpty(operVal)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选业务基础资料编码为空。", "DimMemberMappingPlugin_50", "epm-eb-formplugin", new Object[0]));
                return;
            } else if (operVal.endsWith("%")) {
                this.getView().showTipNotification(ResManager.loadKDString("所选单元格已有通配符。", "DimMemberMappingPlugin_52", "epm-eb-formplugin", new Object[0]));
                return;
            } else {
                // 当前的值数值追加%
                this.getModel().setValue("biznumber", (operVal + "%"), row);
                // 追加通配符后清空范围选项
                this.getModel().setValue("range", null, row);
                setRangeEnable();
                //通配符状态更新为有通配符
                this.getModel().setValue("wildcardstatus", WildcardStatusEnum.HAVE_WILDCARD.getIndex(), row);
                this.getView().updateView("entryentity");
            }
        } else if ("biznumberext".equalsIgnoreCase(col)) { // 选中的列为辅助业务基础资料编码
            String operVal = entryDyn.getString("biznumberext");
            if (StringUtils.isEmpty(operVal)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选辅助业务基础资料编码为空。", "DimMemberMappingPlugin_51", "epm-eb-formplugin", new Object[0]));
                return;
            } else if (operVal.endsWith("%")) {
                this.getView().showTipNotification(ResManager.loadKDString("所选单元格已有通配符。", "DimMemberMappingPlugin_52", "epm-eb-formplugin", new Object[0]));
                return;
            } else {
                // 当前的值数值追加%
                this.getModel().setValue("biznumberext", (operVal + "%"), row);
                //通配符状态更新为有通配符
                this.getModel().setValue("wildcardstatus", WildcardStatusEnum.HAVE_WILDCARD.getIndex(), row);
                this.getView().updateView("entryentity");
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务基础资料编码或辅助业务基础资料编码对应的单元格。", "DimMemberMappingPlugin_48", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * @description: 取消选中的行的biznumber或biznumberext列的通配符 %
     */
    public void cancelWildcard() {
        EntryGrid entryGrid = this.getControl("entryentity");
        String col = entryGrid.getEntryState().getFocusField();
        if (StringUtils.isEmpty(col)) {
            this.getView().showTipNotification(ResManager.loadKDString("未选择单元格", "DimMemberMappingPlugin_47", "epm-eb-formplugin", new Object[0]));
            return;
        }
        int row = entryGrid.getEntryState().getFocusRow();
        DynamicObject entryDyn = (DynamicObject) this.getModel().getEntryRowEntity("entryentity", row);
        if (entryDyn == null) {
            this.getView().showTipNotification(ResManager.loadKDString("所选单元格为空。", "DimMemberMappingPlugin_49", "epm-eb-formplugin", new Object[0]));
            return;
        }
        String operVal;
        String operValExt;
        if ("biznumber".equalsIgnoreCase(col)) { // 选中的列为业务基础资料编码
            operVal = entryDyn.getString("biznumber");
            operValExt = entryDyn.getString("biznumberext");
            if (StringUtils.isEmpty(operVal)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选业务基础资料编码为空。", "DimMemberMappingPlugin_50", "epm-eb-formplugin", new Object[0]));
                return;
            } else if (operVal.endsWith("%")) {
                // 去掉末尾的%
                operVal = operVal.substring(0, operVal.length() - 1);
                this.getModel().setValue("biznumber", operVal, row);
                this.setEntryEntityWildcardForm();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("所选单元格未设置通配符，不允许取消。", "DimMemberMappingPlugin_53", "epm-eb-formplugin", new Object[0]));
                return;
            }
        } else if ("biznumberext".equalsIgnoreCase(col)) { // 选中的列为辅助基础资料编码
            operValExt = entryDyn.getString("biznumberext");
            operVal = entryDyn.getString("biznumber");
            if (StringUtils.isEmpty(operValExt)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选辅助业务基础资料编码为空。", "DimMemberMappingPlugin_51", "epm-eb-formplugin", new Object[0]));
                return;
            } else if (operValExt.endsWith("%")) {
                // 去掉末尾的%
                operValExt = operValExt.substring(0, operValExt.length() - 1);
                this.getModel().setValue("biznumberext", operValExt, row);
                this.setEntryEntityWildcardForm();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("所选单元格未设置通配符，不允许取消。", "DimMemberMappingPlugin_53", "epm-eb-formplugin", new Object[0]));
                return;
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务基础资料编码或辅助业务基础资料编码对应的单元格。", "DimMemberMappingPlugin_48", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // Wildcard status is recomputed from both columns after one of them is edited, so a row
        // stays marked as having a wildcard while the other column still ends with %.
        if (!operVal.endsWith("%") && !operValExt.endsWith("%")) {
            this.getModel().setValue("wildcardstatus", WildcardStatusEnum.NONE_WILDCARD.getIndex(), row);
        } else {
            this.getModel().setValue("wildcardstatus", WildcardStatusEnum.HAVE_WILDCARD.getIndex(), row);
        }
        // Only the biznumber column drives the range. addWildcard clears range when biznumber
        // gains a %, so removing that % puts back a range and re-enables the field.
        if ("biznumber".equalsIgnoreCase(col)) {
            // 范围为空时默认设为“仅”
            if (this.getModel().getValue("range", row) == null || StringUtils.isEmpty(String.valueOf(this.getModel().getValue("range", row)))) {
                this.getModel().setValue("range", String.valueOf(RangeMappingEnum.ONLY.getIndex()), row);
            }

            this.setRangeEnable();
        }
        this.getView().updateView("entryentity");
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // Deleting needs at least one selected row. The other buttons are handled further down
        // without this check.
        if ("deleteentry".equals(source.getKey()) && selectRows.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中要操作的行", "DimMemberMappingPlugin_66", "epm-eb-formplugin", new Object[0]));
            return;
        }
        if (source.getKey().equals("showbizmember") || source.getKey().equals("showbizmemberext") || source.getKey().equals("assistmorebussdata")) {
            try {
                // 设置业务成员F7
                String FormId = "";
                Object businessbasedata = this.getModel().getValue("businessbasedata");
                if (businessbasedata != null) {
                    FormId = (String) businessbasedata;
                }

                // 启用多业务基础资料时取对应的业务基础资料编码
                if (useMorebussData() && source.getKey().equals("showbizmember")) {
                    String bussdataNumber = getBussdataNumber();
                    FormId = bussdataNumber;
                }

                CloseCallBack closeCallBack = new CloseCallBack(this, "showbizmember");
                // The auxiliary picker takes its form from the multi-assist setting first, then
                // from businessbasedataext, and otherwise keeps the earlier FormId. It also uses
                // its own callback id.
                if (source.getKey().equals("showbizmemberext")) {
                    if (getAssistDataValue("usemoreassistdata")) {
                        FormId = getASssistDataNumber();
                    } else if (this.getModel().getValue("businessbasedataext") != null) {
                        FormId = this.getModel().getValue("businessbasedataext").toString();
                    }
                    closeCallBack = new CloseCallBack(this, "showbizmemberext");
                } else if ("assistmorebussdata".equals(source.getKey())) {
                    closeCallBack = new CloseCallBack(this, "assistmorebussdata");
                }
                // 设置单据窗口
                ListShowParameter showParameter = new ListShowParameter();

                // The user-defined dimension tree has no list form config. It opens
                // eb_userdefinedtreelist and passes the current model id instead, so the model
                // field must be set when this branch runs.
                if (!FormId.equals("epm_userdefinedmembertree")) {
                    // 单据标识
                    showParameter.setBillFormId(FormId);
                    // A null config means FormId names no list form, for example when no business
                    // base data has been chosen and FormId is still "".
                    FormConfig formConfig = FormMetadataCache.getListFormConfig(FormId);
                    if (formConfig == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("列表不存在。", "DimMemberMappingPlugin_5", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    // 列表标识,F7弹出列表
                    String f7ListFormId = formConfig.getF7ListFormId();
                    showParameter.setFormId(f7ListFormId);
                    // F7查找模式
                    showParameter.setLookUp(true);
                    // 单选
                    showParameter.setMultiSelect(false);
                    // 不显示审核态
                    showParameter.setShowApproved(false);
                    showParameter.setShowTitle(false);
                } else {
                    showParameter.setCaption(ResManager.loadKDString("自定义维度", "DimMemberMappingPlugin_6", "epm-eb-formplugin", new Object[0]));
                    showParameter.setCustomParam("modelId", ((DynamicObject) getModel().getValue("model")).get("id"));
                    showParameter.setFormId("eb_userdefinedtreelist");
                }
                showParameter.setCloseCallBack(closeCallBack);
                showParameter.setStatus(OperationStatus.ADDNEW);
                // 窗口模式
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                StyleCss css = new StyleCss();
                css.setHeight("570");
                css.setWidth("900");
                showParameter.getOpenStyle().setInlineStyleCss(css);
                getView().showForm(showParameter);
            } catch (Exception e) {
                throw new KDBizException(e.getMessage());
            }
        }
        if (source.getKey().equals("showdimmember") || source.getKey().equals("bushowdimmember")) {
            String FormId = this.getModel().getValue("dimnumber").toString();
            CloseCallBack closeCallBack = new CloseCallBack(this, source.getKey());
            Long viewId = null;
            // Only the mapping-side dimension picker is limited to a business model view. The
            // bushowdimmember picker opens without a view.
            if (source.getKey().equals("showdimmember")) {
                viewId = BusinessModelServiceHelper.getInstance().getViewId(getBussModelId(), FormId, getModelId());
            }
            Long modelId = getModelId();
            Long busModelId = getBussModelId();
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, FormId), ListSelectedRow.class.getName());
            // Data set ids are only added when a business model is set, because they are queried
            // from that model.
            if (IDUtils.isNotNull(busModelId)) {
                f7Param.setBusModelId(busModelId);
                f7Param.setDatasetIds(BusinessModelServiceHelper.getInstance().queryDataSetIds(f7Param.getBusModelId()));
            }
            if (IDUtils.isNotNull(viewId)) {
                f7Param.setViewId(viewId);
            }
            Set<Long> selectIds = new HashSet<>(16);
            if (source.getKey().equals("showdimmember")) {
                // The current member of the first selected row is pre-selected. This path reads
                // selectRows[0] and so expects at least one selected row.
                Object fdimember = this.getModel().getValue("dimmember", selectRows[0]);
                selectIds.add((Long) fdimember);
                // Only leaf members can be picked on the mapping side. The bushowdimmember side
                // may pick any level.
                f7Param.setOnlySelLeaf(true);
            } else {
                Object bufdimember = this.getModel().getValue("budimmember", selectRows[0]);
                selectIds.add((Long) bufdimember);
            }
            String changeTypeNumber = SysDimensionEnum.ChangeType.getNumber();
            // For the change-type dimension, every member under EBChanges is left out of the
            // picker. This filter only applies when that member exists in the model cache for the
            // chosen view.
            if (changeTypeNumber.equals(FormId)) {
                List<QFilter> qFilters = new ArrayList<>(16);
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
                Member ebChangesMember = modelCacheHelper.getMember(changeTypeNumber, viewId, "EBChanges");
                if (ebChangesMember != null) {
                    List<String> allMembers = ebChangesMember.getAllMembers().stream()
                            .map(BaseCache::getNumber).collect(Collectors.toList());
                    qFilters.add(new QFilter("number", "not in", allMembers));
                    f7Param.addCustomFilter(qFilters);
                }
            }
            // The view is fixed by the parameters above, so choosing a member must not switch it.
            f7Param.setSwitchViewBySelMem(false);
            f7Param.setSelectIds(selectIds);
            NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
        }
        // The same actions are handled in itemClick for toolbar items. Both paths must stay in
        // step: add checks the selection first and loads the business base data before adding a
        // line.
        if (source.getKey().equals("addentry") && checkSelect(true)) {
            initBusinessbasedata("businessbasedata");
            addLine();
        }
        if (source.getKey().equals("deleteentry")) {
            delLine();
        }
        if (source.getKey().equals("wildcardentry")) {
            addWildcard();
        }
        if (source.getKey().equals("cancelwildcardentry")) {
            cancelWildcard();
        }
        // The row the picked business member will be written to is kept in the page cache. It
        // falls back to row 0 when no row is selected.
        if (source.getKey().equals("showbizmemberext") || source.getKey().equals("showbizmember")) {
            int index = 0;
            if (selectRows.length != 0) {
                index = selectRows[0];
            }
            getPageCache().put("index", String.valueOf(index));
        }
    }

    @Override
    public Long getModelId() {
        // When no model is selected this returns 0L instead of null, so callers can pass it on
        // without a null check.
        Long modelId = 0L;
        DynamicObject model = getSelModel();
        if (model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }


}
