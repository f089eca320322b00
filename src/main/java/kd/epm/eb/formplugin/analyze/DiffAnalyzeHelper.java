package kd.epm.eb.formplugin.analyze;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.GroupNodeTypeEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.utils.base.DisplayUtils;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

/** The difference analysis sheet's work on rows: the members a row expands into, their rows, and the rows' group nodes. */
public class DiffAnalyzeHelper {

    /** The cell at row, col when it is a style cell; null when there is none (none is added). */
    public static StyleCell getStyleCellNotAdd(ISheet sheet, int row, int col) {
        ECell cell = sheet.getECellNotAdd(row, col);
        return cell instanceof StyleCell ? (StyleCell) cell : null;
    }

    /**
     * The members in the range (RangeEnum index) of the member in the view, the member itself left
     * out: those the user may read, and of an account of another dataset none.
     */
    public static List<Member> getMember(Long datasetId, IModelCacheHelper modelCacheHelper, IMemberPermCache memberPerm,
            String dimNumber, Long viewId, String memNumber, int range) {
        Set<String> noPermMembers = memberPerm == null ? Collections.emptySet() : memberPerm.getNopermMems(dimNumber, viewId);
        List<Member> members = new ArrayList<>();
        for (Member member : modelCacheHelper.getMember(dimNumber, viewId, memNumber, range)) {
            Long memberDataset = member.getDatasetId();
            if (!member.getNumber().equals(memNumber) && !noPermMembers.contains(member.getNumber())
                    && (memberDataset == null || memberDataset == 0L || memberDataset.equals(datasetId))) {
                members.add(member);
            }
        }
        return members;
    }

    /**
     * Inserts a row below the row for each member, in order: into the sheet, with the member's label
     * in column 0 indented under the row's member as deep as the member lies below it, and into the
     * row members. Returns the label cells.
     */
    public static List<ECell> insertMemberRows(IDiffAnalyzeSpreadManager spreadManager, SpreadContainer spreadContainer, int row,
            List<Member> members, IModelCacheHelper modelCacheHelper) {
        List<ECell> cells = new ArrayList<>(members.size());
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        List<DiffCellDimMember> rowCellDimMembers = spreadManager.getRowCellDimMembers();
        DiffCellDimMember parent = rowCellDimMembers.get(row);
        String dimNumber = parent.getDimNumber();
        Long viewId = spreadManager.getDimemsionViews().get(dimNumber);
        int parentIndent = parent.getTi() == null ? 0 : parent.getTi();
        int displayType = spreadManager.getMemberDisplayType();
        int r = row;
        for (Member member : members) {
            r++;
            List<Member> parents = modelCacheHelper.getParentsByOrder(viewId, member, false);
            int depth = 1;
            for (int i = parents.size() - 1; i > 0 && !parents.get(i).getNumber().equals(parent.getMemNumber()); i--) {
                depth++;
            }
            int indent = parentIndent + depth;
            DiffCellDimMember dimMember = new DiffCellDimMember();
            dimMember.setDimNumber(dimNumber);
            dimMember.setDimMemberNumber(member.getNumber());
            dimMember.setMemNumber(member.getNumber());
            dimMember.setIsleaf(member.isLeaf());
            dimMember.setDrill(!member.isLeaf());
            dimMember.setTi(indent);
            rowCellDimMembers.add(r, dimMember);

            sheet.insertRow(r, false);
            StyleCell cell = new StyleCell(r, 0);
            cell.setTextIndent(indent);
            cell.setUserObject("dimnumber", dimNumber);
            cell.setUserObject("memnumber", member.getNumber());
            cell.setUserObject("name", member.getName());
            cell.setUserObject("simplename", member.getSimpleName());
            if (DisplayUtils.displayLongNameNumberBoolean(displayType)) {
                String longName = member.getLongName(parents);
                cell.setUserObject("longnumber", member.getLongNumber());
                cell.setUserObject("longname", longName);
                cell.setValue(DisplayUtils.getLongNameNumberString(displayType, longName, member.getLongNumber(), null));
            } else {
                cell.setValue(DisplayUtils.getNotLongDisplayString(displayType, member.getName(), member.getNumber(), member.getSimpleName()));
            }
            sheet.setECell(r, 0, cell);
            cells.add(cell);
        }
        return cells;
    }

    /**
     * Gives the count of rows from startRow their group node in column 0: a member with members
     * below it can be expanded, a leaf has none; kept on the cells and, with updateUI, sent to the spread.
     */
    public static void refreshGroupNodeType(SpreadContainer spreadContainer, List<DiffCellDimMember> rowCellDimMembers, int startRow,
            int count, ISheet sheet, boolean updateUI) {
        List<CellGroupNodeInfo> nodes = new ArrayList<>(count);
        for (int r = startRow; r < startRow + count && r < rowCellDimMembers.size(); r++) {
            DiffCellDimMember dimMember = rowCellDimMembers.get(r);
            if (dimMember == null) {
                continue;
            }
            Integer groupNode = dimMember.isIsleaf() ? GroupNodeTypeEnum.NONE.getIndex() : GroupNodeTypeEnum.EXPEND.getIndex();
            ECell cell = sheet.getECellNotAdd(r, 0);
            if (cell != null) {
                cell.setUserObject("groupNode", groupNode);
            }
            nodes.add(new CellGroupNodeInfo(r, 0, groupNode, dimMember.getDrill(), dimMember.getTi()));
        }
        if (updateUI && !nodes.isEmpty()) {
            spreadContainer.setGroupColNode(nodes);
        }
    }
}
