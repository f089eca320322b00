package kd.epm.eb.formplugin.template.templateview;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport, BeforeF7SelectListener, EbMembPerm, BgmdMainSubController,ISpreadRightClickSupport {
    public void spreadF7Click(int row, int col) {
        SpreadSelector spreadSelector = new SpreadSelector(row, col, row, col);
        // The clicked cell is cached before any check, so it is recorded even when no F7 is
        // opened.
        getPageCache().put("spreadF7Click", ObjectSerialUtil.toByteSerialized(spreadSelector));
        IDimension dimension = this.getDimensionOnRowCol(row, col);
        if (dimension == null) {
            return;
        }
        if (FixTemplateProcessHelper.hasFloatSettingOnRowCol(row, col, this.getTemplateModel().getAreaRanges())) {
            return;
        }

        QFilter qFilter = new QFilter("dimension", "=", dimension.getId());
        // Account members are further limited to the template's dataset. Other dimensions are
        // filtered by dimension only.
        if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
            qFilter = qFilter.and(new QFilter("dataset", "=", this.getTemplateModel().getTemplateBaseInfo().getDatasetID()));
        }


        // This JSON is what getCurrentDimNumber reads back for the "spreadf7" control key set
        // below.
        this.getPageCache().put("cache_spreadf7_dimension", SerializationUtils.toJsonString(dimension));

        long modelId = getModelId();

        BasedataEdit eb_singletreef7 = new BasedataEdit();
        eb_singletreef7.addBeforeF7SelectListener(this);
        eb_singletreef7.setEntryKey(dimension.getMemberModel());
        // The key must stay "spreadf7" because getCurrentDimNumber matches on it.
        eb_singletreef7.setKey("spreadf7");
        eb_singletreef7.setView(this.getView());
        this.getView().createControlIndex(Lists.newArrayList(new Control[]{eb_singletreef7}));

        eb_singletreef7.getQFilters();

        BeforeF7SelectEvent beforeF7SelectEvent = new BeforeF7SelectEvent(eb_singletreef7, 0, (ArrayList) null);
        ListShowParameter formShowParameter = ShowFormHelper.createShowListForm(dimension.getMemberModel(), true);
        formShowParameter.setShowApproved(true);
        formShowParameter.setShowUsed(true);
        formShowParameter.setCustomParam("dimId",dimension.getId());
        formShowParameter.setCustomParam("isMul", true);

        IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(row, col, this.getTemplateModel().getAreaRanges());
        // dimNumber and partition are set only inside an area. beforeF7Select reads both to
        // resolve the view.
        if (area != null) {
            formShowParameter.setCustomParam("dimNumber",dimension.getNumber());
            formShowParameter.setCustomParam("partition",area.getAreaRangeStart());
            formShowParameter.setCustomParam("canSwitchView", "false");
        }
        ECell clickCell = FixTemplateProcessHelper.getECellOnRowCol(row, col, this.getTemplateModel().getAreaRanges());
        ListSelectedRowCollection listSelectedRowCollection = formShowParameter.getListSelectedRowCollection();
        // The clicked cell's current member is preselected only when nothing is already selected.
        if (clickCell != null && listSelectedRowCollection.size() == 0) {
            String number = (String) clickCell.getUserObject("number");
            if (StringUtils.isNotEmpty(number)) {
                // A variable is preselected by its eb_periodvariable id, looked up by model,
                // number and dimension number. Otherwise it is preselected as an ordinary member.
                if (TemplateVarCommonUtil.checkIsVar(number, dimension.getNumber())) {
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "id", new QFilter("model","=", modelId).and("number","=", number).and("dimension.number","=", dimension.getNumber()).toArray());
                    if (dynamicObject != null) {
                        listSelectedRowCollection.add(new ListSelectedRow(dynamicObject.getLong("id")));
                    }
                } else {
                    // Resolving a member needs the view of the area's partition, so outside an
                    // area no member is preselected.
                    if (area != null) {
                        Long viewId = DimensionViewServiceHelper.getViewId(getTemplateModel().getDimemsionViews(),
                                getTemplateModel().getTemplateBaseInfo().getDatasetID(),
                                dimension.getNumber(),
                                area.getAreaRangeStart());
                        Member member = ModelCacheContext.getOrCreate(modelId).getMember(dimension.getNumber(), viewId, number);
                        if (member != null) {
                            listSelectedRowCollection.add(new ListSelectedRow(member.getId()));
                        }
                    }

                }
            }
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
        // 增加模型过滤
        QFilter qfModel = new QFilter("model", "=", modelId);
        qFilters.add(qfModel);

        if (qFilter != null) {
            qFilters.add(qFilter);
        }

        beforeF7SelectEvent.setFormShowParameter(formShowParameter);
        // This is called directly rather than through the control's event, so the F7 parameters
        // are filled in before showForm.
        this.beforeF7Select(beforeF7SelectEvent);
        formShowParameter.setCustomParam("isNeedVar", "isNeedVar");
        // The close callback id "cellF7" identifies the result of this dialog.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "cellF7"));
        getView().showForm(formShowParameter);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        ITemplateModel templateModel = getTemplateModel();
        long dataSetId = templateModel.getTemplateBaseInfo().getDatasetID();
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        String dimNumber = (String) formShowParameter.getCustomParams().get("dimNumber");
        String partition = (String) formShowParameter.getCustomParams().get("partition");
        // 缓存的视图ID优先
        String sign = dimNumber + partition;
        Long viewId = 0L;
        if (sign != null && getPageCache().get(sign + "viewId") != null) {
            viewId = Long.parseLong(getPageCache().get(sign + "viewId"));
        } else {
            viewId = DimensionViewServiceHelper.getViewId(templateModel.
                            getDimemsionViews(),
                    dataSetId,
                    dimNumber,
                    partition);
        }

        // The linked set keeps the preselection order and drops duplicate ids.
        Set<Long> selected = Sets.newLinkedHashSet();
        ListSelectedRowCollection selRows = formShowParameter.getListSelectedRowCollection();
        if (selRows != null && !selRows.isEmpty()) {
            for (ListSelectedRow row : selRows) {
                selected.add(IDUtils.toLong(row.getPrimaryKeyValue()));
            }
        }
        Long modelId = templateModel.getTemplateBaseInfo().getModelID();
        Long busModelId = templateModel.getTemplateBaseInfo().getBizModel();

        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId,NewF7Utils.getDimension(modelId,dimNumber), ListSelectedRow.class.getName());
        f7Param.setBusModelId(busModelId);
        f7Param.setDatasetId(dataSetId);
        f7Param.setViewId(viewId);
        // Permission checks are turned off for this picker, and variables are shown so that
        // variable cells preselected in spreadF7Click can be picked.
        f7Param.setVerifyPermission(false);
        f7Param.setSelectIds(selected);
        f7Param.setHideDecompose(false);
        f7Param.setHideBudgetOccupation(true);
        f7Param.setShowVariable(true);
        f7Param.setCutTree(false);
        NewF7Utils.openF7(e, f7Param);
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // Returns an empty string for any other control key or when no dimension has been cached
        // yet.
        String result="";
        if ("spreadf7".equalsIgnoreCase(controlKey) && !StringUtils.isEmpty(this.getPageCache().get("cache_spreadf7_dimension"))) {
            IDimension dimension = (IDimension) SerializationUtils.fromJsonString(this.getPageCache().get("cache_spreadf7_dimension"), DefaultDimension.class);
            result = dimension.getNumber();
        }
        return result;
    }

    /**
     * 更新模型的维度信息
     *
     * @param r       点击行
     * @param c       点击列
     * @param members 选中的成员
     */
    private Map<String, List<ECell>> updateTemplateModelDimMembers(int r, int c, List<IDimensionMember> members) {
        Map<String, List<ECell>> result = new HashMap<>(16);
        IMultiAreaSetting area =
                FixTemplateProcessHelper.getAreaSettingOnRowCol(r, c, this.getTemplateModel().getAreaRanges());
        if (area == null) {
            return result;
        }
        List<ECell> dimCells = new ArrayList<>(16);
        List<ECell> propertyCells = new ArrayList<>(16);
        Map<String, List<PropertyObj>> propertyMap = area.getDimPropertys();
        ISheet eSheet = area.getAreaSheet();
        area.getRowdims();
        area.getColdims();
        String[] areaRANGE = area.getAreaRange().split(":");
        // 当前区域的右下角位置
        Point endPoint = ExcelUtils.pos2Point(areaRANGE[1]);
        // 点击的区域的左上角位置
        Point dataPoint =
                FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
        // Offsets from the area's data origin, where Point.y is the row and Point.x the column.
        // For example, with a data origin of (x=1, y=1) and a click at r=3, c=4, areaRowIndex is 2
        // and areaColIndex is 3.
        int areaRowIndex = r - dataPoint.y; // 在当前区域的坐标，从0开始
        int areaColIndex = c - dataPoint.x; // 在当前区域的坐标,从0开始
        // Largest in-area offsets, inclusive, measured from the data origin.
        int maxRowIndexInSheet = endPoint.y - dataPoint.y;
        int maxColIndexInSheet = endPoint.x - dataPoint.x;
        // The top header band is one row per column dimension plus its property rows, and the left
        // band is one column per row dimension plus its property columns. With 2 column
        // dimensions, one of which shows 1 property, rowCount is 3, so area rows 0 to 2 are header
        // rows.
        int rowCount = area.getColdims().size();
        int colCount = area.getRowdims().size();
        if(propertyMap != null) {
            rowCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getColdims());
            colCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getRowdims());
        }
        // The row band is tested first, so a cell in the top-left corner that falls in both bands
        // is treated as a row-band cell. When the cell is in neither band, nothing below is
        // written and the result stays empty.
        boolean isRowPartition = areaRowIndex < rowCount;
        boolean isColPartition = areaColIndex < colCount;

        String dimNum = "";
        Map<String, Integer> propPosMap = null;
        if (isRowPartition) {
            dimNum = searchDimNum(area.getColHeaders(), areaRowIndex);
            propPosMap = DimPropertyHelper.getPropPosMap(area.getColHeaders(), dimNum);
        } else {
            dimNum = searchDimNum(area.getRowHeaders(), areaColIndex);
            propPosMap = DimPropertyHelper.getPropPosMap(area.getRowHeaders(), dimNum);
        }

        // An empty dimNum means the clicked header is not a Dimension header. The user is told,
        // and nothing is changed.
        if (StringUtils.isEmpty(dimNum)) {
            log.info("searchDimNum return null: r=" + r + ", c=" + c + ", areaRowIndex=" + areaRowIndex + ", rowCount=" + rowCount + ", areaColIndex=" + areaColIndex + ", colCount=" + colCount + ", area.getColHeaders()=" + area.getColHeaders() + ", area.getRowHeaders()=" + area.getRowHeaders());
            this.getView().showErrorNotification(ResManager.loadKDString("未匹配到维度，请重新选择。", "FixTemplateProcess_58", "epm-eb-formplugin", new Object[0]));
            return result;
        }

        // Member numbers are used to look up each member's properties in one call. When members is
        // null the list stays empty.
        List<String> memberNums = new ArrayList<>(16);
        if (members != null) {
            memberNums = members.stream().map(member -> member.getNumber()).collect(Collectors.toList());
        }

        Map<String, List<PropertyObj>> memEntitys = TemplateHelper.getMembersProperties(memberNums, dimNum, this.getModelId());

        // 更新维度区成员编码与属性
        if (isRowPartition) {
            if (members != null && !members.isEmpty()) {
                // Members are laid out to the right along the clicked header row, with bounds
                // inclusive of the area's last column. Members that run past the right edge are
                // dropped.
                for (int i = 0; i < members.size() && areaRowIndex <= maxRowIndexInSheet
                        && (areaColIndex + i) <= maxColIndexInSheet; i++) {
                    ECell cell = eSheet.getECell(areaRowIndex, areaColIndex + i);
                    // Float cells are left untouched and their slot in the caller's list is set to
                    // null, so members must be a mutable list and callers must expect null
                    // entries.
                    if (cell.isFloatCell()) {
                        members.set(i, null);
                        continue;
                    }
                    cell.setValue(members.get(i).getNumber());
                    cell.setUserObject("name", members.get(i).getName());
                    cell.setUserObject("number", members.get(i).getNumber());
                    cell.setUserObject("dimnumber", dimNum);
                    if (members.get(i) instanceof DefaultDimMember) {
                        cell.setUserObject("use", ((DefaultDimMember) members.get(i)).getUse());
                        cell.setUserObject("simplename", ((DefaultDimMember) members.get(i)).getSimpleName());
                        if (StringUtils.isNotEmpty(((DefaultDimMember) members.get(i)).getShowNumber())) {
                            cell.setUserObject("shnum", ((DefaultDimMember) members.get(i)).getShowNumber());
                        } else {
                            cell.removeUserObject("shnum");
                        }
                    }

                    List<ECell> propertyCellList = TemplateHelper.setCellProperty(areaRowIndex, areaColIndex + i, dimNum,
                            members.get(i), propertyMap, propPosMap, memEntitys.get(members.get(i).getNumber()), isRowPartition, eSheet);
                    dimCells.add(cell);
                    propertyCells.addAll(propertyCellList);
                }
            } else {
                // A null or empty selection clears the clicked cell and its property cells instead
                // of writing members.
                eSheet.setECellToNULL(areaRowIndex, areaColIndex);
                dimCells.add(eSheet.getECell(areaRowIndex, areaColIndex));

                List<ECell> propertyCellList = TemplateHelper.setCellProperty(areaRowIndex, areaColIndex, dimNum,
                        null, propertyMap, propPosMap, null, isRowPartition, eSheet);
                propertyCells.addAll(propertyCellList);
            }
        } else if (isColPartition) {
            if (members != null && !members.isEmpty()) {
                // Members are laid out downward along the clicked header column, with bounds
                // inclusive of the area's last row. Members beyond the bottom edge are dropped.
                for (int i = 0; i < members.size() && (areaRowIndex + i) <= maxRowIndexInSheet
                        && (areaColIndex) <= maxColIndexInSheet; i++) {
                    ECell cell = eSheet.getECell(areaRowIndex + i, areaColIndex);
                    if (cell.isFloatCell()) {
                        members.set(i, null);
                        continue;
                    }
                    cell.setValue(members.get(i).getNumber());
                    cell.setUserObject("name", members.get(i).getName());
                    cell.setUserObject("number", members.get(i).getNumber());
                    cell.setUserObject("dimnumber", dimNum);
                    if (members.get(i) instanceof DefaultDimMember) {
                        cell.setUserObject("use", ((DefaultDimMember) members.get(i)).getUse());
                        cell.setUserObject("simplename", ((DefaultDimMember) members.get(i)).getSimpleName());
                        if (StringUtils.isNotEmpty(((DefaultDimMember) members.get(i)).getShowNumber())) {
                            cell.setUserObject("shnum", ((DefaultDimMember) members.get(i)).getShowNumber());
                        } else {
                            cell.removeUserObject("shnum");
                        }

                    }

                    List<ECell> propertyCellList = TemplateHelper.setCellProperty(areaRowIndex + i, areaColIndex, dimNum,
                            members.get(i), propertyMap, propPosMap, memEntitys.get(members.get(i).getNumber()), isRowPartition, eSheet);
                    dimCells.add(cell);
                    propertyCells.addAll(propertyCellList);
                }
            } else {
                eSheet.setECellToNULL(areaRowIndex, areaColIndex);
                dimCells.add(eSheet.getECell(areaRowIndex, areaColIndex));

                List<ECell> propertyCellList = TemplateHelper.setCellProperty(areaRowIndex, areaColIndex, dimNum,
                        null, propertyMap, propPosMap, null, isRowPartition, eSheet);
                propertyCells.addAll(propertyCellList);
            }
        }

        // "dim" and "property" are put together and only when at least one dimension cell was
        // touched. Otherwise the caller gets an empty map.
        if (dimCells.size() > 0) {
            result.put("dim", dimCells);
            result.put("property", propertyCells);
        }
        return result;
    }

    private String getMembermodel(String dimNum) {
        // Returns the first dimension with a matching number, or an empty string when none
        // matches.
        String MemberModel = "";
        List<IDimension> dimensions = this.getAllDims();
        for (IDimension dimension : dimensions) {
            if (dimension.getNumber().equals(dimNum)) {
                MemberModel = dimension.getMemberModel();
                break;
            }
        }
        return MemberModel;
    }

    /**
     * 获取指定的维度
     *
     * @param row
     * @param col
     */
    private IDimension getDimensionOnRowCol(int row, int col) {
        String dimNumber = getDimensionNumberOnRowCol(row, col);
        if (dimNumber != null) {
            return this.getDimByNumber(dimNumber);
        }

        return null;
    }

    private String getDimensionNumberOnRowCol(int row, int col) {
        IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(row,
                col, this.getTemplateModel().getAreaRanges());
        if (area == null) {
            return null;
        }

        Map<String, List<PropertyObj>> propertyMap = area.getDimPropertys();
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
        int areaRowIndex = row - dataPoint.y; // 在当前区域的坐标，从0开始
        int areaColIndex = col - dataPoint.x; // 在当前区域的坐标,从0开始
        String dimNum = null;
        if (area != null && areaRowIndex >= 0 && areaColIndex >= 0) {
            int rowCount = area.getColdims().size();
            int colCount = area.getRowdims().size();
            rowCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getColdims());
            colCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getRowdims());
            // 该维度 区间的行区间
            if (areaRowIndex < rowCount && areaColIndex >= colCount) {
                if (area.getColHeaders() != null && area.getColHeaders().size() > areaRowIndex) {
                    IHeaderInfo headerInfo = area.getColHeaders().get(areaRowIndex);
                    if (headerInfo != null && "Dimension".equals(headerInfo.getType())) {
                        dimNum = headerInfo.getNumber();
                    }
                }
            }
            // 该维度 区间的列区间
            else if (areaColIndex < colCount && areaRowIndex >= rowCount) {
                if (area.getRowHeaders() != null && area.getRowHeaders().size() > areaColIndex) {
                    IHeaderInfo headerInfo = area.getRowHeaders().get(areaColIndex);
                    if (headerInfo != null && "Dimension".equals(headerInfo.getType())) {
                        dimNum = headerInfo.getNumber();
                    }
                }
            }
        }
        return dimNum;
    }

    private String searchDimNum(List<IHeaderInfo> headerInfos, int pos) {
        // Returns null for a missing list, an out-of-range position or a header that is not of
        // type Dimension.
        if (headerInfos == null || pos < 0 || headerInfos.size() <= pos) {
            return null;
        }
        IHeaderInfo headerInfo = headerInfos.get(pos);
        if (headerInfo != null && "Dimension".equals(headerInfo.getType())) {
            return headerInfo.getNumber();
        }
        return null;
    }

    @Override
    public Long getModelId() {
        // The lookup order is page cache, then the view's custom parameter, then the template
        // model. The first id found is cached so later calls skip the fallbacks. The result can
        // still be unset when all three lack it.
        final String KEY_MODEL_ID = "KEY_MODEL_ID";
        Long _modelId = IDUtils.toLong(this.getPageCache().get(KEY_MODEL_ID));
        if (IDUtils.isNull(_modelId)) {
            _modelId = IDUtils.toLong(PluginUtils.getCustomParams(this.getView(), KEY_MODEL_ID));
            if (IDUtils.isNotNull(_modelId)) {
                this.getPageCache().put(KEY_MODEL_ID, _modelId.toString());
            }
        }

        if (IDUtils.isNull(_modelId)) {
            _modelId = this.getTemplateModel().getModelId();
            if (IDUtils.isNotNull(_modelId)) {
                this.getPageCache().put(KEY_MODEL_ID, _modelId.toString());
            }
        }
        return _modelId;
    }

    protected void rebuildPageView() {
        // A fresh spread manager is initialized from the current template model on every rebuild.
        // The page is locked, and permission checks are skipped.
        IEbSpreadManager spreadManager = new EbSpreadManager();
        spreadManager.initModelObj(this.getTemplateModel());
        PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(this.getView(),this.getTemplateModelFullInfo(), spreadManager);
        pageViewPanelDraw.setNeedlockpage(true);
        pageViewPanelDraw.setNeedCheckPerm(false);
        pageViewPanelDraw.build();
    }

    public IClientViewProxy getClientViewProxy() {
        return (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
    }

}
