// Stand-in for the host platform: the saved filter schemes of lists, from the store's entity
// "bos_filterscheme" (records {"id", "formId", "isDefault", "scheme"}); a scheme's content is JSON whose
// "filters" are [field, compare, value] conditions, all of which must hold.
package kd.bos.servicehelper.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.filter.FilterScheme;
import kd.bos.launcher.DataStore;
import kd.bos.orm.query.QFilter;

public class FilterServiceHelper {
    /** The schemes saved for the list of this form. */
    public static List<FilterScheme> getSchemeList(String formId) {
        List<FilterScheme> schemes = new ArrayList<>();
        for (Map<String, Object> record : DataStore.find("bos_filterscheme", r -> formId != null && formId.equals(r.get("formId")))) {
            schemes.add(new FilterScheme(String.valueOf(record.get("id")), Boolean.TRUE.equals(record.get("isDefault")), (String) record.get("scheme")));
        }
        return schemes;
    }

    /** The scheme's conditions as one filter; null when it has none. */
    public static QFilter getQFilterByFilterScheme(FilterScheme scheme, String formId, Object option) {
        JSONObject content = scheme.getScheme() == null ? null : JSON.parseObject(scheme.getScheme());
        JSONArray filters = content == null ? null : content.getJSONArray("filters");
        QFilter joined = null;
        for (int i = 0; filters != null && i < filters.size(); i++) {
            JSONArray condition = filters.getJSONArray(i);
            QFilter filter = new QFilter(condition.getString(0), condition.getString(1), condition.get(2));
            joined = joined == null ? filter : joined.and(filter);
        }
        return joined;
    }
}
