package kd.epm.eb.spread.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * Custom properties of dimensions on templates (entity eb_customproperty): a header of type
 * "Property" stands for a property of the dimension it refers to; cells tagged "isproperty" hold
 * property values.
 */
public class DimPropertyHelper {

    private static final String DIMENSION = "Dimension";
    private static final String PROPERTY_ENTITY = "eb_customproperty";

    /** The key of a property header: its number, its sequence and a kind, joined by "_". */
    public static String getPropertySign(String number, String dseq, String kind) {
        return number + "_" + dseq + "_" + kind;
    }

    /** Whether the cell holds a property value. */
    public static Boolean checkPropertyCell(ECell cell) {
        if (cell == null) {
            return false;
        }
        Object flag = cell.getUserObject("isproperty");
        return Boolean.TRUE.equals(flag) || "true".equals(String.valueOf(flag)) || "1".equals(String.valueOf(flag));
    }

    /** The position of each dimension header (by number). */
    public static Map<String, Integer> getDimPosMap(List<IHeaderInfo> headers) {
        Map<String, Integer> pos = new LinkedHashMap<>();
        if (headers != null) {
            for (int i = 0; i < headers.size(); i++) {
                if (DIMENSION.equalsIgnoreCase(headers.get(i).getType())) {
                    pos.put(headers.get(i).getNumber(), i);
                }
            }
        }
        return pos;
    }

    /** The position of each property header of a dimension (by property number). */
    public static Map<String, Integer> getPropPosMap(List<IHeaderInfo> headers, String dimNumber) {
        Map<String, Integer> pos = new LinkedHashMap<>();
        if (headers != null) {
            for (int i = 0; i < headers.size(); i++) {
                IHeaderInfo h = headers.get(i);
                if (!DIMENSION.equalsIgnoreCase(h.getType()) && h.getRefDimension() != null
                        && dimNumber != null && dimNumber.equals(h.getRefDimension())) {
                    pos.put(h.getNumber(), i);
                }
            }
        }
        return pos;
    }

    /** The position of a dimension's header; its properties' positions are added to propPos. */
    public static int getDimAndPropPos(List<IHeaderInfo> headers, String dimNumber, Map<String, Integer> propPos) {
        Integer dimPos = getDimPosMap(headers).get(dimNumber);
        if (propPos != null) {
            propPos.putAll(getPropPosMap(headers, dimNumber));
        }
        return dimPos == null ? -1 : dimPos;
    }

    /** Whether each dimension position has a member with a number. */
    public static Boolean isFullDimCells(Map<String, Integer> dimPos, List<CellDimMember> members) {
        if (dimPos == null || members == null) {
            return false;
        }
        for (Integer pos : dimPos.values()) {
            if (pos == null || pos >= members.size() || members.get(pos) == null || members.get(pos).getDimMemberNumber() == null) {
                return false;
            }
        }
        return true;
    }

    /** Refuses (KDBizException) when a chosen property no longer exists in the model. */
    public static boolean checkPropertyIsExist(Long modelId, List<Map<String, String>> items) {
        if (items == null) {
            return true;
        }
        for (Map<String, String> item : items) {
            if (!"Property".equalsIgnoreCase(item.get("type")) || item.get("id") == null) {
                continue;
            }
            DynamicObject prop = QueryServiceHelper.queryOne(PROPERTY_ENTITY, "id",
                new QFilter[] {new QFilter("id", "=", Long.valueOf(item.get("id")))});
            if (prop == null) {
                throw new KDBizException(ResManager.loadResFormat("属性“%1”不存在，请刷新后重试。", "DimPropertyHelper_0", "epm-eb-spread", item.get("number")));
            }
        }
        return true;
    }

    /** The cells of property values in the rows (display type aside, the values are kept as they are). */
    public static List<ECell> getUpdatePropertyCells(List<List<ECell>> rows, Long modelId, int displayType) {
        List<ECell> cells = new ArrayList<>();
        if (rows != null) {
            for (List<ECell> row : rows) {
                for (ECell cell : row) {
                    if (cell != null && checkPropertyCell(cell)) {
                        cells.add(cell);
                    }
                }
            }
        }
        return cells;
    }

    /** A message naming the templates that use the property (by id), or "" when none does. */
    public static String beforeDelPropertyByQuoteTemplate(String propertyId) {
        if (propertyId == null || propertyId.isEmpty()) {
            return "";
        }
        List<String> names = new ArrayList<>();
        for (DynamicObject t : QueryServiceHelper.query("eb_templateentity", "name,data", new QFilter[0])) {
            String data = t.getString("data");
            if (data != null && data.contains("\"" + propertyId + "\"")) {
                names.add(t.getString("name"));
            }
        }
        return names.isEmpty() ? "" : ResManager.loadResFormat("属性已被模板引用：%1", "DimPropertyHelper_1", "epm-eb-spread", String.join(",", names));
    }

    /** The number of properties shown for the dimensions. */
    public static int getPropertyCount(Map<String, List<PropertyObj>> dimProperties, List<String> dimNumbers) {
        int count = 0;
        if (dimProperties != null && dimNumbers != null) {
            for (String dim : dimNumbers) {
                List<PropertyObj> props = dimProperties.get(dim);
                count += props == null ? 0 : props.size();
            }
        }
        return count;
    }

    /**
     * The custom properties the members hold, for each dimension (dimension number to member
     * numbers): dimension number to member number to the properties with the values it holds.
     */
    public static Map<String, Map<String, List<PropertyObj>>> getNewPropertyDimMap(Map<String, List<String>> memsMap, Long modelId) {
        Map<String, Map<String, List<PropertyObj>>> result = new HashMap<>(16);
        if (memsMap != null) {
            memsMap.forEach((dimNumber, memberNumbers) -> result.put(dimNumber,
                    DimensionPropertyServiceHelper.getInstance().queryMembersCustomProperties(memberNumbers, modelId, dimNumber)));
        }
        return result;
    }

    /**
     * The value of the property (by number) that the member of the dimension holds: the one
     * numbered propertyMemnum when that is given, else its first; null when it holds none.
     */
    public static PropertyMemObj getMatchPropertyObj(String dimNumber, String memberNumber, String propertyNumber, String propertyMemnum,
            Map<String, Map<String, List<PropertyObj>>> memPropertyMap) {
        Map<String, List<PropertyObj>> members = memPropertyMap == null ? null : memPropertyMap.get(dimNumber);
        List<PropertyObj> properties = members == null ? null : members.get(memberNumber);
        if (properties == null) {
            return null;
        }
        for (PropertyObj property : properties) {
            if (property.getNumber() != null && property.getNumber().equals(propertyNumber) && property.getPropertyValueEntries() != null) {
                for (PropertyMemObj value : property.getPropertyValueEntries()) {
                    if (propertyMemnum == null || propertyMemnum.isEmpty() || propertyMemnum.equals(value.getNumber())) {
                        return value;
                    }
                }
            }
        }
        return null;
    }
}
