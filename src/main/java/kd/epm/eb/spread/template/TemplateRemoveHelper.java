package kd.epm.eb.spread.template;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TemplateRemoveHelper {

    private Object excludeParam;
    private List<Map<String,Object>> memberMapListFromPageCache = new ArrayList<>();
    private String showNameString;

    public Object getExcludeParam() {
        return excludeParam;
    }

    private static final TemplateRemoveHelper INSTANCE = new TemplateRemoveHelper();

    public static TemplateRemoveHelper getInstance() {
        return INSTANCE;
    }

    public List<Map<String,Object>> getMemberMapListFromPageCache(String arg0) {
        throw new UnsupportedOperationException("getMemberMapListFromPageCache");
    }

    public String getShowNameString(List<String> arg0, List<String> arg1) {
        throw new UnsupportedOperationException("getShowNameString");
    }
}
