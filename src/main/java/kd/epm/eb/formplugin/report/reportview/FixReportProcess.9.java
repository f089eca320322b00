package kd.epm.eb.formplugin.report.reportview;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.MergerIntegrationUtils;
import org.apache.commons.collections4.CollectionUtils;

public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ApproveBillEditSupport, IRptMutexSupport {

    private Log log = LogFactory.getLog(FixReportProcess.class);

    private Set<String> lockedCells = new HashSet<>(16);

    /**
     * 保存时，取消重复合并集合是否存在校验
     */
    private String repeatConfirmAction = "";

    /**
     * 是否需要校验保存重复和保存完整性（数据组合）
     */
    private boolean needCheckRepeatAndComplete = false;

    /**
     * Builds one BGCell for every saveable value cell in every multi-area and groups them by area
     * index. It returns false without saving when the user still has to confirm, leaving the data
     * in the page cache. It returns true after doSave. It throws KDBizException when any enum
     * metric holds a value outside its enumeration, and nothing is saved in that case.
     */
    public boolean doSaveReportData(Map<String, String> pageViewMemberMap) {
        // 模板锁定单元格是否需要保存
        Boolean needSaveTemplateLockCell = (Boolean) CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "templatelockcellneedsave", ()->false);
        log.info("needSaveTemplateLockCell:{}", needSaveTemplateLockCell);
		BigDecimal unit = null;
		// Default multiplier for numeric values. A metric's own unit replaces it only when its
		// setting has p1 FALSE and a non-null p2.
		BigDecimal templateUnit = OlapQuerySync.getDataUnit(getTemplateModel().getTemplateBaseInfo().getDataunit());
        // 模板：数据单位设置  key:度量编码，p1：true为模板单位 ；p2：单位的数值
        Map<String, Pair<Boolean, BigDecimal>> unitSettings = (Map<String, Pair<Boolean, BigDecimal>>) OlapQuerySync.getUnitSettings(getTemplateModel());
        //有聚合属性的度量
        Set<String> metricNumberHasAgg = MetricUtils.getMetricNumberHasAgg(getModelId());

        IEbSpreadManager ebSpreadManager = getSpreadManager();

        //模板数据集的维度
        Long datasetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
        List<Dimension> dimensions = getModelCacheHelper().getDimensionList(datasetId);

        List<String> dimNumbers = dimensions.stream().map(BaseCache::getNumber)
                .collect(Collectors.toList());

        //不合法的枚举
        Map<String, Set<Object>> invalidEnumValues = new HashMap<>(16);

        //存放浮动行信息
        List<FloatRows> floatRowsList = new ArrayList<>(16);
        List<Integer> hiddenRow = new ArrayList<Integer>(16);
        List<Integer> hiddenCol = new ArrayList<Integer>(16);
        // Hidden positions are stored as absolute sheet indexes under "row" and "col". They are
        // compared against row + rowStart and col + colStart below, not against area-relative
        // indexes.
        String hiddenInfo = getPageCache().get("hiddenRowAndColInfo");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(hiddenInfo)) {
            Map<String, List<Integer>> map = (Map<String, List<Integer>>) SerializationUtils.fromJsonString(hiddenInfo, Map.class);
            if (CollectionUtils.isNotEmpty(map.get("row")))//隐藏的行
                hiddenRow = map.get("row");
            if (CollectionUtils.isNotEmpty(map.get("col")))//隐藏的列
                hiddenCol = map.get("col");
        }
        //cell按分区存放
        Map<String, List<BGCell>> partitionDatas = new LinkedHashMap<>(10);
        //重置cell按分区存放
        Map<String, List<BGCell>> partitionResetDatas = new LinkedHashMap<>(10);
        //用户输入的cell-map，判断重复cell使用
        Map<String, BGCell> cellMap = new HashMap<>(128);

        FixReportProcessValidate.Builder processValidate = new FixReportProcessValidate.Builder(this.getView());
        List<MultiAreaManager> multiAreaManagers = getSpreadManager().getMultiAreaManager();
        Map<MembersKey, Long> cellTagKeys = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(multiAreaManagers)) {
            // Cell tag IDs are only loaded when some area floats on rows. Otherwise cellTagKeys
            // stays empty, and the tag re-keying for changed float members is skipped entirely.
            boolean hasFloatAtZero = multiAreaManagers.stream().anyMatch(x -> (x.getFloatonWhere() == 0));
            if (hasFloatAtZero) {
                cellTagKeys = AttachmentHelper.getCellTagKeys(getModelId(), getSpreadManager());
            }
        }
        List<String> dimensionNums = new ArrayList<>(16);
        Map<MembersKey, Long> needUpdateCellTag = new HashMap<>(16);
        Map<String, String> tempMemberKeyMap = new HashMap<>(16);

        if (!cellTagKeys.isEmpty()) {
            Map<String, Integer> dimIndex = AttachmentHelper.getDimIndex(getSpreadManager().getAlldimensionWithMembers());
            Map<String, Integer> stringIntegerMap = AttachmentHelper.sortDimNumByPos(dimIndex);
            // Dimension numbers ordered by position. They fill slots 1..n of the MembersKey arrays
            // built below.
            dimensionNums = new ArrayList<>(stringIntegerMap.keySet());
        }
        for (MultiAreaManager multiAreaManager : getSpreadManager().getMultiAreaManager()) {

            //存放浮行下标，如果遇到添加的浮动行，则 浮动行的标志 + 1
            Integer floatIndex = null;

            MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();

            int rowStart = valueAreaStart.getRow_start();
            int colStart = valueAreaStart.getCol_start();
            String areaIndex = multiAreaManager.getAreaIndex();
            ISheet sheet = multiAreaManager.getData().getDataSheet();
            int floatOnWhere = multiAreaManager.getFloatonWhere();

            Set<String> toDeleteRowCols = multiAreaManager.getToDeleteData();
            Set<String> updatedData = multiAreaManager.getUpdatedData();
            // The loop bounds are widened to cover every "row&col" deletion key. Deleted positions
            // beyond the sheet's current extent are then still visited and written.
            int rows = sheet.getRealMaxRows();
            int cols = sheet.getRealMaxCols();
            if (toDeleteRowCols != null) {
                Iterator<String> itor = toDeleteRowCols.iterator();
                while (itor.hasNext()) {
                    String rcs = itor.next();
                    String[] rc = rcs.split("&");
                    int dRow = Integer.parseInt(rc[0]);
                    int dCol = Integer.parseInt(rc[1]);
                    if (dRow > rows) {
                        rows = dRow;
                    }
                    if (dCol > cols) {
                        cols = dCol;
                    }
                }
            }

            for (int row = sheet.getValueAreaRowStart(); row <= rows; row++) {
                //只有行维度配置了叶子成员，才处理
                Map<String, CellDimMember> rowdims = multiAreaManager.getRowpartitionDimMemsByRow(row);
                //行上的所有单元格
                List<ECell> rowCells = multiAreaManager.getData().getDataSheet().getRow(row);
                //行内存在浮动范围标记的单元格
                if (CollectionUtils.isNotEmpty(rowCells)) {
                    // Each row carrying a "scope" marker advances floatIndex: the first gives 0,
                    // the next 1, and so on. The count runs before the empty-dimension and
                    // hidden-row skips, so skipped rows still advance it. Rows before the first
                    // marker leave it null, and no FloatRows is created for them.
                    Optional<ECell> scope = rowCells.stream().filter(x -> null != x.getUserObject("scope")).findFirst();
                    if (scope.isPresent()) {
                        //增加一个浮动行
                        if (floatIndex == null) {
                            floatIndex = 0;
                        } else {
                            floatIndex += 1;
                        }
                    }
                }
                if (rowdims == null || rowdims.size() == 0) {
                    continue;
                }
                if (hiddenRow.contains(row + rowStart)) {//过滤掉隐藏行
                    continue;
                }

                //已加载的成员D1#M1#P1#Y1
                Map<String, String> updatedDimMembers = new HashMap<>(16);
                Map<String, String> loadedDimMembers = new LinkedHashMap<>(16);
                String dimNumber = null;
                List<String> tempMember = new ArrayList<>(16);
                StringBuilder hisMemberString = new StringBuilder();
                boolean isFloatRow = false;
                boolean isHistory = false;
                boolean isAdd = false;
                List<String> tempDim = new ArrayList<>(16);

                if (0 == floatOnWhere) {
                    for (ECell rowCell : rowCells) {
                        if (rowCell.isFloatCell()) {
                            isFloatRow = true;//存在浮动行
                            Object numberLoaded;
                            if ((numberLoaded = rowCell.getUserObject("numberLoaded")) != null && (dimNumber = (String) rowCell.getUserObject("dimNumber")) != null) {
                                loadedDimMembers.put(dimNumber, (String) numberLoaded);
                                // Records the originally loaded member only when this row was
                                // edited and the member differs from the current one. These
                                // entries drive the reset cells built further down.
                                if (updatedData.contains(String.valueOf(row)) && !numberLoaded.equals(rowCell.getUserObject("number")))
                                    updatedDimMembers.put(dimNumber, (String) numberLoaded);
                            }
                            if (rowCell.getUserObject("number") != null) {
                                String hisVal = (String) rowCell.getUserObject("hisVal");
                                isAdd = rowCell.getUserObject("isAdd") == null ? false : (boolean) rowCell.getUserObject("isAdd");

                                if (StringUtils.isNotEmpty(hisVal)) {
                                    // Members are joined with "_" and the trailing separator is
                                    // cut before use. For example, "A_B_" becomes "A_B".
                                    hisMemberString.append(hisVal).append("_");
                                    isHistory = true;
                                } else {
                                    hisMemberString.append((String) rowCell.getUserObject("number")).append("_");
                                }
                                //记录浮动成员及其维度
                                tempMember.add((String) rowCell.getUserObject("number"));
                                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(dimNumber)) {
                                    tempDim.add(dimNumber);
                                }
                            }
                        }
                    }
                }

                boolean isEmptyRow = true;
                boolean isAddFloatInfo = false;
                for (int col = sheet.getValueAreaColStart(); col <= cols; col++) {
                    Map<String, CellDimMember> coldims = multiAreaManager.getColpartitionDimMemsByCol(col);
                    if (coldims == null || coldims.size() == 0) {
                        continue;
                    }
                    if (hiddenCol.contains(col + colStart)) {//过滤掉隐藏列
                        continue;
                    }

                    ECell cell = sheet.getECellNotAdd(row, col);
                    boolean isdelete = multiAreaManager.getToDeleteData().contains(row + ebSpreadManager.getDeleteSepar() + col);
                    //行内存在有值的单元格
                    if (isEmptyRow && cell != null && cell.getValue() != null) {
                        isEmptyRow = false;
                    }
                    //添加浮动行信息
                    if (0 == floatOnWhere && !isEmptyRow
                            && !isAddFloatInfo && tempMember.size() > 0 && isFloatRow) {
                        //tempMember保存当前的浮动成员
                        // 如浮动顺序  1#2#3   2#4#5
                        boolean isinclude = false;
                        for (FloatRows floatRows : floatRowsList) {
                            // Float rows are grouped by the pair (float index, area index). A new
                            // FloatRows is created only when no group for that pair exists yet.
                            if (floatRows.getSeq() == floatIndex && floatRows.getNumber().equals(areaIndex)) {
                                FloatRows.FloatRow floatRow = new FloatRows.FloatRow();
                                floatRow.setColItems(tempMember);
                                if (isAdd) {
                                    floatRow.setAdd(isAdd);
                                }
                                //重载历史成员时添加历史成员信息
                                if (isHistory && hisMemberString.length() > 0) {
                                    hisMemberString.setLength(hisMemberString.length() - 1);
                                    floatRow.setHisColItemString(hisMemberString.toString());
                                }
                                floatRows.getFloatRows().add(floatRow);
                                isinclude = true;
                                isAddFloatInfo = true;
                                break;
                            }
                        }
                        if (!isinclude && floatIndex != null) {
                            FloatRows floatRows = new FloatRows(areaIndex, floatIndex, tempDim);
                            FloatRows.FloatRow floatRow = new FloatRows.FloatRow();
                            floatRow.setColItems(tempMember);
                            if (isAdd) {
                                floatRow.setAdd(isAdd);
                            }
                            //重载历史成员时添加历史成员信息
                            if (isHistory && hisMemberString.length() > 0) {
                                hisMemberString.setLength(hisMemberString.length() - 1);
                                floatRow.setHisColItemString(hisMemberString.toString());
                            }
                            List<FloatRows.FloatRow> existingRows = floatRows.getFloatRows();
                            if (existingRows == null) {
                                existingRows = new ArrayList<>(16);
                                existingRows.add(floatRow);
                                floatRows.setFloatRows(existingRows);
                            } else {
                                floatRows.getFloatRows().add(floatRow);
                            }
                            floatRowsList.add(floatRows);
                            isAddFloatInfo = true;
                        }
                    }

                    // Deleted positions are processed even when the cell has no value, so the
                    // removal is written. Property cells are never saved.
                    if ((isdelete || (cell != null && cell.getValue() != null))
                            && !TemplateHelper.checkPropertyCell(cell)) {

                        // When the global parameter is on, only cells in lockedCells are skipped
                        // and the cell-level "l" flag is ignored, so template-locked cells get
                        // saved. The key is the absolute "row&col" position.
                        if (needSaveTemplateLockCell ?
                                lockedCells.contains(rowStart + row + "&" + (colStart + col))
                                :
                                (Boolean.TRUE.equals(cell.getUserObject("l"))
                                        || lockedCells.contains(rowStart + row + "&" + (colStart + col))))
                            continue;//锁定单元格，不需要保存拉
                        //当前行+当前列+多区域的所有维度数据 记录保存单元格
                        BGCell data = new BGCell(new HashMap<>(pageViewMemberMap));

                        String metricNumber = null;
                        MetricDataTypeEnum metricDataTypeEnum = MetricDataTypeEnum.CURRENCY;
                        //选择的全部维度，的维度成员
                        for (Map.Entry<String, PageViewDimMember> pageviewdim : ebSpreadManager.getPageViewDims().entrySet()) {
                            if ("Metric".equals(pageviewdim.getKey())) {
                                metricNumber = pageviewdim.getValue().getNumber();
                                metricDataTypeEnum = MetricDataTypeEnum.getByIndex(getSpreadManager().getMetricDatatypeMap().get(metricNumber));
                            }
                            data.getMemberMap().put(pageviewdim.getKey(), pageviewdim.getValue().getNumber());
                        }
                        //多区域选择的全部维度，的维度成员
                        for (Map.Entry<String, PageViewDimMember> areapageviewdim : multiAreaManager.getAreaPageViewDims().entrySet()) {
                            if ("Metric".equals(areapageviewdim.getKey())) {
                                metricNumber = areapageviewdim.getValue().getNumber();
                                metricDataTypeEnum = MetricDataTypeEnum.getByIndex(getSpreadManager().getMetricDatatypeMap().get(metricNumber));
                            }
                            data.getMemberMap().put(areapageviewdim.getKey(), areapageviewdim.getValue().getNumber());
                        }

                        //设置维度成员
                        boolean needContinue = false;
                        for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : rowdims.entrySet()) {
                            CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
                            String memNumber;

                            if (cellDimMember == null || kd.bos.dataentity.utils.StringUtils.isEmpty(cellDimMember.getDimMemberNumber())) {
                                //未设置维度，是否为已删除的浮动成员
                                if (isdelete && (memNumber = loadedDimMembers.get(stringCellDimMemberEntry.getKey())) != null) {

                                } else {
                                    needContinue = true;
                                    break;
                                }
                            } else {
                                memNumber = cellDimMember.getDimMemberNumber();
                            }

                            if (cellDimMember instanceof MetricCellDimMember) {
                                metricNumber = cellDimMember.getDimMemberNumber();
                                metricDataTypeEnum = MetricDataTypeEnum.getByIndex(((MetricCellDimMember) cellDimMember).getDatatype() + "");
                            }
                            data.getMemberMap().put(stringCellDimMemberEntry.getKey(), memNumber);
                        }
                        if (needContinue) {
                            continue;
                        }

                        for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : coldims.entrySet()) {
                            CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
                            if (cellDimMember == null) {
                                needContinue = true;
                                break;
                            }

                            if (cellDimMember instanceof MetricCellDimMember) {
                                metricNumber = cellDimMember.getDimMemberNumber();
                                metricDataTypeEnum = MetricDataTypeEnum.getByIndex(((MetricCellDimMember) cellDimMember).getDatatype() + "");
                            }
                            data.getMemberMap().put(stringCellDimMemberEntry.getKey(), cellDimMember.getDimMemberNumber());
                        }
                        if (needContinue) {
                            continue;
                        }

                        // Blank members can still come from page views or column dims. Such a cell
                        // is never saved.
                        if(data.getMemberMap().values().stream().anyMatch(kd.bos.dataentity.utils.StringUtils::isBlank)){
                            //包含空成员的单元格不保存
                            continue;
                        }

                        List<BGCell> datas = partitionDatas
                                .computeIfAbsent(areaIndex, k -> new ArrayList<>(16));
                        // The cell is added before its value is set. The list holds the same
                        // object, so the setValue and deduplication below still apply to it.
                        datas.add(data);

                        Object value = cell.getValue();
						// Only BigDecimal values are scaled. For example, 12.5 entered with a unit
						// of 10000 is stored as 125000.
						if (value instanceof BigDecimal) {
                            //默认模板单位
							unit = templateUnit;
							Pair<Boolean, BigDecimal> unitSetting = unitSettings.get(metricNumber);
							if (unitSetting != null &&
									Boolean.FALSE.equals(unitSetting.p1) &&
									unitSetting.p2 != null) {
								unit = unitSetting.p2;
							}
							if (unit != null) {
								BigDecimal bigDecimal = (BigDecimal) value;
								value = bigDecimal.multiply(unit);
							}
						}

                        //判断枚举是否有效
                        if (metricDataTypeEnum == MetricDataTypeEnum.ENUM && value != null && !checkEnumValueIsValid(metricNumber, value)) {
                            Set<Object> invalids = invalidEnumValues.computeIfAbsent(metricNumber, f -> new HashSet<>(16));
                            invalids.add(value);
                        }

                        //判断日期类型数据是否合法
                        if (metricDataTypeEnum == MetricDataTypeEnum.DATE && value != null) {
                            checkDataIsDate(value);
                        }

                        data.setValue(value);

                        data.setUpdateTime(IDUtils.toLong(cell.getUserObject("ut")));
                        //合并集成
                        data.setMi("true".equals(cell.getUserObject("mi", "false")));

                        String cellKey = data.getKey2(dimensions);
                        // The same dimension combination can appear in more than one place on the
                        // sheet, and the newer update time wins. An older duplicate takes over the
                        // newer value, time and mi flag, so every entry for that key carries the
                        // same data. With equal times each cell keeps its own value, and the map
                        // keeps the first one.
                        BGCell otherCell = cellMap.computeIfAbsent(cellKey, k -> data);
                        if (otherCell.getUpdateTime() > data.getUpdateTime()) {
                            data.setValue(otherCell.getValue());
                            data.setUpdateTime(otherCell.getUpdateTime());
                            data.setMi(otherCell.isMi());

                        } else if (otherCell.getUpdateTime() < data.getUpdateTime()) {
                            cellMap.put(cellKey, data);
                        }

                        if (updatedDimMembers.size() > 0) {
                            // The reset cell carries the current members with the edited float
                            // dimensions put back to their loaded members, and no value is
                            // assigned to it here. It is kept only if no user-entered cell has the
                            // same key.
                            BGCell toResetData = new BGCell(new HashMap<>(data.getMemberMap()));
                            toResetData.setMi(data.isMi());
                            updatedDimMembers.forEach((k, v) -> {
                                //保存将数据维度成员设置为原来的数据
                                String s = toResetData.getMemberMap().put(k, v);
                            });
                            //修改用户重置维度的值时，单元ID也保持一致
                            if (!cellTagKeys.isEmpty() && CollectionUtils.isNotEmpty(dimensionNums)) {
                                Map<String, String> memberMap = data.getMemberMap();
                                // Slot 0 is left null and members fill slots 1..n in dimensionNums
                                // order. The lookup only matches keys in cellTagKeys built with
                                // this same layout.
                                Object[] values = new Object[dimensionNums.size() + 1];
                                tempMemberKeyMap.clear();
                                for (Map.Entry<String, String> entry : data.getMemberMap().entrySet()) {
                                    if (updatedDimMembers.containsKey(entry.getKey())) {
                                        tempMemberKeyMap.put(entry.getKey(), updatedDimMembers.get(entry.getKey()));
                                    } else {
                                        tempMemberKeyMap.put(entry.getKey(), entry.getValue());
                                    }
                                }
                                // 把成员放在 Object[] 中
                                for (int i = 0; i < dimensionNums.size(); i++) {
                                    String member = tempMemberKeyMap.get(dimensionNums.get(i));
                                    values[i + 1] = member;
                                }
                                MembersKey membersKey = new MembersKey(values);
                                // 通过成员的key 获取单元ID
                                Long cellTagId = cellTagKeys.get(membersKey);

                                if (IDUtils.isNotNull(cellTagId)) {
                                    for (int i = 0; i < dimensionNums.size(); i++) {
                                        String member = memberMap.get(dimensionNums.get(i));
                                        values[i + 1] = member;
                                    }
                                    membersKey = new MembersKey(values);

                                    needUpdateCellTag.put(membersKey, cellTagId);
                                }

                            }

                            List<BGCell> resetDatas = partitionResetDatas.computeIfAbsent(areaIndex, k -> new ArrayList<>(16));
                            resetDatas.add(toResetData);
                        }
                    }
                }

                if (loadedDimMembers.size() > 0) {
                    Collection<String> values = loadedDimMembers.values();
                    StringJoiner joiner = new StringJoiner("#");
                    values.forEach(joiner::add);
                }
            }

            //是否由 点击保存单元格触发
            if ((0 == floatOnWhere) && ("true".equals(getView().getPageCache().get("isFromItemClickSave")) || needCheckRepeatAndComplete)) {
                processValidate.multiAreaManager(multiAreaManager)
                        .refreshedRows(getRefreshedRows())
                        .build().validate();
            }
            // The changed flag is cleared for each area as it is processed. This happens before
            // the enum check below can throw.
            multiAreaManager.getData().getDataSheet().setIsdatachanged(false);
        }

        //检查非法枚举
        if (!invalidEnumValues.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            for (Map.Entry<String, Set<Object>> entry : invalidEnumValues.entrySet()) {
                stringBuilder.append(ResManager.loadResFormat("%1不在度量枚举%2范围内。",
                        "FixReportProcess_42", "epm-eb-formplugin", entry.getValue(), entry.getKey()));
            }

            throw new KDBizException(stringBuilder.toString());
        }

        //合并集成
        boolean canMergerIntegration = MergerIntegrationUtils.canMergerIntegration(getSpreadManager(), getView());

        //对于未覆盖全部CellDatas的重置数据，将未被覆盖的data保留下来
        partitionDatas.forEach((partition, partitionCells) -> {
            List<BGCell> partitionResets = partitionResetDatas.get(partition);
            if (CollectionUtils.isNotEmpty(partitionResets)) {
                Map<String, List<BGCell>> userInputDatas = partitionCells.stream().collect(Collectors.groupingBy(e -> e.getKey2(dimensions)));
                partitionResets.removeIf(e -> userInputDatas.containsKey(e.getKey2(dimensions)));

                if (CollectionUtils.isNotEmpty(partitionResets) && canMergerIntegration) {
                    for (BGCell resetData : partitionResets) {
                        // Only metrics with an aggregation attribute that are not already flagged
                        // mi are checked. The result is cached per metric in mergerIntegrationMap,
                        // so each metric is evaluated once.
                        if (metricNumberHasAgg.contains(resetData.getMemberMap().get(SysDimensionEnum.Metric.getNumber())) && !resetData.isMi()) {
                            //按度量缓存是否可合并集成
                            String metricMember = resetData.getMemberMap().get(SysDimensionEnum.Metric.getNumber());
                            Boolean mergerIntergation = (Boolean) mergerIntegrationMap.computeIfAbsent(metricMember, k -> MergerIntegrationUtils.canMergerIntegration(getSpreadManager(), metricMember, getView()));
                            resetData.setMi(mergerIntergation);
                        }
                    }
                }
                //有值的单元格 是否要将单元 进行mi赋值
                if (CollectionUtils.isNotEmpty(partitionCells) && canMergerIntegration) {
                    for (BGCell cellData : partitionCells) {
                        if (metricNumberHasAgg.contains(cellData.getMemberMap().get(SysDimensionEnum.Metric.getNumber())) && !cellData.isMi()) {
                            //按度量缓存是否可合并集成
                            String metricMember = cellData.getMemberMap().get(SysDimensionEnum.Metric.getNumber());
                            Boolean mergerIntergation = (Boolean) mergerIntegrationMap.computeIfAbsent(metricMember, k -> MergerIntegrationUtils.canMergerIntegration(getSpreadManager(), metricMember, getView()));
                            cellData.setMi(mergerIntergation);
                        }
                    }
                }

                // Runs only when the partition had reset cells. Partitions without them keep just
                // the user-entered cells.
                partitionCells.addAll(partitionResets);
            }
        });

        FixReportProcessValidate build = processValidate.build();
        // 合并重复保存单元，如果存在重复合并集合，提示用户进行保存并取消
        build.joinerRepeatHandler();

        boolean confirmed = build.isFromItemClickSave(repeatConfirmAction, needCheckRepeatAndComplete);
        if (!confirmed) {
            // Without confirmation, the three collections are serialized into the page cache under
            // fixed keys and the method returns false. They can then be saved after the user
            // confirms, without rebuilding them from the sheet.
            getPageCache().put("confirm_save_cell_data_CacheKey", SerializationUtils.serializeToBase64(partitionDatas));
            getPageCache().put("confirm_save_float_member_CacheKey", SerializationUtils.serializeToBase64(floatRowsList));
            //保存 对应的单元ID
            getPageCache().put("confirm_save_cell_tag_CacheKey", SerializationUtils.serializeToBase64(needUpdateCellTag));

            return false;
        }

        //最终保存处理
        this.doSave(floatRowsList, partitionDatas, needUpdateCellTag);

        return true;
    }

}
