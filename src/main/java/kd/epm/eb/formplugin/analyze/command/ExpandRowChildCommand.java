/*
 * Expands a chosen row of the difference-analysis sheet into its child members. beforeExecute
 * fills in the model cache, the member permission cache and the spread container, unless the
 * setters supplied them first; doExecute relies on those fields. doExecute first checks that the
 * row can be expanded. It then fetches the related members, inserts them as rows below the chosen
 * row and marks that row as a collapsible group node. Finally it restyles and refreshes the new
 * rows and locks the sheet again.
 */
package kd.epm.eb.formplugin.analyze.command;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.GroupNodeTypeEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.formplugin.analyze.DiffAnalyzeHelper;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

//下钻行
public class ExpandRowChildCommand extends DiffAnalyzeCommand {

    /**
     * Used both as an index into the row dimension member list and as a sheet row index; row 0 is
     * never expanded.
     */
    private int row;//选择行

    /**
     * Passed unchanged to DiffAnalyzeHelper.getMember to decide which members are fetched under
     * the chosen member.
     */
    private int range;//范围

    /**
     * Supplied by the constructor; the other three fields start null and are filled by the setters
     * or by beforeExecute.
     */
    private IDiffAnalyzeSpreadManager spreadManager = null;
    private IModelCacheHelper modelCacheHelper = null;
    private IMemberPermCache memberPerm = null;
    private SpreadContainer spreadContainer = null;

    private DiffAnalyzeScheme diffAnalyzeScheme;

    public ExpandRowChildCommand(int row, int range, IDiffAnalyzeSpreadManager spreadManager, DiffAnalyzeScheme diffAnalyzeScheme) {
        this.row = row;
        this.range = range;
        this.spreadManager = spreadManager;
        this.diffAnalyzeScheme = diffAnalyzeScheme;
    }

    @Override
    protected void beforeExecute(IDiffAnalyzePlugin formPlugin) {

        super.beforeExecute(formPlugin);

        // The model cache is looked up by the spread manager's model id.
        if (modelCacheHelper == null && spreadManager != null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(spreadManager.getModelid());
        }
        // The permission cache depends on the model cache, which resolves the business model of
        // the spread manager's dataset, so this step must come after the one above.
        if (memberPerm == null && modelCacheHelper != null && spreadManager != null) {
            memberPerm = MemberPermCacheServiceHelper.build( null, spreadManager.getModelid(), modelCacheHelper.getBusModelByDataSet(spreadManager.getDatasetid()), null);
        }
        // Built on demand, bound to the current view and the plugin's spread key.
        if (spreadContainer == null) {
            spreadContainer = new SpreadContainer(formView, formPlugin.getSpreadKey());
        }
    }

    @Override
    protected void doExecute(IDiffAnalyzePlugin formPlugin) {

        DiffCellDimMember parentCellDimMember = null;

        List<DiffCellDimMember> rowCellDimMembers = spreadManager.getRowCellDimMembers();
        ISheet sheet = spreadManager.getEbook().getSheet(0);

        int cnt = 0;

        // 前面无参数覆盖,目前只考虑一维
        // 选择行判定
        if (row > 0 && rowCellDimMembers != null && rowCellDimMembers.size() > row) {

            parentCellDimMember = rowCellDimMembers.get(row);

            // A leaf member has no children to expand.
            if (parentCellDimMember == null || parentCellDimMember.isIsleaf())
                return;

            // Both cells are read without being created, so a missing cell skips the indent check
            // rather than adding cells.
            StyleCell currentRowCell = DiffAnalyzeHelper.getStyleCellNotAdd(sheet, row, 0);
            StyleCell nextRowCell = DiffAnalyzeHelper.getStyleCellNotAdd(sheet, row + 1, 0);
            // 展开前点选的行是上一行的展开行
            if (currentRowCell != null && nextRowCell != null) {
                // A deeper indent on the next row means this row is already expanded (e.g. indent
                // 1 followed by indent 2), so expanding again would insert the children twice.
                if (nextRowCell.getTextIndent() > currentRowCell.getTextIndent())
                    return;
            }

            String dimNumber = parentCellDimMember.getDimNumber();
            String memNumber = parentCellDimMember.getMemNumber();

            List<Member> cacheMembers = DiffAnalyzeHelper.getMember(formPlugin.getDatasetId(), modelCacheHelper, memberPerm, dimNumber, spreadManager.getDimemsionViews().get(dimNumber),
                    memNumber, range);

            //模板最大单元格数
            int maxRowCount = sheet.getMaxRowCount();
            // The check counts the rows after insertion: 500 rows plus 300 members across 1000
            // columns gives 800,000 cells, which is allowed. A negative product from int overflow
            // is rejected like an oversize one.
            int maxColCount = sheet.getMaxColumnCount();
            int totalCellSize = (maxRowCount +  cacheMembers.size()) * maxColCount;
            //超出100万，则取消处理
            if (totalCellSize < 0 || totalCellSize > 1000000) {
                throw new KDBizException(ResManager.loadResFormat("超过模板最大单元格数:%1，请缩小维度成员范围。", "EbSpreadManager_0",
                        "epm-eb-spread", 1000000));
            }

            // Marks the chosen row as a collapse group node, carrying the member's drill and ti
            // values.
            spreadContainer.setGroupColNode(Collections.singletonList(
                    new CellGroupNodeInfo(row, 0, GroupNodeTypeEnum.COLLAPSE.getIndex(), parentCellDimMember.getDrill(), parentCellDimMember.getTi())));

            // Returns the cells to show in the new rows; an empty result means no member passed
            // the permission check.
            List<ECell> updateUICells = DiffAnalyzeHelper.insertMemberRows(spreadManager, spreadContainer, row, cacheMembers, modelCacheHelper);
            //展开成功
            if (updateUICells != null && updateUICells.size() > 0) {
                //插入行
                spreadContainer.insertRowsBelow(row, updateUICells.size(), false);
                // Clears tags in the value area of the inserted rows, from the value column start
                // to the real column count.
                spreadContainer.clearRowCellTags3(row, updateUICells.size(), sheet.getValueAreaColStart(), sheet.getRealMaxCols());
                //刷新行维度到界面
                spreadContainer.updateCellValue2(updateUICells);
                //格式刷新组列模式到单元格和界面
                DiffAnalyzeHelper.refreshGroupNodeType(spreadContainer, spreadManager.getRowCellDimMembers(), row + 1, updateUICells.size(),
                        spreadManager.getEbook().getSheet(0), true);

                // Sets the font on column 0 from the chosen row through the last inserted row.
                spreadContainer.setCellStyle(Collections.singletonList(new AreasStyle(
                        Collections.singletonList(new CellArea(row, 0, row + updateUICells.size(), 1)),
                        new CellStyleInfo().ofF("13px Microsoft YaHei"))));


                //刷新行1的值
                new RefreshCellDataCommand(formPlugin).renewRefreshedRows(row, row + updateUICells.size(), true);

                //刷新展开的维度行的值
                new RefreshCellDataCommand(row + 1, row + 1 + updateUICells.size(), diffAnalyzeScheme, spreadManager, false)
                        .execute(formPlugin);

                // Locks the first sheet again after the rows were inserted and filled.
                spreadContainer.lockSheets(Collections.singletonList(spreadManager.getEbook().getSheet(0).getSheetName()));
            } else {
                // Shown when nothing could be inserted, e.g. all child members are filtered out by
                // permissions.
                formView.showTipNotification(ResManager.loadKDString("展开或钻取的成员没有数据权限。", "DiffAnalyzePlugin_53", "epm-eb-formplugin", new Object[0]));
            }
        }

    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    /**
     * The setters return this for chaining; a value set before execution keeps beforeExecute from
     * building its own.
     */
    public ExpandRowChildCommand setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
        return this;
    }

    public IMemberPermCache getMemberPerm() {
        return memberPerm;
    }

    public ExpandRowChildCommand setMemberPerm(IMemberPermCache memberPerm) {
        this.memberPerm = memberPerm;
        return this;
    }

    public SpreadContainer getSpreadContainer() {
        return spreadContainer;
    }

    public ExpandRowChildCommand setSpreadContainer(SpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
        return this;
    }

}
