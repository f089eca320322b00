/*
 * Runs a budget template list page. A catalog tree on the left filters a bill list of the
 * templates that belong to the model cached under KEY_MODEL_ID. Buttons and toolbar items add,
 * edit, reorder and delete catalogs, and add, open, copy, move, batch-edit and delete templates.
 * Many handlers rely on the cached model id and on the tree model that refrushTree caches, so
 * afterCreateNewData or a model change has to fill them first. Destructive actions work in two
 * steps: one method validates and opens a confirm box or dialog, and confirmCallBack or
 * closedCallBack does the work and refreshes the tree and list. Copying and deleting a template
 * also copies or deletes its related records.
 */
package kd.epm.eb.formplugin.template;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.business.erp.quote.ErpDisSchemeQuote;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.QuoteCheck;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.template.TemplateService;
import kd.epm.eb.business.template.lang.TemplateMultiLangDao;
import kd.epm.eb.business.template.lang.TemplateMultiLangService;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.ebcommon.enums.TemplateCatalogTypeEnum;
import kd.epm.eb.common.ebcommon.enums.TemplateTypeEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.TemplateStatus;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.helper.template.TemplateProcessHelper;
import kd.epm.eb.common.orm.EbTemplateVersionEnum;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.pojo.BatchModifyPojo;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.template.pojo.OpenTemplatePojo;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.ebBusiness.template.multilang.helper.TemplateFormulaSettingHelper;
import kd.epm.eb.ebBusiness.template.multilang.helper.TemplateTitleHelper;
import kd.epm.eb.ebBusiness.template.multilang.service.TemplateFormulaSettingBusinessService;
import kd.epm.eb.ebBusiness.template.multilang.service.TemplateTitleBusinessService;
import kd.epm.eb.formplugin.batchmodify.BatchModifyUtils;
import kd.epm.eb.formplugin.report.mob.MobReportHelper;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractListPlugin;
import kd.epm.eb.formplugin.utils.FormPluginTipUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.TemplateMutexServiceHelper;
import kd.epm.eb.spread.template.TemplateRowColReadOnlyHelper;
import kd.epm.eb.spread.template.list.IRefreshList;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * 主实体表：模板维护实体表（eb_templateentity）
 */
public class BgTemplateListPlugin extends  MainSubAbstractListPlugin implements IRefreshList,EBPermission,
        BeforeF7SelectListener,CreateListDataProviderListener {

    private static final Log log = LogFactory.getLog(BgTemplateListPlugin.class);
    /**
     * Control key of the catalog tree. Its focused node sets the catalog filter of the list and is
     * the target of every catalog button.
     */
    private static final String TEMPLATECATALOG_TREE = "templatecatalogtree";
    /**
     * Page-cache key that holds the current model id as a string. It is also the custom-parameter
     * name used to pass the model id to opened forms, and getModelId, getModelIdFromCache and
     * validator all read it.
     */
    public static final String KEY_MODEL_ID = "KEY_MODEL_ID";
    /**
     * Action ids that route dialog results back to this plugin: closedCallBack and confirmCallBack
     * switch on them, so each must match the id given when the form or confirm box was opened.
     */
    private static final String TEMPLATE_CATALOG_CLOSECALLBACK = "template_catalog_closecallback";
    private static final String DELETE_CATALOG_COMFIRM = "delete_catalog_comfirm";
    private static final String TEMPLATEADDCLOSECALLBACK_EB = "templateaddclosecallback_eb";
    public static final String TEMPLATEPROCESSCLOSECALLBACK = "templateprocessclosecallback";
    private static final String DELETE_TEMPLATE_COMFIRM = "delete_template_comfirm";
    public static final String BILLLIST_TEMPLATETYPE="templatetype";
    /**
     * Custom-parameter key that carries the serialized BgTemplate to the template editing form
     * opened by openDynamicTemplateProcessPage.
     */
    public static final String BGTEMPLATE_INFO="bgtemplate_info";
    public static final String TEMPLATE_MODEL_DYNAMIC = "TemplateModel";
    public static final String SPREADSERIAL = "spreadserial";

    /**
     * Target tab key used when template editing pages open as tabs of the main window.
     */
    private static final String KEY_SUB_MAIN_TAB = "_submaintab_";
    private static final String TEMPLATEMOVECLOSEKEY = "templatemoveclosekey";
    /**
     * Length threshold for names and numbers of copied templates: longer values are cut before the
     * copy suffix is added, see copyTemplate and getCopyName.
     */
    private static final int MAX_NUMBER_COUNT = 46;

    @Override
    public  void initialize()
    {
        super.initialize();
        // Registers this plugin as the provider listener, so createListDataProvider can install a
        // provider that patches each page of rows, and routes column setup to
        // beforeCreateListColumns.
        BillList billList = this.getControl("billlistap");
        billList.addCreateListDataProviderListener(this);
        billList.addCreateListColumnsListener(this::beforeCreateListColumns);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar item clicks are wired only when the view class is exactly FormView, not a
        // subclass, so itemClick does not fire for other view types.
        if (this.getView().getClass().equals(FormView.class)) {
            this.addItemClickListeners("toolbarap");
        }
        // Catalog buttons and the two search arrows all go through click, which requires a cached
        // model and a focused catalog first.
        this.addClickListeners("btn_addnew", "btn_delete", "btn_modify", "btn_up", "btn_down","baritemup","baritemdown",
            "searchbefore","searchnext");
        // The model field is looked up by getModelSign, which subclasses can override. The F7
        // filter listener is attached only when that control exists on the form.
        BasedataEdit basedataEdit = (BasedataEdit)this.getControl(this.getModelSign());
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
        Search search = getControl("searchap");
        search.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // Empty search text only shows a tip. Otherwise the lower-cased, trimmed text is
                // searched in the catalog tree, and TreeSearchUtil keeps its hit state in the page
                // cache for the arrow buttons.
                if(event.getText() == null || "".equals(event.getText())) {
                    getView().showTipNotification(ResManager.loadKDString("请输入名称，按回车键确认。","BgTemplateListPlugin_0",
                            "epm-eb-formplugin", new Object[0]));
                    return;
                }
                TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(), getPageCache()
                        ,new TreeSearchUtil.TreeSearchParam(TEMPLATECATALOG_TREE));

            }
        });
        TreeView tview = this.getControl(TEMPLATECATALOG_TREE);
        tview.addTreeNodeClickListener(new TreeNodeClickListener() {
            /**
             * Tree node click.
             *
             * @param evt
             *            the click event object
             */
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                // Every node click reloads the list, because getBillListQfilter builds the catalog
                // part of the filter from whichever node is focused.
                refrushBillList();
            }
        });

    }

    /**
     * Key of the model base-data field. Subclasses may override it, and getModelSign is used both
     * for listener registration and for F7 filtering.
     */
    public String getModelSign(){
        return "modelbd";
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        if(CollectionUtils.isNotEmpty(qFilters)){
            // Filters to remove are collected first and removed after the loop, so the filter list
            // is not changed while it is being iterated.
            final List<QFilter> needRemove = new ArrayList<>(16);
            final List<QFilter.QFilterNest> needRemveChild = new ArrayList<>(16);
            for (QFilter qFilter : qFilters) {
                // Top-level status filters are normalized. A filter with two values is dropped, so
                // status no longer restricts the list. A filter holding only the published value
                // also gets an empty string, so rows with an empty status are shown as published:
                // [published] becomes [published, ""].
                if(qFilter.getProperty().equals("templatestatus")){
                    Object value = qFilter.getValue();
                    if (value instanceof  ArrayList){
                        List<String> values =  (ArrayList) value;
                        if (values.size() == 2){
                            needRemove.add(qFilter);
                        }else if (values.size() == 1 && values.contains(TemplateStatus.PUBLISH.getValue())){
                            values.add("");
                        }
                    }
                }else {
                    // Status filters nested inside other filters get the same treatment. Two-value
                    // nests are collected for removal, and a nest holding only the published value
                    // gets the empty string added in place.
                    List<QFilter.QFilterNest> nests = qFilter.getNests(true);
                    if(CollectionUtils.isNotEmpty(nests)){
                        for (QFilter.QFilterNest nest : nests) {
                            if (nest.getFilter().getProperty().equals("templatestatus")){
                                List<String> values =  (ArrayList) nest.getFilter().getValue();
                                if (values.size() == 2){
                                    needRemveChild.add(nest);
                                }else if (values.size() == 1 && values.contains(TemplateStatus.PUBLISH.getValue())){
                                    values.add("");
                                }
                            }
                        }
                        // Nested status filters are removed from their parent after its nests have
                        // been scanned.
                        if(CollectionUtils.isNotEmpty(needRemveChild)){
                            nests.removeAll(needRemveChild);
                        }
                    }
                }
            }
            e.getQFilters().removeAll(needRemove);
        }

        // The model and catalog restriction is added after normalization, so it is always present
        // whatever the user chose in the filter panel.
        e.getQFilters().add(getBillListQfilter());
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);

        String appnumber = this.getView().getFormShowParameter().getFormConfig().getAppId();
        // The relation field is hidden unless the page runs in the BGMD application.
        if(!ApplicationTypeEnum.BGMD.getAppnum().equals(appnumber))
            getView().setVisible(false,"isrelation");
        // A model id passed by the opening page takes priority and is stored as the user's
        // selection. Otherwise the last model the user selected is used.
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam(KEY_MODEL_ID));
        if (IDUtils.isNull(modelId)) {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "modelbd", false);
        } else {
            UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
        }

        if (IDUtils.isNull(modelId)) {
            // With no model at all, the list gets the always-false filter 1 != 1 so it stays
            // empty, the tree is not built and nothing is cached, so later handlers stop in
            // validator.
            BillList billList = (BillList)getView().getControl("billlistap");
            billList.setFilter(new QFilter("1", "!=", 1));
            getView().showTipNotification(getMODEL_NOTEXISTS());
            return ;
        }
        // A subclass may replace the model id through the hook. The result is written to the field
        // and to the page cache before the tree is built, because refrushTree reads the model from
        // the cache.
        modelId = getModelIdAfterCreateNewData(modelId);
        this.getModel().setValue("modelbd", modelId);
        cacheModelId(modelId);

        this.refrushTree(null);

        // Makes sure the model has a default template style. This runs on each page open, after
        // the model id is cached.
        TemplateService.getInstance().insertDefaultTemplateStylePojo(this.getModelId());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control) {
            // Permission is checked against the clicked control's key before any other validation.
            checkPermission(this.getView(), ((Control) evt.getSource()).getKey());
        }
        Control c = (Control) evt.getSource();
        // Every button here needs a cached model and a focused catalog node, including up, down
        // and the two search arrows.
        if (!validator()) {
            return;
        }
        String nodeId = ((TreeView) this.getControl(TEMPLATECATALOG_TREE)).getTreeState().getFocusNodeId();
        if (StringUtils.isEmpty(nodeId)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择一条模板分类。", "BgTemplateListPlugin_1",
                            "epm-eb-formplugin", new Object[0]));
            return;
        }

        // The key is lower-cased before matching, so only lower-case case labels can match.
        switch (c.getKey().toLowerCase()) {
            case "btn_addnew":
                // Add and modify open the same catalog form. The flag decides whether the focused
                // node becomes the parent of a new catalog or is the catalog being edited.
                newTemplateCatalog(nodeId,true);
                break;
            case "btn_delete":
                deleteTemplateCatalog(nodeId);
                break;
            case "btn_modify":
                newTemplateCatalog(nodeId,false);
                break;
            case "btn_up":
            case "btn_down":
                // Up and down pass the lower-cased key on, and downAndUpMember compares it with
                // btn_up and btn_down to pick the neighbour.
                downAndUpMember(c.getKey().toLowerCase());
                break;
            case "searchbefore":
                // The arrows step to the previous or next search hit that TreeSearchUtil stored in
                // the page cache.
                TreeSearchUtil.getLeftOrRight(this.getPageCache(),getView(),new TreeSearchUtil.TreeSearchParam(TEMPLATECATALOG_TREE, TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case "searchnext":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(),getView(),new TreeSearchUtil.TreeSearchParam(TEMPLATECATALOG_TREE, TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The permission check runs for every toolbar item, including refresh, before the model
        // check.
        checkPermission(this.getView(), evt.getItemKey());
        if (!this.validator()) {
            return;
        }
        String key=evt.getItemKey();
        switch (key) {
            case "btn_addebtemplate":
            {
                openDynamicTemplatePage(false);
                break;
            }
            case "btn_addfixtemplate":
            {
                openDynamicTemplatePage(true);
                break;
            }
            // Delete and move first run the lock check on every selected template, then their own
            // validation.
            case "btn_deltemplate":
                checkTemplateIsOpen();
                deleteTemplate();
                break;

            case "btn_refrush":
                refrushBillList();
                break;

            case "btn_movetemplate":
                checkTemplateIsOpen();
                movetemplate();
                break;
            case "btn_copytemplate":
                copyTemplate();
                break;
            case "btn_batch_edit":
                batchEditTemplate();
                break;
            case "btn_addtemplate":
                // The generic add button opens a V2 dynamic template. btn_addebtemplate opens a
                // dynamic template with no version set, which openDynamicTemplateProcessPage later
                // routes to the older editing form.
                openDynamicTemplatePage(false, EbTemplateVersionEnum.V2.name());
                break;
            default: break;
        }
    }

    /**
     * 批量编辑模板
     */
    private void batchEditTemplate() {
        BillList billList = (BillList) this.getControl("billlistap");
        // Primary keys of the checked rows. An empty selection throws a business exception instead
        // of only showing a tip.
        Object[] templateIdLongObjectArray = billList.getSelectedRows().getPrimaryKeyValues();

        if (ArrayUtils.isEmpty(templateIdLongObjectArray)) {
            throw new KDBizException(ResManager.loadKDString(
                    "请至少选择一条数据。", "BatchModifyPlugin_2", "epm-eb-formplugin", new Object[0])
            );
        }
        // 修改YS中间表数据检验
        if (ErpMappingRelationService.getInstance().checkBatchErpControl(billList)) {
            // If any selected template is under ERP mapping control, a tip is shown and the dialog
            // does not open.
            getView().showTipNotification(FormPluginTipUtils.erpControlTemplateEdit());
            return;
        }
        BatchModifyPojo batchModifyPojo = new BatchModifyPojo();
        // Keys are converted to longs and collected into a set, so duplicate keys collapse to one
        // entry.
        batchModifyPojo.setIdLongSet(Arrays.stream(templateIdLongObjectArray).map(ObjUtils::getLong).collect(Collectors.toSet()));
        // The dialog's result comes back to closedCallBack, which reloads the list only when the
        // returned key is btnok.
        CloseCallBack closeCallBack = new CloseCallBack(this, "BATCH_MODIFY_CLOSE_CALL_BACK_KEY");
        BatchModifyUtils.openDynamicEntryEntity(this.getView(), batchModifyPojo, closeCallBack);
    }

    @Override
    public boolean isCheckModel() {
        return true;
    }

    @Override
    public Long getModelId() {
        // Returns 0 when no model is cached. Long.parseLong throws if the cached text is not
        // numeric.
        long modelId = 0;
        String model = this.getPageCache().get(KEY_MODEL_ID);
        if (model != null) {
            modelId = Long.parseLong(model);
        }
        return modelId;
    }

    @Override
    public Long getUserId() {
        return super.getUserId();
    }

    /**
     * Runs the lock check for every checked row of the list.
     */
    private void checkTemplateIsOpen() {
        BillList billList = (BillList)getView().getControl("billlistap");
        Object[] templateids = billList.getSelectedRows().getPrimaryKeyValues();
        checkTemplateIsOpenByTemplateIds(templateids);
    }

    private void checkTemplateIsOpenByTemplateIds(Object[] templateids) {
        // The cached model id is used for every template; null keys are skipped, and other keys
        // are turned into Long through their string form.
        Long modelid = this.getModelId();
        for (Object templateId : templateids) {
            if (templateId != null) {
                TemplateMutexServiceHelper.checkIsLock(Long.valueOf(templateId+""), modelid);
            }
        }
    }



    /**
     * Tip shown whenever no model is cached or available.
     */
    private static String getMODEL_NOTEXISTS() {
        return ResManager.loadKDString("不存在任何体系，请先新增体系。","BgTemplateListPlugin_35","epm-eb-formplugin",new Object[0]);
    }

    /**
     * 复制模板
     */
    private void copyTemplate() {
        BillList list=(BillList) this.getControl("billlistap");
        // Copying needs at least one checked row; otherwise only a tip is shown.
        if (list.getSelectedRows().size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择模板。","BgTemplateListPlugin_4","epm-eb-formplugin",new Object[0]));
            return;
        }

        // The names and numbers of all templates in the model are collected, not only the selected
        // ones, so each generated copy name and number avoids every existing value.
        Set<String> numberset = new HashSet<>(16);
        Set<String> nameset=new HashSet<>(16);
        QFilter modelqfilter=new QFilter("model","=",getModelIdFromCache());
        String selectKey = "name, number";
        // The query runs in try-with-resources, so the DataSet is closed even if reading a row
        // fails.
        try (DataSet alldata=QueryServiceHelper.queryDataSet(this.getClass().getName(),"eb_templateentity",selectKey,new QFilter[]{modelqfilter},null))
        {
            while (alldata.hasNext()) {
                Row row=alldata.next();
                numberset.add(row.getString("number"));
                nameset.add(row.getString("name"));
            }
        }
        // The selected rows are loaded in one batch. They are copied together and the log records
        // their distinct source names.
        Map<Object, DynamicObject> dynas =list.getModel().loadReferenceDataBatch(list.getEntityType(),list.getSelectedRows().getPrimaryKeyValues());
        Set<DynamicObject> dynamicObjects = new HashSet<>(dynas.values());
        if (dynas != null) {
            copyTemplate(dynamicObjects, nameset, numberset);
        }

        MultiLangEnumBridge opName = new MultiLangEnumBridge("复制",
            "BgTemplateListPlugin_5", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("复制模板“%1$s”成功。",
            "BgTemplateListPlugin_6", "epm-eb-formplugin");
        writeLog(null, "copy", opName, opDesc,
                    new String[] {String.join(",", dynamicObjects.stream().map (e -> e.getString("name")).collect(Collectors.toSet()))});
        this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "BgTemplateListPlugin_7",
                "epm-eb-formplugin", new Object[0]));
        // The list is reloaded and its selection cleared so the new copies appear.
        this.refrushBillList();
    }

    /**
     * Fails the whole copy with a message that lists every generated number already present in the
     * model. copyTemplate calls it after all clones are prepared and before any save, so a
     * conflict saves nothing.
     */
    private void queryTemplateNumberRepeat(String[] numbers) {
        QFilter qmodel = new QFilter("model", "=", this.getModelId());
        QFilter qfnumber = new QFilter("number", "in", (Object[]) numbers);
        DynamicObjectCollection numberCol = QueryServiceHelper.query("eb_templateentity", "number", new QFilter[] {qmodel, qfnumber });
        if (numberCol != null && numberCol.size() > 0) {
            List<String> tip = new ArrayList<>(16);
            for (DynamicObject num : numberCol) {
                tip.add(num.getString("number"));
            }
            throw new KDBizException(ResManager.loadResFormat("所选数据复制时会产生重复的编码：“%1”。",
                    "BgTemplateListPlugin_8", "epm-eb-formplugin", new Object[] { String.join(",", tip) }));
        }
    }

    /**
     * Returns name unchanged when it is not in nameset. Otherwise it builds a new candidate and
     * recurses with i + 1 until one is free. Up to 46 characters, a trailing digit is replaced by
     * i and any other last character gets i appended: if Plancopy is taken it becomes Plancopy1,
     * and if that is taken too the trailing 1 becomes 2, giving Plancopy2. Longer names are cut to
     * 39 characters before copy and i are appended.
     */
    private String getCopyName(String name,Set<String> nameset,int i) {
        if (nameset.contains(name)) {
            if (name.length() > MAX_NUMBER_COUNT) {
                name = name.substring(0, 39);
                name = name + "copy" + i;
            } else {
                char ss = name.charAt(name.length() - 1);
                try {
                    Integer.parseInt(String.valueOf(ss));
                    name = name.substring(0, name.length() - 1) + i;
                } catch (NumberFormatException e) {
                    name = name + i;
                }
            }
            return getCopyName(name, nameset, i + 1);
        } else {
            return name;
        }
    }


    /**
     * Copies the given templates and their related data. All clones are prepared in memory first;
     * then the numbers are checked, the templates are saved, and the related records are saved
     * against the new ids.
     */
    private void copyTemplate(Set<DynamicObject> dynamictemplate,Set<String> nameset,Set<String> numberset) {
        if (dynamictemplate != null && dynamictemplate.size() > 0) {
            List<String> numberlist = new ArrayList<>(dynamictemplate.size());
            List<DynamicObject> tosaveebobjs = new ArrayList<>(dynamictemplate.size());
            Map<String, String> mobconfigMap = new HashMap<>(8);
            String mobconfigStr = "";
            Map<String, List<DynamicObject>> toSaveRelatedObjMap = new HashMap<>(16);
            Map<String, List<DynamicObject>> toSaveReadOnlyObjMap = new HashMap<>(16);
            Map<String, Long> copyNumberToSourceId = new HashMap<>(16);
            Map<Long, Long> sourceToTargetId = new HashMap<>(16);
            Map<Long, DynamicObject> sourceToTargetDyna = new HashMap<>(16);
            Long userId = UserUtils.getUserId();
            Date time = TimeServiceHelper.now();
            Map<Long, String> sourceTemplateIdAndNameMap = new HashMap<>(dynamictemplate.size());
            // Each source is deep-cloned and given a free name and number. The new values go back
            // into the shared sets, so two copies in the same batch cannot receive the same name
            // or number.
            for (DynamicObject sourceTemplate : dynamictemplate) {
                DynamicObject cloneobj = (DynamicObject) OrmUtils.clone(sourceTemplate, true, true);
                String temp_name = cloneobj.getString("name");
                // The raw copy name is the name plus copy. A name longer than 46 characters is
                // first cut to 45, so a 50-character name becomes its first 45 characters followed
                // by copy. The number is treated the same way.
                String name = temp_name.length() > MAX_NUMBER_COUNT ? temp_name.substring(0, 45)+ "copy" : temp_name + "copy";
                cloneobj.set("name", getCopyName(name, nameset, 1));
                nameset.add(cloneobj.getString("name"));
                String temp_number = cloneobj.getString("number");
                String number = temp_number.length() > MAX_NUMBER_COUNT  ? temp_number.substring(0, 45)+ "copy" : temp_number + "copy";
                cloneobj.set("number", getCopyName(number, numberset, 1));
                numberset.add(cloneobj.getString("number"));
                // numberlist keeps the generated numbers in order for the duplicate check done
                // before saving.
                numberlist.add(cloneobj.getString("number"));
                // 固定模板复制后为编制中状态
                String templateType=cloneobj.getString("templatetype");
                if(BgTemplateTypeEnum.EBFIX.getNumber().equals(templateType)){
                    cloneobj.set("templatestatus", TemplateStatus.INTERIM.getValue());
                }
                // Creator and modifier become the current user, and both timestamps get one shared
                // time for the whole batch.
                cloneobj.set("creator_id", userId);
                cloneobj.set("modifier_id",userId);
                cloneobj.set("modifyTime",time);
                cloneobj.set("createTime", time);
                // 主子模型相关
                BgmdMainSubControlHelper.getInstance().setDefaultValueWhenCopy(cloneobj);
                // Maps each source id to the copy's new name. Mobile report configs are later
                // matched to the saved copies through this name.
                sourceTemplateIdAndNameMap.put(sourceTemplate.getLong("id"),cloneobj.getString("name"));
                tosaveebobjs.add(cloneobj);

                // Dimension property settings are cloned in memory and grouped under the copy's
                // number, because the copy has no id until it is saved.
                List<Long> propertyDyIds = TemplateHelper.isExistsPropertySetDy(sourceTemplate.getLong("id"));
                if (propertyDyIds != null && propertyDyIds.size() > 0) {
                    // 存在维度属性设置的动态数据库实体
                    List<DynamicObject> toSaveRelatedObjs = toSaveRelatedObjMap.get(cloneobj.getString("number"));
                    // The list for a number is created on first use and reused for later settings
                    // of the same copy.
                    if (toSaveRelatedObjs == null) {
                        toSaveRelatedObjs = new ArrayList<>(16);
                        toSaveRelatedObjMap.put(cloneobj.getString("number"), toSaveRelatedObjs);
                    }
                    DynamicObjectType dimPropertySetType = EntityMetadataCache.getDataEntityType("eb_dimproperty");
                    Object[] pks = propertyDyIds.toArray(new Object[propertyDyIds.size()]);
                    DynamicObject[] dimPropertySetDys = BusinessDataServiceHelper.load(pks, dimPropertySetType);
                    if (dimPropertySetDys != null) {
                        for (DynamicObject dynamicObject : dimPropertySetDys) {
                            if (dynamicObject != null) {
                                toSaveRelatedObjs.add((DynamicObject)OrmUtils.clone(dynamicObject, true, true));
                            }
                        }
                    }
                }
                // add 保存行列只读配置
                TemplateRowColReadOnlyHelper.addRelatedDynReadOnlySet(toSaveReadOnlyObjMap, sourceTemplate, cloneobj);

                // 记录复制后的编码对应的源模板ID
                copyNumberToSourceId.put(cloneobj.getString("number"), sourceTemplate.getLong("id"));
            }
            // The duplicate-number check runs before the save, so a conflict aborts the copy with
            // nothing written.
            queryTemplateNumberRepeat(numberlist.toArray(new String[0]));

            //保存所选模板
            Object[] savedTemplates= SaveServiceHelper.save(tosaveebobjs.toArray(new DynamicObject[0]));
            // 保存其它相关的动态数据库实体
            if (savedTemplates != null && toSaveRelatedObjMap != null && toSaveRelatedObjMap.size() > 0) {
                // Saved templates are matched back to their cloned property settings by number.
                // Each setting is pointed at the new template id before it is saved.
                for (Object template : savedTemplates) {
                    if (template instanceof DynamicObject) {
                        List<DynamicObject> toSaveRelatedObjs = toSaveRelatedObjMap.get(((DynamicObject)template).getString("number"));
                        if (toSaveRelatedObjs != null) {
                            for (DynamicObject relatedObj : toSaveRelatedObjs) {
                                relatedObj.set("template_id", ((DynamicObject)template).getLong("id"));
                            }
                            SaveServiceHelper.save (toSaveRelatedObjs.toArray(new DynamicObject[0]));
                        }
                    }
                }
            }
            // add 保存行列只读配置
            TemplateRowColReadOnlyHelper.saveRelatedReadOnlyConfig(savedTemplates, toSaveReadOnlyObjMap);
            // 复制源模板的相关信息到新模板
            if (savedTemplates != null && savedTemplates.length > 0) {
                // Builds the source-to-target id map and the source-to-saved-object map, linking
                // each saved copy to its source through its number. The copy helpers below take
                // these maps.
                for (Object template : savedTemplates) {
                    if (template instanceof DynamicObject) {
                        Long sourceId = copyNumberToSourceId.get(((DynamicObject)template).getString("number"));
                        Long targetId = ((DynamicObject)template).getLong("id");
                        if (sourceId != null && targetId != null) {
                            sourceToTargetId.put(sourceId, targetId);
                            sourceToTargetDyna.put(sourceId, ((DynamicObject)template));
                        }
                    }
                }

                // 拷贝成员引用
                TemplateHelper.copyMemberQuote(sourceToTargetId);
                // 模板部件
                TemplateHelper.copyTemplatePart(getModelId(),sourceToTargetDyna);
                // Export settings are copied with the same id mapping as member quotes.
                TemplateHelper.copyExportInfo(sourceToTargetId);
                // 模板公式
                TemplateFormulaSettingHelper.copyTemplate(getModelId(),sourceToTargetId);
                // 模板标题
                TemplateTitleHelper.copyTemplate(getModelId(),sourceToTargetId);
                // 多语言
                TemplateMultiLangService.getInstance().copyMultiLang(getModelId(), sourceToTargetId);
                // 模板浮动
                TemplateHelper.copyFloatMuliInfo (getModelId(), sourceToTargetDyna);
                // Floating sequence info is copied after the floating info, both keyed by the
                // source id.
                TemplateHelper.copyFloatMuliSeqInfo (getModelId(), sourceToTargetDyna);
                // 复制配置
                Set<Long> sourceTemplateIdSet = sourceTemplateIdAndNameMap.keySet();
                // Loads the mobile report configs of all source templates in one query.
                DynamicObject[] templates = BusinessDataServiceHelper.load("eb_mobreportconfig", "template,mobconfig",
                        new QFilter[]{new QFilter("template", "in", sourceTemplateIdSet)});
                for (DynamicObject template : templates) {
                    String mobconfig = template.getString("mobconfig");
                    if(StringUtils.isNotEmpty(mobconfig)){
                        // A config is keyed by the new copy's name found through its source id.
                        // Sources whose config is empty produce no entry.
                        mobconfigMap.put(sourceTemplateIdAndNameMap.get(template.getDynamicObject("template").getLong("id")),mobconfig);
                    }
                }
                List<DynamicObject> save = new ArrayList<>(savedTemplates.length);
                for (Object savedTemplate : savedTemplates) {
                    // Each saved copy looks up a config by the locale value of its name. Copies
                    // without a match get no mobile config.
                    String name = ((DynamicObject) savedTemplate).getLocaleString("name").getLocaleValue();
                    String mobConfig = mobconfigMap.get(name);
                    if (!StringUtils.isEmpty(mobConfig)){
                        //添加到列表中，需要添加
                        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_mobreportconfig");
                        // A new config record gets a fresh global id plus the copy's id and
                        // number, and keeps the source's config text unchanged.
                        dynamicObject.set("id", DBServiceHelper.genGlobalLongId());
                        dynamicObject.set("template", ((DynamicObject) savedTemplate).get("id"));
                        dynamicObject.set("number", ((DynamicObject) savedTemplate).get("number"));
                        dynamicObject.set("mobconfig", mobConfig);
                        save.add(dynamicObject);
                    }

                }
                // The configs are saved in one call, and only when at least one was built.
                if (save.size()>0) {
                    SaveServiceHelper.save(save.toArray(new DynamicObject[0]));
                }

            }

        }
    }

    /**
     * Opens the rule group list for one template in a new main tab. It passes the model, dataset
     * and template ids and a flag marking that the list was opened from a template.
     */
    private void showRuleForm(Long tempid,Long dataSetId,String entity,Long modelId, String caption){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("MODELID",modelId);
        formShowParameter.setCustomParam("dataSetId",dataSetId);
        formShowParameter.setCustomParam("tempId",tempid);
        formShowParameter.setCustomParam("isFromTemp",true);
        formShowParameter.setFormId(entity);
        formShowParameter.setCaption(caption);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(formShowParameter);
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            // Toggling the include-children checkbox changes the catalog filter, so the list
            // reloads.
            case "treecheckbox":
                this.refrushBillList();
                break;
            case "modelbd":
                Long modelId = UserSelectUtil.getF7SelectId(this.getView(), "modelbd");
                // If the model field is cleared, it is set back to the id cached in the page.
                if (IDUtils.isNull(modelId)) {
                    // 清空模型时恢复为缓存中的模型
                    this.getModel().setValue("modelbd", this.getPageCache().get(KEY_MODEL_ID));
                } else { // 切换模型
                    // Picking the model already shown returns at once, which also skips the
                    // default style check below.
                    if (modelId.equals(IDUtils.toLong(this.getPageCache().get(KEY_MODEL_ID)))) {
                        return;
                    }
                    UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                    // The new id is cached before refreshing, because the tree and the list filter
                    // both read the model from the cache.
                    cacheModelId(modelId);
                    refreshTreeAndBillListData(modelId);
                }

                // A restored or newly chosen model gets its default template style ensured.
                TemplateService.getInstance().insertDefaultTemplateStylePojo(this.getModelId());
                break;
            default: break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // Only the model field is filtered, and only when that control exists.
        if(getModelSign().equals (key) && getControl(getModelSign()) != null) {
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            // The field's own filter list is reused when present, and a new list is used
            // otherwise.
            List<QFilter> qFilterList = ((BasedataEdit)this.getControl(getModelSign())).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            // ModelUtil adds the model restrictions that apply to this view. The combined filters
            // become the list filter of the F7 picker.
            qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        switch (key) {
            case TEMPLATEADDCLOSECALLBACK_EB:
                // The add dialog returns a serialized BgTemplate string. It is filled in with the
                // focused catalog, the model and the dataset's business model, and then its
                // editing page opens.
                Object returndata=closedCallBackEvent.getReturnData();
                if (returndata != null) {
                    BgTemplate bgTemplate=(BgTemplate) ObjectSerialUtil.deSerializedBytes((String)returndata);
                    this.fillDynamicTemplateFromReturnData(bgTemplate);
                    this.openDynamicTemplateProcessPage(bgTemplate);
                    // Type 4 is logged as a fixed template; any other type is logged as a dynamic
                    // one. The log records the template number.
                    if (bgTemplate.getTemplatetype() == 4) {
                        MultiLangEnumBridge opName = new MultiLangEnumBridge("新增固定模板",
                            "BgTemplateListPlugin_52", "epm-eb-formplugin");
                        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("新增固定模板，编码为：%1$s。",
                            "BgTemplateListPlugin_43", "epm-eb-formplugin");
                        writeLog(null, "add", opName, opDesc, new String[]{bgTemplate.getNumber()});
                    } else {
                        MultiLangEnumBridge opName = new MultiLangEnumBridge("新增动态模板",
                            "BgTemplateListPlugin_51", "epm-eb-formplugin");
                        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("新增动态模板，编码为：%1$s。",
                            "BgTemplateListPlugin_44", "epm-eb-formplugin");
                        writeLog(null, "add", opName, opDesc, new String[]{bgTemplate.getNumber()});
                    }
                }
                break;
            case TEMPLATEPROCESSCLOSECALLBACK:
                // Closing a template editing page reloads the list so edits show up.
                this.refrushBillList();
                break;
            case TEMPLATE_CATALOG_CLOSECALLBACK:
                // The catalog form returns a list of ids. After the tree is rebuilt, the first id
                // is focused under its parent and the list reloads. A null or empty result
                // refreshes nothing.
                List<Long> ids = closedCallBackEvent.getReturnData() == null ? null : (ArrayList<Long>) closedCallBackEvent.getReturnData();
                if (ids !=null && ids.size() > 0) {
                    TreeModel treeModel = refrushTree(null);
                    if (treeModel != null) {
                        Long nodeid=ids.get(0);
                        ITreeNode currentnode = treeModel.searchByNodeId(nodeid);
                        // A catalog without a parent is focused with a null parent id.
                        String parentid = currentnode.getParent() == null ? null : currentnode.getParent().getId().toString();
                        TreeView treeview = getControl(TEMPLATECATALOG_TREE);
                        treeview.focusNode(new TreeNode(parentid, String.valueOf(nodeid), null));
                        this.refrushBillList();
                    }

                }
                break;
            case TEMPLATEMOVECLOSEKEY:
                if (closedCallBackEvent.getReturnData() != null) {
                    // The move dialog returns the target catalog id as a string. The target is
                    // looked up in the cached tree, focused under its parent (0 for a top node),
                    // the list reloads and the move is logged with the target's name.
                    Long focustemplatecatalogid = Long.parseLong((String) closedCallBackEvent.getReturnData());
                    TreeModel treeModel = TreeModel.toTreeModel(getPageCache());
                    ITreeNode templatecatalog_treenode = treeModel.searchByNodeId(focustemplatecatalogid);
                    Long parentid = templatecatalog_treenode.getParent() == null ? 0L : templatecatalog_treenode.getParent().getId();
                    TreeNode treenode = new TreeNode(String.valueOf(parentid), String.valueOf(templatecatalog_treenode.getId()), null);
                    ((TreeView) getControl("templatecatalogtree")).focusNode(treenode);
                    refrushBillList();
                    String toPath = templatecatalog_treenode.getName();
                    writeCopyLog(toPath);
                }
                break;
            case "BATCH_MODIFY_CLOSE_CALL_BACK_KEY":
                Object returnDataObject = closedCallBackEvent.getReturnData();
                // Only a JSON string whose key is btnok triggers a reload; any other result leaves
                // the list as it is.
                if (returnDataObject instanceof String) {
                    String returnDataObjectString = (String) returnDataObject;
                    BatchModifyPojo batchModifyPojo = JsonUtils.readValue(returnDataObjectString, BatchModifyPojo.class);
                    if ("btnok".equals(batchModifyPojo.getKeyString())) {
                        this.refrushBillList();
                    }
                }
                break;
            default: break;
        }
    }

    /**
     * Writes the move log from the page-cache entry logDataFormCopy, which movetemplate stores
     * before opening its dialog. Nothing is logged when that entry is missing.
     */
    private void writeCopyLog(String toPath) {
        String logDataFormCopy = getView().getPageCache().get("logDataFormCopy");
        if (logDataFormCopy != null) {
            Map<String,Object> map= (Map<String, Object>) ObjectSerialUtil.deSerializedBytes(logDataFormCopy);
            Object[] focustemplateids=(Object[]) map.get("focustemplateids");
            // The moved templates are queried again by id, and their current names are joined with
            // the Chinese enumeration comma.
            QFilter qFilter=new QFilter("id","in",focustemplateids);
            DynamicObjectCollection query=QueryServiceHelper.query("eb_templateentity", "id,number,name", qFilter.toArray());
            StringJoiner joiner=new StringJoiner("、");
            if(!query.isEmpty()){
                query.forEach(dy->{
                    String name=dy.getString("name");
                    joiner.add(name);
                });
            }
            ArrayList<HashMap<String,Object>> selectTreeNode=(ArrayList) map.get("selectTreeNode");
            // The source path in the log is the text of the first tree node that was selected when
            // the move started.
            String formPath = (String) selectTreeNode.get(0).get("text");
            MultiLangEnumBridge opName = new MultiLangEnumBridge("移动",
                "BgTemplateListPlugin_45", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("%1$s模板从%2$s移动至%3$s，操作成功。",
                "BgTemplateListPlugin_46", "epm-eb-formplugin");
            writeLog(null, "move", opName, opDesc, new String[] {joiner.toString(),formPath,toPath});
        }
    }

    private void cacheModelId(Long modelId) {
        // Stores the id as a string; modelId must not be null.
        this.getPageCache().put(KEY_MODEL_ID, modelId.toString());
    }

    private Long getModelIdFromCache() {
        // Reads the same cache entry as getModelId but converts it with Convert.toLong.
        return Convert.toLong(this.getPageCache().get(KEY_MODEL_ID));
    }

    /**
     * The modelId argument is not read. Both refreshes take the model from the cache, so
     * cacheModelId has to run first.
     */
    private void refreshTreeAndBillListData(Long modelId) {
        this.refrushTree(null);
        this.refrushBillList();
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillList list=(BillList) args.getHyperLinkClickEvent().getSource();
        // The focused row's record is loaded, and a missing record ends the click without any
        // action.
        DynamicObject dyna=list.getModel().loadReferenceData(list.getEntityType(),list.getFocusRowPkId());
        if (dyna == null) {
            return;
        }
        // The rule group column opens the rule list for that template instead of the editor, and
        // the default link action is cancelled.
        if ("rulegroup".equalsIgnoreCase(args.getFieldName())) {
            this.showRuleForm(dyna.getLong("id"),dyna.getLong("dataset.id"),
                    "eb_bizrulegrouplist2",this.getModelIdFromCache(),ResManager.loadKDString("规则列表","BgTemplateListPlugin_39","epm-eb-formplugin",new Object[0]));
            args.setCancel(true);
            return;
        }
        // Other columns run checkOtherIsLock for the template and its model, then open the
        // template through the template process helper and cancel the default link action.
        TemplateMutexServiceHelper.checkOtherIsLock(dyna.getLong("id"), dyna.getLong("model.id"));

        kd.epm.eb.formplugin.template.helper.TemplateHelper.handleOpenTemplateProcess(dyna,this.getView(),this);
        args.setCancel(true);

    }



    private void openDynamicTemplatePage(boolean isFixTemplate) {
        // Opens the add flow with no version set.
        this.openDynamicTemplatePage(isFixTemplate, null);
    }

    private void openDynamicTemplatePage(boolean isFixTemplate,String versionString) {

        // The cached model and a focused catalog are both required, because the new template is
        // filed under that catalog.
        if (!this.validator()) {
            return;
        }
        Long modelid = this.getModelIdFromCache();
        TreeView treeView = (TreeView) this.getControl(TEMPLATECATALOG_TREE);
        String catelogId = treeView.getTreeState().getFocusNodeId();
        if (StringUtils.isEmpty(catelogId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条模板分类。","BgTemplateListPlugin_12","epm-eb-formplugin",new Object[0]));
            return;
        }
        OpenTemplatePojo openTemplatePojo = new OpenTemplatePojo();
        // The template kind is passed as the name of the BgTemplateTypeEnum constant, EBFIX for
        // fixed and DYNAMIC otherwise.
        if (isFixTemplate) {
            openTemplatePojo.setBgTemplateTypeEnumNameString(BgTemplateTypeEnum.EBFIX.name());
        } else {
            openTemplatePojo.setBgTemplateTypeEnumNameString(BgTemplateTypeEnum.DYNAMIC.name());
        }
        // A version is passed only when one is given, which happens only for the generic add
        // button.
        if (StringUtils.isNotEmpty(versionString)){
            openTemplatePojo.setVersionString(versionString);
        }
        // The model and catalog ids reach the add dialog as string custom parameters.
        Map<String, String> customParamMap = Maps.newHashMapWithExpectedSize(2);
        customParamMap.put(KEY_MODEL_ID, Convert.toStr(modelid));
        customParamMap.put("KEY_TEMPLATE_CATALOG_ID", catelogId);
        openTemplatePojo.setCustomParamMap(customParamMap);
        // The dialog's result comes back to closedCallBack under TEMPLATEADDCLOSECALLBACK_EB.
        TemplateProcessHelper.open(this.getView(),openTemplatePojo,new CloseCallBack(this,TEMPLATEADDCLOSECALLBACK_EB));
    }

    /**
     * Only validates and asks for confirmation; confirmCallBack under DELETE_TEMPLATE_COMFIRM
     * deletes. The checks run in this order: selection, ERP mapping control, then references, and
     * the first failure stops with a tip.
     */
    private void deleteTemplate() {
        BillList billList=(BillList) this.getView().getControl("billlistap");
        Object[] selectids = billList.getSelectedRows().getPrimaryKeyValues();
        if(selectids==null||selectids.length==0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的模板记录。", "BgTemplateListPlugin_15", "epm-eb-formplugin",
                    new Object[0]));
            return;
        }
        // 校验YS中间表数据
        if (ErpMappingRelationService.getInstance().checkBatchErpControl(billList)) {
            getView().showTipNotification(FormPluginTipUtils.erpControlTemplateDelete());
            return;
        }
        // 判断是否被引用
        if (checkIsReferenced(selectids)) {
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("是否删除？", "BgTemplateListPlugin_17",
                "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(DELETE_TEMPLATE_COMFIRM, this));
    }

    /**
     * 判断模板是否被任务、滚动预算、编制方案、模板权限、分配方案或其他对象引用
     * @param pks 模板ID
     * @return 被引用时返回 true
     */
    private boolean checkIsReferenced(Object[] pks) {
        // An empty or null key array counts as not referenced.
        if (null == pks || pks.length == 0) {
            return false;
        }
        // Each check below shows its own tip and returns true at the first hit, so later checks
        // run only when earlier ones find nothing. The task tip lists the names of the referencing
        // tasks.
        DynamicObjectCollection collections = QueryServiceHelper.query("eb_task",
                "name",
                new QFilter[]{ new QFilter("entryentity.templateid", "in", pks)});
        if (collections != null && collections.size() > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("所选模板已被任务“%s”引用，不允许删除。", "BgTemplateListPlugin_16", "epm-eb-formplugin",
                    new Object[]{ collections.stream().map (e -> e.getString("name")).collect(Collectors.toSet())}));
            return true;
        }
        if(QueryServiceHelper.exists("eb_rollconfig",new QFilter[] { new QFilter("rolltemplate.fbasedataid", "in", pks) })) {
            this.getView().showTipNotification(ResManager.loadKDString("所选模板已被滚动预算引用，不允许删除。", "BgTemplateListPlugin_40",
                    "epm-eb-formplugin", new Object[0]));
            return true;
        }
        // Compile-scheme organizations and template permission entries are checked together under
        // one shared tip.
        if (QueryServiceHelper.exists("eb_templateorg", new QFilter[] { new QFilter("template", "in", pks) })
            || QueryServiceHelper.exists("eb_templateuser_entity", new QFilter[] { new QFilter("templateid", "in", pks) })) {
            this.getView().showTipNotification(ResManager.loadKDString("模板已被编制方案或预算模板权限引用，不允许删除。", "BgTemplateListPlugin_42",
                "epm-eb-formplugin", new Object[0]));
            return true;
        }
        // 校验是否被分配方案引用
        Set<Long> templateIds = new HashSet<>(16);
        // Keys are turned into longs for the two quote services below.
        for (Object pk : pks) {
            templateIds.add(ConvertUtils.toLong(pk));
        }
        Map<Long, Set<Long>> quoteMap = ErpDisSchemeQuote.queryQuote(getModelId(), EbStrategyEnum.TEMPLATE.getNumber(), 0L, templateIds);
        if (quoteMap != null && !quoteMap.isEmpty()) {
            this.getView().showTipNotification(FormPluginTipUtils.deleteTemplateRefDisScheme());
            return true;
        }
        // add 校验是否被引用
        CheckQuote checkQuote = new CheckQuote(getModelId(), 0L, templateIds, MemberTypeEnum.TEMPLATE);
        // The general quote check covers the remaining referencing objects, and its message is
        // placed into the tip.
        QuoteCheckResult quoteCheckResult = QuoteCheck.get().checkQuoteResult(checkQuote);
        if(quoteCheckResult.isHasQuote()){
            this.getView().showTipNotification(ResManager.loadResFormat("%1不可删除","AnalyReportVariableListPlugin_10", "epm-eb-formplugin", new Object[]{quoteCheckResult.getMsg()}));
            return true;
        }
        return false;
    }

    /**
     * Swaps the focused catalog with its neighbour among its siblings in the cached tree. A node
     * without a parent or without children under that parent, a parent with a single child, the
     * first node moving up and the last node moving down only get a tip.
     */
    private void downAndUpMember(String key) {
        TreeView treeView = (TreeView) this.getView().getControl("templatecatalogtree");
        TreeView.TreeState treeState = treeView.getTreeState();
        String selectNodeId = treeState.getFocusNodeId();
        if (StringUtils.isEmpty(selectNodeId)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择一个模板分类。", "BgTemplateListPlugin_19", "epm-eb-formplugin",
                            new Object[0]));
            return;
        }
        Long currentnodeid = Long.parseLong(selectNodeId);
        TreeModel treemodel = TreeModel.toTreeModel(getPageCache());
        TemplateCataLogTree current_templateCataLogTree = (TemplateCataLogTree) treemodel.searchByNodeId(currentnodeid);
        TemplateCataLogTree parent = current_templateCataLogTree.getParent();
        boolean issuccess = false;
        if (parent == null || parent.getChildren().size() == 0) {
            this.getView().showTipNotification(
                     ResManager.loadKDString("该模板分类已是当前父节点的最顶层，不能上移。", "BgTemplateListPlugin_20", "epm-eb-formplugin", new Object[0]));
        } else {
            if (parent.getChildren().size() == 1) {
                this.getView().showTipNotification(ResManager.loadKDString("该模板分类的父节点只有一个下级节点，不能上下移动。", "BgTemplateListPlugin_21",
                        "epm-eb-formplugin", new Object[0]));
            } else {
                // Positions come from the cached tree, whose sibling sequences refrushTree
                // renumbered to 1..n. Moving B up among A, B, C swaps it with A, so B is saved
                // with sequence 1 and A with sequence 2.
                List<TemplateCataLogTree> brothers = new ArrayList<TemplateCataLogTree>(parent.getChildren());
                int index = brothers.indexOf(current_templateCataLogTree);
                if ("btn_up".equals(key) && index == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("该模板分类已是当前父节点的最顶层，不能上移。", "BgTemplateListPlugin_20",
                        "epm-eb-formplugin", new Object[0]));
                } else if ("btn_down".equals(key) && index == brothers.size() - 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("该模板分类已是当前父节点的最下层，不能下移。", "BgTemplateListPlugin_22",
                            "epm-eb-formplugin", new Object[0]));
                } else {
                    TemplateCataLogTree toswap = null;
                    if ("btn_up".equals(key)) {
                        toswap = brothers.get(index - 1);
                    } else {
                        toswap = brothers.get(index + 1);
                    }
                    swapTemplateCatalog(current_templateCataLogTree, toswap);
                    issuccess = true;
                }
            }
        }
        // After a swap the tree is rebuilt, and the moved node keeps focus under its parent.
        if (issuccess) {
            TreeNode selecttreeNode=new TreeNode(String.valueOf(current_templateCataLogTree.getParent().getId()),selectNodeId,null);
            refrushTree(selecttreeNode);
        }
    }



    /**
     * Loads both catalog records and exchanges their cached sequence values, then saves both in
     * one call and logs an update.
     */
    private void swapTemplateCatalog(TemplateCataLogTree current_templateCataLogTree, TemplateCataLogTree toswap) {
        List<Long> ids = Lists.newArrayList(current_templateCataLogTree.getId(), toswap.getId());
        DynamicObject[] objs =
                BusinessDataServiceHelper.load(ids.toArray(), ORM.create().newDynamicObject("eb_templatecatalog").getDataEntityType());
        for (DynamicObject obj : objs) {
            // Records are matched by id rather than by load order, since the loaded array may come
            // back in any order.
            if (obj.getLong("id") == current_templateCataLogTree.getId().longValue()) {
                obj.set("sequence", toswap.getSeq());
            } else {
                obj.set("sequence", current_templateCataLogTree.getSeq());
            }
        }
        SaveServiceHelper.save(objs);
        MultiLangEnumBridge opName = new MultiLangEnumBridge("修改", "BgTemplateListPlugin_23", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("修改模板成功", "BgTemplateListPlugin_24", "epm-eb-formplugin");
        writeLog("update", opName, opDesc);
    }

    /**
     * Uses the cached tree. A node with no parent, or whose parent id is 0, counts as root, and an
     * id not found in the tree returns false. A non-numeric id makes Long.parseLong throw.
     */
    public boolean isRootCatalog(String nodeid) {
        TreeModel treeModel = TreeModel.toTreeModel(this.getPageCache());
        ITreeNode treenode = treeModel.searchByNodeId(Long.parseLong(nodeid));
        if (treenode != null && (treenode.getParent() == null || treenode.getParent().getId() == 0)) {
            return true;
        } else {
            return false;
        }
    }


    private void openDynamicTemplateProcessPage(BgTemplate bgTemplate) {


        IFormView mainview=this.getView().getMainView();
        // The page id joins this list's page id, the catalog and the number, so opening the same
        // template again reuses its tab instead of creating a new one.
        String pageid = this.getView().getPageId()+bgTemplate.getCatalog()+bgTemplate.getNumber();

        IFormView toshowview = null;
        // The existing page is looked up in the main view when there is one, and in this view
        // otherwise.
        if (mainview != null) {
            toshowview = mainview.getView(pageid);
        } else {
            toshowview = this.getView().getView(pageid);
        }
        if (toshowview == null) {

            FormShowParameter templateform = new FormShowParameter();
            // The whole template travels to the editor serialized under BGTEMPLATE_INFO, and
            // closing the editor reloads this list through TEMPLATEPROCESSCLOSECALLBACK.
            templateform.setCustomParam(BGTEMPLATE_INFO, ObjectSerialUtil.toByteSerialized(bgTemplate));
            CloseCallBack closeCallBack = new CloseCallBack(this, TEMPLATEPROCESSCLOSECALLBACK);
            templateform.setCloseCallBack(closeCallBack);

            //设定openStyle
            templateform.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            templateform.getOpenStyle().setTargetKey(KEY_SUB_MAIN_TAB);

            //设定formId
            boolean isFix = bgTemplate.getTemplatetype() == 4;
            if(isFix)
            {
                templateform.setFormId("eb_fixtemplate");
            }
            else {
                if(EbTemplateVersionEnum.V2.name().equals(bgTemplate.getTempversionString()))
                {
                    templateform.setFormId("eb_dynamictemplate2");//动态模板2.0页面

                }
                else {
                    templateform.setFormId("eb_fixtemplate");//旧版本动态模板仍使用该页面
                }

            }
            //标题
            if(isFix)
            {
                templateform.setCaption(ResManager.loadResFormat("编辑固定模板-%1","BgTemplateListPlugin_36","epm-eb-formplugin",new Object[]{bgTemplate.getName()}));
            }
            else {
                templateform.setCaption(ResManager.loadResFormat("编辑动态模板-%1","BgTemplateListPlugin_11","epm-eb-formplugin",new Object[]{bgTemplate.getName()}));
            }
            //传递数据
            templateform.setCustomParam(KEY_MODEL_ID, (bgTemplate.getModelID()));
            this.getView().showForm(templateform);

        } else {
            // An already open page is activated, and sendFormAction pushes that change to the
            // client.
            toshowview.activate();
            this.getView().sendFormAction(toshowview);
        }

    }
    /**
     * Runs the lock check on every template filed under the given catalogs, using the model read
     * from the first row for all rows.
     */
    private void checkTemplateIsOpenByCatalog(List<Long> childids) {
        QFilter qFilter = new QFilter("templatecatalog","in",childids);
        try (DataSet dataSet =  QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_templateentity", "id, model, number", new QFilter[] {qFilter}, null)) {
            Long modelid = 0L;
            while(dataSet != null && dataSet.hasNext()){
                Row row = dataSet.next();
                Long templateId = row.getLong("id");
                if (modelid == 0L) {
                    modelid = row.getLong("model");
                }
                TemplateMutexServiceHelper.checkIsLock(templateId, modelid);
            }
        }
    }
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Installs TemplateListDataProvider when the framework raises this event for the list.
        args.setListDataProvider(new TemplateListDataProvider());

    }
    /**
     * Formats ids as a parenthesized SQL list: 1, 2 and 3 give (1, 2, 3), and an empty iterator
     * gives (). The catalog delete puts this text directly into its update statement.
     */
    public String toListString(Iterator<Long> iterator) {
        if (! iterator.hasNext()) {
            return "()";
        }

        StringBuilder sb = new StringBuilder();
        sb.append('(');
        for (;;) {
            Long e = iterator.next();
            sb.append(e);
            if (! iterator.hasNext()) {
                return sb.append(')').toString();
            }
            sb.append(',').append(' ');
        }
    }
    /**
     * Fills in the returned template with the focused catalog id, the model from the model field
     * and the business model of its dataset, before its editing page opens.
     */
    private void fillDynamicTemplateFromReturnData(BgTemplate bgTemplate) {
        TreeView tree=this.getControl(TEMPLATECATALOG_TREE);
        Long catelogId=Long.valueOf(tree.getTreeState().getFocusNodeId());
        if (catelogId == null) {
            catelogId =0L;
        }
        Long modelid=((DynamicObject)this.getModel().getValue(this.getModelSign())).getLong("id");
        bgTemplate.setCatalog(catelogId);
        bgTemplate.setModelID(modelid);
        bgTemplate.setBizModel(DatasetServiceHelper.getInstance().queryBizmodelByDatasetId(bgTemplate.getDatasetID()));

    }
    private void newTemplateCatalog(String nodeId,boolean isAddNew) {
        // A catalog under ERP mapping control can neither get children nor be edited; the tip
        // depends on which was attempted.
        if (ErpMappingRelationService.getInstance().checkSingleErpControl(IDUtils.toLong(nodeId))) {
            getView().showTipNotification(isAddNew ? FormPluginTipUtils.erpControlTemplateCatalogAdd()
                    : FormPluginTipUtils.erpControlTemplateCatalogEdit());
            return;
        }

        Map<String, Object> params = new HashMap<>();
        //增加模型
        Long modelid = this.getModelIdFromCache();
        // The model id always goes to the catalog form, and the form's result returns under
        // TEMPLATE_CATALOG_CLOSECALLBACK.
        params.put("model", modelid);
        CloseCallBack closeCallBack = new CloseCallBack(this, TEMPLATE_CATALOG_CLOSECALLBACK);
        if(isAddNew) {
            // Adding passes the focused id as parent and opens the form with id 0, so it opens in
            // add mode.
            long id = Long.parseLong(nodeId);
            params.put("parent", id);
            this.showTemplateCatalogForm("eb_templatecatalog", params, closeCallBack, ShowType.Modal, 0);
        } else {
            // Editing is refused for the root; other catalogs open in edit mode on their own id.
            if(isRootCatalog(nodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("根节点不能修改。", "BgTemplateListPlugin_29",
                        "epm-eb-formplugin", new Object[0]));
            } else {
                long id = Long.parseLong(nodeId);
                this.showTemplateCatalogForm("eb_templatecatalog", params, closeCallBack, ShowType.Modal, id);
            }
        }
    }
    private void showTemplateCatalogForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType,
                                         long id) {
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        if (id != 0) { // id 0 means a new catalog is being added
            param.setPkId(id);
            param.setStatus(OperationStatus.EDIT);
        }
        // Custom parameters and the callback are set only when they are supplied.
        if (params.size() > 0) {
            param.setCustomParams(params);
        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(param);
    }

    /**
     * Rebuilds the catalog tree of the cached model, renumbers sibling sequences and renders it
     * into the tree control. It caches both the rendered node as JSON and the tree model, which
     * isRootCatalog, getBillListQfilter and the move, swap and delete handlers read back. Returns
     * null and changes nothing when the model has no catalog tree.
     */
    private TreeModel refrushTree(TreeNode selecttreeNode) {
        TreeView treeview = this.getControl(TEMPLATECATALOG_TREE);
        Long modelID = this.getModelIdFromCache();
        TemplateCataLogTree root = TemplateCataLogTreeBuilder.getTemplateCataTree(modelID,this.getClass().getName());
        if (root == null) {
            return null;
        }
        root = reSeqTree(root);
        TreeModel treeModel = new TreeModel(root);
        TreeNode treeNode = treeModel.buildEntryTree(treeview);
        this.getPageCache().put("treeCacheName", SerializationUtils.toJsonString(treeNode));
        // Old search hits refer to the previous tree, so the search state is cleared.
        TreeSearchUtil.clearSearchPageCache(this.getPageCache(),new TreeSearchUtil.TreeSearchParam());
        treeModel.cache2page(this.getPageCache());
        // Without a node to keep, focus goes to the root.
        if (selecttreeNode == null) {
            treeview.focusNode(new TreeNode(null, String.valueOf(root.getId()), null));
        }else{
            treeview.focusNode(selecttreeNode);
        }
        return treeModel;
    }

    /**
     * Renumbers the children of every node 1..n in their current order, depth first, in memory
     * only. These numbers are saved only when swapTemplateCatalog writes two of them.
     */
    private TemplateCataLogTree reSeqTree(TemplateCataLogTree root) {
        int i = 1;
        for (TemplateCataLogTree childTree : root.getChildren()) {
            childTree.setSeq(i);
            i++;
            if (childTree.getChildren().size() != 0) {
                reSeqTree(childTree);
            }
        }
        return root;
    }
    /**
     * Clears the current selection and reloads the list.
     */
    protected void refrushBillList() {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        billList.setClearSelection(true);
        billList.refresh();
    }

    /**
     * Always restricts to the cached model. When a catalog is focused it also restricts to that
     * catalog, or, with the include-children checkbox set, to the ids seekChildrenByGivenNodeIds
     * returns for it from the cached tree. addOtherFilter can then extend the result; here it does
     * nothing.
     */
    private QFilter getBillListQfilter() {
        QFilter qFilter = new QFilter("model", "=", this.getModelId());

        String focusnodeid = ((TreeView)getControl(TEMPLATECATALOG_TREE)).getTreeState().getFocusNodeId();
        if (focusnodeid != null) {
            boolean isallchild = Boolean.parseBoolean(this.getModel().getValue("treecheckbox").toString());

            QFilter qFilter1 = new QFilter("templatecatalog", "=", Convert.toLong(focusnodeid));
            if (isallchild) {
                TreeModel treemodel = TreeModel.toTreeModel(this.getPageCache());
                List<Long> childrenids = treemodel.seekChildrenByGivenNodeIds(Long.parseLong(focusnodeid), true);
                qFilter1 = new QFilter("templatecatalog", "in", childrenids);
            }

            qFilter=qFilter.and(qFilter1);
        }
        addOtherFilter(qFilter);
        return qFilter;
    }

    /**
     * 移动模板
     */
    private void movetemplate() {
        BillList billList = (BillList)this.getView().getControl("billlistap");
        if(billList.getSelectedRows().size()==0){
            getView().showTipNotification(ResManager.loadKDString("请选择模板记录。", "BgTemplateListPlugin_33",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Templates under ERP mapping control cannot be moved.
        if (ErpMappingRelationService.getInstance().checkBatchErpControl(billList)) {
            this.getView().showTipNotification(FormPluginTipUtils.erpControlTemplateMove());
            return;
        }
        String focusnodeid = ((TreeView)getControl(TEMPLATECATALOG_TREE)).getTreeState().getFocusNodeId();
        TreeModel treeModel = TreeModel.toTreeModel(this.getPageCache());
        // A tree that holds only the root offers no catalog to move to.
        if(treeModel.getRoot() == null || treeModel.getRoot().getChildren().size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("无可移动到的模板分类。", "BgTemplateListPlugin_34", "epm-eb-formplugin",
                    new Object[0]));
            return;
        }

        Long modelkey = this.getModelIdFromCache();
        Object[] focusedids=billList.getSelectedRows().getPrimaryKeyValues();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_templatemove");
        showParameter.setCustomParam(KEY_MODEL_ID, modelkey);
        showParameter.setCustomParam("cataLogType", TemplateCatalogTypeEnum.TEMPLATECATALOG.getType());
        showParameter.setCustomParam("nodeid", focusnodeid);
        showParameter.setCustomParam("listPageID", this.getView().getPageId());
        // The selected ids go to the dialog serialized. The same ids and the selected tree nodes
        // are cached under logDataFormCopy, so writeCopyLog can build the log after the dialog
        // closes.
        showParameter.setCustomParam("focustemplateids", ObjectSerialUtil.toByteSerialized(focusedids));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, TEMPLATEMOVECLOSEKEY);
        showParameter.setCloseCallBack(closeCallBack);
        Map<String, Object> map = new HashMap<>(8);
        map.put("focustemplateids", focusedids);
        map.put("selectTreeNode", ((TreeView)getControl(TEMPLATECATALOG_TREE)).getTreeState().getSelectedNodes());
        this.getView().getPageCache().put("logDataFormCopy", ObjectSerialUtil.toByteSerialized(map));
        this.getView().showForm(showParameter);
    }

    /**
     * Refresh entry point of IRefreshList, which reloads the list.
     */
    @Override
    public void refresh() {
        this.refrushBillList();
    }

    /**
     * Passes only when a model id is cached; otherwise it shows the missing-model tip. Most
     * actions call it before touching the tree or list.
     */
    private boolean validator()
    {
        String modulid=this.getPageCache().get(KEY_MODEL_ID);
        if (StringUtils.isEmpty(modulid))
        {
            this.getView().showTipNotification(getMODEL_NOTEXISTS());
            return false;
        }
        return true;
    }

    /**
     * Acts only when the model has sub models. It reads the numbers of the given catalogs and
     * finds the catalogs with those numbers in this model and all its sub models. Every template
     * filed under them then gets value 3 through updateSubSign on eb_templateentity.
     */
    private void updateAllTemplateStatus(List<Long> targetId) {
        if (CollectionUtils.isNotEmpty(targetId)) {
            Set<Long> allSubIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(this.getModelId());
            if (CollectionUtils.isNotEmpty(allSubIds)) {
                QFilter qFilter = new QFilter("id","in", Sets.newHashSet (targetId));
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query ("eb_templatecatalog", "number", qFilter.toArray());
                if (CollectionUtils.isNotEmpty (dynamicObjects)) {
                    Set<String> numbers = new HashSet<>(16);
                    dynamicObjects.forEach(e -> numbers.add(e.getString("number")));
                    qFilter = new QFilter("number", "in", numbers);
                    // The current model is added to the sub-model id set, so catalogs of the main
                    // model are matched too.
                    allSubIds.add (this.getModelId ());
                    qFilter.and ("model", "in", allSubIds);
                    dynamicObjects = QueryServiceHelper.query ("eb_templatecatalog", "id", qFilter.toArray ());
                    if (CollectionUtils.isNotEmpty (dynamicObjects)) {
                        Set<Long> ids = new HashSet<>(16);
                        dynamicObjects.forEach(e -> ids.add(e.getLong("id")));
                        qFilter = new QFilter("templatecatalog", "in", ids);
                        DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity", "id,syncdate", qFilter.toArray());
                        if (CollectionUtils.isNotEmpty(templates)){
                            Set<Long> subIds = new HashSet<>(16);
                            templates.forEach(e->subIds.add(e.getLong("id")));
                            BgmdMainSubControlHelper.getInstance().updateSubSign("eb_templateentity", "3",subIds);
                        }
                    }
                }
            }
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);

        String callBackId = mbce.getCallBackId();
        if (callBackId.equals(DELETE_CATALOG_COMFIRM)) {
            // Only a Yes result deletes. The focused catalog and every id
            // seekChildrenByGivenNodeIds returns for it are processed together.
            if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                TreeView tree=this.getControl(TEMPLATECATALOG_TREE);
                TreeModel treemodel=TreeModel.toTreeModel(this.getPageCache());
                ITreeNode currenttreenode=treemodel.searchByNodeId(Long.parseLong(tree.getTreeState().getFocusNodeId()));
                List<Long> childids = treemodel.seekChildrenByGivenNodeIds(currenttreenode.getId(), true);
                // 更新主子模型中这些分类下模板的同步标识
                updateAllTemplateStatus(childids);
                // The lock check runs after the sync flags are updated but before templates are
                // moved or catalogs deleted.
                checkTemplateIsOpenByCatalog(childids);

                // 将被删除分类下的模板移到上级分类
                String idstrings = this.toListString(childids.iterator());
                StringBuilder sql = new StringBuilder();
                // Templates in the deleted catalogs are moved to the parent of the focused catalog
                // with one raw SQL update on the epm route, using the list from toListString.
                // Running it before the delete keeps templates from pointing at a deleted catalog.
                sql.append("update t_eb_template set ").append("FTEMPLATECATALOGID").append(" = ")
                        .append(currenttreenode.getParent().getId()).append(" where ")
                        .append("FTEMPLATECATALOGID").append(" in ").append(idstrings);
                DB.execute(DBRoute.of("epm"), sql.toString());

                // Deletes the focused catalog and its descendants in one call.
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_templatecatalog"), childids.toArray());


                MultiLangEnumBridge opName = new MultiLangEnumBridge("删除", "BgTemplateListPlugin_25", "epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("模板分类删除成功。", "BgTemplateListPlugin_26", "epm-eb-formplugin");
                writeLog("delete", opName, opDesc);

                // The tree is rebuilt with focus on the root, and the list reloads under the new
                // filter.
                refrushTree(null);
                refrushBillList();
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BgTemplateListPlugin_27", "epm-eb-formplugin", new Object[0]));
            }
        } else if (DELETE_TEMPLATE_COMFIRM.equals(callBackId)) {
            if(mbce.getResult().equals(MessageBoxResult.Yes)) {
                // The template delete and all its cleanup run in one required transaction. Any
                // exception is logged, marks the transaction for rollback and is rethrown as a
                // business exception with the same message.
                try (TXHandle th = TX.required()) {
                    try {
                        BillList billList = (BillList) this.getView().getControl("billlistap");
                        Object[] selectids = billList.getSelectedRows().getPrimaryKeyValues();
                        List<Long> dynamictemplateids = new ArrayList<>(10);
                        // The selected ids are loaded again to get names for the log. Only ids
                        // that load are deleted and cleaned up.
                        Map<Object, DynamicObject> templateobjs =
                            BusinessDataServiceHelper.loadFromCache("eb_templateentity", "id,name", new QFilter[] {new QFilter("id", "in", selectids)});
                        for (Map.Entry<Object, DynamicObject> objectDynamicObjectEntry : templateobjs.entrySet()) {
                            dynamictemplateids.add(objectDynamicObjectEntry.getValue().getLong("id"));
                        }

                        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_templateentity"), dynamictemplateids.toArray());

                        // Dimension property settings and dynamic-template read-only members are
                        // deleted with the same template filter.
                        List<QFilter> filters = new ArrayList<>(16);
                        filters.add(new QFilter("template", "in", dynamictemplateids));
                        // refer to eb_dimproperty
                        DeleteServiceHelper.delete("eb_dimproperty", filters.toArray(new QFilter[filters.size()]));
                        // refer to eb_dyntempl_readonlymems
                        DeleteServiceHelper.delete("eb_dyntempl_readonlymems", filters.toArray(new QFilter[filters.size()]));

                        // 关联删除MOB配置信息
                        MobReportHelper.deleteConfig(dynamictemplateids);
                        // 模板部件删除
                        TemplateHelper.deleteTemplatePartByTemplateId(getModelId(),dynamictemplateids);
                        TemplateHelper.deleteFloatMuliInfo(getModelId(), dynamictemplateids);
                        Set<String> templateNames = null;
                        // Names are collected only when something loaded; otherwise the log gets
                        // an empty name list.
                        if (templateobjs != null && templateobjs.size() > 0) {
                            templateNames = templateobjs.values().stream().map(e->e.getString("name")).collect(Collectors.toSet());
                        }
                        TemplatePermServiceHelper.deleteRefTemplatePermRecord("templateid", dynamictemplateids);
                        // 多语言相关信息
                        TemplateMultiLangDao.getInstance().deleteByTemplate(getModelId(), dynamictemplateids);
                        TemplateFormulaSettingBusinessService.getInstance().deleteCollection(getModelId(), dynamictemplateids);
                        TemplateTitleBusinessService.getInstance().deleteCollection(getModelId(), dynamictemplateids);

                        MultiLangEnumBridge opName = new MultiLangEnumBridge("删除", "BgTemplateListPlugin_25", "epm-eb-formplugin");
                        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("模板%1$s删除成功。", "BgTemplateListPlugin_28", "epm-eb-formplugin");
                        writeLog("delete", opName, opDesc, new String[]{templateNames == null ? "" : String.join(",", templateNames)});

                        this.refrushBillList();
                        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BgTemplateListPlugin_27", "epm-eb-formplugin", new Object[0]));
                        // Member quotes of the deleted templates are removed through the epm eb
                        // MemberQuoteService when at least one id was deleted.
                        if(!dynamictemplateids.isEmpty()){
                            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService",
                                    "delete", new Object[]{MemberQuoteResourceEnum.Template.getType(),dynamictemplateids});
                        }
                    } catch (Exception e) {
                        log.error(e);
                        th.markRollback();
                        throw new KDBizException(e.getMessage());
                    }
                }
            }
        }
    }

    @Override
    protected void addColumnKeysToHide4NewEb(Set<String> colsToHide) {
        // 隐藏数据集字段
        colsToHide.add("dataset.businessmodel.name");
        colsToHide.add("dataset.name");
    }

    /**
     * Subclass hook that can replace the model id chosen in afterCreateNewData; here it returns it
     * unchanged.
     */
    protected Long getModelIdAfterCreateNewData(Long modelId){
        return modelId;
    }

    protected void setClearSelection(BillList billList) {
        billList.setClearSelection(true);
    }

    /**
     * Subclass hook that can extend the list filter in place; empty here.
     */
    protected void addOtherFilter(QFilter qFilter) {
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        try {
            args.setListDataProvider(new ListDataProvider() {

                @Override
                public DynamicObjectCollection getData(int start, int limit) {
                    // Each page of rows is patched before display. Read-only rows whose report
                    // read-only flag is unset get the flag in the row and are collected for one
                    // batch update of t_eb_template, so later loads find it already set.
                    DynamicObjectCollection allRows = super.getData(start, limit);
                    List<Object[]> updateParameters = new ArrayList<Object[]>(16);
                    allRows.forEach(row->{

                        boolean isReadOnly = row.getBoolean("isreadonly");
                        boolean rptReadOnly = row.getBoolean("rptreadonly");
                        if (isReadOnly && !rptReadOnly) {
                            row.set("rptreadonly", true);
                            updateParameters.add(new Object[] {"1", row.getLong("id")});
                        }
                        // 模板编制状态：兼容历史数据，动态模板状态为空时显示为 B
                        Integer templatetype = row.getInt("templatetype");
                        String templatestatus = row.getString("templatestatus");
                        // Only the displayed row changes; the status B is not written back to the
                        // database.
                        if (TemplateTypeEnum.DYNA.getType() == templatetype && StringUtils.isEmpty(templatestatus)) {
                            row.set("templatestatus", "B");
                        }

                    });
                    if(!updateParameters.isEmpty()) {
                        DB.executeBatch(BgBaseConstant.epm, "update t_eb_template set frptreadonly = ? where fid = ?", updateParameters);
                    }
                    return allRows;
                }

            });
        } catch (Exception e) {
            // An exception while installing the provider goes to CommonServiceHelper.dealException
            // instead of being thrown.
            CommonServiceHelper.dealException(this, "BgTemplateListPlugin#createListDataProvider", e);
        }
    }

    /**
     * After the default column setup, the ERP mapping service decides for the cached model whether
     * its control column is shown.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // 添加YS中间表字段设置
        ErpMappingRelationService.getInstance().setErpControlColumnVisible(getModelId(), args);
    }

    /**
     * Refuses the root and catalogs under ERP mapping control. Otherwise it asks for confirmation,
     * and confirmCallBack under DELETE_CATALOG_COMFIRM moves the templates to the parent and
     * deletes the catalogs.
     */
    private void deleteTemplateCatalog(String nodeId) {
        if (isRootCatalog(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点不允许删除。", "BgTemplateListPlugin_2", "epm-eb-formplugin",new Object[0]));
        } else {
            // 删除YS中间表数据检验
            if (ErpMappingRelationService.getInstance().checkSingleErpControl(IDUtils.toLong(nodeId))) {
                this.getView().showTipNotification(FormPluginTipUtils.erpControlTemplateCatalogDelete());
                return;
            }

            this.getView().showConfirm(ResManager.loadKDString("被删除分类下的模板将会被移动到其直接上级模板分类上，是否继续删除？", "BgTemplateListPlugin_3",
                    "epm-eb-formplugin",new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_CATALOG_COMFIRM, this));
        }
    }

}
