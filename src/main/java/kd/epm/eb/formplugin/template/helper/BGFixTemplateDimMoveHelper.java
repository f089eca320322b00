/*
 * Reworks a fixed budget template when dimensions move between the row and column axes and the
 * viewpoint. handleDimMoveOutRowOrCol compares the old and new row-column dimension lists. For the
 * first data area it strips departing headers, properties, float partitions and cached float
 * titles, then shrinks the area range. It returns a BGFixTemplateDimMoveInfoPojo that holds the
 * removed header indexes and a map from new range to old range. dealRowColDimDel uses that pojo to
 * delete the matching sheet and spread columns and rows. dealAreaSettingDimMove rebuilds an area's
 * sheet from the original template kept in the page cache, matching headers by number, and re-keys
 * the Base64-serialized float caches, which are maps keyed by area range.
 */
package kd.epm.eb.formplugin.template.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.pojo.fixtemplate.BGFixTemplateDimMoveInfoPojo;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportRowSeqMuliTextDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleFormatDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleMuliTextDto;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.CellHyperLinkPOJO;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.DimPropertyHelper;

/**
 * @description: 模板维度移动工具类
 **/
public class BGFixTemplateDimMoveHelper {

    private final static Log log= LogFactory.getLog(BGFixTemplateDimMoveHelper.class);


    /**
     * Returns false for empty input, a template that is not a FixTemplateModel, or a template with
     * no areas. It also returns false when the dimension is the only column dimension or the only
     * row dimension of the first area, because the area must keep at least one of each. For
     * example, coldims [A] with dimNumber A gives false, while coldims [A, B] lets A go.
     */
    public static boolean  checkDimCanMoveOutRowOrCol(String dimNumber, ITemplateModel templateModel) {

        //校验维度移出后行或列维度不能为空
        if (StringUtils.isEmpty(dimNumber)||!(templateModel instanceof FixTemplateModel)|| CollectionUtils.isEmpty(templateModel.getAreaRanges())){
            log.info("dimNumber: {} or templateModel is null",dimNumber);
            return false;
        }

        // Only the first area setting is checked; no other area is consulted.
        IMultiAreaSetting multiAreaSetting = templateModel.getAreaRanges().get(0);
        List<String> coldims = multiAreaSetting.getColdims();
        //判断是否仅有一个列维度，此时不可移动
        if (CollectionUtils.isNotEmpty(coldims)&&coldims.size()==1&&coldims.contains(dimNumber)){
            return false;
        }
        List<String> rowdims = multiAreaSetting.getRowdims();
        //判断是否仅有一个行维度，此时不可移动
        if (CollectionUtils.isNotEmpty(rowdims)&&rowdims.size()==1&&rowdims.contains(dimNumber)){
            return false;
        }


        return true;
    }



    /**
     * For every area and every number in dimNumber, appends a new viewpoint dimension entry built
     * from the cached Dimension's id, number, name and member model. Entries are added without
     * checking for an existing one, so passing the same number twice adds two entries. Returns
     * false only on the input guards.
     */
    public static boolean handleDimMoveInRowOrCol(List<String> dimNumber, ITemplateModel templateModel) {
        //处理模板维度移入行或列
        if (CollectionUtils.isEmpty(dimNumber) || !(templateModel instanceof FixTemplateModel)||CollectionUtils.isEmpty(templateModel.getAreaRanges())){
            log.info("dimNumber: {} or templateModel is null",dimNumber);
            return false;
        }
        // Dimensions are resolved through the model cache of the template's own model ID.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getTemplateBaseInfo().getModelID());
        for (IMultiAreaSetting areaRange : templateModel.getAreaRanges()) {
            for (String s : dimNumber) {
                IViewPointDimensionEntry viewPointDimensionEntry = new DefaultViewPointDimensionEntry();
                Dimension dim1 = modelCacheHelper.getDimension(s);
                IDimension dim = new DefaultDimension();
                dim.setId(dim1.getId());
                dim.setNumber(dim1.getNumber());
                dim.setName(dim1.getName());
                dim.setMemberModel(dim1.getMemberModel());
                viewPointDimensionEntry.setDimension(dim);
                areaRange.getAreaViewpointmembentry().add(viewPointDimensionEntry);
            }
        }
        return true;
    }

    /**
     * 处理模板维度移出行或列
     * @param rowcolDims
     * @param templateModel
     * @param formView
     * @return
     */
    public static BGFixTemplateDimMoveInfoPojo   handleDimMoveOutRowOrCol(List<String> rowcolDims, ITemplateModel templateModel,IFormView formView) {
        // Takes the complete new list of row and column dimensions and compares it with the
        // template's current list. Departed dimensions are stripped from the first area, and new
        // ones are handed to handleDimMoveInRowOrCol. The returned pojo records the removed
        // row-header and column-header positions and the range change, for dealRowColDimDel. Step
        // order matters: headers are read by position before they are removed, and float info is
        // resolved before the range is replaced.
        BGFixTemplateDimMoveInfoPojo moveInfoPojo=new BGFixTemplateDimMoveInfoPojo();
        // With nothing to compare, the new list is stored as is and an empty pojo is returned; the
        // areas are left untouched.
        if (CollectionUtils.isEmpty(rowcolDims) || CollectionUtils.isEmpty(templateModel.getAreaRanges())){
            templateModel.setRowcolDims(rowcolDims);
            return moveInfoPojo;
        }

        IMultiAreaSetting multiAreaSetting = templateModel.getAreaRanges().get(0);
        //    得到原始的维度和更新后的维度差值
        List<String> oldRowColDims = new ArrayList<>(templateModel.getRowcolDims());
        List<String> addDimNumbers = rowcolDims.stream().filter(x -> !oldRowColDims.contains(x)).collect(Collectors.toList());
        oldRowColDims.removeAll(rowcolDims);



        // Everything that reshapes the area runs only when at least one dimension left the axes; a
        // pure addition goes straight to the checks below.
        if(CollectionUtils.isNotEmpty(oldRowColDims)){

            //获取原区域范围
            String areaRange = multiAreaSetting.getAreaRange();
            // The range is split as start:end, such as A1:E10. Only the end point is recomputed;
            // the start stays fixed.
            String[] split = areaRange.split(":");
            String endPoint = split[1];
            //转化原区域范围结束点的坐标
            Point oldPoint = ExcelUtils.pos2Point(endPoint);
            // x tracks the end column and y the end row. They are reduced below by the number of
            // removed row headers and removed column headers respectively.
            int x=oldPoint.x;
            int y=oldPoint.y;

            //处理行维度及行属性
            int rowIndex=0;
            // Removals are collected and applied later so the header list is not modified during
            // the loop. This also lets resolveFloatInfo still find each removed header at its
            // recorded index.
            List<IHeaderInfo> removeRowHeader = new ArrayList<>(16);
            for (IHeaderInfo rowHeader : multiAreaSetting.getRowHeaders()) {
                // A property header is matched by the dimension it refers to, so every property of
                // a departing dimension leaves with it. The area's property entry for that
                // dimension is dropped as well.
                if ("Property".equals(rowHeader.getType())){
                    if (oldRowColDims.contains(rowHeader.getRefDimension())){
                        //记录移出的行属性
                        moveInfoPojo.getRow().add(rowIndex);
                        //更新区域属性
                        multiAreaSetting.getDimPropertys().remove(rowHeader.getRefDimension());
                        removeRowHeader.add(rowHeader);
                    }
                }
                // The recorded index is the header's position in rowHeaders, which is the column
                // of that header inside the area sheet; dealRowColDimDel later deletes that
                // column. The dimension view is keyed by number, underscore and area start.
                if ("Dimension".equals(rowHeader.getType())){
                    if (oldRowColDims.contains(rowHeader.getNumber())){
                        //记录移出的行维度，标识，以便数据层进行数据处理
                        moveInfoPojo.getRow().add(rowIndex);
                        //更新区域和模板中的维度列表
                        multiAreaSetting.getRowdims().remove(rowHeader.getNumber());
                        removeRowHeader.add(rowHeader);
                        //删除区域维度视图参数
                        templateModel.getDimemsionViews().remove(rowHeader.getNumber()+"_"+multiAreaSetting.getAreaRangeStart());
                    }
                }
                // rowIndex advances for every header, kept or removed, so recorded positions stay
                // relative to the original header list.
                rowIndex++;
            }

            //每移出一个行维度或行属性，结束点x减1
            if (CollectionUtils.isNotEmpty(removeRowHeader)){
                // Every removed row header, whether dimension or property, takes one column off
                // the end point. With two removed, the end column moves two to the left.
                x=oldPoint.x-moveInfoPojo.getRow().size();
            }

            //处理列维
            int colIndex=0;
            // Column headers are matched only by number; unlike rows, there is no property branch.
            List<IHeaderInfo> removeColHeader=new ArrayList<>(multiAreaSetting.getColHeaders().size());
            for (IHeaderInfo colHeader : multiAreaSetting.getColHeaders()) {
                //列维度移出
                if (oldRowColDims.contains(colHeader.getNumber())){
                    //记录移出的列维度
                    moveInfoPojo.getCol().add(colIndex);
                    //更新区域
                    multiAreaSetting.getColdims().remove(colHeader.getNumber());
                    removeColHeader.add(colHeader);
                    //删除区域维度视图参数
                    templateModel.getDimemsionViews().remove(colHeader.getNumber()+"_"+multiAreaSetting.getAreaRangeStart());
                }
                colIndex++;
            }

            if (CollectionUtils.isNotEmpty(removeColHeader)){
                //更新列维度
                multiAreaSetting.getColHeaders().removeAll(removeColHeader);
                // Each removed column header takes one row off the end point, mirroring the row
                // case.
                y=oldPoint.y-moveInfoPojo.getCol().size();
            }

            //获取新的结束点坐标位置
            String pos = ExcelUtils. xy2Pos(x, y);
            String newAreaRange = split[0] +":"+pos;

            //处理浮动信息，再移除行列指标
            if (CollectionUtils.isNotEmpty(removeRowHeader) || CollectionUtils.isNotEmpty(removeColHeader)) {
                resolveFloatInfo(multiAreaSetting, moveInfoPojo, removeRowHeader, formView, newAreaRange);
                if (CollectionUtils.isNotEmpty(removeColHeader)){
                    multiAreaSetting.getColHeaders().removeAll(removeColHeader);
                }
                if (CollectionUtils.isNotEmpty(removeRowHeader)){
                    multiAreaSetting.getRowHeaders().removeAll(removeRowHeader);
                }
            }

            //记录区域范围变更
            moveInfoPojo.getAreaRangeChange().put(newAreaRange,areaRange);
            // From here the area carries the new range, and viewpoint entries for the departed
            // dimensions are removed from it.
            multiAreaSetting.setAreaRange(newAreaRange);
            //移除区域中对应的视点维度条目
            multiAreaSetting.getAreaViewpointmembentry().removeIf(entry ->
                    oldRowColDims.contains(entry.getDimension().getNumber()));
        }

        // This check runs whether or not anything was removed. When it throws, the changes already
        // made to the area above remain in place.
        if (CollectionUtils.isEmpty(multiAreaSetting.getColdims()) ||CollectionUtils.isEmpty(multiAreaSetting.getRowdims())){
            throw new KDBizException(ResManager.loadKDString("维度移动后数据区域行或列维度为空，请确保行和列都至少有一个维度。","BGFixTemplateDimMoveHelper_1",
                    "epm-eb-formplugin"));
        }

        //处理移入到行列的维度
        if (CollectionUtils.isNotEmpty(addDimNumbers)){
            // Dimensions new to the axes are passed to handleDimMoveInRowOrCol, which appends a
            // viewpoint entry for each of them to every area.
            handleDimMoveInRowOrCol(addDimNumbers,templateModel);
        }

        //    更新template的行列维
        templateModel.setRowcolDims(rowcolDims);
        return moveInfoPojo;
    }

    /**
     * Prunes removed row dimensions from every float info of the area and shifts float offsets for
     * removed column headers. It does nothing unless floatOnWhere is 0.
     */
    private static void resolveFloatInfo(IMultiAreaSetting multiAreaSetting, BGFixTemplateDimMoveInfoPojo moveInfoPojo, List<IHeaderInfo> removeRowHeader, IFormView formView, String newAreaRange) {
        if (multiAreaSetting.getFloatOnWhere() == 0) {
            List<IHeaderInfo> rowHeaders = multiAreaSetting.getRowHeaders();
            // Recorded row indexes are mapped back to header numbers, keeping dimension headers
            // only. Property headers were recorded too but add nothing here, and an index past the
            // end of the header list is skipped.
            List<String> removeDim = new ArrayList<>(removeRowHeader.size());
            for(Integer row : moveInfoPojo.getRow()) {
                if (row < rowHeaders.size()) {
                    IHeaderInfo headerInfo = rowHeaders.get(row);
                    if ("Dimension".equals(headerInfo.getType())) {
                        removeDim.add(headerInfo.getNumber());
                    }
                }
            }

            List<MultiAreaSetting.FloatInfo> floatInfos = multiAreaSetting.getFloatInfos();
            List<Integer> col = moveInfoPojo.getCol();
            for(MultiAreaSetting.FloatInfo floatInfo : floatInfos) {
                RowColPartition partition = floatInfo.getPartition();
                List<IRowColDimensionEntry> needRemove = new ArrayList<>(16);

                // Partition entries are matched to removed dimensions by dimension number.
                for (IRowColDimensionEntry rowColDimensionEntry : partition.getRowColDimensionEntries()) {
                    if (removeDim.contains(rowColDimensionEntry.getDimension().getNumber())) {
                        needRemove.add(rowColDimensionEntry);
                    }
                }

                // The float's column end shrinks by one per removed partition entry; for example,
                // colEnd_offset 5 with two removed entries becomes 3.
                if (CollectionUtils.isNotEmpty(needRemove)) {
                    partition.getRowColDimensionEntries().removeAll(needRemove);
                    floatInfo.setColEnd_offset(floatInfo.getColEnd_offset() - needRemove.size());
                }

                // Metric members, total-row formats and total-row sorts tied to a removed
                // dimension are dropped. The two total lists are skipped when null or empty.
                if (CollectionUtils.isNotEmpty(removeDim)) {
                    partition.getMetricDimMmebers().removeIf((item) -> {
                        return removeDim.contains(item.getDimnumber());
                    });
                    List<FixReportTotalTitleFormatDto> totalRowFormatInfos = floatInfo.getTotalRowFormatInfos();
                    if (CollectionUtils.isNotEmpty(totalRowFormatInfos)) {
                        totalRowFormatInfos.removeIf((item) -> {
                            return removeDim.contains(item.getDimNumber());
                        });
                    }

                    List<FixReportSortDiminfoDto> totalRowSortInfos = floatInfo.getTotalRowSortInfos();
                    if (CollectionUtils.isNotEmpty(totalRowSortInfos)) {
                        totalRowSortInfos.removeIf((item) -> {
                            return removeDim.contains(item.getDimnumber());
                        });
                    }
                }

                // Removed column headers pull the float rows up: with two removed, a row_offset of
                // 4 becomes 2 and a rowEnd_offset of 9 becomes 7.
                if (CollectionUtils.isNotEmpty(col)) {
                    floatInfo.setRow_offset(floatInfo.getRow_offset() - moveInfoPojo.getCol().size());
                    floatInfo.setRowEnd_offset(floatInfo.getRowEnd_offset() - moveInfoPojo.getCol().size());
                }
            }

            // The page caches are updated once, after all float infos are processed and only when
            // floatOnWhere is 0.
            reloveFloatInfoCache(multiAreaSetting, moveInfoPojo, formView, newAreaRange, removeDim);
        }

    }

    /**
     * Rewrites the float caches held in the parent view's page cache and does nothing without a
     * parent view. Each cache is a Base64-serialized map from area range to a set of DTOs. The
     * entry under the area's current range, which is still the old one at this point, is moved to
     * newAreaRange.
     */
    private static void reloveFloatInfoCache(IMultiAreaSetting multiAreaSetting, BGFixTemplateDimMoveInfoPojo moveInfoPojo, IFormView formView, String newAreaRange, List<String> removeDim) {
        IFormView parentView = formView.getParentView();
        if (parentView != null) {
            IPageCache pageCache = parentView.getPageCache();
            String titleInfo = pageCache.get("templateAreaFloatTotalCache");
            if (titleInfo != null) {
                // Total-title DTOs of removed dimensions are dropped. The rest get the new range
                // and a row start lowered by the number of removed column headers, so 6 becomes 5
                // when one column header left.
                Map<String, Set<FixReportTotalTitleMuliTextDto>> titleMap = (Map)SerializationUtils.deSerializeFromBase64(titleInfo);
                Set<FixReportTotalTitleMuliTextDto> muliTextDtos = (Set)titleMap.get(multiAreaSetting.getAreaRange());
                if (CollectionUtils.isNotEmpty(muliTextDtos)) {
                    muliTextDtos.removeIf((item) -> {
                        return removeDim.contains(item.getDimnumber());
                    });
                    muliTextDtos.forEach((item) -> {
                        item.setArearange(newAreaRange);
                    });
                    muliTextDtos.forEach((item) -> {
                        item.setRowstart(item.getRowstart() - moveInfoPojo.getCol().size());
                    });
                }

                // The old key is removed and the set is stored under newAreaRange, even when that
                // set is null or empty.
                titleMap.remove(multiAreaSetting.getAreaRange());
                titleMap.put(newAreaRange, muliTextDtos);
                pageCache.put("templateAreaFloatTotalCache", SerializationUtils.serializeToBase64(titleMap));
            }

            // Row-sequence DTOs keep their row numbers; only their range is rewritten.
            String floatSeqInfo = pageCache.get("templateFloatRowSeqInfoCache_cache");
            if (floatSeqInfo != null) {
                Map<String, Set<FixReportRowSeqMuliTextDto>> floatSeqMap = (Map)SerializationUtils.deSerializeFromBase64(floatSeqInfo);
                Set<FixReportRowSeqMuliTextDto> fixReportRowSeqMuliTextDtos = (Set)floatSeqMap.get(multiAreaSetting.getAreaRange());
                if (CollectionUtils.isNotEmpty(fixReportRowSeqMuliTextDtos)) {
                    fixReportRowSeqMuliTextDtos.forEach((item) -> {
                        item.setArearange(newAreaRange);
                    });
                }

                floatSeqMap.remove(multiAreaSetting.getAreaRange());
                floatSeqMap.put(newAreaRange, fixReportRowSeqMuliTextDtos);
                pageCache.put("templateFloatRowSeqInfoCache_cache", SerializationUtils.serializeToBase64(floatSeqMap));
            }
        }

    }

    //    需要按照从大到小用index删除区域行列，始终删除到的是index位置的行列，将从0行和0列确定的单元格移除
    public static void dealRowColDimDel(ITemplateModel templateModel, BGFixTemplateDimMoveInfoPojo moveInfoPojo, ISpreadContainer spreadContainer) {
        // Applies a pojo from handleDimMoveOutRowOrCol to the area sheet and the spread. Recorded
        // row-header indexes delete sheet columns, and recorded column-header indexes delete sheet
        // rows. It must run after the area range was updated, because the old range is looked up
        // by the new one. It returns early when there is nothing to delete or the lookup yields
        // nothing.
        if (!(templateModel instanceof FixTemplateModel) || (CollectionUtils.isEmpty(moveInfoPojo.getCol()) && CollectionUtils.isEmpty(moveInfoPojo.getRow())) || CollectionUtils.isEmpty(templateModel.getAreaRanges())){
            log.info("dealRowColDimDel templateModel is not FixTemplateModel or moveInfoPojo is empty or areaRanges is empty");
            return;
        }
        // Only the first area is processed, as in handleDimMoveOutRowOrCol.
        IMultiAreaSetting multiAreaSetting = templateModel.getAreaRanges().get(0);

        List<Integer> rowList = moveInfoPojo.getRow();
        String areaRange = multiAreaSetting.getAreaRange();
        ISheet areaSheet = multiAreaSetting.getAreaSheet();
        // This is the area's absolute top-left position on the spread; it turns area-relative
        // indexes into spread indexes.
        Point absolutePosPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaRange, multiAreaSetting.getStartPosition());
        String area = moveInfoPojo.getAreaRangeChange().get(multiAreaSetting.getAreaRange());
        if (StringUtils.isEmpty(area)){
            log.info("dealRowColDimDel area is empty");
            return;
        }
        // cellArea starts as the old range and is narrowed after each deletion, so the spread
        // always sees the area's current size; cc is its column count and rc its row count.
        CellArea cellArea=new CellArea(area);
        //行维度删除，对应的是列删除
        if (CollectionUtils.isNotEmpty(rowList)) {
            // Indexes are grouped into blocks and deleted from the highest block down, so a
            // deletion never shifts the indexes of blocks still waiting. For rows [0, 2, 3] the
            // blocks are "0" and "2-3", reversed to "2-3" then "0": two columns go at index 2,
            // then one at index 0.
            List<String> list = convertIndexToBlocks(rowList);
            Collections.reverse(list);

            for (String s : list) {
                // A block "a-b" removes b-a+1 columns starting at a across every sheet row; for
                // example, "2-3" removes two.
                if (s.contains("-")) {
                    String[] split = s.split("-");
                    int selcColindex = Integer.parseInt(split[0]);

                    //删除区域sheet中的数据列
                    areaSheet.delRangeCols(0, areaSheet.getRealMaxRows()-1, selcColindex, Integer.parseInt(split[1])-selcColindex+1);

                    //删除spread中对应的数据列
                    spreadContainer.fieldDeleteRowCol(cellArea, absolutePosPoint.x + selcColindex, Integer.parseInt(split[1])-selcColindex+1,false);

                    // Shrinking cc after each block keeps cellArea equal to the area's width
                    // before the next, lower block is deleted.
                    cellArea.setCc(cellArea.getCc()-(Integer.parseInt(split[1])-selcColindex+1));

                } else {
                    // A single index removes one column, both in the sheet and in the spread.
                    int selcColindex = Integer.parseInt(s);
                    //删除区域sheet中的数据列
                    areaSheet.delRangeCols(0, areaSheet.getRealMaxRows()-1, selcColindex, 1);

                    //删除spread中对应的数据列
                    spreadContainer.fieldDeleteRowCol(cellArea, absolutePosPoint.x + selcColindex, 1,false);

                    cellArea.setCc(cellArea.getCc()-1);

                }

            }
        }

        //列维度删除，对应的是行删除
        List<Integer> colList = moveInfoPojo.getCol();
        // Column-header indexes delete sheet rows in the same descending way. Row and column
        // indexes are independent, so running this after the column deletions alters no index.
        if (CollectionUtils.isNotEmpty(colList)) {
            List<String> list = convertIndexToBlocks(colList);

            Collections.reverse(list);



            for (String s : list) {
                if (s.contains("-")) {
                    String[] split = s.split("-");
                    int selcColindex = Integer.parseInt(split[0]);
                    //删除区域sheet中的数据行
                    areaSheet.delRangeRows(0, areaSheet.getRealMaxCols()-1, selcColindex, Integer.parseInt(split[1])-selcColindex+1);

                    //删除spread中对应的数据行
                    spreadContainer.fieldDeleteRowCol(cellArea, absolutePosPoint.y + selcColindex, Integer.parseInt(split[1])-selcColindex+1,true);

                    // rc shrinks by the block size, so the spread sees the reduced row count for
                    // the next block.
                    cellArea.setRc(cellArea.getRc()-(Integer.parseInt(split[1])-selcColindex+1));

                } else {
                    int selcColindex = Integer.parseInt(s);
                    //删除区域sheet中的数据行
                    areaSheet.delRangeRows(0, areaSheet.getRealMaxCols()-1, selcColindex, 1);

                    //删除spread中对应的数据行
                    spreadContainer.fieldDeleteRowCol(cellArea, absolutePosPoint.y + selcColindex, 1,true);

                    // A single row removal lowers rc by one.
                    cellArea.setRc(cellArea.getRc()-1);

                }

            }
        }



    }

    /**
     * 将 Index 列表转换为连续范围块列表
     *
     * @param indexList Index 列表
     * @return 范围块列表
     */
    public static List<String> convertIndexToBlocks(List<Integer> indexList) {

        // Sorts indexList in place, so the caller's list ends up ascending, then walks it once.
        // The current block grows while each value is one more than the block end. For example,
        // [1, 2, 3, 5, 7, 8] gives "1-3", "5", "7-8", and an empty or null list gives an empty
        // result. A repeated value starts a new block, so [1, 1, 2] gives "1" and "1-2".
        List<String> blockList = new ArrayList<>();

        if (CollectionUtils.isEmpty(indexList)) {
            return blockList;
        }
        // 对 Index 列表进行排序
        indexList.sort(Integer::compareTo);

        int start = indexList.get(0);
        int end = start;
        for (int i = 1; i < indexList.size(); i++) {
            int current = indexList.get(i);
            // A value equal to end plus one extends the block; any other value closes it.
            if (current == end + 1) {
                // 连续的 Index，扩展当前范围
                end = current;
            } else {
                // 不连续的 Index，记录当前范围并开始新范围
                blockList.add(start == end ? String.valueOf(start) : start + "-" + end);
                start = current;
                end = current;
            }
        }
        // 添加最后一个范围
        blockList.add(start == end ? String.valueOf(start) : start + "-" + end);
        // The last block is added after the loop, so a single-element list such as [4] yields "4".
        return blockList;
    }


    /**
     * 处理axis中区域信息
     *
     * @param newAreaSetting
     * @param originAreaRange
     * @param spreadContainer
     * @param formView
     * @param modelId
     */
    public static void dealAreaSettingDimMove(IMultiAreaSetting newAreaSetting, String originAreaRange, ISpreadContainer spreadContainer, IFormView formView, Long modelId) {
        // Rebuilds newAreaSetting's sheet after its headers changed, copying cells from the
        // matching area of the original template in the page cache. Headers are matched by number,
        // cells are moved to their new positions, and collected values and styles go to the spread
        // in one update each. A null argument, an empty range or a null model ID ends the call
        // with no change.
        if (newAreaSetting == null || spreadContainer == null || formView == null || StringUtils.isEmpty(originAreaRange) || IDUtils.isNull(modelId)){
            log.info("dealAreaSettingDimMove param is null");
            return;
        }
        //最开始加载报表时候，存在页面上，原始模板中对应的指定的区域设置信息
        String originTemplateStr = formView.getPageCache().get("origin_templatemodel");
        // Without the cached original template there is nothing to copy from, so the new area is
        // left as it is.
        if (StringUtils.isEmpty(originTemplateStr)){
            return;
        }
        ITemplateModel originTemplate = FixtemplateSerializerUtil.read(originTemplateStr);
        if (originTemplate == null){
            return;
        }
        // The original area is chosen by exact range string; the new area may already have a
        // different range.
        Optional<IMultiAreaSetting> first = originTemplate.getAreaRanges().stream().filter(x -> x.getAreaRange().equals(originAreaRange)).findFirst();
        if (!first.isPresent()){
            return;
        }
        IMultiAreaSetting multiAreaSetting = first.get();
        //获取原始模板中对应的指标值
        //列指标
        List<IHeaderInfo> colHeaders = multiAreaSetting.getColHeaders();
        //行指标
        List<IHeaderInfo> rowHeaders = multiAreaSetting.getRowHeaders();
        List<IHeaderInfo> newRowHeaders = newAreaSetting.getRowHeaders();
        List<IHeaderInfo> newColHeaders = newAreaSetting.getColHeaders();


        // Maps each new row header to its index in the original row headers, when a header with
        // the same number exists there.
        Map<IHeaderInfo, Integer> dimAndIndexRow = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(newRowHeaders)) {
            getOriginHeaderIndex(rowHeaders, newRowHeaders, dimAndIndexRow);
        }


        Map<IHeaderInfo, Integer> dimAndIndexCol = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(newColHeaders)) {
            getOriginHeaderIndex(colHeaders, newColHeaders, dimAndIndexCol);
        }

        //原始的ISheet
        ISheet areaSheet = multiAreaSetting.getAreaSheet();
        ISheet newAreaSheet = newAreaSetting.getAreaSheet();

        //新的区域范围
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(newAreaSetting.getAreaRange(), newAreaSetting.getStartPosition());

        // Header-count changes shift the data: rowoffset is added to column positions and
        // coloffset to row positions. For example, 2 original row headers and 3 new ones give a
        // rowoffset of 1.
        int rowoffset=newRowHeaders.size()-rowHeaders.size();
        int coloffset=newColHeaders.size()-colHeaders.size();
        //需要修改的ECell列表
        List<ECell> updateECells=new ArrayList<>(16);
        // Values and styles are gathered here, including those of the hyperlink cells copied next,
        // and flushed to the spread at the end.
        List<AreasStyle> areasStyles=new ArrayList<>(16);
        //先复制固定的超链接
        copyHyperLinkInfo(newAreaSetting, multiAreaSetting,areaSheet,newAreaSheet, dataPoint, rowoffset, coloffset, updateECells, areasStyles);
        // addRowIndex collects the columns of newly added row dimensions, and floatRowIndex the
        // sheet rows holding float cells. Together they let added columns be styled on float rows
        // afterwards.
        Set<Integer> addRowIndex =new HashSet<>(16);
        Set<Integer> floatRowIndex =new HashSet<>(16);
        List<ECell> propCell = new ArrayList<>(16);
        // Row copying needs at least one matched row header and both sheets.
        if (!dimAndIndexRow.isEmpty() && areaSheet != null && newAreaSheet != null)  {
            int newIndex = 0;
            Map<String, List<PropertyObj>> dimPropertys = newAreaSetting.getDimPropertys();
            // newIndex is the header's position in the new list, which is its target column in the
            // new sheet; it advances for every header.
            for(IHeaderInfo newRowHeader : newRowHeaders) {
                Integer index = dimAndIndexRow.get(newRowHeader);
                //原始模板中存在该行指标
                if (index != null) {
                    Map<String, Integer> propPosMap = new HashMap(16);
                    Map<String, List<PropertyObj>> memEntitys = new HashMap(16);
                    // For a dimension header with configured properties, member numbers are read
                    // from the original column and their properties fetched. This lets property
                    // columns be filled for each copied member.
                    if ("Dimension".equals(newRowHeader.getType()) && dimPropertys != null && !dimPropertys.isEmpty() && dimPropertys.get(newRowHeader.getNumber()) != null) {
                        propPosMap = DimPropertyHelper.getPropPosMap(newAreaSetting.getRowHeaders(), newRowHeader.getNumber());
                        List<ECell> col = areaSheet.getCol(index);
                        List<String> memberNums = new ArrayList<>(16);

                        for (ECell eCell : col) {
                            Object value = eCell.getValue();
                            if (value instanceof String) {
                                memberNums.add((String) value);
                            }
                        }
                        memEntitys = kd.epm.eb.formplugin.utils.TemplateHelper.getMembersProperties(memberNums, newRowHeader.getNumber(), modelId);
                    }

                    // Data rows start after the new column headers. Row i reads original row i -
                    // coloffset in original column index, so with one column header added, new row
                    // 3 reads original row 2. The original cell object is reused with its row and
                    // column reset.
                    for(int i = newColHeaders.size(); i < newAreaSheet.getRealMaxRows(); ++i) {
                        ECell eCellNotAdd = areaSheet.getECellNotAdd(i - coloffset, index);
                        if (eCellNotAdd != null) {
                            eCellNotAdd.setCol(newIndex);
                            eCellNotAdd.setRow(i);
                            newAreaSheet.setECell(i, newIndex, eCellNotAdd);
                            // The spread update uses absolute coordinates: sheet row plus
                            // dataPoint.y and sheet column plus dataPoint.x.
                            updateECells.add(new ECell(i + dataPoint.y, newIndex + dataPoint.x, eCellNotAdd.getValue()));
                            //移动到行维度的列是浮动列的话，也要设置前置样式
                            if (eCellNotAdd.isFloatCell()){
                                AreasStyle areasStyle=new AreasStyle();
                                CellArea cellSpan=new CellArea(i+ dataPoint.y,newIndex+ dataPoint.x,1,1);
                                areasStyle.setRange(Collections.singletonList(cellSpan));
                                CellStyleInfo dimensionCellStyleInfo = FixTemplateProcessHelper.getDimensionCellStyleInfo( true);
                                dimensionCellStyleInfo.setL(true);
                                areasStyle.setStyle(dimensionCellStyleInfo);
                                areasStyles.add(areasStyle);
                                floatRowIndex.add(i);
                            }else {

                                //处理移动到列上属性
                                Object value = eCellNotAdd.getValue();
                                // A non-float value is looked up as a member number. Property
                                // cells for it are written into the new sheet and collected for
                                // one spread update.
                                if (!memEntitys.isEmpty() && value != null) {
                                    List<ECell> propertyCellList = kd.epm.eb.formplugin.utils.TemplateHelper.setCellProperty(i, newIndex, newRowHeader.getNumber(), null, dimPropertys, propPosMap, memEntitys.get(value), false, newAreaSheet);
                                    if (CollectionUtils.isNotEmpty(propertyCellList)) {
                                        propCell.addAll(propertyCellList);
                                    }
                                }
                            }
                        }

                    }
                    //记录新增的行维度
                } else if (newRowHeader.getType().equals("Dimension")) {
                    // A dimension header with no original counterpart counts as a newly added row
                    // dimension; unmatched property headers are ignored.
                    addRowIndex.add(newIndex);
                }
                newIndex++;



            }
        }
        // Property cells are pushed to the spread in one call, before the values and styles.
        if (CollectionUtils.isNotEmpty(propCell)){
            kd.epm.eb.formplugin.utils.TemplateHelper.setSpreadPropertyValue(newAreaSetting, propCell, spreadContainer);
        }
        // Each added row-dimension column gets the float dimension style on every float row found
        // above. For example, two added columns and three float rows give six styled cells.
        if (CollectionUtils.isNotEmpty(addRowIndex)){
            if (CollectionUtils.isNotEmpty(floatRowIndex)){
                for (Integer col : addRowIndex) {
                    for (Integer row : floatRowIndex) {
                        AreasStyle areasStyle=new AreasStyle();
                        CellArea cellSpan=new CellArea(row+ dataPoint.y,col+ dataPoint.x,1,1);
                        areasStyle.setRange(Collections.singletonList(cellSpan));
                        CellStyleInfo dimensionCellStyleInfo = FixTemplateProcessHelper.getDimensionCellStyleInfo( true);
                        dimensionCellStyleInfo.setL(true);
                        areasStyle.setStyle(dimensionCellStyleInfo);
                        areasStyles.add(areasStyle);
                    }
                }
            }
        }


        //处理列指标
        if (!dimAndIndexCol.isEmpty() && areaSheet != null && newAreaSheet != null) {
            // Column headers mirror the row case: data columns start after the new row headers,
            // and column i reads original column i - rowoffset in original row index.
            int newIndex = 0;
            for(IHeaderInfo newColHeader : newColHeaders) {
                Integer index = dimAndIndexCol.get(newColHeader);
                //处理原始模板中的列指标
                if (index != null) {
                    for(int i = newRowHeaders.size(); i < newAreaSheet.getRealMaxCols(); ++i) {
                        ECell eCellNotAdd = areaSheet.getECellNotAdd(index, i - rowoffset);
                        if (eCellNotAdd != null) {
                            eCellNotAdd.setRow(newIndex);
                            eCellNotAdd.setCol(i);
                            newAreaSheet.setECell(newIndex, i, eCellNotAdd);
                            updateECells.add(new ECell(newIndex + dataPoint.y, i + dataPoint.x, eCellNotAdd.getValue()));
                        }
                    }
                }
                newIndex++;
            }
        }

        // All moved values, including hyperlink cells, reach the spread in a single call.
        if (CollectionUtils.isNotEmpty(updateECells)){
            //设置对应的值
            spreadContainer.updateCellValue2(updateECells);
        }
        if (CollectionUtils.isNotEmpty(areasStyles)){
            //设置对应的单元格样式
            spreadContainer.setCellStyle(areasStyles);
        }

        //行维度变更后对应处理浮动信息
        if (!dimAndIndexRow.isEmpty()){
            // When some row header matched, float infos are rebuilt for the new row layout, which
            // also updates the caches. Otherwise only the caches are re-keyed.
            areaDimChangeFloatResolve(newAreaSetting, originAreaRange, formView, modelId, multiAreaSetting, newRowHeaders, rowoffset, coloffset);
        }else {
            areaDimChangeFloatInfoResolve(newAreaSetting,originAreaRange,formView,multiAreaSetting,coloffset);
        }
    }

    /**
     * 处理典型底稿超链接信息
     * @param newAreaSetting
     * @param multiAreaSetting
     * @param areaSheet
     * @param dataPoint
     * @param rowoffset
     * @param coloffset
     * @param updateECells
     * @param areasStyles
     * @param newAreaSheet
     */
    private static void copyHyperLinkInfo(IMultiAreaSetting newAreaSetting, IMultiAreaSetting multiAreaSetting, ISheet areaSheet,
                                          ISheet  newAreaSheet,Point dataPoint, int rowoffset, int coloffset,
                                          List<ECell> updateECells,List<AreasStyle> areasStyles) {
        // Moves each hyperlink cell of the original area by the header offsets: row by coloffset
        // and column by rowoffset. Each cell is written to the new sheet, and its value and
        // hyperlink style are queued. The POJO's coordinates are updated in place, and the
        // original setting's map, now holding those updated POJOs, is set on the new area.
        Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkMap = multiAreaSetting.getCellHyperLinkMap();
        if (cellHyperLinkMap!=null&&!cellHyperLinkMap.isEmpty()){
            for (Map.Entry<String, Set<CellHyperLinkPOJO>> hyperCellLink : cellHyperLinkMap.entrySet()) {
                for (CellHyperLinkPOJO cellHyperLinkPOJO : hyperCellLink.getValue()) {
                    // A link whose original cell is absent is skipped and keeps its old
                    // coordinates.
                    ECell eCellNotAdd = areaSheet.getECellNotAdd(cellHyperLinkPOJO.getR(), cellHyperLinkPOJO.getC());
                    if (eCellNotAdd==null){
                        continue;
                    }
                    // For example, a link at (5, 1) with coloffset 1 and rowoffset -1 moves to (6,
                    // 0).
                    eCellNotAdd.setRow(cellHyperLinkPOJO.getR()+coloffset);
                    eCellNotAdd.setCol(cellHyperLinkPOJO.getC()+rowoffset);
                    //原关联底稿的name带上唯一id   名称+id
                    String info = hyperCellLink.getKey();
                    // The map key carries a name and an id separated by "]". Only a key that
                    // splits into exactly two parts sets templateId and templateName. For example,
                    // "abc]42" gives name "abc", id "42" and displayed value "abc]".
                    String[] split = info.split("]");
                    if (split.length==2){
                        eCellNotAdd.setUserObject("templateId",split[1]);
                        eCellNotAdd.setUserObject("templateName",split[0]);
                        eCellNotAdd.setValue(split[0]+"]");
                    }
                    newAreaSheet.setECell(eCellNotAdd.getRow(), eCellNotAdd.getCol(), eCellNotAdd);
                    updateECells.add(new ECell(eCellNotAdd.getRow() + dataPoint.y, eCellNotAdd.getCol() + dataPoint.x, eCellNotAdd.getValue()));
                    //设置超链接样式
                    AreasStyle areasStyle=new AreasStyle();
                    CellArea cellSpan=new CellArea(eCellNotAdd.getRow()+ dataPoint.y,eCellNotAdd.getCol()+ dataPoint.x,1,1);
                    areasStyle.setRange(Collections.singletonList(cellSpan));
                    CellStyleInfo hyperStyleInfo = FixTemplateProcessHelper.getCellHyperLinkStyleInfo(false);
                    hyperStyleInfo.setL(true);
                    areasStyle.setStyle(hyperStyleInfo);
                    areasStyles.add(areasStyle);

                    // Updating the POJO in place keeps the hyperlink map aligned with the cell's
                    // new position.
                    cellHyperLinkPOJO.setR(eCellNotAdd.getRow());
                    cellHyperLinkPOJO.setC(eCellNotAdd.getCol());
                }
            }
            //更新超链接
            newAreaSetting.setCellHyperLinkMap(cellHyperLinkMap);
        }
    }


    /**
     * 行维度变更后对应的浮动信息处理
     * @param newAreaSetting
     * @param originAreaRange
     * @param formView
     * @param modelId
     * @param multiAreaSetting
     * @param newRowHeaders
     * @param rowoffset
     * @param coloffset
     */
    private static void areaDimChangeFloatResolve(IMultiAreaSetting newAreaSetting, String originAreaRange, IFormView formView, Long modelId, IMultiAreaSetting multiAreaSetting, List<IHeaderInfo> newRowHeaders, int rowoffset, int coloffset) {
        //处理浮动信息
        List<MultiAreaSetting.FloatInfo> floatInfos = multiAreaSetting.getFloatInfos();
        // Replaces the new area's float infos with copies of the original ones adapted to the new
        // headers, and forces floatOnWhere to 0. When the original area has no float infos nothing
        // happens, not even the cache update.
        if (CollectionUtils.isNotEmpty(floatInfos)){
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            List<MultiAreaSetting.FloatInfo> newFloatInfos = new ArrayList<>(16);
            newAreaSetting.setFloatInfos(newFloatInfos);
            newAreaSetting.setFloatOnWhere(0);
            IRowColDimensionEntry dimensionEntry;
            IDimension dimension;
            for (MultiAreaSetting.FloatInfo floatInfo : floatInfos) {
                RowColPartition partition = floatInfo.getPartition();
                RowColPartition newPartition = new RowColPartition();
                MultiAreaSetting.FloatInfo newFloatInfo = new MultiAreaSetting.FloatInfo();
                newFloatInfo.setRowEnd_offset(floatInfo.getRowEnd_offset());
                newFloatInfo.setColEnd_offset(floatInfo.getColEnd_offset());
                newFloatInfo.setRow_offset(floatInfo.getRow_offset());
                newFloatInfo.setCol_offset(floatInfo.getCol_offset());
                newFloatInfo.setRangeType(floatInfo.getRangeType());
                newFloatInfo.setLockCols(floatInfo.getLockCols());
                newFloatInfo.setFilterTopItems(floatInfo.isFilterTopItems());
                // Sort and format infos are filtered to the new area's row dimensions. The
                // original lists are filtered in place and then shared with the new float info.
                List<FixReportSortDiminfoDto> totalRowSortInfos = floatInfo.getTotalRowSortInfos();
                if (CollectionUtils.isNotEmpty(totalRowSortInfos)){
                    totalRowSortInfos.removeIf(x->!newAreaSetting.getRowdims().contains(x.getDimnumber()));
                }
                newFloatInfo.setTotalRowSortInfos(totalRowSortInfos);
                List<FixReportTotalTitleFormatDto> totalRowFormatInfos = floatInfo.getTotalRowFormatInfos();
                if (CollectionUtils.isNotEmpty(totalRowFormatInfos)){
                    totalRowFormatInfos.removeIf(x->!newAreaSetting.getRowdims().contains(x.getDimNumber()));
                }
                newFloatInfo.setTotalRowFormatInfos(totalRowFormatInfos);
                newFloatInfo.setPartition(newPartition);
                // Offsets follow the header-count changes: with a rowoffset of 1, a colEnd_offset
                // of 4 becomes 5, and with a coloffset of -1, a row_offset of 3 becomes 2.
                if (rowoffset!=0){
                    newFloatInfo.setColEnd_offset(floatInfo.getColEnd_offset() + rowoffset);
                }
                if (coloffset!=0){
                    newFloatInfo.setRow_offset(floatInfo.getRow_offset() + coloffset);
                    newFloatInfo.setRowEnd_offset(floatInfo.getRowEnd_offset() + coloffset);
                }
                //遍历行指标，跳过属性
                List<IRowColDimensionEntry> rowColDimensionEntries = partition.getRowColDimensionEntries();
                // The new partition lists dimensions in the new row-header order and skips
                // property headers. An existing entry with the same number is reused; otherwise a
                // float entry is created from the model cache. A number the cache does not know is
                // left out.
                for (IHeaderInfo newRowHeader : newRowHeaders) {
                    if ("Property".equals(newRowHeader.getType())){
                        continue;
                    }
                    Optional<IRowColDimensionEntry> first1 = rowColDimensionEntries.stream().filter(x -> x.getDimension().getNumber().equals(newRowHeader.getNumber())).findFirst();
                    if (first1.isPresent()){
                        newPartition.addOneRowColDimensionEntry(first1.get());
                    }else {
                        //原分区中不存在该维度，新建浮动维度
                        dimensionEntry = new DefaultRowColDimensionEntry();
                        dimensionEntry.setFloat(true);
                        Dimension cacheHelperDimension = modelCacheHelper.getDimension(newRowHeader.getNumber());
                        if (cacheHelperDimension != null){
                            dimension=new DefaultDimension();
                            dimension.setNumber(cacheHelperDimension.getNumber());
                            dimension.setName(cacheHelperDimension.getName());
                            dimensionEntry.setDimension(dimension);
                            newPartition.addOneRowColDimensionEntry(dimensionEntry);
                        }
                    }
                }
                newFloatInfos.add(newFloatInfo);
            }
            // The caches are re-keyed only after every float info has been rebuilt.
            areaDimChangeFloatInfoResolve(newAreaSetting, originAreaRange, formView, multiAreaSetting, coloffset);
        }

    }

    /**
     * 浮动信息变更后处理汇总行和行序号缓存
     * @param newAreaSetting
     * @param originAreaRange
     * @param formView
     * @param multiAreaSetting
     * @param coloffset
     */
    private static void areaDimChangeFloatInfoResolve(IMultiAreaSetting newAreaSetting, String originAreaRange, IFormView formView, IMultiAreaSetting multiAreaSetting, int coloffset) {
        //浮动总计信息
        IPageCache pageCache = formView.getPageCache();
        // Moves the float caches in this view's page cache from originAreaRange to the new area's
        // range.
        if (pageCache!=null){
            List<String> rowdims = multiAreaSetting.getRowdims();
            List<String> newRowdims = newAreaSetting.getRowdims();
            // rowdims is the original area's own list, so removeAll changes it in place.
            // Afterwards it holds just the row dimensions that were dropped.
            rowdims.removeAll(newRowdims);
            //处理过滤掉已经移除的行维度的浮动汇总信息
            String titleInfo = pageCache.get("templateAreaFloatTotalCache");
            if (titleInfo != null) {
                Map<String, Set<FixReportTotalTitleMuliTextDto>> titleMap = (Map<String, Set<FixReportTotalTitleMuliTextDto>>) SerializationUtils.deSerializeFromBase64(titleInfo);
                // Titles of dropped dimensions are removed. The rest move to the new range with
                // their row start shifted by coloffset, so 5 becomes 6 when one column header is
                // added.
                Set<FixReportTotalTitleMuliTextDto> muliTextDtos = titleMap.get(originAreaRange);
                if (CollectionUtils.isNotEmpty(muliTextDtos)){
                    if (CollectionUtils.isNotEmpty(rowdims)){
                        muliTextDtos.removeIf(item -> rowdims.contains(item.getDimnumber()));
                    }
                    muliTextDtos.forEach(item->item.setArearange(newAreaSetting.getAreaRange()));
                    muliTextDtos.forEach(item->item.setRowstart(item.getRowstart()+coloffset));
                }
                // An empty or missing set is not stored again, so the old key simply disappears.
                titleMap.remove(originAreaRange);
                if (CollectionUtils.isNotEmpty(muliTextDtos)){
                    titleMap.put(newAreaSetting.getAreaRange(), muliTextDtos);
                }
                pageCache.put("templateAreaFloatTotalCache", SerializationUtils.serializeToBase64(titleMap));
            }

            String floatSeqInfo = pageCache.get("templateFloatRowSeqInfoCache_cache");
            if (floatSeqInfo != null) {
                Map<String, Set<FixReportRowSeqMuliTextDto>> floatSeqMap = (Map<String, Set<FixReportRowSeqMuliTextDto>>) SerializationUtils.deSerializeFromBase64(floatSeqInfo);
                // Row-sequence DTOs only get the new range; their row numbers are not shifted
                // here.
                Set<FixReportRowSeqMuliTextDto> fixReportRowSeqMuliTextDtos = floatSeqMap.get(originAreaRange);
                if (CollectionUtils.isNotEmpty(fixReportRowSeqMuliTextDtos)){
                    fixReportRowSeqMuliTextDtos.forEach(item->item.setArearange(newAreaSetting.getAreaRange()));
                }
                floatSeqMap.remove(originAreaRange);
                if (CollectionUtils.isNotEmpty(fixReportRowSeqMuliTextDtos)){
                    floatSeqMap.put(newAreaSetting.getAreaRange(), fixReportRowSeqMuliTextDtos);
                }

                pageCache.put("templateFloatRowSeqInfoCache_cache", SerializationUtils.serializeToBase64(floatSeqMap));
            }
        }

    }

    /**
     * 获取原始指标的index
     * @param rowHeaders
     * @param newRowHeaders
     * @param dimAndIndexRow
     */
    private static void getOriginHeaderIndex(List<IHeaderInfo> rowHeaders, List<IHeaderInfo> newRowHeaders, Map<IHeaderInfo, Integer> dimAndIndexRow) {
        // For each new header, stores the index of an original header with the same number. With
        // several matches the last one wins, and a new header with an empty number is never
        // stored. The map is keyed by the new header objects, so lookups must use those same
        // objects.
        for (IHeaderInfo rowHeader : newRowHeaders) {
            int index = 0;
            for (IHeaderInfo oldHeader : rowHeaders) {
                if (StringUtils.isNotEmpty(rowHeader.getNumber()) && oldHeader.getNumber().equals(rowHeader.getNumber())) {
                    dimAndIndexRow.put(rowHeader, index);
                }
                index++;
            }
        }
    }




}
