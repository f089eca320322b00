package kd.epm.eb.common.pojo;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class DynamicEntryEntityPojo {
    private Map<String, String> paramMap;
    private List<Map<String, String>> rowMapList;
    private Map<String, String> headerMap;
    private String pageTitleString;
    private List<Integer> outputSelectRowIndexIntegerList;
    private Boolean onlyCloseButtonBoolean;
    private Map<String, Long> dimViewMap;
    private Long modelIdLong;
    private List<Map<String, String>> rowNumberMapList;
    private StylePojo stylePojo;
    private Set<String> hyperLinkHeaderStringSet;
    private boolean mustSelectBoolean;
    private boolean multiBoolean;
    private String classNameString;
    private List<Integer> inputSelectRowIndexIntegerList;
    private String showTypeEnumString;

    public List<Map<String, String>> getRowMapList() {
        return rowMapList;
    }

    public void setRowMapList(List<Map<String, String>> rowMapList) {
        this.rowMapList = rowMapList;
    }

    public Map<String, String> getHeaderMap() {
        return headerMap;
    }

    public void setHeaderMap(Map<String, String> headerMap) {
        this.headerMap = headerMap;
    }

    public String getPageTitleString() {
        return pageTitleString;
    }

    public void setPageTitleString(String pageTitleString) {
        this.pageTitleString = pageTitleString;
    }

    public List<Integer> getOutputSelectRowIndexIntegerList() {
        return outputSelectRowIndexIntegerList;
    }

    public void setOutputSelectRowIndexIntegerList(List<Integer> outputSelectRowIndexIntegerList) {
        this.outputSelectRowIndexIntegerList = outputSelectRowIndexIntegerList;
    }

    public Boolean getOnlyCloseButtonBoolean() {
        return onlyCloseButtonBoolean;
    }

    public void setDimViewMap(Map<String, Long> dimViewMap) {
        this.dimViewMap = dimViewMap;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public void setRowNumberMapList(List<Map<String, String>> rowNumberMapList) {
        this.rowNumberMapList = rowNumberMapList;
    }

    public StylePojo getStylePojo() {
        return stylePojo;
    }

    public void setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
    }

    public Set<String> getHyperLinkHeaderStringSet() {
        return hyperLinkHeaderStringSet;
    }

    public void setHyperLinkHeaderStringSet(Set<String> hyperLinkHeaderStringSet) {
        this.hyperLinkHeaderStringSet = hyperLinkHeaderStringSet;
    }

    public boolean getMustSelectBoolean() {
        return mustSelectBoolean;
    }

    public void setMustSelectBoolean(boolean mustSelectBoolean) {
        this.mustSelectBoolean = mustSelectBoolean;
    }

    public boolean getMultiBoolean() {
        return multiBoolean;
    }

    public void setMultiBoolean(boolean multiBoolean) {
        this.multiBoolean = multiBoolean;
    }

    public String getClassNameString() {
        return classNameString;
    }

    public List<Integer> getInputSelectRowIndexIntegerList() {
        return inputSelectRowIndexIntegerList;
    }

    public String getShowTypeEnumString() {
        return showTypeEnumString;
    }

    public void setShowTypeEnumString(String showTypeEnumString) {
        this.showTypeEnumString = showTypeEnumString;
    }

    public void setOnlyCloseButtonBoolean(Boolean onlyCloseButtonBoolean) {
        this.onlyCloseButtonBoolean = onlyCloseButtonBoolean;
    }

    public void setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }

    public void setClassNameString(String classNameString) {
        this.classNameString = classNameString;
    }

    public void setInputSelectRowIndexIntegerList(List<Integer> inputSelectRowIndexIntegerList) {
        this.inputSelectRowIndexIntegerList = inputSelectRowIndexIntegerList;
    }
}
