/*
 * Carries the options for opening a member F7: a pattern, query filters, member conditions, the
 * form's FormShowParameter and CloseCallBack, a range type with a default range, excluded members
 * and many boolean switches. Every field starts at Java's default, null or false, except
 * showCustomProperties, which starts as an empty set. Only the filters, the member conditions,
 * showExclude and showCustomProperties can be read back through getters; every other field has
 * only a setter. Setters store collections by reference, so later changes by the caller show
 * through.
 */
package kd.epm.eb.common.entity.memberF7;

import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.bos.form.CloseCallBack;
import kd.bos.orm.query.QFilter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.form.FormShowParameter;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.member.f7.InContainerF7Param;

public class RangeF7Param {
    /**
     * F7PatternEnum has only FLOAT, so this field holds FLOAT or null.
     */
    private F7PatternEnum pattern;
    private List<QFilter> qFilters;
    private boolean openProperty;
    private FormShowParameter showParameter;
    private boolean switchViewBySelMem;
    private boolean needPermCheck;
    private String sign;
    private boolean enableView;
    private boolean queryDecompose;
    private List<MemberCondition> con_list;
    private Long bizModelId;
    private boolean showView;
    private List<String> userRange;
    private boolean mustSelected;
    private boolean multiVariable;
    /**
     * Is a String rather than a boolean; this class neither reads nor parses it.
     */
    private String isNeedVar;
    private boolean canSelectBudgetPeriodRoot;
    private boolean singleSelect;
    private boolean showNotEnable;
    private boolean hideBudgetOccupation;
    private boolean showExclude;
    /**
     * Kept as given and null unless setExcludeMemberIds runs, unlike the showCustomProperties set,
     * which starts empty.
     */
    private Set<Long> excludeMemberIds;
    private boolean checkFloat;
    private Long datasetId;
    private boolean needSysVar;
    private boolean canSelectRootBoolean;
    private InContainerF7Param inContainerF7Param;
    private boolean supportPropSetting;
    private CloseCallBack closeCallBack;
    /**
     * Is the common F7RangeTypeEnum; nothing in this class checks it against defaultRange.
     */
    private F7RangeTypeEnum rangeType;
    /**
     * This is kd.epm.eb.common.enums.RangeEnum, not the RangeEnum of
     * kd.epm.eb.common.ebcommon.common.enums, so constants of the latter cannot be passed to
     * setDefaultRange.
     */
    private RangeEnum defaultRange;
    private String memberInfo;
    /**
     * Typed Object, so any value is accepted and a reader must cast it.
     */
    private Object excludeParam;
    private String propSettingString;
    /**
     * Created together with the object, so getShowCustomProperties never returns null; with no
     * setter, callers fill it through the returned set.
     */
    private Set<String> showCustomProperties = new HashSet<>();

    public void setOpenProperty(boolean openProperty) {
        this.openProperty = openProperty;
    }

    public void setShowParameter(FormShowParameter showParameter) {
        this.showParameter = showParameter;
    }

    public void setSwitchViewBySelMem(boolean switchViewBySelMem) {
        this.switchViewBySelMem = switchViewBySelMem;
    }

    public void setNeedPermCheck(boolean needPermCheck) {
        this.needPermCheck = needPermCheck;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setEnableView(boolean enableView) {
        this.enableView = enableView;
    }

    public void setQueryDecompose(boolean queryDecompose) {
        this.queryDecompose = queryDecompose;
    }

    /**
     * Null until setCon_list runs; the list is stored as given.
     */
    public List<MemberCondition> getCon_list() {
        return con_list;
    }

    public void setCon_list(List<MemberCondition> con_list) {
        this.con_list = con_list;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public void setShowView(boolean showView) {
        this.showView = showView;
    }

    public void setUserRange(List<String> userRange) {
        this.userRange = userRange;
    }

    public void setMustSelected(boolean mustSelected) {
        this.mustSelected = mustSelected;
    }

    public void setMultiVariable(boolean multiVariable) {
        this.multiVariable = multiVariable;
    }

    public void setIsNeedVar(String isNeedVar) {
        this.isNeedVar = isNeedVar;
    }

    public void setCanSelectBudgetPeriodRoot(boolean canSelectBudgetPeriodRoot) {
        this.canSelectBudgetPeriodRoot = canSelectBudgetPeriodRoot;
    }

    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }

    public void setShowNotEnable(boolean showNotEnable) {
        this.showNotEnable = showNotEnable;
    }

    public void setHideBudgetOccupation(boolean hideBudgetOccupation) {
        this.hideBudgetOccupation = hideBudgetOccupation;
    }

    /**
     * False by default, like every boolean switch here.
     */
    public boolean isShowExclude() {
        return showExclude;
    }

    public void setShowExclude(boolean showExclude) {
        this.showExclude = showExclude;
    }

    public void setExcludeMemberIds(Set<Long> excludeMemberIds) {
        this.excludeMemberIds = excludeMemberIds;
    }

    public void setCheckFloat(boolean checkFloat) {
        this.checkFloat = checkFloat;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public void setNeedSysVar(boolean needSysVar) {
        this.needSysVar = needSysVar;
    }

    public void setCanSelectRootBoolean(boolean canSelectRootBoolean) {
        this.canSelectRootBoolean = canSelectRootBoolean;
    }

    public void setInContainerF7Param(InContainerF7Param inContainerF7Param) {
        this.inContainerF7Param = inContainerF7Param;
    }

    public void setSupportPropSetting(boolean supportPropSetting) {
        this.supportPropSetting = supportPropSetting;
    }

    /**
     * Returns the live set, not a copy, so whatever the caller adds stays in this parameter.
     */
    public Set<String> getShowCustomProperties() {
        return showCustomProperties;
    }

    /**
     * Returns the stored list itself, which is null until setqFilters runs, so adding to it
     * changes this parameter.
     */
    public List<QFilter> getqFilters() {
        return qFilters;
    }

    public void setqFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void setPattern(F7PatternEnum pattern) {
        this.pattern = pattern;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void setRangeType(F7RangeTypeEnum rangeType) {
        this.rangeType = rangeType;
    }

    public void setDefaultRange(RangeEnum defaultRange) {
        this.defaultRange = defaultRange;
    }

    public void setMemberInfo(String memberInfo) {
        this.memberInfo = memberInfo;
    }

    public void setExcludeParam(Object excludeParam) {
        this.excludeParam = excludeParam;
    }

    public void setPropSettingString(String propSettingString) {
        this.propSettingString = propSettingString;
    }
}
