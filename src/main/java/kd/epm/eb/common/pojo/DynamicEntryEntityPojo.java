/*
 * Holds everything needed to show rows of string maps in a table page. That covers the rows, a
 * header map, a title, row-selection index lists, display flags, a style, and model and
 * dimension-view data. Each setter stores the reference it is given and returns this, so a caller
 * can fill one instance in a single chain of calls. Getters hand back those same references, so
 * edits made through them change this object.
 */
package kd.epm.eb.common.pojo;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class DynamicEntryEntityPojo {
    private Map<String, String> paramMap;
    private List<Map<String, String>> rowMapList;
    private Map<String, String> headerMap;
    private String pageTitleString;
    /**
     * Kept apart from the input selection list. Each list has its own setter, and setting one
     * never changes the other.
     */
    private List<Integer> outputSelectRowIndexIntegerList;
    /**
     * A Boolean wrapper, unlike mustSelectBoolean and multiBoolean. It stays null until
     * setOnlyCloseButtonBoolean runs, so unboxing getOnlyCloseButtonBoolean into a boolean before
     * then throws NullPointerException.
     */
    private Boolean onlyCloseButtonBoolean;
    private Map<String, Long> dimViewMap;
    private Long modelIdLong;
    private List<Map<String, String>> rowNumberMapList;
    private StylePojo stylePojo;
    private Set<String> hyperLinkHeaderStringSet;
    /**
     * Primitive, so it reads false until set, and an unset flag cannot be told apart from an
     * explicit false.
     */
    private boolean mustSelectBoolean;
    private boolean multiBoolean;
    private String classNameString;
    private List<Integer> inputSelectRowIndexIntegerList;
    private String showTypeEnumString;

    public List<Map<String, String>> getRowMapList() {
        return rowMapList;
    }

    /**
     * Stores the caller's list itself, not a copy, so later edits to that list show up in
     * getRowMapList.
     */
    public DynamicEntryEntityPojo setRowMapList(List<Map<String, String>> rowMapList) {
        this.rowMapList = rowMapList;
        return this;
    }

    public Map<String, String> getHeaderMap() {
        return headerMap;
    }

    public DynamicEntryEntityPojo setHeaderMap(Map<String, String> headerMap) {
        this.headerMap = headerMap;
        return this;
    }

    public String getPageTitleString() {
        return pageTitleString;
    }

    public DynamicEntryEntityPojo setPageTitleString(String pageTitleString) {
        this.pageTitleString = pageTitleString;
        return this;
    }

    /**
     * Returns the list last passed to setOutputSelectRowIndexIntegerList, or null if none was
     * passed.
     */
    public List<Integer> getOutputSelectRowIndexIntegerList() {
        return outputSelectRowIndexIntegerList;
    }

    public DynamicEntryEntityPojo setOutputSelectRowIndexIntegerList(List<Integer> outputSelectRowIndexIntegerList) {
        this.outputSelectRowIndexIntegerList = outputSelectRowIndexIntegerList;
        return this;
    }

    public Boolean getOnlyCloseButtonBoolean() {
        return onlyCloseButtonBoolean;
    }

    /**
     * Holds a Long per string key, and like the other collections the map is kept by reference.
     */
    public DynamicEntryEntityPojo setDimViewMap(Map<String, Long> dimViewMap) {
        this.dimViewMap = dimViewMap;
        return this;
    }

    public DynamicEntryEntityPojo setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
        return this;
    }

    public DynamicEntryEntityPojo setRowNumberMapList(List<Map<String, String>> rowNumberMapList) {
        this.rowNumberMapList = rowNumberMapList;
        return this;
    }

    public StylePojo getStylePojo() {
        return stylePojo;
    }

    public DynamicEntryEntityPojo setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
        return this;
    }

    public Set<String> getHyperLinkHeaderStringSet() {
        return hyperLinkHeaderStringSet;
    }

    public DynamicEntryEntityPojo setHyperLinkHeaderStringSet(Set<String> hyperLinkHeaderStringSet) {
        this.hyperLinkHeaderStringSet = hyperLinkHeaderStringSet;
        return this;
    }

    public boolean getMustSelectBoolean() {
        return mustSelectBoolean;
    }

    public DynamicEntryEntityPojo setMustSelectBoolean(boolean mustSelectBoolean) {
        this.mustSelectBoolean = mustSelectBoolean;
        return this;
    }

    public boolean getMultiBoolean() {
        return multiBoolean;
    }

    public DynamicEntryEntityPojo setMultiBoolean(boolean multiBoolean) {
        this.multiBoolean = multiBoolean;
        return this;
    }

    public String getClassNameString() {
        return classNameString;
    }

    public List<Integer> getInputSelectRowIndexIntegerList() {
        return inputSelectRowIndexIntegerList;
    }

    /**
     * The show type is carried as a String, so any text is accepted; nothing in this class checks
     * it against an enum.
     */
    public String getShowTypeEnumString() {
        return showTypeEnumString;
    }

    public DynamicEntryEntityPojo setShowTypeEnumString(String showTypeEnumString) {
        this.showTypeEnumString = showTypeEnumString;
        return this;
    }

    public DynamicEntryEntityPojo setOnlyCloseButtonBoolean(Boolean onlyCloseButtonBoolean) {
        this.onlyCloseButtonBoolean = onlyCloseButtonBoolean;
        return this;
    }

    public DynamicEntryEntityPojo setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
        return this;
    }

    public DynamicEntryEntityPojo setClassNameString(String classNameString) {
        this.classNameString = classNameString;
        return this;
    }

    public DynamicEntryEntityPojo setInputSelectRowIndexIntegerList(List<Integer> inputSelectRowIndexIntegerList) {
        this.inputSelectRowIndexIntegerList = inputSelectRowIndexIntegerList;
        return this;
    }
}
