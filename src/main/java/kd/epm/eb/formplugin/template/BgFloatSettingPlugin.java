/*
 * Backs a dialog that edits the floating row ranges of one template area, with one grid row per
 * range giving its cell range, row count, detail or summary type and one member choice per
 * dimension column. afterCreateNewData loads the area from the template model, builds the
 * dimension columns and fills the grid. A BatchMembEntity holding one member array, sort list and
 * total-row format list per grid row is kept serialized in the page cache under "entitymodel" and
 * written back after every change. Member, sort, format and sequence pickers report back through
 * closedCallBack, using "currentIndexRow" and "currentEntityField" to know which cell they belong
 * to. On confirm, validate runs, sync rebuilds the area's float infos and sheet cells, and the
 * result goes to the parent view as one serialized map.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.entity.memberF7.F7PatternEnum;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.AffixEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportRowSeqDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportRowSeqMuliTextDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleFormatDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleMuliTextDto;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.SpreadAreaUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.template.service.FixReportFloatRowSeqService;
import kd.epm.eb.formplugin.template.service.FixReportTotalTitleService;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.BatchMembEntity;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.RowColDimMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

/**
 * 浮动区域设置插件
 */

public class BgFloatSettingPlugin extends AbstractFormPlugin implements CellClickListener, RowClickEventListener {

    /**
     * Custom-parameter key for the serialized BgTemplate base info; getTemplateModel reads it and
     * openRowSeq passes it on unchanged to the sequence dialog.
     */
    private static final String BGTEMPLATE_INFO = "bgtemplate_info";

    /**
     * Key of the serialized template; getTemplateModel looks it up in the parent view's page cache
     * first, then in this form's show parameter.
     */
    private static final String TEMPLATE_MODEL = "TemplateModel";

    /**
     * Page cache key for the serialized area setting; afterCreateNewData writes this page's copy,
     * while getAreaSetting reads the key from the parent view's page cache.
     */
    private static final String AREASETTING = "areaSetting";

    private static final String ENTRYENTITY = "entryentity";

    /**
     * Grid field with the number of rows a range covers; propertyChanged keeps it and FLOATRANGE
     * consistent with each other.
     */
    private static final String FLOATSIZE = "floatsize";

    /**
     * Grid field with the range in A1 form, such as "B5:D7"; sync, validate and afterAddRow all
     * split it on ":".
     */
    private static final String FLOATRANGE = "floatrange";

    /**
     * Grid field holding "0" for a detail range and "1" for a summary range; the summary-only
     * columns are enabled only for "1".
     */
    private static final String RANGETYPE = "rangetype";

    private static final String FILTERTOPITEMS = "filtertopitems";

    /**
     * Used both as a grid field and as a click target, so cellClick skips it and click opens the
     * sort dialog instead.
     */
    private static final String TOTALROWSORTRULE = "totalrowsortrule";

    /**
     * Action ids given to CloseCallBack so closedCallBack can tell which dialog closed; these
     * three cover sort, title format and row sequence.
     */
    private static final String TOTALROWSORTTULE_CALLBACK = "totalrowsortrule_callback";

    private static final String TOTALROWFORMAT_CALLBACK = "totalrowformat_callback";

    private static final String TOTALROWSEQ_CALLBACK = "totalrowseq_callback";

    /**
     * Filled lazily by getTemplateModel and reused for the rest of this plugin instance.
     */
    private ITemplateModel templateModel;

    /**
     * Filled lazily by getAreaSetting; sync edits this same object before it is returned to the
     * parent.
     */
    private IMultiAreaSetting area_Setting;

    /**
     * Dimension rows from epm_dimension, queried at most once per instance by getRankDim.
     */
    private DynamicObjectCollection rowColDimObjs = null;

    /**
     * Working copy of the per-row member model; getBatMembEntityModel loads it from "entitymodel"
     * when null, and every change is written back with cacheBatMembEntityModel.
     */
    private BatchMembEntity entityModel = null;

    /**
     * Maps a dimension number to the "dimN" grid field that shows it; loadEntry loads it from the
     * page cache before writing member labels.
     */
    private Map<String, String> fieldKeys = null;

    /**
     * Member number to custom property list, filled on demand by getMembersProperties so each
     * member is queried at most once per instance.
     */
    private Map<String, List<PropertyObj>> memberProperties = new LinkedHashMap<>(16);

    /**
     * Page cache key under which beforeItemClick stores the clicked toolbar item, read back by
     * afterAddRow to pick the new row's type.
     */
    private static final String ITEM_KEY = "itemKey";

    /**
     * Toolbar item that adds a detail row (range type "0"); any other add item gives a summary row
     * ("1").
     */
    private static final String ADDFLOATPARTITION = "addfloatpartition";

    private static final String SEQ_SETTING = "seqsetting";

    private static final String TOTALROWSORT = "totalrowsort";

    private static final String TOTALROWTITLE = "totalrowtitle";

    private static final String ROWFORMAT = "rowformat";

    /**
     * Upper bound for validate's count of summary combinations, the product of expanded member
     * counts over the sorted dimensions.
     */
    private static final Integer ALLOW_MAX_COUNT = 1000;

    private final static Log log = LogFactory.getLog(BgFloatSettingPlugin.class);

    /**
     * Wires up the toolbar, the two buttons, row and cell clicks on the grid, and clicks on the
     * dimension text fields and summary columns.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addItemClickListeners("toolbaraprowpartion");// 工具栏

        addClickListeners("btn_confirm", "btn_cancel");

        EntryGrid entryGrid = this.getControl("entryentity");

        entryGrid.addCellClickListener(this);

        entryGrid.addRowClickListener(this);

        // Click listeners exist only for the forty fields dim0 to dim39; initRCMembEntry hands out
        // these keys in dimension order, and click turns the numeric suffix back into a dimension
        // index.
        addClickListeners(new String[]{"dim0", "dim1", "dim2", "dim3", "dim4", "dim5", "dim6", "dim7", "dim8", "dim9",
                "dim10", "dim11", "dim12", "dim13", "dim14", "dim15", "dim16", "dim17", "dim18", "dim19",
                "dim20", "dim21", "dim22", "dim23", "dim24", "dim25", "dim26", "dim27", "dim28", "dim29",
                "dim30", "dim31", "dim32", "dim33", "dim34", "dim35", "dim36", "dim37", "dim38", "dim39",
                TOTALROWSORTRULE, ROWFORMAT});

    }

    /**
     * Runs once when the dialog opens; without an "area" parameter the grid stays empty and only
     * the model id is cached.
     */
    public void afterCreateNewData(EventObject e) {

        String area = (String) this.getView().getFormShowParameter().getCustomParam("area");

        // Cached first because getModelId reads only this key and returns 0 until it is set, and
        // getRankDim, sync and the member lookups all depend on it.
        this.getPageCache().put("modelId", String.valueOf(getTemplateModel().getModelId()));

        if (StringUtils.isNotEmpty(area)) {
            // Has to run before loadEntry, since loadEntry reads the "entitymodel" and "fieldKeys"
            // entries that initRCMembEntry writes, and getBatMembEntityModel throws when
            // "entitymodel" is missing.
            initRCMembEntry();

            IMultiAreaSetting areaSetting = this.getTemplateModel().getAreaRangeByArea(area);

            // Keeps a copy of the original area setting in this page's cache so it outlives this
            // request.
            this.getPageCache().put(AREASETTING, SerializationUtils.serializeToBase64(areaSetting));

            List<MultiAreaSetting.FloatInfo> floatInfos = areaSetting.getFloatInfos();

            loadEntry(floatInfos);

            // Loads the row sequence multi-language text of the area into the view, separately
            // from the grid rows.
            FixReportFloatRowSeqService.loadSeqMultiText(areaSetting, this.getView());
        }
    }

    /**
     * Creates one grid row per float info and fills its size, range, type, summary settings and
     * the member label of each dimension column; does nothing for a null or empty list.
     */
    private void loadEntry(List<MultiAreaSetting.FloatInfo> floatInfos) {
        if (floatInfos == null || floatInfos.isEmpty()) {
            return;
        }
        IDataModel dataModel = this.getModel();
        // All rows are created in one call before any values are set, so the row index i below
        // always refers to an existing row.
        dataModel.batchCreateNewEntryRow(ENTRYENTITY, floatInfos.size());
        int fs = 0;
        // sync turns each float's partition into a member array in dimension order and appends it
        // to the cached model; memberRows.get(i) then has to match floatInfos.get(i), so the rows
        // appended must line up one to one with the float list.
        BatchMembEntity batchMembEntity = sync(getAreaSetting(), getBatMembEntityModel());
        String areaRange = getAreaSetting().getAreaRange();
        List<RowColDimMember[]> memberRows = batchMembEntity.getMemberRows();
        List<IDimension> dimensions = batchMembEntity.getDimensions();
        fieldKeys = getFieldKeys();
        Map<String, Set<FixReportTotalTitleMuliTextDto>> titleMultiText = FixReportTotalTitleService.getTitleMultiText(areaRange, this.getView());
        // 如果缓存里头没有数据，表示没有收到选择前缀后缀的界面返回数据，兼容历史数据
        Map<String, Set<FixReportTotalTitleMuliTextDto>> titleMap = new HashMap<>(16);
        for (int i = 0; i < floatInfos.size(); i++) {
            MultiAreaSetting.FloatInfo floatInfo = floatInfos.get(i);
            // Row count from the inclusive offsets: row offset 2 and end offset 4 give 4 - 2 + 1 =
            // 3 rows.
            fs = floatInfo.getRowEnd_offset() - floatInfo.getRow_offset() + 1;
            RowColDimMember[] members = memberRows.get(i);
            dataModel.setValue(FLOATSIZE, Integer.valueOf(fs), i);
            // The stored float keeps offsets relative to the area; the helper turns them back into
            // an A1 range for display.
            String floatRange = FixTemplateProcessHelper.getFloatRange(this.getAreaSetting(), floatInfo);
            dataModel.setValue(FLOATRANGE, floatRange, i);
            dataModel.setValue(RANGETYPE, floatInfo.getRangeType(), i);

            // Only type 1 (summary) keeps its top-item filter and its sort and format columns;
            // every other type is shown as detail, with the filter forced to false and those cells
            // disabled.
            if (floatInfo.getRangeType() != 1) {
                dataModel.setValue(FILTERTOPITEMS, false, i);
                this.getView().setEnable(false, i, FILTERTOPITEMS, TOTALROWSORTRULE, ROWFORMAT);
            } else {
                dataModel.setValue(FILTERTOPITEMS, floatInfo.isFilterTopItems(), i);
                this.getView().setEnable(true, i, FILTERTOPITEMS, TOTALROWSORTRULE, ROWFORMAT);
                // getSortInfoName turns the stored sort settings into readable text and returns ""
                // when there are none.
                dataModel.setValue(TOTALROWSORTRULE, getSortInfoName(floatInfo.getTotalRowSortInfos()), i);

                // "Set" is shown as a marker whenever the float has at least one total-row format
                // entry; the formats themselves stay in the member model.
                if (floatInfo.getTotalRowFormatInfos() != null && floatInfo.getTotalRowFormatInfos().size() > 0) {
                    String title = ResManager.loadKDString("已设置", "BgFloatSettingPlugin_18", "epm-eb-formplugin");
                    dataModel.setValue(ROWFORMAT, title, i);
                    // 如果缓存里头没有数据，表示没有收到选择前缀后缀的界面返回数据，兼容历史数据
                    if (titleMultiText == null) {
                        Set<FixReportTotalTitleMuliTextDto> fixReportTotalTitleMuliTextDtos = titleMap.computeIfAbsent(areaRange, k -> new HashSet<>());
                        for (FixReportTotalTitleFormatDto totalRowFormatInfo : floatInfo.getTotalRowFormatInfos()) {
                            // Both a suffix and a prefix entry are added, but only for format
                            // entries that have a non-empty suffix.
                            if (StringUtils.isNotEmpty(totalRowFormatInfo.getSuffix())) {
                                fixReportTotalTitleMuliTextDtos.add(new FixReportTotalTitleMuliTextDto(areaRange, AffixEnum.suffix.getCode(), totalRowFormatInfo.getSuffix(), Lang.get().toString(), totalRowFormatInfo.getDimNumber(), floatInfo.getRow_offset(), floatInfo.getCol_offset()));
                                fixReportTotalTitleMuliTextDtos.add(new FixReportTotalTitleMuliTextDto(areaRange, AffixEnum.prefix.getCode(), totalRowFormatInfo.getPrefix(), Lang.get().toString(), totalRowFormatInfo.getDimNumber(), floatInfo.getRow_offset(), floatInfo.getCol_offset()));
                            }
                        }
                    }
                }
            }

            // A null entry means that dimension has no member for this float yet, so its cell
            // stays blank.
            for (int j = 0; j < members.length; j++) {
                if (members[j] == null) {
                    continue;
                }
                // fieldKeys maps the dimension number to its dimN field, and getMembShowInfo
                // builds the label with needTip false, so loading never shows a notice.
                dataModel.setValue(fieldKeys.get(dimensions.get(j).getNumber()),
                        getMembShowInfo(members[j], null, i, dimensions.get(j).getNumber(), false), i);
            }
        }
        // Legacy text built in the loop is used only when the service returned nothing.
        if (titleMultiText == null && !titleMap.isEmpty()) {
            titleMultiText = titleMap;
        }

        // Nothing is cached when there is no title text at all, so the "floatTotalTitleInfoCache"
        // key stays absent.
        if (titleMultiText == null || titleMultiText.isEmpty()) {
            return;
        }

        this.getPageCache().put("floatTotalTitleInfoCache", SerializationUtils.serializeToBase64(titleMultiText));
    }

    /**
     * Converts each float's row/column partition into one RowColDimMember array in the model's
     * dimension order, appends the float's sort and format lists, caches the model and returns it;
     * returns null when either input is null or the model has no dimensions.
     */
    private BatchMembEntity sync(IMultiAreaSetting areaSetting, BatchMembEntity batchMembEntity) {
        if (areaSetting == null || batchMembEntity == null || batchMembEntity.getDimensions().isEmpty()) {
            return null;
        }
        // Dimension number to column index, so a partition entry lands in its dimension's slot
        // whatever order the partition lists them in.
        Map<String, Integer> dimIndex = new HashMap<>(16);
        for (int i = 0; i < batchMembEntity.getDimensions().size(); i++) {
            dimIndex.put(batchMembEntity.getDimensions().get(i).getNumber(), i);
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        List<MultiAreaSetting.FloatInfo> floatInfos = areaSetting.getFloatInfos();
        // 默认父成员
        Member cacheMem = null;

        Map<String, Map<String, String>> varNumberNameMap = null;
        // 变量缓存中获取这个数据
        varNumberNameMap = TemplateVarCommonUtil.getVarIDNumberMap("isNeedVar", getTemplateModel().getModelId());
        for (int i = 0; i < floatInfos.size(); i++) {
            MultiAreaSetting.FloatInfo floatInfo = floatInfos.get(i);
            List<IRowColDimensionEntry> rowColDimensionEntries = floatInfo.getPartition().getRowColDimensionEntries();
            RowColDimMember[] rowColDimMemberRow = new RowColDimMember[batchMembEntity.getDimensions().size()];
            for (int j = 0; j < rowColDimensionEntries.size(); j++) {
                IRowColDimensionEntry rowColDimensionEntry = rowColDimensionEntries.get(j);
                IDimension dimension = rowColDimensionEntry.getDimension();
                RowColDimMember member = new RowColDimMember();
                member.setFloat(rowColDimensionEntry.isFloat());
                member.setQuickAddNew(rowColDimensionEntry.isQuickAddNew());
                //根据维度获取到视图id
                Long viewId = DimensionViewServiceHelper.getViewId(getTemplateModel().getDimemsionViews(), dimension.getNumber(), areaSetting.getAreaRangeStart());

                // Fills in missing ids and names on the stored members before they are shown in
                // the grid.
                member.setMembers(accomplishMemberInfo(modelCacheHelper, dimension.getNumber(), rowColDimensionEntry.getMembers(), varNumberNameMap, viewId));

                // A default parent is kept only for quick-add entries that name one and only when
                // a cache helper is available; it is looked up by number in the area's view.
                if (member.isQuickAddNew() && rowColDimensionEntry.getDefaultParentNum() != null && modelCacheHelper != null) {

                    cacheMem = modelCacheHelper.getMember(dimension.getNumber(), viewId, rowColDimensionEntry.getDefaultParentNum());

                    DefaultDimMember defaultDimMember = new DefaultDimMember(cacheMem.getId(), cacheMem.getName(), cacheMem.getNumber(), 10);
                    member.setDefaultParent(defaultDimMember);
                }
                // Slots for dimensions the partition does not mention stay null, and loadEntry and
                // validate treat such a slot as not yet set.
                rowColDimMemberRow[dimIndex.get(rowColDimensionEntry.getDimension().getNumber())] = member;
            }

            batchMembEntity.getMemberRows().add(rowColDimMemberRow);
            List<FixReportSortDiminfoDto> totalRowSortInfos = floatInfo.getTotalRowSortInfos();
            if (CollectionUtils.isEmpty(totalRowSortInfos)) {
                // An empty list rather than nothing keeps the sort and format lists the same
                // length as memberRows, since every later access is by row index.
                batchMembEntity.getSortInfoList().add(Collections.emptyList());
            } else {
                batchMembEntity.getSortInfoList().add(floatInfo.getTotalRowSortInfos());
            }
            List<FixReportTotalTitleFormatDto> totalRowFormatInfos = floatInfo.getTotalRowFormatInfos();
            if (CollectionUtils.isEmpty(totalRowFormatInfos)) {
                batchMembEntity.getTotalRowFormatList().add(Collections.emptyList());
            } else {
                batchMembEntity.getTotalRowFormatList().add(floatInfo.getTotalRowFormatInfos());
            }
        }
        // Written back at once so the rows added here are in the page cache before any later event
        // reads it.
        cacheBatMembEntityModel(batchMembEntity);
        return batchMembEntity;
    }

    /**
     * 获取浮动区域的结束列(含属性)
     *
     * @param dimNums      浮动区域设置的维度
     * @param propertyMap  维度配置的属性
     * @param posEnd       结束列
     * @return 浮动区域的结束列
     */
    private int getfloatPosEnd(List<String> dimNums,
                               Map<String, List<PropertyObj>> propertyMap,
                               int posEnd) {
        int floatPosEnd = 0;
        int propertyCount = 0;
        for (int i = 0;i < dimNums.size();i++) {
            String dimNum = dimNums.get(i);
            if (propertyMap.get(dimNum) != null) {
                propertyCount += propertyMap.get(dimNum).size();
            }
            floatPosEnd = i + propertyCount;
            if (floatPosEnd >= posEnd) {
                break;
            }
        }
        return floatPosEnd;
    }

    /**
     * 重新设置区域维度的属性，设置完属性后，存在的和新配的缺少的属性都需要配置
     * @param batchMembEntity
     * @param areaSetting
     * @param propertyCells 要处理的属性单元格
     * @return 重新改造过的区域
     */
    private IMultiAreaSetting sync(BatchMembEntity batchMembEntity, IMultiAreaSetting areaSetting, List<ECell> propertyCells) {
        if (areaSetting == null || batchMembEntity == null || batchMembEntity.getDimensions().isEmpty()) {
            return areaSetting;
        }
        Map<String, List<PropertyObj>> propertyMap = areaSetting.getDimPropertys();
        List<IHeaderInfo> rowHeaders = areaSetting.getRowHeaders();
        // A row sequence chosen in the sequence dialog during this session is applied to the area
        // before its floats are rebuilt.
        String rowseqinfo = this.getPageCache().get("rowseqinfo");
        if (StringUtils.isNotEmpty(rowseqinfo)) {
            FixReportRowSeqDto fixReportRowSeqDto = (FixReportRowSeqDto) ObjectSerialUtil.deSerializedBytes(rowseqinfo);
            areaSetting.setRowSeq(fixReportRowSeqDto);
        }

        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("entryentity");
        // The area start position is kept as "x:y"; only the y part is used, as the base for row
        // offsets.
        int startpos_y = Integer.parseInt(areaSetting.getStartPosition().split(":")[1]);
        List<RowColDimMember[]> memberRows = batchMembEntity.getMemberRows();
        List<MultiAreaSetting.FloatInfo> floatInfos = new ArrayList<MultiAreaSetting.FloatInfo>(16);
        List<IDimension> dimensions = batchMembEntity.getDimensions();
        List<String> dimNums = dimensions.stream().map(dimension1 -> dimension1.getNumber()).collect(Collectors.toList());
        ISheet sheet = areaSetting.getAreaSheet();

        // Only areas that float on rows (anything but 1) are rebuilt; for 1 the setting is
        // returned as it came in.
        if (areaSetting.getFloatOnWhere() != 1) {
            // Member rows and grid rows are read with the same index i, so the two must have the
            // same count and order, which afterAddRow, afterDeleteRow and the move handlers keep.
            for (int i = 0; i < memberRows.size(); i++) {
                DynamicObject dynamicObject = dynamicObjects.get(i);
                List<FixReportSortDiminfoDto> sortInfos = batchMembEntity.getSortInfoList().get(i);
                List<FixReportTotalTitleFormatDto> formatInfos = batchMembEntity.getTotalRowFormatList().get(i);
                // A range that does not split into exactly two parts adds no float for that row.
                String[] floatRangeSplit = dynamicObject.getString("floatrange").split(":");
                if (floatRangeSplit.length == 2) {
                    MultiAreaSetting.FloatInfo floatInfo = new MultiAreaSetting.FloatInfo();
                    // 浮动区域的相对行列
                    String floatPosStart = FixTemplateProcessHelper.getXYRelatedToAreaRange(areaSetting.getAreaRange(), floatRangeSplit[0]);
                    String floatPosEnd = FixTemplateProcessHelper.getXYRelatedToAreaRange(areaSetting.getAreaRange(), floatRangeSplit[1]);
                    if (floatPosStart != null && floatPosEnd != null) {
                        int float_start_y = Integer.parseInt(floatPosStart.split(":")[1]);
                        int float_end_y = Integer.parseInt(floatPosEnd.split(":")[1]);
                        // Offsets are rows counted from the area start: start y 3 and a range
                        // spanning y 5 to y 7 give row offset 2 and end offset 4.
                        floatInfo.setRow_offset(float_start_y - startpos_y);
                        floatInfo.setRowEnd_offset(float_end_y - startpos_y);
                        floatInfo.setCol_offset(0);
                        // The float covers every row-dimension column plus each configured
                        // property column: 3 row dimensions with 2 property columns give column
                        // end offset 3 - 1 + 2 = 4.
                        int rowCount = areaSetting.getRowdims().size() - 1 + FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getRowdims());
                        floatInfo.setColEnd_offset(rowCount);

                        RowColPartition partition = new RowColPartition();
                        RowColDimMember[] rowMembs = memberRows.get(i);
                        RowColDimMember memb = null;
                        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
                        // Defaults to detail; the row's own type is read only when the grid has at
                        // least as many rows as the member model.
                        String rangeType = "0";
                        if (entryentity.size() >= memberRows.size()) {
                            rangeType = dynamicObject.getString("rangetype");
                        }
                        // Any stored value other than "0" becomes summary type 1.
                        floatInfo.setRangeType("0".equals(rangeType) ? 0 : 1);
                        floatInfo.setFilterTopItems(dynamicObject.getBoolean(FILTERTOPITEMS));

                        // Sort and format lists come from the member model, not from the grid,
                        // because the grid only shows their text.
                        floatInfo.setTotalRowSortInfos(sortInfos);
                        floatInfo.setTotalRowFormatInfos(formatInfos);


                        // Builds one partition entry per dimension column and writes that
                        // dimension's cell, plus its property cells, on every row of the float.
                        for (int j = 0; j < rowMembs.length; j++) {
                            IDimension dimension = dimensions.get(j);
                            IRowColDimensionEntry dimensionEntry = new DefaultRowColDimensionEntry();
                            dimensionEntry.setDimension(dimension);
                            partition.addOneRowColDimensionEntry(dimensionEntry);
                            memb = rowMembs[j];
                            Map<String, Integer> curDimPropIndexes = new HashMap<>(16);
                            // Returns the sheet column of this dimension and fills
                            // curDimPropIndexes with the column of each of its properties.
                            int curDimIndex = DimPropertyHelper.getDimAndPropPos(rowHeaders, dimension.getNumber(), curDimPropIndexes);
                            // Every dimension needs a float or fixed choice; a missing one stops
                            // confirm with a business exception.
                            if (memb == null) {
                                throw new KDBizException(ResManager.loadKDString("固定成员不允许为空。", "BgFloatSettingPlugin_0", "epm-eb-formplugin", new Object[0]));
                            }
                            boolean isFloatMember = memb.isFloat();
                            IDimensionMember fixmemb = null;
                            // A float entry keeps its quick-add flag; a fixed entry writes only
                            // its first member into the sheet, which is why
                            // clearFixMembsAfterSelFloat clears fixed choices with more than one
                            // member.
                            if (isFloatMember) {
                                dimensionEntry.setFloat(true);
                                dimensionEntry.setQuickAddNew(memb.isQuickAddNew());
                            } else if (memb.getMembers() != null && !memb.getMembers().isEmpty()) {
                                fixmemb = memb.getMembers().get(0);
                            }
                            // Offsets are inclusive, so an offset range of 2 to 4 writes three
                            // sheet rows.
                            for (int r = floatInfo.getRow_offset(); r <= floatInfo.getRowEnd_offset(); r++) {
                                ECell cell = sheet.getECell(r, curDimIndex);
                                List<ECell> curPropertyCells = new ArrayList<>(16);
                                if (isFloatMember) {
                                    // Float cells lose their value and user objects, so the sheet
                                    // holds no fixed member there.
                                    cell.setValue(null);
                                    cell.setFloatCell(true);
                                    cell.clearAllUserObject();
                                    // 属性单元格
                                    curPropertyCells = this.setPropertyCells(dimension.getNumber(), "",
                                            r, 0, true, propertyMap, curDimPropIndexes, sheet);

                                } else {
                                    if (fixmemb == null) {
                                        throw new KDBizException(ResManager.loadKDString("固定成员不允许为空。", "BgFloatSettingPlugin_0", "epm-eb-formplugin", new Object[0]));
                                    }
                                    // The fixed member's number goes into the cell and its
                                    // dimension, name and number into user objects for later
                                    // reading of the sheet.
                                    cell.setValue(fixmemb.getNumber());
                                    cell.setUserObject("dimnumber", dimension.getNumber());
                                    cell.setUserObject("name", fixmemb.getName());
                                    cell.setUserObject("number", fixmemb.getNumber());
                                    String memNum = fixmemb == null ? "" : fixmemb.getNumber();
                                    // 属性单元格
                                    curPropertyCells = this.setPropertyCells(dimension.getNumber(), memNum, r,
                                            0, true, propertyMap, curDimPropIndexes, sheet);
                                }
                                // Property cells of every row are collected for the parent, which
                                // gets them as "propertyCells" on confirm.
                                propertyCells.addAll(curPropertyCells);
                            }
                            // The full member list is stored on the entry even for fixed members,
                            // though the sheet shows only the first.
                            dimensionEntry.setMembers(memb.getMembers());
                            if (dimensionEntry.isQuickAddNew() && memb.getDefaultParent() != null) {
                                dimensionEntry.setDefaultParentNum(memb.getDefaultParent().getNumber());
                            }
                        }
                        floatInfo.setPartition(partition);
                    }
                    floatInfos.add(floatInfo);
                }
            }

            // Float mode 0 is set when at least one float was built; otherwise the area gets -1
            // and no float infos.
            if (floatInfos.size() > 0) {
                areaSetting.setFloatOnWhere(0);
                areaSetting.setFloatInfos(floatInfos);
            } else {
                areaSetting.setFloatOnWhere(-1);
                areaSetting.setFloatInfos(null);
            }
            // Re-marks float cells across the whole sheet from the new float infos.
            updateSheetAfterFloatInfoChanged(areaSetting);
        }
        return areaSetting;
    }

    /**
     * 设置属性单元格
     *
     * @param dimNum
     * @param curMemNum
     * @param startRow
     * @param startCol
     * @param propertyMap
     * @param propPosMap
     * @param sheet
     * @param isRow
     * @return
     */
    private List<ECell> setPropertyCells(String dimNum, String curMemNum, int startRow, int startCol, Boolean isRow,
                                         Map<String, List<PropertyObj>> propertyMap,
                                         Map<String, Integer> propPosMap,
                                         ISheet sheet) {
        // Writes each configured property of a dimension into its column on one row (or row of one
        // column) and returns the cells touched; returns an empty list when the dimension has no
        // properties or no property positions.
        List<ECell> result = new ArrayList<>(6);
        if (propertyMap.get(dimNum) == null || propPosMap == null ||  propPosMap.isEmpty()) {
            return result;
        }
        List<String> propertyNums = propertyMap.get(dimNum).stream().map(parm
                -> parm.getNumber()).collect(Collectors.toList());
        Map<String, List<PropertyObj>> memPropertyMap = new HashMap<>(8);
        Map<String, PropertyObj> curMap = new HashMap<>(8);
        // Property values are looked up only for a fixed member; for a float cell the cells are
        // just cleared and typed.
        if (!StringUtils.isEmpty(curMemNum)) {
            memPropertyMap = this.getMembersProperties(Collections.singletonList(curMemNum), dimNum);
            // getMembersProperties always returns an entry for each number asked for (an empty
            // list for unknown ones), so this get is never null; toMap throws
            // IllegalStateException if one member has two properties with the same number.
            curMap = memPropertyMap.get(curMemNum).stream().collect(Collectors.toMap(key -> key.getNumber(), value -> value));
        }
        int pos = 0;
        for (String propertyNum : propertyNums) {
            String typeNum = propertyNum;
            String typeName = "";
            String curPropertyNum = "";
            // A property with no column in the header is skipped.
            Integer index = propPosMap.get(propertyNum);
            if (index == null) {
                continue;
            }
            ECell propertyCell;
            // isRow picks which coordinate varies; sync always passes true, so the row is fixed
            // and the column comes from the position map.
            if (isRow) {
                propertyCell = sheet.getECell(startRow, index);
            } else {
                propertyCell = sheet.getECell(index, startCol);
            }
            // Cleared first so a cell whose member has no value for this property does not keep an
            // earlier one; otherwise the first value's name is shown.
            propertyCell.setValue(null);
            PropertyObj curPropertyObj = curMap.get(propertyNum);
            if (curPropertyObj != null) {
                if (curPropertyObj.getPropertyValueEntries() != null
                    && curPropertyObj.getPropertyValueEntries().size() > 0) {
                    propertyCell.setValue(curPropertyObj.getPropertyValueEntries().get(0).getName());
                }
                // When the member has the property, its own number and name are used as the cell's
                // type info in place of the configured number.
                typeNum = curPropertyObj.getNumber();
                typeName = curPropertyObj.getName();
            }
            TemplateHelper.setPropertyCellUserObject(propertyCell, dimNum, curMemNum, typeNum, typeName, curPropertyNum);
            result.add(propertyCell);
            pos++;
        }
        return result;
    }

    /**
     * Resets the float flag on every sheet cell, then marks the float dimensions' cells inside
     * each float row range again and clears their user objects.
     */
    private void updateSheetAfterFloatInfoChanged(IMultiAreaSetting areaSetting) {
        if (areaSetting == null) {
            return;
        }
        ISheet sheet = areaSetting.getAreaSheet();
        // The reset runs before the float-mode check, so a column-floating area or one with no
        // floats ends up with no float cells at all.
        sheet.iteratorECells(e -> {
            e.setFloatCell(false);
        });

        Map<String, List<PropertyObj>> propertys = areaSetting.getDimPropertys();

        List<String> rowdims = areaSetting.getRowdims();
        Map<String, Integer> rowDimIndex = new HashMap<String, Integer>(16);

        // Dimension number to sheet column, taken from the row headers.
        rowDimIndex = TemplateHelper.getDimPosMap(areaSetting.getRowHeaders());

        List<MultiAreaSetting.FloatInfo> floatInfos = areaSetting.getFloatInfos();
        if (areaSetting.getFloatOnWhere() == 1 || floatInfos == null) {
            return;
        }
        for (MultiAreaSetting.FloatInfo floatInfo : floatInfos) {
            RowColPartition partition = floatInfo.getPartition();
            List<IRowColDimensionEntry> rowColDimensionEntries = partition.getRowColDimensionEntries();
            if (rowColDimensionEntries == null) {
                continue;
            }
            for (IRowColDimensionEntry rowColDimensionEntry : rowColDimensionEntries) {
                if (!rowColDimensionEntry.isFloat()) {
                    continue;
                }
                int c = rowDimIndex.get(rowColDimensionEntry.getDimension().getNumber());
                if (rowColDimensionEntry.isFloat()) {
                    // Row offsets are inclusive, matching sync's writing loop.
                    for (int r = floatInfo.getRow_offset(); r <= floatInfo.getRowEnd_offset(); r++) {
                        ECell cell = sheet.getECell(r, c);
                        cell.setFloatCell(true);
                        cell.clearAllUserObject();
                    }
                }
            }
        }
    }

    /**
     * Fills in the id and name of stored members that lack either; members and variables are
     * matched by number through the model cache, properties by "propertyNumber!valueNumber"
     * against the dimension's property values.
     */
    private List<IDimensionMember> accomplishMemberInfo(IModelCacheHelper modelCacheHelper, String dimension,
                                                        List<IDimensionMember> dimensionMembers,
                                                        Map<String, Map<String, String>> varReflect,
                                                        Long viewId) {
        if (dimensionMembers == null || dimensionMembers.isEmpty()) {
            return dimensionMembers;
        }
        // Returns the list as it is when every member already has both id and name, which skips
        // the cache lookups.
        boolean needAccomplish = dimensionMembers.stream().filter(e -> e.getId() == null || e.getName() == null).findAny().isPresent();
        if (!needAccomplish) {
            return dimensionMembers;
        }
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        }
        List<String> numbers = new ArrayList<>(16);
        dimensionMembers.forEach(e -> numbers.add(e.getNumber()));

        // Resolves the numbers as members or template variables in the given view.
        List<Member> members = TemplateVarUtil.getMemberVar(modelCacheHelper, numbers, dimension, varReflect, viewId);
        //属性
        List<IDimensionMember> dimensionProperties = dimensionMembers.stream().filter(member1 -> RangeF7PropertyCataEnum.Property.getIndex().equals(((DefaultDimMember)member1).getType())).collect(Collectors.toList());

        if (members != null) {
            //成员+变量
            Map<String, Member> numberMemVars = new HashMap<>(16);
            members.stream().forEach(m -> numberMemVars.put(m.getNumber(), m));
            for (Iterator<IDimensionMember> it = dimensionMembers.iterator(); it.hasNext(); ) {
                DefaultDimMember member = (DefaultDimMember) it.next();
                //历史数据type为null
                if (StringUtils.isEmpty(member.getType())) {
                    member.setType(RangeF7PropertyCataEnum.Member.getIndex());
                }
                if (member.getId() == null || member.getName() == null) {
                    // Only member and variable entries are matched by number, and an entry is
                    // filled only when a resolved member with that number exists.
                    if (numberMemVars.get(member.getNumber()) != null && (RangeF7PropertyCataEnum.Member.getIndex().equals(member.getType()) || RangeF7PropertyCataEnum.Var.getIndex().equals(member.getType()))) {
                        member.setId(numberMemVars.get(member.getNumber()).getId());
                        member.setName(numberMemVars.get(member.getNumber()).getName());
                    }
                }
            }
        }
        // Property values are looked up by long number, built the same way as in closedCallBack:
        // property "P1" with value "V2" is "P1!V2".
        if (dimensionProperties != null && dimensionProperties.size() > 0) {
            Dimension dim = ModelCacheContext.getOrCreate(getModelId()).getDimension(dimension);
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
            Map<Long, CustomPropertyValue> propertyValues = memberPropCache.getPropertyValues(dimension);
            if (CollectionUtils.isNotEmpty(propertyValues)) {
                Map<String, CustomPropertyValue> propertyMems = new HashMap<>(propertyValues.size());
                // Only property values whose property belongs to this dimension are indexed.
                propertyValues.values().stream().filter(e -> e.getProp().getDimId().equals(dim.getId())).forEach(x -> propertyMems.put(x.getProp().getNumber() + "!" + x.getNumber(), x));

                for (Iterator<IDimensionMember> it = dimensionProperties.iterator(); it.hasNext(); ) {
                    DefaultDimMember member = (DefaultDimMember) it.next();
                    if (member.getId() == null || member.getName() == null) {
                        if (propertyMems.containsKey(member.getLongNumber()) && RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType())) {
                            member.setId(propertyMems.get(member.getLongNumber()).getId());
                            member.setName(propertyMems.get(member.getLongNumber()).getName());
                        }
                    }
                }
            }
        }
        return dimensionMembers;
    }

    /**
     * Loads the member model lazily from "entitymodel" and throws when nothing has been cached, so
     * initRCMembEntry has to have run first.
     */
    private BatchMembEntity getBatMembEntityModel() {
        if (entityModel == null) {
            String cacheStr = this.getPageCache().get("entitymodel");
            if (cacheStr == null) {
                throw new KDBizException("get batch members entity model failed");
            }
            entityModel = (BatchMembEntity) SerializationUtils.deSerializeFromBase64(cacheStr);
        }
        return entityModel;
    }

    /**
     * Keeps the member model's row count in step with the grid, and marks the sheet for repainting
     * on confirm.
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        BatchMembEntity membsModel = getBatMembEntityModel();
        membsModel.addRow();
        cacheBatMembEntityModel(membsModel);
        this.getPageCache().put("needRepaint", "true");
        //新增热点区域，分单元格和明细类型
        String itemKey = this.getPageCache().get("itemKey");
        // beforeItemClick stored which toolbar item caused the add; the detail-range item gives
        // type "0", any other gives "1".
        boolean isDetail = ADDFLOATPARTITION.equals(itemKey);

        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        // Only the first added row is set up, and only when a toolbar item was recorded; without
        // one the row gets no type here.
        if (rowDataEntities.length > 0 && StringUtils.isNotEmpty(itemKey)) {
            RowDataEntity rowDataEntity = rowDataEntities[0];
            this.getModel().setValue(RANGETYPE, isDetail ? "0" : "1", rowDataEntity.getRowIndex());
            // Sort and format columns are editable only for summary rows, and detail rows also get
            // the top-item filter switched off and locked.
            this.getView().setEnable(!isDetail, rowDataEntity.getRowIndex(), TOTALROWSORTRULE, ROWFORMAT);
            if (isDetail) {
                this.getModel().setValue(FILTERTOPITEMS, false, rowDataEntity.getRowIndex());
                this.getView().setEnable(false, rowDataEntity.getRowIndex(), FILTERTOPITEMS);
            }

            // A new row below an existing one gets a single-row range just under the previous
            // range: "B5:D7" gives letters B and D and end row 7, so the new range is "B8:D8".
            if (rowDataEntity.getRowIndex() > 0) {
                Object value = this.getModel().getValue(FLOATRANGE, rowDataEntity.getRowIndex() - 1);
                String rangeType = (String) this.getModel().getValue(RANGETYPE, rowDataEntity.getRowIndex() - 1);
                if (value != null) {
                    String rangeStr = (String) value;
                    String[] split = rangeStr.split(":");
                    if (split.length > 1) {
                        String startChar = split[0].replaceAll("[^a-zA-Z]", "");
                        String endChar = split[1].replaceAll("[^a-zA-Z]", "");
                        String endNumber = split[1].replaceAll("[^0-9]", "");
                        if (StringUtils.isNotEmpty(startChar) && StringUtils.isNotEmpty(endChar) && StringUtils.isNotEmpty(endNumber)) {
                            int endIndex = Integer.parseInt(endNumber);
                            StringBuilder sb = new StringBuilder(startChar);
                            sb.append(endIndex + 1).append(":").append(endChar).append(endIndex + 1);
                            this.getModel().setValue(FLOATRANGE, sb.toString(), rowDataEntity.getRowIndex());
                        }
                    }
                }
            }
        }
        // Removed so a row added later through another path does not reuse this toolbar item.
        this.getPageCache().remove("itemKey");
    }

    /**
     * Removes the prefix/suffix text of the rows being deleted while their grid data still exists.
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        int[] rowIndexs = e.getRowIndexs();
        FixReportTotalTitleService.beforeDeleteEntity(getPageCache(), rowIndexs, getModel(), getAreaSetting());

    }

    /**
     * Drops the same rows from the member model and clears the row the parent view was tracking
     * for this page.
     */
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        BatchMembEntity membsModel = getBatMembEntityModel();
        membsModel.delRows(e.getRowIndexs());
        cacheBatMembEntityModel(membsModel);

        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);

        pageCache.put("pageid", this.getView().getPageId());
        pageCache.put("row", null);

        this.getPageCache().put("needRepaint", "true");
    }

    /**
     * Keeps the member rows in the same order as the grid after a move up, so row index i still
     * means the same range in both.
     */
    @Override
    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
        e.getEntryProp().getName();
        BatchMembEntity membsModel = getBatMembEntityModel();
        membsModel.moveRow(e.getRowIndexs(), true);
        cacheBatMembEntityModel(membsModel);
    }

    /**
     * Same as the move-up case, with the direction flag false.
     */
    @Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
        BatchMembEntity membsModel = getBatMembEntityModel();
        membsModel.moveRow(e.getRowIndexs(), false);
        cacheBatMembEntityModel(membsModel);
    }

    /**
     * Queries id, number, name, member model and sequence of the template's row/column dimensions
     * in this model, ordered by number, once per instance; returns null when the template lists no
     * such dimensions.
     */
    private List<DynamicObject> getRankDim() {
        if (rowColDimObjs == null) {
            if (getTemplateModel().getRowcolDims() == null || getTemplateModel().getRowcolDims().isEmpty()) {
                return null;
            }

            String selectFields = "id,number,name,membermodel,dseq";
            QFilter fmodelid = new QFilter("model", "=", getModelId());
            QFilter fmodelid2 = new QFilter("number", "in", getTemplateModel().getRowcolDims());
            QFilter[] filters = {fmodelid, fmodelid2};
            rowColDimObjs = QueryServiceHelper.query("DimMetaUtil",
                    "epm_dimension", selectFields, filters, "number");
        }
        return rowColDimObjs;
    }

    private void cacheBatMembEntityModel(BatchMembEntity entityModel) {
        this.getPageCache().put("entitymodel", SerializationUtils.serializeToBase64(entityModel));
    }

    // 行列数据点信息编辑分录
    private void initRCMembEntry() {
        // Dimensions are keyed by number so the area's own dimension order decides the column
        // order below.
        List<DynamicObject> rowColDimObjs = getRankDim();
        if (rowColDimObjs != null) {
            Map<String, DynamicObject> dimObjsMap = new HashMap<>(16);
            rowColDimObjs.forEach(dimObj ->
                    dimObjsMap.put(dimObj.getString("number"), dimObj)
            );
            log.info("initRCMembEntry all number:{}", dimObjsMap.keySet().toString());
            initRCMembEntry(dimObjsMap);
        }
    }

    /**
     * Builds a fresh member model from the area's row dimensions, or its column dimensions when it
     * floats on columns, gives each a dimN text field captioned with its name, and caches the
     * model and the number-to-field map.
     */
    private void initRCMembEntry(Map<String, DynamicObject> dimObjs) {
        BatchMembEntity membsEntity = new BatchMembEntity();

        IMultiAreaSetting as = getAreaSetting();
        List<String> dims = null;
        if (as.getFloatOnWhere() != 1) {
            dims = as.getRowdims();
        } else {
            dims = as.getColdims();
        }
        if (dims != null) {
            log.info("dim row :{}", dims.toString());
            dims.forEach(d -> {
                DynamicObject obj = dimObjs.get(d);
                // Numbers that the query did not return are skipped, so dimN indexes follow only
                // the dimensions found.
                if (obj != null) {
                    membsEntity.addDimension(obj.getLong("id"), obj.getString("number"), obj.getString("name"),
                            obj.getInt("dseq"), obj.getString("membermodel"));
                }
            });

            Map<String, String> fieldKeys = new HashMap<>(16);

            if (!membsEntity.getDimensions().isEmpty()) {
                int seq = 0;
                for (IDimension dim : membsEntity.getDimensions()) {
                    log.info("add textEdit:{}", ("dim" + seq));
                    // Fields are handed out in the same order dimensions were added, so field dimN
                    // always shows dimensions.get(N), which click and closedCallBack rely on.
                    TextEdit textEdit = this.getControl(("dim" + seq++));
                    textEdit.setCaption(new LocaleString(dim.getName()));
                    textEdit.setVisible(null, true);

                    fieldKeys.put(dim.getNumber(), textEdit.getKey());
                }
            }
            cacheFieldKeys(fieldKeys);
        }

        // The model is cached even when the area has no dimensions, so getBatMembEntityModel does
        // not throw later.
        cacheBatMembEntityModel(membsEntity);
    }

    private void cacheFieldKeys(Map<String, String> fieldKeys) {
        // Stored as JSON, and getFieldKeys reads it back as a plain Map.
        this.getPageCache().put("fieldKeys", SerializationUtils.toJsonString(fieldKeys));
    }

    /**
     * Returns the field map held on this instance, else the cached one, else null.
     */
    private Map<String, String> getFieldKeys() {
        if (fieldKeys != null) {
            return fieldKeys;
        }
        String str_fieldKeys = this.getPageCache().get("fieldKeys");
        if (StringUtils.isNotEmpty(str_fieldKeys)) {
            return SerializationUtils.fromJsonString(str_fieldKeys, Map.class);
        }
        return null;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        this.getPageCache().put("currentIndexRow", String.valueOf(row));
    }


    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        int rowIndex = cellClickEvent.getRow();
        this.getPageCache().put("currentIndexRow", String.valueOf(rowIndex));
        // 汇总排序、汇总格式和维度字段由点击事件处理
        if (fieldKey.equals(TOTALROWSORTRULE) || fieldKey.equals("rowformat") || fieldKey.startsWith("dim")) {
            return;
        }
        if (FLOATRANGE.equals(fieldKey)) {
            IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);

            pageCache.put("pageid", this.getView().getPageId());
            pageCache.put("row", String.valueOf(cellClickEvent.getRow()));
        }
    }

    /**
     * Returns the numbers of the dimensions that have a float member in the given row, in
     * dimension order; the sort and title dialogs work only on these.
     */
    private List<String> getAreaFloatDimnumber(int rowIndex, BatchMembEntity batchMembEntity) {
        RowColDimMember[] rowMembs = batchMembEntity.getMemberRows().get(rowIndex);
        List<IDimension> dimensions = batchMembEntity.getDimensions();
        List<String> dimNemberList = new ArrayList<>(dimensions.size());
        for (int i = 0; i < rowMembs.length; i++) {
            RowColDimMember rowMemb = rowMembs[i];
            if (rowMemb != null && rowMemb.isFloat()) {
                dimNemberList.add(dimensions.get(i).getNumber());
            }
        }
        return dimNemberList;
    }

    /**
     * Opens the total-row format dialog modally with the float dimensions, the model id, any
     * existing text and format settings, and the area and float positions; it reports back under
     * TOTALROWFORMAT_CALLBACK.
     */
    private void openRowFormat(List<String> dimNemberList, String floatRange,
                               Set<FixReportTotalTitleMuliTextDto> titalMuliTextDtos,
                               List<FixReportTotalTitleFormatDto> fixReportTotalTitleFormatDtos) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_fixtemplate_rowformat");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, TOTALROWFORMAT_CALLBACK));
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("dimNumbers", SerializationUtils.toJsonString(dimNemberList));
        formShowParameter.setCustomParam("modelid", this.getModelId());
        if (titalMuliTextDtos != null && !titalMuliTextDtos.isEmpty()) {
            formShowParameter.setCustomParam("titalMuliTextDtos", SerializationUtils.serializeToBase64(titalMuliTextDtos));
        }
        if (CollectionUtils.isNotEmpty(fixReportTotalTitleFormatDtos)) {
            formShowParameter.setCustomParam("fixTotalRowFormat", ObjectSerialUtil.toByteSerialized(fixReportTotalTitleFormatDtos));
        }
        formShowParameter.setCustomParam("startPosition", this.getAreaSetting().getStartPosition());
        formShowParameter.setCustomParam("areaRange", this.getAreaSetting().getAreaRange());
        formShowParameter.setCustomParam("floatrange", floatRange);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Checks that there is room for a sequence column to the left of the area before opening the
     * sequence dialog; an area whose start x is below 1 is refused whether areas overlap by row or
     * by column.
     */
    private void openRowSeq() {
        String overlapOnAreas = FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges());
        IMultiAreaSetting areaSetting = this.getAreaSetting();
        int i = ExcelUtils.pos2X(areaSetting.getAreaRangeStart());
        if ("col".equals(overlapOnAreas)) {
            if (i < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("区域预留位置不足、无法设置序列号。", "BGFixTemplateSeqSettingPlugin_2", "epm-eb-formplugin"));
                return;
            }
        } else if ("row".equals(overlapOnAreas)) {
            if (i < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("区域预留位置不足、无法设置序列号。",
                        "BGFixTemplateSeqSettingPlugin_2", "epm-eb-formplugin"));
                return;
            } else {
                // When areas overlap by row, the area just before this one in sorted order must
                // end at least two columns before this area starts.
                IMultiAreaSetting beforeAreaSetting = null;
                FixTemplateProcessHelper.sortAreas(templateModel.getAreaRanges());
                for (int areaIndex = 0;areaIndex < this.getTemplateModel().getAreaRanges().size();areaIndex++) {
                    IMultiAreaSetting areaSetting1 = this.getTemplateModel().getAreaRanges().get(areaIndex);
                    if (areaSetting1.getAreaRange().equals(areaSetting.getAreaRange()) && areaIndex > 0) {
                        beforeAreaSetting = this.getTemplateModel().getAreaRanges().get(areaIndex - 1);
                        break;
                    }
                }
                if (beforeAreaSetting != null) {
                    int beforeEndX = ExcelUtils.pos2X(beforeAreaSetting.getAreaRange().split(":")[1]);
                    // With this area starting at x 4, a previous area ending at x 3 fails since 3
                    // >= 3, while one ending at x 2 leaves room.
                    if (beforeEndX >= i - 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("区域预留位置不足、无法设置序列号。",
                                "BGFixTemplateSeqSettingPlugin_2", "epm-eb-formplugin"));
                        return;
                    }
                }
            }
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_fixtemplate_rowseq");
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, TOTALROWSEQ_CALLBACK));
        formShowParameter.setShowTitle(true);
        // The current sequence setting and its multi-language text are passed in so the dialog
        // opens with them.
        String rowseqinfo = this.getPageCache().get("rowseqinfo");
        formShowParameter.setCustomParam("seqinfo", rowseqinfo);
        Object customParam = this.getPageCache().get("floatRowSeqInfoCache");
        formShowParameter.setCustomParam("floatRowSeqInfoCache", customParam);
        String area = (String) this.getView().getFormShowParameter().getCustomParam("area");
        formShowParameter.setCustomParam("arae", area);
        formShowParameter.setCustomParam(TEMPLATE_MODEL, this.getView().getFormShowParameter().getCustomParam(TEMPLATE_MODEL));
        formShowParameter.setCustomParam(BGTEMPLATE_INFO, this.getView().getFormShowParameter().getCustomParam(BGTEMPLATE_INFO));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Opens the member range picker for one dimension in float mode with variables, properties and
     * exclusions enabled; the entity dimension gets its own action id and show parameter, which
     * makes getMembShowInfo use its view-based label.
     */
    private void showMuliteF7View(RangeF7Param param, IDimension dimsion, Long viewId, List<String> useRange) {
        String actionId = "memberselect";
        if (SysDimensionEnum.Entity.getNumber().equals(dimsion.getNumber())) {
            FormShowParameter formShowParameter = new FormShowParameter();
            param.setShowParameter(formShowParameter);
            actionId = "floatEntitySelect";
        }
        param.setPattern(F7PatternEnum.FLOAT);
        param.setIsNeedVar("isNeedVar");
        param.setOpenProperty(true);
        // 支持排除成员
        param.setShowExclude(true);
        param.setCloseCallBack(new CloseCallBack(this, actionId));
        // A null range list leaves the picker's scopes unrestricted, which click uses for summary
        // rows.
        if (useRange != null) {
            param.setUserRange(useRange);
        }
        CustomF7utils.openCustomF7Range(getModelId(), dimsion.getNumber(), viewId, this.getView(), param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String backKey = closedCallBackEvent.getActionId();
        if (backKey.equals("memberselect") || "floatEntitySelect".equals(backKey)) {
            RowColDimMember backMemb = (RowColDimMember) closedCallBackEvent.getReturnData();
            if (backMemb == null) {
                return;
            }

            // An empty selection is treated like clearing the dimension for this row.
            if (backMemb.getMembers().isEmpty()) {
                backMemb = null;
            }

            // More than 5000 selected members is refused before anything in the model changes.
            if (backMemb != null && backMemb.getMembers().size() > 5000) {
                this.getView().showTipNotification(ResManager.loadResFormat("最多仅支持选择%1条记录。", "BgFloatSettingPlugin_22", "epm-eb-formplugin", "5000"));
                return;
            }
            if (backMemb != null) {
                // Selected property values get a long number of "propertyNumber!valueNumber", the
                // form accomplishMemberInfo and getMembShowInfo match on.
                Set<Long> ids = new HashSet<>(8);
                backMemb.getMembers().stream().filter(x -> RangeF7PropertyCataEnum.Property.getIndex().equals(x.getType())).forEach(e -> {
                    ids.add(e.getId());
                });
                Map<Long, String> longStringMap = queryProInfo(ids);
                if (!longStringMap.isEmpty()) {
                    backMemb.getMembers().stream().filter(x -> RangeF7PropertyCataEnum.Property.getIndex().equals(x.getType())).forEach(e -> {
                        e.setLongNumber(longStringMap.get(e.getId()) + "!" + e.getNumber());
                    });
                }
            }
            // click stored which dimN field opened the picker, and its numeric suffix is the
            // dimension index: "dim3" gives 3.
            String fieldKey = this.getPageCache().get("currentEntityField");

            IDataModel dataModel = this.getModel();
            String cuurrentIndexRow = this.getPageCache().get("currentIndexRow");
            // Falls back to the grid's current row when no row was recorded.
            int rowIndex = dataModel.getEntryCurrentRowIndex(ENTRYENTITY);
            if (StringUtils.isNotEmpty(cuurrentIndexRow)) {
                rowIndex = Integer.parseInt(cuurrentIndexRow);
            }
            BatchMembEntity membersModel = getBatMembEntityModel();
            int fieldIndex = Integer.parseInt(fieldKey.substring(3));
            IDimension iDimension = membersModel.getDimensions().get(fieldIndex);
            // The label is written before the model changes; with the entity action id,
            // getMembShowInfo reads currentEntityField itself.
            dataModel.setValue(fieldKey, getMembShowInfo(backMemb, backKey, rowIndex, iDimension.getNumber(), true), rowIndex);

            RowColDimMember oldMemb = membersModel.getMemberRows().get(rowIndex)[fieldIndex];

            // 浮动状态不一样，需要重绘
            if (oldMemb == null || backMemb == null || backMemb.isFloat() != oldMemb.isFloat()) {
                this.getPageCache().put("needRepaint", "true");
            }

            membersModel.getMemberRows().get(rowIndex)[fieldIndex] = backMemb;

            // Must follow the assignment above so the check sees the new choice.
            checkFloatInfo(rowIndex);
            cacheBatMembEntityModel(membersModel);
            // Cleared so a later event with no fresh click does not act on this row;
            // propertyChanged ignores changes when no row is recorded.
            this.getPageCache().remove("currentIndexRow");
        } else if (backKey.equals(TOTALROWSORTTULE_CALLBACK)) {
            Object returnData = closedCallBackEvent.getReturnData();
            String cuurrentIndexRow = this.getPageCache().get("currentIndexRow");
            IDataModel dataModel = this.getModel();
            int rowIndex = dataModel.getEntryCurrentRowIndex(ENTRYENTITY);
            if (StringUtils.isNotEmpty(cuurrentIndexRow)) {
                rowIndex = Integer.parseInt(cuurrentIndexRow);
            }
            BatchMembEntity membersModel = getBatMembEntityModel();
            if (returnData != null) {
                // The string "reset" clears this row's sort settings; any other non-null result
                // replaces them as a list.
                if ("reset".equals(returnData)) {
                    membersModel.getSortInfoList().get(rowIndex).clear();
                    this.getModel().setValue(TOTALROWSORTRULE, "", rowIndex);
                } else {
                    List<FixReportSortDiminfoDto> temp = (List<FixReportSortDiminfoDto>) returnData;
                    membersModel.getSortInfoList().set(rowIndex, temp);
                    this.getModel().setValue(TOTALROWSORTRULE, getSortInfoName(temp), rowIndex);
                }
            }
            this.getView().updateView(TOTALROWSORTRULE, rowIndex);
            cacheBatMembEntityModel(membersModel);
            this.getPageCache().remove("currentIndexRow");
        } else if (backKey.equals(TOTALROWFORMAT_CALLBACK)) {
            closeCallBackTotalRowTitle(closedCallBackEvent);
        } else if (backKey.equals(TOTALROWSEQ_CALLBACK)) {
            closeCallBackFloatRowSeq(closedCallBackEvent);
        }
    }


    /**
     * Stores the chosen sequence setting, read by sync on confirm and passed back in by
     * openRowSeq, and its multi-language text, returned to the parent on confirm; a result that is
     * not a Map is ignored.
     */
    private void closeCallBackFloatRowSeq(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) returnData;
            if (result != null) {
                FixReportRowSeqDto seqDto = (FixReportRowSeqDto) result.get("seqInfo");
                if (seqDto != null) {
                    String seqDtoStr = ObjectSerialUtil.toByteSerialized(seqDto);
                    this.getPageCache().put("rowseqinfo", seqDtoStr);
                }
                Object muliInfo = result.get("muliInfo");
                if (muliInfo instanceof Set) {
                    Set<FixReportRowSeqMuliTextDto> muliInfoSet = (Set<FixReportRowSeqMuliTextDto>) muliInfo;
                    if (CollectionUtils.isNotEmpty(muliInfoSet)) {
                        this.getPageCache().put("floatRowSeqInfoCache", SerializationUtils.serializeToBase64(muliInfoSet));
                    }
                }
            }
        }


    }

    /**
     * Applies the format dialog's result to the recorded row: "reset" clears its formats and their
     * prefix/suffix text; otherwise the returned format list and text set are stored.
     */
    private void closeCallBackTotalRowTitle(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        String cuurrentIndexRow = this.getPageCache().get("currentIndexRow");
        IDataModel dataModel = this.getModel();
        int rowIndex = dataModel.getEntryCurrentRowIndex(ENTRYENTITY);
        if (StringUtils.isNotEmpty(cuurrentIndexRow)) {
            rowIndex = Integer.parseInt(cuurrentIndexRow);
        }
        BatchMembEntity membersModel = getBatMembEntityModel();
        if (returnData != null) {
            if ("reset".equals(returnData)) {
                membersModel.getTotalRowFormatList().get(rowIndex).clear();
                this.getModel().setValue(ROWFORMAT, "", rowIndex);
                //删除对应维度的前后缀的多语项
                FixReportTotalTitleService.beforeDeleteEntity(getPageCache(), new int[]{rowIndex}, getModel(), getAreaSetting());
            } else {
                Map<String, Object> temp = (Map<String, Object>) returnData;
                Object formatInfo = temp.get("formatInfo");
                if (formatInfo != null) {
                    try {
                        List<FixReportTotalTitleFormatDto> formatDtoList = (List<FixReportTotalTitleFormatDto>) formatInfo;
                        membersModel.getTotalRowFormatList().set(rowIndex, formatDtoList);
                        String title = ResManager.loadKDString("已设置", "BgFloatSettingPlugin_18", "epm-eb-formplugin");
                        // An empty returned list blanks the marker, so the row no longer shows
                        // "Set".
                        this.getModel().setValue(ROWFORMAT, CollectionUtils.isEmpty(formatDtoList) ? "" : title, rowIndex);
                    } catch (Exception e) {
                        log.error("closeCallBackTotalRowTitle", e);
                    }
                }
                Object muliInfo = temp.get("muliInfo");
                if (muliInfo != null) {
                    try {
                        Set<FixReportTotalTitleMuliTextDto> formatDtoList = (Set<FixReportTotalTitleMuliTextDto>) muliInfo;

                        // An empty text set removes the row's existing prefix/suffix text.
                        if (CollectionUtils.isEmpty(formatDtoList)) {
                            //删除对应维度的前后缀的多语项
                            FixReportTotalTitleService.beforeDeleteEntity(getPageCache(), new int[]{rowIndex}, getModel(), getAreaSetting());
                        } else {

                            Map<String, Set<FixReportTotalTitleMuliTextDto>> muliInfoMap = new HashMap<>(16);
                            String s = this.getPageCache().get("floatTotalTitleInfoCache");
                            if (StringUtils.isNotEmpty(s)) {
                                muliInfoMap = (Map<String, Set<FixReportTotalTitleMuliTextDto>>) SerializationUtils.deSerializeFromBase64(s);
                            }
                            //如果之前已经有接收场景
                            Set<FixReportTotalTitleMuliTextDto> fixReportTotalTitleMuliTextDtos = muliInfoMap.get(this.getAreaSetting().getAreaRange());
                            // When this area already has cached text, the new set is handed to the
                            // beforeDeleteEntity overload instead of being stored directly.
                            if (CollectionUtils.isNotEmpty(fixReportTotalTitleMuliTextDtos)) {
                                //删除对应维度的前后缀的多语项
                                FixReportTotalTitleService.beforeDeleteEntity(getPageCache(), new int[]{rowIndex}, getModel(), getAreaSetting(), formatDtoList);
                            } else {
                                muliInfoMap.put(this.getAreaSetting().getAreaRange(), formatDtoList);
                                this.getPageCache().put("floatTotalTitleInfoCache", SerializationUtils.serializeToBase64(muliInfoMap));
                            }
                        }
                    } catch (Exception e) {
                        log.error("closeCallBackTotalRowTitle", e);
                    }
                }
            }
        }
        // Refreshes the format cell and writes the model back whatever the dialog returned.
        this.getView().updateView(ROWFORMAT, rowIndex);
        cacheBatMembEntityModel(membersModel);
        this.getPageCache().remove("currentIndexRow");
    }

    /**
     * Maps each property value id to the number of the property it belongs to.
     */
    private Map<Long, String> queryProInfo(Set<Long> ids) {
        MemberPropCache propCache = MemberPropCacheService.getOrCreate(getModelId());
        List<CustomPropertyValue> propertyValues = propCache.getPropertyValue(ids);
        Map<Long, String> longStringMap = new HashMap<>(propertyValues.size());
        propertyValues.forEach(x -> longStringMap.put(x.getId(), x.getProp().getNumber()));
        return longStringMap;
    }

    /**
     * Checks whether the given row has a float member; the labeled break stops at the first float
     * found in that row.
     */
    private void checkFloatInfo(int rowIndex) {
        BatchMembEntity membersModel = getBatMembEntityModel();
        boolean hasFloat = false;
        boolean rowHasFloat = false;
        int index=0;
        out:
        for (RowColDimMember[] rowMembs : membersModel.getMemberRows()) {
            for (RowColDimMember memb : rowMembs) {
                if ( memb != null && memb.isFloat()) {
                    hasFloat = true;
                    // 检查浮动的行是否是当前行
                    if (index == rowIndex) {
                        rowHasFloat = true;
                        break out;
                    }
                }
            }
            index++;
        }

        if (rowHasFloat) {
            clearFixMembsAfterSelFloat(membersModel.getMemberRows().get(rowIndex), rowIndex);
        }
    }

    /**
     * Once a row has a float member, fixed dimensions in it with more than one member are cleared,
     * since sync writes only the first member of a fixed choice.
     */
    private void clearFixMembsAfterSelFloat(RowColDimMember[] membs, int rowIndex) {
        for (int i = 0; i < membs.length; i++) {
            if (membs[i] == null) {
                continue;
            }

            if (!membs[i].isFloat() && membs[i].getMembers().size() > 1) {
                membs[i].setMembers(null);

                // Blanking the dimN cell also fires propertyChanged, which nulls that slot in the
                // model while currentIndexRow still points at this row.
                this.getModel().setValue("dim" + i, null, rowIndex);
            }
        }
    }

    /**
     * Builds the text for a dimension cell: a float or fixed prefix, then each member's name with
     * its scope and an exclusion mark, comma separated; returns "" for null and, optionally with a
     * notice, for an empty choice.
     */
    private String getMembShowInfo(RowColDimMember member, String backKey, int rowIndex, String dimnumber, boolean needTip) {
        StringBuilder sb = new StringBuilder();
        if (member != null) {
            if (member.isFloat()) {
                sb.append(ResManager.loadKDString("浮动成员：", "BgFloatSettingPlugin_1", "epm-eb-formplugin"));
            } else {
                sb.append(ResManager.loadKDString("固定成员：", "BgFloatSettingPlugin_2", "epm-eb-formplugin"));
            }
            // For the entity picker, names come from the entity dimension in the area's view, and
            // members, properties and variables are keyed separately.
            if ("floatEntitySelect".equals(backKey)) {
                String fieldKey = this.getPageCache().get("currentEntityField");
                int dimIndex = Integer.parseInt(fieldKey.substring(3));
                BatchMembEntity batchMembEntity = getBatMembEntityModel();
                IDimension dimsion = batchMembEntity.getDimensions().get(dimIndex);
                //根据维度获取到视图id
                Long viewId = DimensionViewServiceHelper.getViewId(getTemplateModel().getDimemsionViews(), getTemplateModel().getTemplateBaseInfo().getDatasetID(), dimsion.getNumber(), getAreaSetting().getAreaRangeStart());
                if (!member.getMembers().isEmpty()) {
                    IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
                    Dimension dimension = orCreate.getDimension(SysDimensionEnum.Entity.getNumber());
                    // Insertion order is kept for the label, and identical keys collapse: member
                    // "E01" with scope 10 becomes key "E01_!10".
                    Map<String, Integer> valueMap = new LinkedHashMap<>(16);
                    Map<String, Boolean> excludeMap = new HashMap<>(16);
                    member.getMembers().forEach(memb -> {
                        //对于成员类型的单独处理
                        if (RangeF7PropertyCataEnum.Member.getIndex().equals(memb.getType())) {
                            valueMap.put(memb.getNumber() + "_!" + memb.getScope(), memb.getScope());
                        }
                        //对于属性类型的特殊处理，为拼接的number设置范围
                        if (RangeF7PropertyCataEnum.Property.getIndex().equals(memb.getType())) {
                            valueMap.put(memb.getLongNumber() + "#" + memb.getScope(), memb.getScope());
                        }
                        if (RangeF7PropertyCataEnum.Var.getIndex().equals(memb.getType())) {
                            valueMap.put(memb.getNumber() + "_@" + memb.getName(), memb.getScope());
                        }

                        // Exclusion is keyed by number, so every key whose number part matches
                        // gets the removed mark.
                        if (((DefaultDimMember) memb).getIsExclude()) {
                            excludeMap.put(memb.getNumber(), ((DefaultDimMember) memb).getIsExclude());
                        }
                    });

                    if (valueMap.size() <= 0) {
                        if (needTip) {
                            this.getView().showTipNotification(ResManager.loadKDString("所选成员范围解析结果为空，请重新选择。",
                                    "BgTemplateListPlugin_47", "epm-eb-formplugin"));
                        }
                        return "";
                    }
                    for (Map.Entry<String, Integer> next : valueMap.entrySet()) {
                        String key = next.getKey();
                        String[] s = new String[0];
                        boolean isProperty = false;
                        boolean isVar = false;
                        if (key.contains("_!")) {
                            s = key.split("_!");
                        } else if (key.contains("#")) {
                            s = key.split("#");
                            //若为属性
                            isProperty = true;
                        } else if (key.contains("_@")) {
                            s = key.split("_@");
                            isVar = true;
                        }
                        // Keys that do not split into exactly two parts add nothing to the label.
                        if (s.length != 2) {
                            continue;
                        }
                        Integer value = next.getValue();
                        Boolean orDefault = excludeMap.getOrDefault(s[0], false);
                        if (orDefault) {
                            sb.append(ResManager.loadKDString("(移除)", "BgFloatSettingPlugin_23", "epm-eb-formplugin"));
                        }

                        if (isProperty) {
                            //获取属性的值
                            for (IDimensionMember memberMember : member.getMembers()) {
                                if (memberMember.getLongNumber() != null && memberMember.getLongNumber().equals(s[0])) {
                                    sb.append(memberMember.getName());
                                }
                            }
                        } else if (isVar) {
                            // A variable key carries its name after "_@", so the name is shown
                            // directly.
                            sb.append(s[1]);
                        } else {
                            Member dimensionMember = dimension.getMember(viewId, s[0]);
                            if (dimensionMember != null) {
                                sb.append(dimensionMember.getName());
                            }
                        }
                        RangeEnum rangeEnum = RangeEnum.getRangeByVal(value);
                        // Scope ONLY adds no suffix; any other scope appends its name.
                        if (rangeEnum != RangeEnum.ONLY) {
                            sb.append(rangeEnum.getName());
                        }
                        sb.append(",");
                    }

                    // Drops the trailing comma left by the loop.
                    if (sb.lastIndexOf(",") == sb.length() - 1) {
                        sb.deleteCharAt(sb.length() - 1);
                    }
                }
            } else {
                //成员为空
                if (member.getMembers().isEmpty()) {
                    if (needTip) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选成员范围解析结果为空，请重新选择。",
                                "BgTemplateListPlugin_47", "epm-eb-formplugin"));
                    }
                    return "";
                }
                IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
                Long bizModel = getTemplateModel().getTemplateBaseInfo().getBizModel();
                member.getMembers().forEach(memb -> {
                    RangeEnum rangeEnum = RangeEnum.getRangeByVal(memb.getScope());
                    String name = memb.getName();
                    if (StringUtils.isEmpty(name)) {
                        // A member without a stored name is looked up by number in any view of the
                        // template's business model; if none is found its name stays null.
                        Member memberByAnyView = orCreate.getMemberByAnyView(bizModel, dimnumber, memb.getNumber());
                        if (memberByAnyView != null) {
                            name = memberByAnyView.getName();
                        }
                    }
                    if (((DefaultDimMember) memb).getIsExclude()) {
                        sb.append(ResManager.loadKDString("(移除)", "BgFloatSettingPlugin_23", "epm-eb-formplugin", new Object[0]));
                    }
                    sb.append(name);
                    if (rangeEnum != RangeEnum.ONLY) {
                        sb.append(rangeEnum.getName());
                    }
                    sb.append(",");
                });

                if (sb.lastIndexOf(",") == sb.length() - 1) {
                    sb.deleteCharAt(sb.length() - 1);
                }
            }
        }
        return sb.toString();
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    private Set<String> ignoreChangeProperties = null;

    /**
     * Keeps range and size consistent with each other and empties model slots when a dimension,
     * sort or format cell is blanked.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String propKey = e.getProperty().getName();
        // ignoreChangeProperties is set just before one field writes the other, so the event that
        // write fires for the counterpart returns here.
        if (ignoreChangeProperties != null && ignoreChangeProperties.contains(propKey)) {
            return;
        }
        String currentIndexRow = this.getPageCache().get("currentIndexRow");
        int index = -1;
        if (StringUtils.isNotEmpty(currentIndexRow)) {
            index = Integer.parseInt(currentIndexRow);
        }

        if (propKey.equals(FLOATRANGE)) {
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            DynamicObject dynamicObject = e.getChangeSet()[0].getDataEntity();
            if (newValue != null && StringUtils.isNotEmpty(newValue)) {
                // A new range "B5:D7" gives size 7 - 5 + 1 = 3; the row comes from the 1-based
                // "seq" of the changed row.
                String[] floatrangeSplit = newValue.split(":");
                if (floatrangeSplit.length == 2) {
                    Point startPoint = ExcelUtils.pos2Point(floatrangeSplit[0]);
                    Point endPoint = ExcelUtils.pos2Point(floatrangeSplit[1]);
                    int rowIndex = dynamicObject.getInt("seq") - 1;
                    ignoreChangeProperties = Collections.singleton(FLOATSIZE);
                    this.getModel().setValue(FLOATSIZE, String.valueOf(endPoint.y - startPoint.y + 1), rowIndex);
                    //删除不存在范围内的前后缀设置信息
                    FixReportTotalTitleService.floatRangeChange(getPageCache(), (String) e.getChangeSet()[0].getOldValue(), newValue, getAreaSetting());
                }
                this.getPageCache().put("needRepaint", "true");
            }
        } else if (propKey.equals(FLOATSIZE)) {
            Integer newValue = (Integer) e.getChangeSet()[0].getNewValue();
            DynamicObject dynamicObject = e.getChangeSet()[0].getDataEntity();

            if (newValue != null) {
                String floatrange = dynamicObject.getString(FLOATRANGE);
                if (StringUtils.isNotEmpty(floatrange)) {
                    String[] floatrangeSplit = floatrange.split(":");

                    if (floatrangeSplit.length == 2) {
                        Point startPoint = ExcelUtils.pos2Point(floatrangeSplit[0]);
                        Point endPoint = ExcelUtils.pos2Point(floatrangeSplit[1]);

                        ignoreChangeProperties = Collections.singleton(FLOATRANGE);
                        // A new size keeps the start cell and end column and moves the end row:
                        // "B5:D7" with size 5 gives end row 5 + 4 = 9, so "B5:D9".
                        String newFloatRange = floatrangeSplit[0] + ":" + ExcelUtils.xy2Pos(endPoint.x,
                                (startPoint.y + (newValue - 1)));
                        this.getModel().setValue(FLOATRANGE, newFloatRange, dynamicObject.getInt("seq") - 1);

                        //删除不存在范围内的前后缀设置信息
                        FixReportTotalTitleService.floatRangeChange(getPageCache(), floatrange, newFloatRange, getAreaSetting());
                    }

                    this.getPageCache().put("needRepaint", "true");
                }
            }
        } else if (propKey.startsWith("dim")) {
            // 清空准备更新
            if (index == -1) {
                return;
            }
            // Only blanking clears the slot; a non-empty label is written by closedCallBack after
            // the model is set.
            if (e.getChangeSet()[0].getNewValue() == null || e.getChangeSet()[0].getNewValue() == "") {
                BatchMembEntity membersModel = getBatMembEntityModel();
                int fieldIndex = Integer.parseInt(propKey.substring(3));
                membersModel.getMemberRows().get(index)[fieldIndex] = null;
                cacheBatMembEntityModel(membersModel);
            }
        } else if (propKey.equals(TOTALROWSORTRULE)) {
            // 清空准备更新
            if (index == -1) {
                return;
            }
            if (e.getChangeSet()[0].getNewValue() == null || e.getChangeSet()[0].getNewValue() == "") {
                BatchMembEntity membersModel = getBatMembEntityModel();
                membersModel.getSortInfoList().set(index, null);
                cacheBatMembEntityModel(membersModel);
            }
        } else if (propKey.equals(ROWFORMAT)) {
            // 清空准备更新
            if (index == -1) {
                return;
            }
            if (e.getChangeSet()[0].getNewValue() == null || e.getChangeSet()[0].getNewValue() == "") {
                BatchMembEntity membersModel = getBatMembEntityModel();
                membersModel.getTotalRowFormatList().set(index, null);
                //删除对应的前后缀的多语项
                FixReportTotalTitleService.beforeDeleteEntity(getPageCache(), new int[]{index}, getModel(), getAreaSetting());
                cacheBatMembEntityModel(membersModel);
            }
        }
    }

    /**
     * Handles the sequence, sort and title toolbar items; sort and title need exactly one selected
     * row of summary type, which is then recorded as currentIndexRow.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRYENTITY);
        if (SEQ_SETTING.equals(itemKey)) {
            openRowSeq();
        } else if (TOTALROWSORT.equals(itemKey) || TOTALROWTITLE.equals(itemKey)) {
            if (entryGrid == null) {
                return;
            }
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的汇总行。", "BgFloatSettingPlugin_20", "epm-eb-formplugin"));
                return;
            } else if (selectRows.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请单选汇总行进行操作。", "BgFloatSettingPlugin_19", "epm-eb-formplugin"));
                return;
            }
            int rowIndex = selectRows[0];
            String rangetype = (String) this.getModel().getValue(RANGETYPE, rowIndex);
            if (!"1".equals(rangetype)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择汇总行进行操作。", "BgFloatSettingPlugin_21", "epm-eb-formplugin"));
                return;
            }
            this.getPageCache().put("currentIndexRow", String.valueOf(rowIndex));
            if (TOTALROWTITLE.equals(itemKey)) {
                openTotalRowTitle(rowIndex);
            } else if (TOTALROWSORT.equals(itemKey)) {
                openTotalSort(rowIndex);
            }
        }
    }

    /**
     * Opens the sort dialog for a summary row's float dimensions, passing any existing sort
     * settings; a row with no float member gets a notice instead.
     */
    private void openTotalSort(int rowIndex) {
        String rangeType = (String) this.getModel().getValue(RANGETYPE, rowIndex);
        // 仅汇总行可设置
        if (!"1".equals(rangeType)) {
            return;
        }
        BatchMembEntity batchMembEntity = getBatMembEntityModel();
        List<String> dimNemberList = getAreaFloatDimnumber(rowIndex, batchMembEntity);
        if (CollectionUtils.isNotEmpty(dimNemberList)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_fixtemplate_rowsort");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, TOTALROWSORTTULE_CALLBACK));
            formShowParameter.setShowTitle(true);
            formShowParameter.setCustomParam("dimNumbers", SerializationUtils.toJsonString(dimNemberList));
            formShowParameter.setCustomParam("modelid", this.getModelId());
            List<FixReportSortDiminfoDto> fixReportSortDiminfoDtos = batchMembEntity.getSortInfoList().get(rowIndex);
            if (CollectionUtils.isNotEmpty(fixReportSortDiminfoDtos)) {
                formShowParameter.setCustomParam("sortInfo", ObjectSerialUtil.toByteSerialized(fixReportSortDiminfoDtos));
            }
            this.getView().showForm(formShowParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("所选行未设置浮动成员，请设置浮动成员后再试。", "BgFloatSettingPlugin_4", "epm-eb-formplugin"));
        }
    }

    /**
     * Opens the title format dialog for a summary row with its float dimensions, range, cached
     * text and existing formats; a row with no float member gets a notice instead.
     */
    private void openTotalRowTitle(int rowIndex) {
        String rangeType = (String) this.getModel().getValue(RANGETYPE, rowIndex);
        // 仅汇总行可设置
        if (!"1".equals(rangeType)) {
            return;
        }
        BatchMembEntity batchMembEntity = getBatMembEntityModel();
        List<String> dimNemberList = getAreaFloatDimnumber(rowIndex, batchMembEntity);
        if (CollectionUtils.isNotEmpty(dimNemberList)) {
            String floatRange = (String) this.getModel().getValue(FLOATRANGE, rowIndex);

            Set<FixReportTotalTitleMuliTextDto> titleInfo = FixReportTotalTitleService.getFixReportTotalTitleMuliTextDtos(floatRange, this.getPageCache(), this.getAreaSetting());
            List<FixReportTotalTitleFormatDto> fixReportTotalTitleFormatDtos = batchMembEntity.getTotalRowFormatList().get(rowIndex);
            openRowFormat(dimNemberList, floatRange, titleInfo, fixReportTotalTitleFormatDtos);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("所选行未设置浮动成员，请设置浮动成员后再试。", "BgFloatSettingPlugin_4", "epm-eb-formplugin"));
        }
    }

    /**
     * Handles the confirm button and the clickable summary and dimension fields; each field click
     * needs a recorded row.
     */
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control) evt.getSource()).getKey();

        String currentIndexRow = this.getPageCache().get("currentIndexRow");
        int index = -1;
        if (StringUtils.isNotEmpty(currentIndexRow)) {
            index = Integer.parseInt(currentIndexRow);
        }

        if (clickKey.equals("btn_confirm")) {
            if (validate()) {
                IMultiAreaSetting areaSetting = getAreaSetting();
                String oldAreaRange = areaSetting.getAreaRange();
                Map<String, Object> backData = new HashMap<>(16);
                List<ECell> propertyCells = new ArrayList<>(16);
                // sync edits the area setting in place and fills propertyCells; the old range goes
                // along so the parent can find the area it replaces.
                IMultiAreaSetting newArea = sync(getBatMembEntityModel(), areaSetting, propertyCells);
                backData.put("newAreaSet", newArea);
                backData.put("oldAreaRange", oldAreaRange);
                backData.put("propertyCells", propertyCells);
                backData.put("needRepaint", this.getPageCache().get("needRepaint"));
                String value = this.getPageCache().get("floatTotalTitleInfoCache");
                backData.put("floatTotalTitleInfoCache", value);
                backData.put("floatRowSeqInfoCache", this.getPageCache().get("floatRowSeqInfoCache"));

                // The whole result map is serialized to one Base64 string before it goes to the
                // parent.
                this.getView().returnDataToParent(SerializationUtils.serializeToBase64(backData));
                this.getView().close();
            } else {
                return;
            }
        } else if (clickKey.equals(TOTALROWSORTRULE)) {
            if (index == -1) {
                return;
            }
            openTotalSort(index);
        } else if ("rowformat".equals(clickKey)) {
            if (index == -1) {
                return;
            }
            openTotalRowTitle(index);
        } else if (clickKey.startsWith("dim")) {
            if (index == -1) {
                return;
            }
            // 打开多选成员树形控件时更新行列点成员信息
            RangeF7Param param = new RangeF7Param();
            // The field key's numeric suffix is the dimension index: "dim12" gives 12.
            int dimIndex = Integer.parseInt(clickKey.substring(3, clickKey.length()));
            BatchMembEntity batchMembEntity = getBatMembEntityModel();
            // Out-of-range dimension or row indexes end the click without opening a picker.
            if (batchMembEntity == null ||
                    batchMembEntity.getDimensions() == null ||
                    dimIndex < 0 || dimIndex >= batchMembEntity.getDimensions().size()
                    || index < 0 || index >= batchMembEntity.getMemberRows().size()) {
                return;
            }
            IDimension dimsion = batchMembEntity.getDimensions().get(dimIndex);
            RowColDimMember[] rowMembs = batchMembEntity.getMemberRows().get(index);
            RowColDimMember member = rowMembs[dimIndex];
            // The picker's float check starts on and is turned off only when the row already has a
            // fixed member for this dimension.
            param.setCheckFloat(true);
            if (member != null && !member.isFloat()) {
                param.setCheckFloat(false);
            }
            //根据维度获取到视图id
            Long viewId = DimensionViewServiceHelper.getViewId(getTemplateModel().getDimemsionViews(), getTemplateModel().getTemplateBaseInfo().getDatasetID(), dimsion.getNumber(), getAreaSetting().getAreaRangeStart());
            if (member != null) {
                List<IDimensionMember> members = member.getMembers();
                if (CollectionUtils.isNotEmpty(members)) {
                    Set<Long> excludeIds = new HashSet<>(16);
                    IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
                    for (IDimensionMember iDimensionMember : members) {
                        //成员编码与维度编码相同时重新获取成员信息
                        if (iDimensionMember.getNumber().equals(dimsion.getNumber())) {
                            Member memberByAnyView = iModelCacheHelper.getMember(dimsion.getNumber(), viewId, iDimensionMember.getNumber());
                            if (memberByAnyView != null) {
                                iDimensionMember.setNumber(memberByAnyView.getNumber());
                                iDimensionMember.setId(memberByAnyView.getId());
                            }
                        }
                        //处理排除的情况
                        if (((DefaultDimMember) iDimensionMember).getIsExclude()) {
                            excludeIds.add(iDimensionMember.getId());
                        }
                    }
                    if (CollectionUtils.isNotEmpty(excludeIds)) {
                        param.setExcludeMemberIds(excludeIds);
                    }
                }
                param.setMemberInfo(SerializationUtils.serializeToBase64(member));
            }
            //设置业务模型id
            param.setBizModelId(getTemplateModel().getTemplateBaseInfo().getBizModel());
            //如果是科目设置数据集过滤条件
            if (SysDimensionEnum.Account.getNumber().equals(dimsion.getNumber())) {
                Long dataSet = getTemplateModel().getTemplateBaseInfo().getDatasetID();
                if (dataSet != null && dataSet != 0) {
                    List<QFilter> qFilters = new ArrayList<>(16);
                    //满足数据集id的 和数据集为0的都过滤出来
                    QFilter qFilter = new QFilter("dataset", "=", dataSet).or(new QFilter("dataset", "=", 0));
                    qFilters.add(qFilter);
                    param.setqFilters(qFilters);
                    param.setDatasetId(dataSet);
                }
            }
            //如果为审计追踪维度，过滤掉预算占用
            if (SysDimensionEnum.AuditTrail.getNumber().equals(dimsion.getNumber())) {
                List<QFilter> qFilters = new ArrayList<>(16);
                qFilters.add(new QFilter("number", "!=", "BudgetOccupation"));
                param.setQueryDecompose(true);
            }
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
            String rangeType = "0";
            if (entryentity.size() >= index) {
                DynamicObject dynamicObject = entryentity.get(index);
                rangeType = dynamicObject.getString(RANGETYPE);
            }
            this.getPageCache().put("currentEntityField", clickKey);
            param.setEnableView(false);
            // Detail rows may choose only the single-member and all-detail scopes; summary rows
            // get every scope.
            if ("0".equals(rangeType)) {
                List<String> useRange = new ArrayList<>();
                useRange.add(RangeEnum.ONLY.getIndex() + "");
                useRange.add(RangeEnum.ALL_DETAIL.getIndex() + "");
                showMuliteF7View(param, dimsion, viewId, useRange);
            } else {
                showMuliteF7View(param, dimsion, viewId, null);
            }
        }
    }

    /**
     * Checks every range, then every row's member choices, showing the first problem as a notice
     * and returning false; over-limit summary rows are collected and reported together at the end.
     */
    private boolean validate() {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);
        List<String> floatRanges = new ArrayList<String>(16);
        IMultiAreaSetting areaRange = getAreaSetting();
        Map<String, List<PropertyObj>> propertysMap = areaRange.getDimPropertys();
        // The allowed rectangle comes from the area and its property columns; each range has to be
        // a valid range inside it.
        String validFloatRange = FixTemplateProcessHelper.getValidFloatRange(areaRange, propertysMap);

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        // 第一次循环校验浮动区域范围的合法性
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            for (int i = 0; i < dynamicObjects.size(); i++) {
                DynamicObject dynamicObject = dynamicObjects.get(i);
                String floatRange = dynamicObject.getString(FLOATRANGE);

                if (!FixTemplateProcessHelper.validateArea(floatRange) || !SpreadAreaUtil.isInArea(floatRange, validFloatRange)) {
                    this.getView().showTipNotification(ResManager.loadResFormat("请输入%1内的有效区域。", "BgFloatSettingPlugin_3", "epm-eb-formplugin", validFloatRange));
                    return false;
                }
                floatRanges.add(floatRange);
            }
            // Every pair of ranges is compared once, so n rows take n(n-1)/2 overlap checks.
            if (floatRanges.size() > 1) {
                for (int i = 0; i < floatRanges.size(); i++) {
                    for (int j = i + 1; j < floatRanges.size(); j++) {
                        if (ExcelUtils.isOverlap(floatRanges.get(i), floatRanges.get(j))) {
                            this.getView().showTipNotification(ResManager.loadResFormat("浮动区域%1与%2存在重叠的区域。", "BgFloatSettingPlugin_5", "epm-eb-formplugin",
                                    floatRanges.get(i), floatRanges.get(j)));
                            return false;
                        }
                    }
                }
            }
        }

        BatchMembEntity batchMembEntity = getBatMembEntityModel();
        if (batchMembEntity != null) {
            List<RowColDimMember[]> rowColDimMembers = batchMembEntity.getMemberRows();
            List<List<FixReportSortDiminfoDto>> sortInfoList = batchMembEntity.getSortInfoList();
            if (rowColDimMembers != null && rowColDimMembers.size() > 0) {
                DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
                List<String> largeMaxCountRangeList = new ArrayList<>(entryentity.size());
                for (int i = 0; i < rowColDimMembers.size(); i++) {
                    DynamicObject dynamicObject1 = entryentity.get(i);
                    String rangetype = dynamicObject1.getString(RANGETYPE);
                    // Summary rows need complete choices with no properties on fixed members,
                    // members that resolve, at least one float member, and a combination count
                    // within the limit.
                    if ("1".equals(rangetype)) {
                        RowColDimMember[] rowColDimMember = rowColDimMembers.get(i);
                        List<FixReportSortDiminfoDto> sortDiminfoDtos = new ArrayList<>(16);
                        if (CollectionUtils.isNotEmpty(sortInfoList) && sortInfoList.size() >= i) {
                            sortDiminfoDtos = sortInfoList.get(i);
                        }
                        Set<String> sortDimNumbers = new HashSet<>(16);
                        if (CollectionUtils.isNotEmpty(sortDiminfoDtos)) {
                            for (FixReportSortDiminfoDto sortDiminfoDto : sortDiminfoDtos) {
                                sortDimNumbers.add(sortDiminfoDto.getDimnumber());
                            }
                        }
                        boolean isEmpty = false;
                        boolean hasFloat = false;
                        boolean isError = false;
                        int errorColIndex = 0;
                        boolean fixMemberIsProperty = false;
                        //是否叶子维度组合
                        List<Boolean> leafColFlag = new ArrayList<>(rowColDimMember.length);
                        //幅度控制 1000
                        Integer totalCount = 1;
                        // Walks the dimension columns in order and stops at the first empty one,
                        // fixed member with a property, or unresolved member.
                        for (int colIndex = 0; colIndex < rowColDimMember.length; colIndex++) {
                            RowColDimMember colDimMember = rowColDimMember[colIndex];
                            if (colDimMember == null || colDimMember.getMembers() == null || colDimMember.getMembers().size() == 0) {
                                isEmpty = true;
                                break;
                            }
                            List<IDimensionMember> members = colDimMember.getMembers();

                            //若当前成员为固定成员且包含属性则不允许
                            if (colDimMember != null && !colDimMember.isFloat()) {
                                //固定成员管控 非浮动成员不支持自定义属性
                                IDimensionMember iDimensionMember = members.stream().filter(x -> RangeF7PropertyCataEnum.Property.getIndex().equals(x.getType())).findAny().orElse(null);
                                if (iDimensionMember != null) {
                                    fixMemberIsProperty = true;
                                    break;
                                }
                            }

                            if (colDimMember != null && colDimMember.isFloat()) {
                                hasFloat = true;
                            }
                            IDimension dimsion = batchMembEntity.getDimensions().get(colIndex);

                            //根据维度获取到视图id
                            Long viewId = DimensionViewServiceHelper.getViewId(getTemplateModel().getDimemsionViews(), getTemplateModel().getTemplateBaseInfo().getDatasetID(),
                                    dimsion.getNumber(), getAreaSetting().getAreaRangeStart());

                            //判断是否是叶子(取并集)
                            boolean oneDimHasLeaf = false;
                            //一个维度成员展开后的数量
                            Integer oneDimMentersCount = 0;
                            // Excluded members do not count; each other member is expanded with
                            // its scope in the area's view.
                            for (IDimensionMember member : members) {
                                if (member == null) {
                                    isEmpty = true;
                                    break;
                                }
                                boolean isExclude = ((DefaultDimMember) member).getIsExclude();
                                if (isExclude) {
                                    continue;
                                }
                                List<Member> member2 = modelCache.getMember(dimsion.getNumber(), viewId, member.getNumber(), member.getScope());

                                if (member2 != null) {
                                    // Sort dimensions with 10 and 200 expanded members give 10 ×
                                    // 200 = 2000 combinations, over the 1000 limit.
                                    oneDimMentersCount += member2.size();
                                }
                                if (member2 != null && member2.size() > 0) {
                                    Member result = member2.stream().filter(x -> x.isLeaf()).findAny().orElse(null);
                                    if (result != null) {
                                        oneDimHasLeaf = true;
                                    }
                                } else {
                                    //校验没有找到成员的成员里面是否为变量
                                    if (member2 == null && !member.getNumber().startsWith("@")) {
                                        isError = true;
                                        errorColIndex = colIndex;
                                    }
                                }

                            }
                            //计算汇总排序或者格式的总数
                            if (sortDimNumbers.contains(dimsion.getNumber())) {
                                totalCount *= oneDimMentersCount;
                            }

                            if (isEmpty || isError) {
                                break;
                            }
                            leafColFlag.add(oneDimHasLeaf);

                        }
                        // Checks run in a fixed order, so a row with several problems reports only
                        // the first that applies.
                        if (isEmpty) {
                            this.getView().showTipNotification(ResManager.loadResFormat("第%1行维度成员设置不完整。",
                                    "BgFloatSettingPlugin_14", "epm-eb-formplugin", i + 1));
                            return false;
                        } else if (fixMemberIsProperty) {
                            this.getView().showTipNotification(ResManager.loadResFormat("第%1行非浮动成员不支持自定义属性，请重新选择。",
                                    "BgFloatSettingPlugin_15", "epm-eb-formplugin", i + 1));
                            return false;
                        } else if (isError) {
                            this.getView().showTipNotification(ResManager.loadResFormat("第%1行汇总行，第%2列所选范围无有效成员，请修改设置。",
                                    "BgFloatSettingPlugin_12", "epm-eb-formplugin", i + 1, errorColIndex + 1));
                            return false;
                        } else if (leafColFlag.size() > 0 && leafColFlag.stream().filter(x -> !x).findAny().orElse(true)) {
                            this.getView().showTipNotification(ResManager.loadResFormat("第%1行汇总行包含明细维度组合，请修改设置。",
                                    "BgFloatSettingPlugin_11", "epm-eb-formplugin", i + 1));
                            return false;
                        } else if (!hasFloat) {
                            this.getView().showTipNotification(ResManager.loadResFormat("第%1行：请设置至少一个浮动成员。",
                                    "BgFloatSettingPlugin_8", "epm-eb-formplugin", i + 1));
                            return false;
                        } else if (totalCount > ALLOW_MAX_COUNT) {
                            largeMaxCountRangeList.add(dynamicObject1.getString(FLOATRANGE));
                        }
                    } else {
                        //浮动行数应大于1行
                        if (dynamicObject1.getInt(FLOATSIZE) <= 1) {
                            this.getView().showTipNotification(ResManager.loadResFormat("第%1行浮动类型为明细区域，浮动行数设置应大于1行。",
                                    "BgFloatSettingPlugin_16", "epm-eb-formplugin", i + 1));
                            return false;
                        }
                        RowColDimMember[] rowColDimMember = rowColDimMembers.get(i);
                        boolean hasFloat = false;
                        boolean fixMemberIsProperty = false;
                        for (RowColDimMember m : rowColDimMember) {
                            if (m != null && (m.getMembers() == null || m.getMembers().size() == 0)) {
                                this.getView().showTipNotification(ResManager.loadResFormat("第%1行维度成员设置不完整。",
                                        "BgFloatSettingPlugin_14", "epm-eb-formplugin", i + 1));
                                return false;
                            }

                            //若当前成员为固定成员且包含属性则不允许
                            if (m != null && !m.isFloat()) {
                                List<IDimensionMember> members = m.getMembers();
                                IDimensionMember iDimensionMember = members.stream().filter(x -> RangeF7PropertyCataEnum.Property.getIndex().equals(x.getType())).findAny().orElse(null);
                                if (iDimensionMember != null) {
                                    fixMemberIsProperty = true;
                                    break;
                                }
                            }

                            if (m != null && m.isFloat()) {
                                hasFloat = true;
                            } else if (m == null) {
                                this.getView().showTipNotification(ResManager.loadResFormat("第%1行维度成员设置不完整。",
                                        "BgFloatSettingPlugin_14", "epm-eb-formplugin", i + 1));
                                return false;
                            }
                        }
                        if (fixMemberIsProperty) {
                            this.getView().showTipNotification(ResManager.loadResFormat("第%1行非浮动成员不支持自定义属性，请重新选择。",
                                    "BgFloatSettingPlugin_15", "epm-eb-formplugin", i + 1));
                            return false;
                        } else if (!hasFloat) {
                            this.getView().showTipNotification(ResManager.loadResFormat("第%1行：请设置至少一个浮动成员。",
                                    "BgFloatSettingPlugin_8", "epm-eb-formplugin", i + 1));
                            return false;
                        }
                    }
                }
                // Reported only after every row passed the other checks, naming all over-limit
                // ranges joined by ";".
                if (CollectionUtils.isNotEmpty(largeMaxCountRangeList)) {
                    this.getView().showTipNotification(ResManager.loadResFormat("浮动区域%1汇总行的汇总维度成员排列组合超过1000条，为应用体验和性能考虑系统作了限制，请检查设置是否有误，如确实需要建议分设多个汇总行。",
                            "BgFloatSettingPlugin_17", "epm-eb-formplugin", String.join(";", largeMaxCountRangeList)));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reads the template from the parent view's page cache, then from the show parameter, else
     * starts an empty FixTemplateModel, then overlays any base info passed in.
     */
    private ITemplateModel getTemplateModel() {
        if (templateModel != null) {
            return this.templateModel;
        }
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);

        String template = pageCache.get(TEMPLATE_MODEL);
        if (StringUtils.isEmpty(template)) {
            template = (String) getView().getFormShowParameter().getCustomParam(TEMPLATE_MODEL);
        }

        if (StringUtils.isEmpty(template)) {
            templateModel = new FixTemplateModel();
        } else {
            templateModel = FixtemplateSerializerUtil.read(template);
        }

        String baseinfo = (String) getView().getFormShowParameter().getCustomParam(BGTEMPLATE_INFO);
        if (StringUtils.isNotEmpty(baseinfo)) {
            this.templateModel.setTemplateBaseInfo((BgTemplate) ObjectSerialUtil.deSerializedBytes(baseinfo));
        }
        return this.templateModel;
    }

    /**
     * Reads the area from the parent view's page cache, else looks it up by the "area" parameter;
     * throws when neither yields an area.
     */
    private IMultiAreaSetting getAreaSetting() {
        if (area_Setting != null) {
            return this.area_Setting;
        }
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        String as = pageCache.get(AREASETTING);

        if (StringUtils.isEmpty(as)) {
            String area = (String) getView().getFormShowParameter().getCustomParam("area");

            area_Setting = getTemplateModel().getAreaRangeByArea(area);

            // Falls back to an area whose start cell begins the parameter and whose end column
            // letters begin its end: "B3:F9" matches area "B3:F20" through "B3" and "F".
            if (area_Setting == null) {
                List<IMultiAreaSetting> areaRanges = getTemplateModel().getAreaRanges();
                for (IMultiAreaSetting areaRange : areaRanges) {
                    String areaRange1 = areaRange.getAreaRange();
                    String[] split = areaRange1.split(":");

                    if (StringUtils.isNotEmpty(area)) {
                        if (area.startsWith(split[0])) {
                            String endChar = split[1].replaceAll("[^a-zA-Z]", "");
                            String[] split1 = area.split(":");
                            if (split1.length > 1 && split1[1].startsWith(endChar)) {
                                this.area_Setting = areaRange;
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            area_Setting = (IMultiAreaSetting) ObjectSerialUtil.deSerializedBytes(as);
        }
        if (area_Setting == null) {
            throw new KDBizException(ResManager.loadKDString("请选择一个区域范围。", "FixTemplateProcess_31", "epm-eb-formplugin"));
        }
        return this.area_Setting;
    }

    @Override
    public Long getModelId() {
        String cacheStr = this.getPageCache().get("modelId");
        if (cacheStr == null) {
            return 0L;
        }

        return Long.valueOf(cacheStr);
    }

    private Map<String, List<PropertyObj>> getAllMemberProperties() {
        return memberProperties;
    }

    /**
     * Queries custom properties only for numbers not already cached, then returns an entry for
     * every number asked for, empty when the query returned none.
     */
    private Map<String, List<PropertyObj>> getMembersProperties(List<String> memNums,
                                                                String dimNum) {
        Map<String, List<PropertyObj>> allPropertys = getAllMemberProperties();
        Set<String> allKeys = allPropertys.keySet();
        Set<String> copyMemNums = new HashSet<>(memNums);
        copyMemNums.removeAll(allKeys);
        if (copyMemNums.size() > 0) {
            Map<String, List<PropertyObj>> memEntitys =
                    DimensionPropertyServiceHelper.getInstance().queryMembersCustomProperties(
                            new ArrayList<>(copyMemNums), this.getModelId().longValue(), dimNum);
            allPropertys.putAll(memEntitys);
        }
        Map<String, List<PropertyObj>> result = new HashMap<>(16);
        for (String memNum : memNums) {
            if (allPropertys.containsKey(memNum)) {
                result.put(memNum, allPropertys.get(memNum));
            } else {
                result.put(memNum, new ArrayList<>(1));
            }
        }
        return result;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        if ("newentry".equals(evt.getOperateKey())) {
            int cnt = this.getModel().getEntryRowCount(ENTRYENTITY);
            IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
            pageCache.put("pageid", this.getView().getPageId());
            pageCache.put("row", String.valueOf(cnt - 1));
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        this.getPageCache().put(ITEM_KEY, itemKey);
    }

    /**
     * Turns each sort entry into a phrase naming the dimension, level order, sort field and
     * in-level order, joined by ";"; returns "" for no entries.
     */
    private String getSortInfoName(List<FixReportSortDiminfoDto> sortInfoList) {
        if (CollectionUtils.isEmpty(sortInfoList)) {
            return "";
        }
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
        String sortUP = ResManager.loadKDString("升序", "BgFloatSettingPlugin_9", "epm-eb-formplugin");
        String sortDown = ResManager.loadKDString("降序", "BgFloatSettingPlugin_10", "epm-eb-formplugin");
        String byName = ResManager.loadKDString("名称", "ExportTemplatePlugin_4", "epm-eb-formplugin");
        String byNumber = ResManager.loadKDString("编码", "ExportTemplatePlugin_3", "epm-eb-formplugin");
        List<String> showList = new ArrayList<>(sortInfoList.size());
        for (FixReportSortDiminfoDto fixReportSortDiminfoDto : sortInfoList) {
            Dimension dimension = orCreate.getDimension(fixReportSortDiminfoDto.getDimnumber());
            // "0" means ascending (or by number for the order field), any other value descending
            // (or by name).
            String levelsort = fixReportSortDiminfoDto.getLevelCombo().equals("0") ? sortUP : sortDown;
            String sortBy = fixReportSortDiminfoDto.getSortOrder().equals("0") ? sortUP : sortDown;
            String orderBy = fixReportSortDiminfoDto.getOrderBy().equals("0") ? byNumber : byName;
            String result = ResManager.loadResFormat("%1$s维度层级%2$s，层级内%3$s%4$s",
                    "BgFloatSettingPlugin_6", "epm-eb-formplugin", dimension.getName(), levelsort, orderBy, sortBy);
            showList.add(result);
        }

        return String.join(";", showList);
    }
}
