/*
 * Shows a drill-down query view of a report opened from a parent report form. A left tree picks
 * one page dimension at a time, and the children of that dimension's current member become the
 * rows of the spreadsheet. On creation the parent's template is copied into the page cache and the
 * tree is filled. refreshSpread then rebuilds the template and has the embedded
 * DynamicReportProcess recompute the sheet. The page cache carries state between requests: the
 * focused dimension number, the empty-row visibility flag, the template and the report or task
 * JSON. Tree clicks, F7 changes and the showorgstatus field all lead to refreshSpread, and
 * afterwards the cached empty-row choice is applied again.
 */
package kd.epm.eb.formplugin.report.reportview;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.entity.memberF7.SingleTreeF7Parameter;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MemberF7.ParameterF7Builder;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.PluginInitHelper;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.spreadplugin.AbstractTemplateBasePlugin;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.template.templateview.DrillThroughHelperV2;
import kd.epm.eb.formplugin.template.templateview.FixDrillThroughHelperV2;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.headerarea.HeaderInfo;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.ReportEditHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * @Description: 查询分析插件
 */

public class ReportAnalysisPlugin extends AbstractTemplateBasePlugin
        implements TreeNodeClickListener, BeforeF7SelectListener, EbMembPerm {

    /**
     * Control key of the tree that lists the page dimensions; its node ids are dimension numbers,
     * and "0L" is the root.
     */
    private final static String TREEVIEW = "treeviewap";
    /**
     * Helper process that renders and computes the sheet; it is created once in initialize and
     * reused, so later refreshes only update its template and ids.
     */
    private DynamicReportProcess dynamicReportProcess = null;
    /**
     * Page-cache key that keeps the number of the dimension focused in the tree between requests.
     */
    private String FOCUSNODEID = "FOCUSNODEID";
    private Log log = LogFactory.getLog(ReportAnalysisPlugin.class);
    private final static String TOOLBARAP = "toolbarap";
    /**
     * Key of the field that switches on the extra column with each entity's report process status;
     * the field is only visible while the Entity dimension is focused.
     */
    private final static String showorgstatus = "showorgstatus";

    @Override
    public void initialize() {
        super.initialize();
        // The process is created and wired only once per plugin instance; the ids set here are set
        // again in refreshSpread before each recompute.
        if (dynamicReportProcess == null) {
            dynamicReportProcess = new DynamicReportProcess();
            new PluginInitHelper(this.getView()).initView(dynamicReportProcess);
            dynamicReportProcess.initialize();
            //任务进程id
            dynamicReportProcess.setTaskProcessId(
                    IDUtils.toLong(this.getCustomFormParam("current_processid")));
            // 报表process 信息的id
            dynamicReportProcess.setProcessId(IDUtils.toLong(this.getCustomFormParam("processId")));
            // 报表process 信息的类型
            dynamicReportProcess.setProcessType((String) this.getCustomFormParam("processType"));
        }
    }

    /**
     * Wires the tree click, the before-F7 hook for each F7 key whose control exists on this form,
     * and toolbar clicks; keys with no control are skipped.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        final TreeView treeView = (TreeView) this.getControl(TREEVIEW);
        if (treeView != null) {
            treeView.addTreeNodeClickListener(this);
        }
        String[] f7Keys = BgTaskConstant.getInstance().getF7Keys();
        // 钩子添加F7选择事件
        for (String key : f7Keys) {
            BasedataEdit basedataEdit_eb = this.getView().getControl(key);
            if (basedataEdit_eb != null) {
                basedataEdit_eb.addBeforeF7SelectListener(this);
            }
        }
        addItemClickListeners(TOOLBARAP);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            // The source template and spread state come from the parent view, not from this form.
            final ReportEditHelper reportEditHelper = new ReportEditHelper(this.getView().getParentView());
            try {
                // Order matters: buildTemplate puts the template into the page cache, initTree
                // reads it and caches the first dimension, and the report JSON must be cached
                // before refreshSpread, because initTemplateModel reads all three.
                buildTemplate(reportEditHelper);
                initTree();
                Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
                if (MapUtils.isNotEmpty(customParamMap)) {
                    Object reportOrTaskPojoJsonStringObject = customParamMap.get(ReportOrTaskPojo.class.getName());
                    // Only a JSON string is cached; initTemplateModel reads it back to find the
                    // report process whose statuses fill the extra column.
                    if (reportOrTaskPojoJsonStringObject instanceof String) {
                        CacheUtils.put(this.getPageCache(), ReportOrTaskPojo.class.getName(), (String) reportOrTaskPojoJsonStringObject);
                    }
                }
                refreshSpread(null);
            } catch (KDBizException exception) {
                // On a business error, such as a dimension with no permitted members, the panels
                // and buttons that need a sheet are hidden before the error is rethrown.
                this.getView().setVisible(false, "flexpanelap4", "btn_hideemptyrows", "export", "btn_expandall");
                throw exception;
            }

            SpreadContainer spreadContainer = new SpreadContainer(this.getView(), this.getSpreadKey());
            // Adds a right-click item in the viewport for viewing how a value was computed.
            spreadContainer.addContextMenuItems("viewComputeProcess",
                    ResManager.loadKDString("计算过程", "BgTaskExecutePlugin_63", "epm-eb-formplugin", new Object[0]),
                    new ContextMenuWorkArea().setViewport(true));
        } catch (KDException ep) {
            // Errors here are logged and shown as a tip.
            log.error(ep);
            this.getView().showTipNotification(ep.getMessage());
        }
    }

    /**
     * Toolbar actions; item keys not listed do nothing.
     */
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // The flag stored in the page cache lets tree clicks and field changes apply the same
            // choice again after the sheet is rebuilt.
            case "btn_hideemptyrows":// 屏蔽空行
                this.hideShowEmptyRows(false);
                this.getPageCache().put("isEmptyrowsVisible", "false");
                break;
            case "btn_showemptyrows":// 显示空行
                this.hideShowEmptyRows(true);
                this.getPageCache().put("isEmptyrowsVisible", "true");
                break;
            case "export": // 导出
                // refreshAllRows runs before the export, as it does before empty rows are hidden,
                // so the file is written from a refreshed sheet.
                dynamicReportProcess.refreshAllRows();
                this.getspreadContainer().exportExcelFile(
                        ResManager.loadKDString("查询分析导出", "ReportAnalysisPlugin_1", "epm-eb-formplugin", new Object[0]));
                break;
            case "btn_expandall": // 展开
                // Expand and collapse use the same call and differ only in the second argument.
                this.getspreadContainer().expandRowOrColOutlines(20, true, 0, true);
                break;
            case "btn_shrinkall": // 折叠
                this.getspreadContainer().expandRowOrColOutlines(20, false, 0, true);
                break;
            default:
                break;
        }
    }

    /**
     * Row-only shortcut used by the toolbar, tree and field-change handlers.
     */
    public void hideShowEmptyRows(boolean isVisible) {
        hideShowEmptyRowCols(true, isVisible);
    }

    /**
     * Finds the rows (or columns) of the value area that have no non-null cell and shows or hides
     * just those; lines holding any value are never touched. For example, with value rows 3 to 5
     * and values only in rows 3 and 5, indexs ends as {4}, and only row 4 changes visibility.
     */
    public void hideShowEmptyRowCols(boolean isRow, boolean isVisible) {
        // Rows are refreshed only before hiding, so the scan below sees current values.
        if (!isVisible) {
            this.dynamicReportProcess.refreshAllRows();
        }
        IEbSpreadManager spreadManager = getSpreadManager();
        Set<Integer> indexs = new HashSet<>(16);
        Set<Integer> indexsWithData = new HashSet<>(16);
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        if (null == sheet) {
            return;
        }
        List<List<ECell>> table = sheet.getTable();
        List<ECell> cells = null;
        // Bounds are half-open: the start indexes are the first value row and column, and the end
        // indexes are exclusive.
        int rStart = sheet.getValueAreaRowStart();
        int rEnd = sheet.getRealMaxRows();
        int cStart = sheet.getValueAreaColStart();
        int cEnd = sheet.getRealMaxCols();

        ITemplateModel templateModel = this.getTemplateModel();
        if (templateModel != null) {
            IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
            if (partitionSetting != null) {
                List<RowColPartition> extraColPartitionList = partitionSetting.getExtraColPartition();
                if (CollectionUtils.isNotEmpty(extraColPartitionList)) {
                    // cEnd drops one column per extra column partition, which keeps the rightmost
                    // columns, such as the status column, out of the scan so they cannot mark a
                    // row as holding data.
                    cEnd = cEnd - extraColPartitionList.size();
                }
            }
        }

        // The row branch stops at the first cell of a row that has a value; the column branch does
        // the same for each column.
        if (isRow) {
            for (int i = rStart; i < rEnd; i++) {
                indexs.add(i);
                for (int j = cStart; j < cEnd; j++) {
                    cells = table.get(i);
                    if (cells != null && cells.get(j) != null && cells.get(j).getValue() != null) {
                        indexsWithData.add(i);
                        break;
                    }
                }
            }
        } else {
            for (int i = cStart; i < cEnd; i++) {
                indexs.add(i);
                for (int j = rStart; j < rEnd; j++) {
                    cells = table.get(j);
                    if (cells != null && cells.get(i) != null && cells.get(i).getValue() != null) {
                        indexsWithData.add(i);
                        break;
                    }
                }
            }
        }

        // Only the empty lines are left, and only these are passed to the spread control.
        indexs.removeAll(indexsWithData);
        if (isRow) {
            getspreadContainer().setRowsVisible(Lists.newArrayList(indexs), isVisible);
        } else {
            getspreadContainer().setColumnsVisible(Lists.newArrayList(indexs), isVisible);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String isEmptyrowsVisible = this.getPageCache().get("isEmptyrowsVisible");
        // The root "0L" is only a label, so a click on it changes nothing.
        if ("0L".equals(evt.getNodeId())) {// 根节点不处理
            return;
        }
        // The node id is the dimension number, which refreshSpread reads back from the cache.
        this.cacheNodeId(String.valueOf(evt.getNodeId()));
        refreshSpread(null);
        // The flag is read before the refresh and applied again after it; with no flag cached, no
        // rows are hidden or shown.
        if ("false".equals(isEmptyrowsVisible)) {
            this.hideShowEmptyRows(false);
            this.getPageCache().put("isEmptyrowsVisible", "false");
        } else if ("true".equals(isEmptyrowsVisible)) {
            this.hideShowEmptyRows(true);
            this.getPageCache().put("isEmptyrowsVisible", "true");
        }
    }

    /**
     * Rebuilds the sheet for the focused dimension: default members are collected, and the row
     * partition is set to the children of focusmember, or of a default member when it is null. The
     * process then recomputes as on a new create.
     */
    private void refreshSpread(String focusmember) {
        String dimnumber = getFocusNodeId();//获得当前维度
        this.initDefaultDimNumber();
        this.initTemplateModel(dimnumber, focusmember);
        dynamicReportProcess.setDrillthrough_key(dimnumber);
        // The ids are set again from the form parameters on every refresh, not only in initialize.
        dynamicReportProcess.setMockCreateNewData(false);
        //任务进程id
        dynamicReportProcess
                .setTaskProcessId(IDUtils.toLong(this.getCustomFormParam("current_processid")));
        // 报表process 信息的id
        dynamicReportProcess.setProcessId(IDUtils.toLong(this.getCustomFormParam("processId")));
        // 报表process 信息的类型
        dynamicReportProcess.setProcessType((String) this.getCustomFormParam("processType"));
        dynamicReportProcess.afterCreateNewData(null);
        dynamicReportProcess.doubleClickLockedCell(0, 0);
    }

    /**
     * 初始化各维度的默认成员
     */
    private void initDefaultDimNumber() {
        // Maps dimension number to member id; F7 entries are written after the defaultmember
        // entries, so an F7 value wins for the same dimension.
        Map<String, Long> defaultDimMember = new HashMap<>(16);

        // 获取缓存的维度f7key 以及 模板行列的维度number
        String f7serial = getPageCache().get("f7_mapping_cache");

        // The F7-key-to-dimension mapping comes from the page cache if it is there, otherwise from
        // the form parameter; with neither, no F7 value is used.
        if (f7serial == null) {
            f7serial = (String) this.getView().getFormShowParameter().getCustomParam("f7_mapping_key");
        }
        Map<String, String> dim_f7Key = new HashMap<>(16);

        if (StringUtils.isNotEmpty(f7serial)) {
            dim_f7Key = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(f7serial);
        }

        // 这个是报表维度的
        Map<String, String> defaultmember = (Map<String, String>) this.getView().getFormShowParameter()
                .getCustomParam("defaultmember");
        if (defaultmember != null) {
            // 模型缓存数据
            IModelCacheHelper modelCacheHelper = ModelCacheContext
                    .getOrCreate(this.getTemplateModel().getModelId());
            // defaultmember holds a member number for each dimension; each number is resolved to
            // an id through the model cache under that dimension's view, and numbers not found are
            // dropped.
            defaultmember.forEach((K, V) -> {
                Member member = modelCacheHelper.getMember(K, this.getTemplateModel().getDimemsionViews().get(K),
                        V);
                if (member != null) {
                    defaultDimMember.put(K, member.getId());
                }
            });
        }

        for (Map.Entry<String, String> dim_entry : dim_f7Key.entrySet()) {
            String f7key = dim_entry.getKey();
            String f7_dimnumber = dim_entry.getValue();
            Object value = this.getModel().getValue(f7key);

            // An F7 with no value on this form falls back to the same key on the parent form.
            if (value == null) {
                IFormView parentview = this.getView().getParentView();
                if (parentview != null) {
                    value = this.getView().getParentView().getModel().getValue(f7key);
                }
            }
            if (value != null) {
                DynamicObject f7_obj = (DynamicObject) value;
                defaultDimMember.put(f7_dimnumber, (Long) f7_obj.get("id"));
            }
        }
        // The process keeps this map; initTemplateModel reads it to choose the focus member when
        // none is given.
        dynamicReportProcess.setDefaultDimMember(defaultDimMember);
    }

    /**
     * Same as a single click, but the empty-row flag is not applied again.
     */
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        if ("0L".equals(evt.getNodeId())) {// 根节点不处理
            return;
        }
        this.cacheNodeId(String.valueOf(evt.getNodeId()));
        refreshSpread(null);
    }

    /**
     * Control key of the spread sheet, also passed to SpreadContainer.
     */
    public String getSpreadKey() {
        return "report";
    }

    /**
     * 重制报表维度为左边的栏目
     */
    private void initTree() {
        ITemplateModel templateModel = this.getTemplateModel();

        // Root id "0L" is the value the click handlers ignore; the children are the page
        // dimensions, with Metric left out.
        TreeNode root = new TreeNode(null, "0L",
                ResManager.loadKDString("维度", "ReportAnalysisPlugin_0", "epm-eb-formplugin", new Object[0]));
        root.setIsOpened(true);

        for (IPageDimensionEntry iPageDimensionEntry : templateModel.getPagemembentry()) {
            IDimension dimension = iPageDimensionEntry.getDimension();
            if (dimension.getNumber().equals(SysDimensionEnum.Metric.getNumber())) {
                continue;
            }

            root.addChild(new TreeNode("0L", dimension.getNumber(), dimension.getName()));
        }

        TreeView treeView = (TreeView) this.getControl(TREEVIEW);
        treeView.addNode(root);
        // The first dimension is focused and cached, so the first refreshSpread shows the children
        // of its member.
        treeView.focusNode(root.getChildren().get(0));
        cacheNodeId(root.getChildren().get(0).getId());
    }

    //模板从查询分析初始化
    protected void buildTemplate(ReportEditHelper reportEditHelper) {
        // Prepares this form's template from the parent's template and stores it in the page
        // cache. Variable and fixed templates use different drill-through helpers; any other
        // template type leaves the cache untouched.
        ITemplateModel sourceTemplateModel = reportEditHelper.getTemplateModel();
        if (sourceTemplateModel instanceof DefaultTemplateModel) {

            DrillThroughHelperV2 drillThroughHelper = new DrillThroughHelperV2(
                    reportEditHelper.getSpreadSelector(), reportEditHelper.getSpreadManager(),
                    reportEditHelper.getTemplateModel());
            //行维转页维
            ITemplateModel templateModel_temp = drillThroughHelper.transforRowDimIntoPageDim()
                    .getTemplateModel().initPageDimFilter(this.getView()).collect();

            // 设置默认维度
            Map<String, String> defaultmember = drillThroughHelper.getDefaultMember();
            // 模版信息
            BgTemplate templateBaseInfo = templateModel_temp.getTemplateBaseInfo();
            // 清空版本字符
            templateBaseInfo.setTempversionString(null);
            //去掉隐藏的维度设置
            templateModel_temp.setHideDimStringList(Collections.emptyList());
            //去掉系统环境变量
            templateModel_temp.setSysCurVarDims(Collections.emptyList());
            // The base info is cached in serialized form and the template as JSON; defaultmember
            // goes into the form parameters, where initDefaultDimNumber reads it on each refresh.
            this.getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateBaseInfo));
            this.getPageCache().put("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel_temp));
            this.getView().getFormShowParameter().setCustomParam("defaultmember", defaultmember);
        } else if (sourceTemplateModel instanceof FixTemplateModel) {

            FixDrillThroughHelperV2 fixhelper = new FixDrillThroughHelperV2(
                    reportEditHelper.getSpreadSelector(), reportEditHelper.getTemplateModel(),
                    reportEditHelper.getSpreadManager());
            //默认页面成员取决于页面值
            ITemplateModel templateModel_temp = fixhelper.getTemplateModel()
                    .initDefaultPageDimMember(this.getView().getParentView()).collect();

            // 默认页面成员
            Map<String, String> defaultmember = fixhelper.getDefaultMember();

            this.getPageCache().put("bgtemplate_info",
                    ObjectSerialUtil.toByteSerialized(templateModel_temp.getTemplateBaseInfo()));
            this.getPageCache().put("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel_temp));
            this.getView().getFormShowParameter().setCustomParam("defaultmember", defaultmember);

        }
    }

    // 显示树选中的维度成员
    private void initTemplateModel(String dimnumber, String focusDimMemNumber) {
        // Replaces the first row partition with one dimension entry that lists the children of the
        // focus member of dimnumber, and drops any further row partitions. When focusDimMemNumber
        // is empty, it comes from the default member map, otherwise from the first permitted page
        // member.
        ITemplateModel templateModel = this.getTemplateModel();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
        // 清空行分区的维度
        if (templateModel.getPartitionSetting().getRowPartition().size() > 0) {
            // The existing row dimensions are cleared, so the new entry becomes the only row
            // dimension.
            templateModel.getPartitionSetting().getRowPartition().get(0).getRowColDimensionEntries().clear();
        }

        Member member = null;
        //获得当前单击维度默认成员
        if (kd.epm.eb.common.utils.StringUtils.isEmpty(focusDimMemNumber)) {
            if (dynamicReportProcess != null && dynamicReportProcess.getDefaultDimMember() != null
                    && dynamicReportProcess.getDefaultDimMember().containsKey(dimnumber)) {
                // Lookup is by member id, since the default map stores ids; a member that is not
                // found leaves the number empty, and the permission scope below is used instead.
                member = modelCacheHelper.getMember(dimnumber, templateModel.getDimemsionViews().get(dimnumber),
                        dynamicReportProcess.getDefaultDimMember().get(dimnumber));
                focusDimMemNumber = null != member ? member.getNumber() : null;
            }

            //默认维度成员为空，取当前维度的第一个有权限的成员。
            if (kd.epm.eb.common.utils.StringUtils.isEmpty(focusDimMemNumber)) {
                IEbSpreadManager ebSpreadManager = new EbSpreadManager();
                ebSpreadManager.initModelObj(templateModel);
                Map<String, Set<Member>> pagescope = ebSpreadManager.resolvePageMemberScope(templateModel);
                Set<Member> members = pagescope.get(dimnumber);
                if (CollectionUtils.isEmpty(members)) {
                    // With no permitted member nothing can be shown; afterCreateNewData catches
                    // this business error and hides the sheet controls.
                    throw new KDBizException(
                            ResManager.loadResFormat("编码为：%1 的维度没有有权的成员，请联系管理员处理。", "FixSpreadManager_0",
                                    "epm-eb-spread", new Object[]{dimnumber}));
                }
                // Takes whichever member the set yields first, so the choice follows the iteration
                // order of the set returned by resolvePageMemberScope.
                focusDimMemNumber = members.iterator().next().getNumber();
            }
        }

        member = modelCacheHelper.getMember(dimnumber, templateModel.getDimemsionViews().get(dimnumber),
                focusDimMemNumber);
        List<Member> childMemberList = modelCacheHelper.getChildren(member, true);

        /*     取选中成员的下级成员，填充到第一个行分区     */
        RowColPartition rowpartion = null;
        if (templateModel.getPartitionSetting().getRowPartition().size() > 0) {
            rowpartion = templateModel.getPartitionSetting().getRowPartition().get(0);
        }

        // When there is no row partition a new one is made, so the template always ends with
        // exactly one.
        if (rowpartion == null) {
            rowpartion = new RowColPartition();
        }

        IRowColDimensionEntry colDimensionEntry = new DefaultRowColDimensionEntry();
        IDimension dimension = new DefaultDimension();
        dimension.setNumber(dimnumber);
        dimension.setName(modelCacheHelper.getDimension(dimnumber).getName());
        colDimensionEntry.setDimension(dimension);
        for (Member child : childMemberList) {
            IDimensionMember dimensionMember = new DefaultDimMember();
            dimensionMember.setScope(10);
            dimensionMember.setName(child.getName());
            dimensionMember.setNumber(child.getNumber());
            colDimensionEntry.addOneMember(dimensionMember);
        }
        rowpartion.setRowColDimensionEntries(Lists.newArrayList(colDimensionEntry));

        templateModel.getPartitionSetting().setRowPartition(Lists.newArrayList(rowpartion));

        // Only for the Entity dimension is the status field shown and the extra status column
        // built; for any other dimension the extra column is removed.
        if (SysDimensionEnum.Entity.getNumber().equals(dimnumber)) {
            this.getView().setVisible(true, showorgstatus);
            ReportOrTaskPojo reportOrTaskPojo = null;
            String reportOrTaskPojoString = CacheUtils.get(this.getPageCache(), ReportOrTaskPojo.class.getName());
            if (org.apache.commons.lang3.StringUtils.isNotBlank(reportOrTaskPojoString)) {
                reportOrTaskPojo = JsonUtils.readValue(reportOrTaskPojoString, ReportOrTaskPojo.class);
            }
            // A field value other than Boolean TRUE, including null, counts as switched off.
            setExtraColPartition(reportOrTaskPojo, Boolean.TRUE.equals(this.getModel().getValue(showorgstatus)), templateModel, childMemberList);
        } else {
            this.getView().setVisible(false, showorgstatus);
            templateModel.getPartitionSetting().setExtraColPartition(null);
        }

        // The area headers are rebuilt after the partitions change; otherwise they would still
        // name the old row dimensions.
        refreshTemplateAreaRangeEntry(templateModel);

        if (this.dynamicReportProcess != null) {
            // The process and the plugin receive the same model instance.
            this.dynamicReportProcess.setTemplateModel(templateModel);
        }
        this.setTemplateModel(templateModel);
    }


    /**
     * Builds the extra column that lists, for each child entity, the status of its report process.
     * The column partition exists whenever the flag is on, but it stays empty when there is no
     * report process id or no matching process. Statuses are matched on the model, template,
     * period, data type and version of the given report process.
     */
    public static void setExtraColPartition(ReportOrTaskPojo reportOrTaskPojo, boolean showorgstatusBoolean, ITemplateModel templateModel, List<Member> childMemberList) {
        // Cleared first, so switching the flag off removes the column.
        templateModel.getPartitionSetting().setExtraColPartition(null);
        if (!showorgstatusBoolean) {
            return;
        }
        RowColPartition extraRowPartition = new RowColPartition();
        templateModel.getPartitionSetting().setExtraColPartition(Lists.newArrayList(extraRowPartition));
        if (reportOrTaskPojo == null) {
            return;
        }
        Long reportProcessIdLong = reportOrTaskPojo.getReportProcessIdLong();
        // A null or zero id means there is no report process to compare with.
        if (ObjUtils.nullOrZero(reportProcessIdLong)) {
            return;
        }
        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcess(Sets.newHashSet(reportProcessIdLong));
        if (CollectionUtils.isEmpty(reportProcessList)) {
            return;
        }
        ReportProcess reportProcess = reportProcessList.get(0);
        // The entity view id limits the query to entities in the view the template uses.
        Long entityViewIdLong = templateModel.getDimensionView().get(SysDimensionEnum.Entity.getNumber());
        Set<Long> entityIdSet = childMemberList.stream().map(item -> item.getId()).collect(Collectors.toSet());

        // 按条件查询工作流
        List<ReportProcess> matchReportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessList(reportProcess.getModelId(),
                entityViewIdLong,
                entityIdSet,
                Sets.newHashSet(reportProcess.getTemplateId()),
                reportProcess.getPeriodId(),
                reportProcess.getDataTypeId(),
                reportProcess.getVersionId());
        if (CollectionUtils.isEmpty(matchReportProcessList)) {
            return;
        }
        // When two processes share an entity id, the later one in the list wins, so toMap does not
        // throw on duplicates.
        Map<Long, String> entityStatusMap = matchReportProcessList.stream().collect(Collectors.toMap(item -> item.getEntityId(), item -> item.getStatus(), (o1, o2) -> o2));

        IRowColDimensionEntry extraDimensionEntry = new DefaultRowColDimensionEntry();
        // One member per child, in child order, so each status lines up with its row; a child with
        // no matching process gets a null name.
        for (Member childMember : childMemberList) {
            IDimensionMember dimensionMember = new DefaultDimMember();
            extraDimensionEntry.addOneMember(dimensionMember);
            dimensionMember.setNumber(childMember.getNumber());
            String statusString = entityStatusMap.get(childMember.getId());
            if (org.apache.commons.lang3.StringUtils.isNotBlank(statusString)) {
                // A status code known to BgTaskStateEnum is shown by its name; codes it does not
                // know are shown as stored.
                BgTaskStateEnum bgTaskStateEnum = BgTaskStateEnum.getEnumByNumber(statusString);
                if (bgTaskStateEnum != null) {
                    statusString = bgTaskStateEnum.getName();
                }
            }
            dimensionMember.setName(statusString);
        }
        extraRowPartition.setRowColDimensionEntries(Lists.newArrayList(extraDimensionEntry));
    }


    /**
     * Copies the dimensions of the first row partition and the first column partition into the
     * area range entry, with one Dimension header per dimension; a null or empty partition list
     * leaves that side as it was.
     */
    private void refreshTemplateAreaRangeEntry(ITemplateModel templatemodel) {
        List<RowColPartition> rowPartition = templatemodel.getPartitionSetting().getRowPartition();
        if (rowPartition != null && rowPartition.size() > 0) {
            List<IDimension> dimensions = new ArrayList<>(16);
            List<IHeaderInfo> headerInfos = new ArrayList<>(16);
            for (IRowColDimensionEntry entry : rowPartition.get(0).getRowColDimensionEntries()) {
                IDimension dimension = entry.getDimension();
                dimensions.add(dimension);
                headerInfos.add(new HeaderInfo("Dimension", dimension.getNumber()));
            }
            templatemodel.getAreaRangeEntry().setRowdimensions(dimensions);
            templatemodel.getAreaRangeEntry().setRowHeaders(headerInfos);
        }
        List<RowColPartition> colPartition = templatemodel.getPartitionSetting().getColPartition();
        if (colPartition != null && colPartition.size() > 0) {
            List<IDimension> dimensions = new ArrayList<>(16);
            List<IHeaderInfo> headerInfos = new ArrayList<>(16);
            for (IRowColDimensionEntry entry : colPartition.get(0).getRowColDimensionEntries()) {
                IDimension dimension = entry.getDimension();
                dimensions.add(dimension);
                headerInfos.add(new HeaderInfo("Dimension", dimension.getNumber()));
            }
            templatemodel.getAreaRangeEntry().setColdimensions(dimensions);
            templatemodel.getAreaRangeEntry().setColHeaders(headerInfos);
        }
    }

    /**
     * Three paths: the status field rebuilds the sheet; an F7 bound to the focused dimension moves
     * the focus to the new member; any other change is passed to the process. The last two then
     * hide empty rows. The cached flag is applied at the end, so a cached "true" shows those rows
     * again.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String isEmptyrowsVisible = this.getPageCache().get("isEmptyrowsVisible");
        String key = e.getProperty().getName();
        if (showorgstatus.equals(key)) {
            refreshSpread(null);
        } else {
            String f7serial = getPageCache().get("f7_mapping_cache");
            if (f7serial == null) {
                f7serial = (String) this.getView().getFormShowParameter().getCustomParam("f7_mapping_key");
            }
            Map<String, String> dim_f7Key = StringUtils.isNotEmpty(f7serial)
                    ? (Map<String, String>) ObjectSerialUtil.deSerializedBytes(f7serial) : null;
            if (dim_f7Key == null) {
                dim_f7Key = new HashMap<>(16);
            }
            String dimnumber = getFocusNodeId();
            // dim_f7Key maps F7 key to dimension number, so this tests whether the changed field
            // selects a member of the dimension shown in the tree.
            if (dimnumber.equals(dim_f7Key.get(key))) {
                DynamicObject oldValueObj = (DynamicObject) e.getChangeSet()[0].getOldValue();
                // Clearing the field is undone by restoring the old member id, and the sheet is
                // not rebuilt.
                if (e.getChangeSet()[0].getNewValue() == null) {
                    //新值为空，保持原值
                    this.getModel().setValue(key, oldValueObj.getLong("id"));
                    return;
                }
                // No rebuild when the value did not change or when there was no old value.
                if (e.getChangeSet()[0].getOldValue() != null) {
                    if (e.getChangeSet()[0].getNewValue().equals(e.getChangeSet()[0].getOldValue())) {
                        // 没有实际改变值
                        return;
                    }
                } else {
                    return;
                }
                // The new member's number becomes the focus, so the rows become its children.
                this.refreshSpread(
                        ((DynamicObject) e.getChangeSet()[0].getNewValue()).getString("number"));
            } else {
                dynamicReportProcess.propertyChanged(e);
            }
            // Empty rows are hidden after each F7-driven change; the returns above skip this and
            // the flag step below.
            this.hideShowEmptyRows(false);
        }

        if ("false".equals(isEmptyrowsVisible)) {
            this.hideShowEmptyRows(false);
            this.getPageCache().put("isEmptyrowsVisible", "false");
        } else if ("true".equals(isEmptyrowsVisible)) {
            this.hideShowEmptyRows(true);
            this.getPageCache().put("isEmptyrowsVisible", "true");
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
    }

    /**
     * Tree node ids equal dimension numbers, so the cache holds the focused dimension number.
     */
    private void cacheNodeId(String nodeid) {
        this.getPageCache().put(FOCUSNODEID, nodeid);
    }

    private String getFocusNodeId() {
        return this.getPageCache().get(FOCUSNODEID);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Single-select member F7 whose options depend on the dimension bound to the clicked
        // field.
        ParameterF7Builder builder = new ParameterF7Builder("single");
        //根据key值判断弹出类型
        String key = e.getProperty().getName();

        BgTemplate templateBaseInfo = getTemplateModel().getTemplateBaseInfo();
        Long bizModel = templateBaseInfo.getBizModel();
        // Without a business model, the F7 opens without these settings.
        if (bizModel != null) {

            // 科目按数据集过滤
            if ("Account".equals(this.getCurrentDimNumber(key))) {
                // Account members are limited to the template's dataset.
                builder.setDataSetIds(Collections.singletonList(templateBaseInfo.getDatasetID()));
            }
            // The F7 opens on the dimension view the template uses, with the analysis view off and
            // view switching disabled.
            builder.setOpenAnalyseView(false).setDefauteViewid(getTemplateModel().getDimemsionViews().
                    get(this.getCurrentDimNumber(key))).setForceDisableView(true);

            this.switchSingleTreeF7(e, bizModel, (SingleTreeF7Parameter) builder.build());
        }
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // The dimension number is resolved from the F7 control key through BgTaskExecuteHelper.
        return BgTaskExecuteHelper.getDimNumberFromF7Key(this.getView(), controlKey);
    }

    public Long getModelId() {
        // Model id of the template currently held by the plugin.
        return this.getTemplateModel().getModelId();
    }
}
