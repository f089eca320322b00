/*
 * Drives the form used to create or edit a dimension view. When new data is created, it reads the
 * model, dimension, view and view group ids from the form's custom parameters and fills the
 * fields. It then builds a DimensionView, either from the stored record or from scratch, and keeps
 * it Base64-serialized in the page cache under "dimensionView". Clicking OK reads that snapshot
 * back and applies the edited number, name, description and group to it. It then saves the view in
 * one transaction; for a new view it also inserts a root member with its preset members and
 * initializes the default view. The F7 lookup for the view group is narrowed to the current model,
 * dimension and the groups linked to the view.
 */
package kd.epm.eb.formplugin.dimension.view;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.DimensionView.ViewMemberHelper;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.DimensionViewConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.utils.FormPluginTipUtils;
import kd.epm.eb.olap.service.view.ViewGroupManager;
import kd.epm.eb.olap.service.view.ViewMemberManager;
import kd.epm.eb.olap.service.view.bean.DimensionView;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;

public class DimensionViewPlugin extends AbstractBasePlugin implements DimensionViewConstant, BeforeF7SelectListener {

    /**
     * Key of the confirm button; it is registered as a click target in registerListener and
     * matched in click.
     */
    private static final String BUTTON_OK = "button_ok";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BUTTON_OK);
        // The listener is only attached when the form actually has a "viewgroup" control, so forms
        // without it skip the F7 filtering.
        final BasedataEdit f7View = this.getView().getControl("viewgroup");
        if (f7View != null) {
            f7View.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        try {
            //新增=>viewGroupId,dimensionId,modelId
            //编辑=>viewId
            final IFormView view = this.getView();
            // The checks below treat an id of 0 as absent; viewId and viewGroup may legitimately
            // be 0, but model and dimension may not.
            final Long model = IDUtils.toLong(view.getFormShowParameter().getCustomParam("model"));
            final Long dimensionId = IDUtils.toLong(view.getFormShowParameter().getCustomParam("dimensionId"));
            final Long viewId = getViewId();
            final Long groupViewId = IDUtils.toLong(view.getFormShowParameter().getCustomParam("viewGroup"));

            // Returning here leaves nothing in the page cache, so a later OK click finds an empty
            // entry and does nothing.
            if (model == 0L) {
                view.showTipNotification(ResManager.loadKDString("加载体系失败", "OrganizationViewEditPlugin_0", "epm-eb-formplugin"));
                return;
            }
            if (dimensionId == 0L) {
                view.showTipNotification(ResManager.loadKDString("加载维度失败", "OrganizationViewEditPlugin_1", "epm-eb-formplugin"));
                return;
            }
            getModel().setValue("model", model);
            getModel().setValue("dimension", dimensionId);

            final IDataModel dataModel = this.getModel();
            final DimensionView dimensionView;

            // A nonzero viewId means edit mode: the existing "eb_dimensionview" record is loaded
            // and copied into the form fields.
            if (viewId != 0L) {
                final DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview");
                if (dynamicObject == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("该视图不存在。", "OrganizationViewEditPlugin_2", "epm-eb-formplugin"));
                    return;
                }
                // The group selector is shown only when editing; a new view takes its group from
                // the "viewGroup" parameter instead.
                this.getView().setVisible(true, "viewgroup");
                dataModel.setValue("number", dynamicObject.getString("number"));
                dataModel.setValue("name", dynamicObject.getLocaleString("name"));
                dataModel.setValue("description", dynamicObject.getLocaleString("description"));
                final DynamicObject viewGroup = dynamicObject.getDynamicObject("viewgroup");
                if (viewGroup != null) {
                    dataModel.setValue("viewgroup", viewGroup.get("id"));
                }

                // This snapshot of the stored view is what click later updates and saves, so
                // fields not on the form keep their stored values.
                dimensionView = DimensionView.of(dynamicObject);
                // Number and usage cannot change once a view exists.
                this.getView().setEnable(false, "number", "usage");
                // If the view is under ERP control, name, description and group are locked as
                // well, and a tip explains why.
                if(ErpMappingRelationService.getInstance().checkSingleErpControl(viewId)){
                    this.getView().setEnable(false, "name", "description","viewgroup");
                    this.getView().showTipNotification(FormPluginTipUtils.erpControlViewEdit());
                }

            } else {
                this.getView().setVisible(false, "viewgroup");
                dimensionView = new DimensionView();
                // These form values are usually still empty on a new form; click overwrites
                // number, name and description from the form before saving.
                dimensionView.setName((ILocaleString) dataModel.getValue("name"));
                dimensionView.setNumber((String) dataModel.getValue("number"));
                dimensionView.setDimensionId(dimensionId);
                dimensionView.setDescription((ILocaleString) dataModel.getValue("description"));
                dimensionView.setViewGroupId(groupViewId);
                dimensionView.setModelId(model);
            }

            // The page cache is the only state carried from this event to click, which reads back
            // this exact key.
            this.getPageCache().put("dimensionView", SerializationUtils.serializeToBase64(dimensionView));
        } catch (final KDBizException ex) {
            throw ex;
        } catch (final Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin",
                    RequestContext.get().getTraceId()));
        }
    }

    private Long getViewId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("viewId"));
    }

    @Override
    public void click(final EventObject evt) {
        try {
            super.click(evt);

            final Control source = (Control) evt.getSource();
            switch (source.getKey()) {
                case BUTTON_OK:
                    final OperationStatus status = super.getView().getFormShowParameter().getStatus();
                    // A form opened in VIEW status just closes, with no save and no log entry.
                    if (Objects.equals(OperationStatus.VIEW, status)) {
                        this.getView().close();
                        return;
                    }
                    final String dimensionViewJson = this.getPageCache().get("dimensionView");
                    // An empty entry means afterCreateNewData stopped early, for example when the
                    // model or dimension id was 0.
                    if (StringUtils.isEmpty(dimensionViewJson)) {
                        return;
                    }
                    final DimensionView dimensionView =
                            (DimensionView) SerializationUtils.deSerializeFromBase64(dimensionViewJson);
                    dimensionView.setNumber((String) this.getModel().getValue("number"));
                    dimensionView.setName((ILocaleString) this.getModel().getValue("name"));
                    dimensionView.setDescription((ILocaleString) this.getModel().getValue("description"));
                    final DynamicObject viewgroup = (DynamicObject) this.getModel().getValue("viewgroup");
                    // With no group chosen on the form, the cached group id is kept: the
                    // "viewGroup" parameter for a new view or the stored group when editing.
                    if (viewgroup != null) {
                        dimensionView.setViewGroupId(viewgroup.getLong("id"));
                    }

                    // The view save and, for new views, the member inserts run in one transaction;
                    // on any failure it is marked for rollback, a failure log entry is written and
                    // the exception is rethrown to the outer handler.
                    try (final TXHandle th = TX.required("saveView")) {
                        try {
                            ViewGroupManager.getInstance().saveView(dimensionView);
                            // Members are created only when adding; editing an existing view never
                            // touches its members.
                            if (OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()) {
                                this.saveMember(dimensionView);
                                ViewGroupManager.getInstance().initDefaultView(dimensionView);
                            }
                        } catch (Exception e) {
                            MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "ExamineCategoryAddPlugin_0", "epm-eb-formplugin");    //操作名称
                            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("分类保存失败", "ExamineCategoryAddPlugin_1", "epm-eb-formplugin");  //操作备注
                            writeLog(dimensionView.getNumber(), "save", opName, opDesc, null, false);
                            th.markRollback();
                            throw e;
                        }
                    }
                    // Only EDIT is logged as "update"; every other status that reaches this point,
                    // including ADDNEW, is logged as "addnew".
                    if (Objects.equals(OperationStatus.EDIT, status)) {
                        MultiLangEnumBridge opName = new MultiLangEnumBridge("视图修改", "DimensionViewPlugin_1", "epm-eb-formplugin");    //操作名称
                        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("视图修改成功", "DimensionViewPlugin_2", "epm-eb-formplugin");  //操作备注
                        writeLog(dimensionView.getNumber(), "update", opName, opDesc, null);
                    } else {
                        MultiLangEnumBridge opName = new MultiLangEnumBridge("视图新增", "DimensionViewPlugin_3", "epm-eb-formplugin");    //操作名称
                        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("视图新增成功", "DimensionViewPlugin_4", "epm-eb-formplugin");  //操作备注
                        writeLog(dimensionView.getNumber(), "addnew", opName, opDesc, null);
                    }
                    // Marks the model unchanged after the save, before the form is closed.
                    this.getModel().setDataChanged(false);
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "DimensionViewGroupEditPlugin_6", "epm-eb-formplugin"));
                    // "success" is handed back to the calling form as the return data.
                    this.getView().setReturnData("success");
                    this.getView().close();
                    break;
                default:
                    break;
            }
        } catch (final KDBizException ex) {
            throw ex;
        } catch (final Exception ex) {
            this.log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin",
                    RequestContext.get().getTraceId()));
        }
    }

    /**
     * 新增视图时，插入默认根节点
     *
     * @param dimensionView
     */
    private void saveMember(final DimensionView dimensionView) {
        // Cached model data resolves the dimension; its number selects both the member entity to
        // query and the root member to copy.
        final IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());

        final Dimension dimension = orCreate.getDimension(dimensionView.getDimensionId());

        // The root is the level-1 member of this model and dimension whose number equals the
        // dimension's own number, e.g. a dimension numbered "Entity" looks for member "Entity" at
        // level 1.
        final QFilter qFilter = new QFilter("model", QCP.equals, dimensionView.getModelId())
                .and("level", QCP.equals, 1)
                .and("dimension", QCP.equals, dimensionView.getDimensionId())
                .and("number", QCP.equals, dimension.getNumber());
        String memberTreemodelByNumber = SysDimensionEnum.getMemberTreemodelByNumber(dimension.getNumber());
        DynamicObject dynamicObject = BusinessDataServiceHelper
                .loadSingle(memberTreemodelByNumber, qFilter.toArray());

        // The root becomes a view member of the new view with parent id 0.
        final DimensionViewMember dimensionViewMember = ViewMemberManager.getInstance()
                .buildViewMemberByOldMember(dynamicObject, dimensionView.getId(), 0L ,true);

        //获取预置的成员
        dimensionViewMember.setMemberId(null);
        dimensionViewMember.setIsLeaf(true);
        dimensionViewMember.setViewMembersource(ViewMemberSourceEnum.PRESET.getIndex());
        final ArrayList<DimensionViewMember> dimensionViewMembers = Lists.newArrayList(dimensionViewMember);
        // The preset children receive the root's number, view member id and member id as parent
        // values; the member id is read after it was set to null above.
        dimensionViewMembers.addAll(this.getPersetMembers(dimension,dimensionView.getId(),dimensionViewMember.getNumber(),dimensionViewMember.getViewMemberId(),dimensionViewMember.getMemberId()));


        // Root and preset members go in with a single call, inside the transaction opened in
        // click.
        ViewMemberManager.getInstance()
                .insertViewAndDimMember(dimensionView.getModelId(), dimension.getNumber(), dimensionView.getId(),
                        dimensionViewMembers);


    }


    /**
     * Protected so a subclass can supply a different preset member list; this version delegates to
     * ViewMemberHelper using the form's model id and a null final argument.
     */
    protected List<DimensionViewMember> getPersetMembers(Dimension dimension, Long currViewId, String parentNumber, Long parentId, Long parentMemberId) {
        return ViewMemberHelper.getPersetMembers(dimension, currViewId, getModelId(), parentNumber, parentId, parentMemberId, null);
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent event) {
        final String f7Key = event.getProperty().getName();
        final ListShowParameter showP = (ListShowParameter) event.getFormShowParameter();
        final List<QFilter> qs = showP.getListFilterParameter().getQFilters();
        // Every F7 lookup opened on this form is limited to the current model, whatever the field.
        Long modelId = getModelId();
        qs.add(new QFilter("model", QCP.equals, modelId));

        switch (f7Key) {
            case "viewgroup":
                // The group list is narrowed to the dimension chosen on the form, if one is set.
                final DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("dimension");
                if (dynamicObject != null) {
                    qs.add(new QFilter("dimension", QCP.equals, dynamicObject.getLong("id")));
                }
                // When the view already belongs to groups, only those groups can be picked; if the
                // set is empty, no id restriction is added.
                final Set<Long> viewsGroupId = ViewGroupManager.getInstance().getViewGroupIdByViewId(this.getViewId());
                if (CollectionUtils.isNotEmpty(viewsGroupId)) {
                    qs.add(new QFilter("id", QCP.in, viewsGroupId));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public Long getModelId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
    }


}
