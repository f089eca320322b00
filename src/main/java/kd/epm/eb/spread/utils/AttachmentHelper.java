package kd.epm.eb.spread.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/** Remarks and attachments of report cells: their comments and tags on the spread, and attachment records. */
public class AttachmentHelper {

    private static final String WEAVE_DESC_ENTITY = "eb_weavedescentity";

    /** The comment of a cell for the spread. */
    public static Map<String, Object> getComment(int row, int col, String comment, boolean show) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("r", row);
        map.put("c", col);
        map.put("comment", comment);
        map.put("show", show);
        return map;
    }

    /** The tag (attachment mark) of a cell for the spread. */
    public static Map<String, Object> getCellTag(int row, int col, boolean show, int type) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("r", row);
        map.put("c", col);
        map.put("tag", show);
        map.put("type", type);
        return map;
    }

    public static void setCellCommonByRange(List<Map<String, Object>> comments, ISpreadContainer container) {
        container.setCellsComment(comments);
    }

    /** Sets the remark of each cell (A1 position to remark), shown or hidden. */
    public static void setCellCommonByRange(Map<String, String> remarks, Boolean show, ISpreadContainer container) {
        List<Map<String, Object>> comments = new ArrayList<>();
        for (Map.Entry<String, String> e : remarks.entrySet()) {
            int[] rect = CellArea.parse(e.getKey());
            if (rect != null) {
                comments.add(getComment(rect[0], rect[1], e.getValue(), Boolean.TRUE.equals(show)));
            }
        }
        container.setCellsComment(comments);
    }

    public static void setTaskCellTagsByRange(List<Map<String, Object>> tags, ISpreadContainer container) {
        container.setCellsTag(tags);
    }

    /** Marks (or unmarks) the cells (A1 positions) as having attachments. */
    public static void setTaskCellTagsByRange(List<String> ranges, Boolean show, ISpreadContainer container) {
        List<Map<String, Object>> tags = new ArrayList<>();
        for (String range : ranges) {
            int[] rect = CellArea.parse(range);
            if (rect != null) {
                tags.add(getCellTag(rect[0], rect[1], Boolean.TRUE.equals(show), 1));
            }
        }
        container.setCellsTag(tags);
    }

    /**
     * The cell attachments of the report of the spread manager (its process), by the members key of
     * their cell: slot 0 empty, then the members in the order of the report's dimensions.
     */
    public static Map<MembersKey, Long> getCellTagKeys(Long modelId, IEbSpreadManager spreadManager) {
        Map<MembersKey, Long> keys = new HashMap<>(16);
        if (spreadManager == null || spreadManager.getProcessId() == null) {
            return keys;
        }
        List<String> dimensionNums = new ArrayList<>(sortDimNumByPos(getDimIndex(spreadManager.getAlldimensionWithMembers())).keySet());
        QFilter filter = new QFilter("modelid", "=", modelId);
        filter.and(new QFilter("reportprocess", "=", spreadManager.getProcessId()));
        filter.and(new QFilter("type", "=", AttachementTypeEnum.CELL.getValue()));
        for (DynamicObject attachment : QueryServiceHelper.query("eb_reportattachment", "id,memberskey", filter.toArray())) {
            String memberskey = attachment.getString("memberskey");
            if (memberskey == null || memberskey.isEmpty()) {
                continue;
            }
            Map<String, String> members = SerializationUtils.fromJsonString(memberskey, Map.class);
            Object[] values = new Object[dimensionNums.size() + 1];
            for (int i = 0; i < dimensionNums.size(); i++) {
                values[i + 1] = members.get(dimensionNums.get(i));
            }
            keys.put(new MembersKey(values), attachment.getLong("id"));
        }
        return keys;
    }

    /** The position of each dimension in the order of the map. */
    public static Map<String, Integer> getDimIndex(Map<String, Set<String>> dimensions) {
        Map<String, Integer> index = new LinkedHashMap<>();
        int i = 0;
        for (String dim : dimensions.keySet()) {
            index.put(dim, i++);
        }
        return index;
    }

    /** The dimensions ordered by their positions. */
    public static Map<String, Integer> sortDimNumByPos(Map<String, Integer> dimIndex) {
        Map<String, Integer> sorted = new LinkedHashMap<>();
        dimIndex.entrySet().stream().sorted(Map.Entry.comparingByValue()).forEach(e -> sorted.put(e.getKey(), e.getValue()));
        return sorted;
    }

    /** The dimension members ordered by dimension number. */
    public static Map<String, String> sortDimNumByKey(Map<String, String> dimMembers) {
        return new LinkedHashMap<>(new TreeMap<>(dimMembers));
    }

    /** The dimension members in the order of the dataset's dimensions (the others after them). */
    public static Map<String, String> sortDimByDataSet(Map<String, String> dimMembers, List<String> datasetDims) {
        Map<String, String> sorted = new LinkedHashMap<>();
        if (datasetDims != null) {
            for (String dim : datasetDims) {
                if (dimMembers.containsKey(dim)) {
                    sorted.put(dim, dimMembers.get(dim));
                }
            }
        }
        dimMembers.forEach(sorted::putIfAbsent);
        return sorted;
    }

    /** The address of an attachment ("url"), or null when it has none. */
    public static String getRealPath(Map<String, Object> attachment) {
        Object url = attachment == null ? null : attachment.get("url");
        return url == null || url.toString().isEmpty() ? null : url.toString();
    }

    /** Keeps attachments for a panel until they are saved: the panel key to the attachments. */
    public static Map<String, Object> saveToTemp(List<Map<String, Object>> attachments, String panelKey) {
        Map<String, Object> cache = new LinkedHashMap<>();
        cache.put(panelKey, attachments);
        return cache;
    }

    /** Gives each attachment its preview address (its own address). */
    public static void addPreView(List<Map<String, Object>> attachments) {
        for (Map<String, Object> attachment : attachments) {
            String path = getRealPath(attachment);
            if (path != null) {
                attachment.put("previewurl", path);
            }
        }
    }

    /** Saves the description (weave description) of a template with its attachment address. */
    public static void saveAttachInTemplate(Long templateId, String url, String desc, String weaveId) {
        DynamicObject record = weaveId == null || weaveId.isEmpty() ? null
            : BusinessDataServiceHelper.loadSingle(Long.valueOf(weaveId), WEAVE_DESC_ENTITY);
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject(WEAVE_DESC_ENTITY);
        }
        record.set("template", templateId);
        record.set("url", url);
        record.set("desc", desc);
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    /** The members key of its text (members joined by ","), one member per dimension of the list. */
    public static MembersKey getMembersKeyByStr(String membersKey, List<String> dimNumbers) {
        String[] parts = membersKey == null ? new String[0] : membersKey.split(",", -1);
        Object[] values = new Object[dimNumbers == null ? parts.length : dimNumbers.size()];
        for (int i = 0; i < values.length && i < parts.length; i++) {
            values[i] = parts[i];
        }
        return new MembersKey(values);
    }
}
