/*
 * Carries one member of a dimension view: the id of its own record, the dimension member it stands
 * for, its parent, number, name, long number and level, and further attributes such as sort
 * position, source, status and currency. Values only pass through setters and getters, and nothing
 * here checks them. The one exception is setName with a locale string, which reduces it to one
 * string. Level and dseq are Integer and may be null, while model is a primitive long.
 */
package kd.epm.eb.olap.service.view.bean;

import kd.bos.dataentity.entity.ILocaleString;

public class DimensionViewMember {

    private Integer level;
    /**
     * The path of numbers from the root, which the view code builds as the parent's long number,
     * "!" and this number, e.g. "A!A1" for A1 under A.
     */
    private String longNumber;
    /**
     * The dimension member's id, while viewMemberId is the id of this member's record in the view,
     * set after saving.
     */
    private Long memberId;
    private String name;
    private String number;
    /**
     * In the view code this is the id of the parent view member, not of a dimension member, so
     * insertViewAndDimMember maps it to that parent's memberid.
     */
    private Long parentId;
    private String parentNumber;
    private Long refview;
    private Long view;
    private Long viewMemberId;
    private String aggoprt;
    private Long currency;
    private Long dimension;
    private Object disable;
    private Integer dseq;
    private String enable;
    private Object id;
    private boolean isLeaf;
    private String isoffsetentry;
    private String membersource;
    /**
     * Primitive, so it reads 0 until setModel is called.
     */
    private long model;
    /**
     * A link to the parent object, held apart from parentId and parentNumber; no code here keeps
     * the three in step.
     */
    private DimensionViewMember parent;
    private Object parentMemberId;
    private String showNumber;
    private ILocaleString simpleName;
    private String status;
    private String viewMembersource;

    public Integer getLevel() {
        return level;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public Long getMemberId() {
        return memberId;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Long getParentId() {
        return parentId;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public Long getRefview() {
        return refview;
    }

    public Long getView() {
        return view;
    }

    public Long getViewMemberId() {
        return viewMemberId;
    }

    public void setAggoprt(String aggoprt) {
        this.aggoprt = aggoprt;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public void setDimension(Long dimension) {
        this.dimension = dimension;
    }

    public void setDisable(Object disable) {
        this.disable = disable;
    }

    public void setDseq(Integer dseq) {
        this.dseq = dseq;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public void setIsLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public void setIsoffsetentry(String isoffsetentry) {
        this.isoffsetentry = isoffsetentry;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public void setMembersource(String membersource) {
        this.membersource = membersource;
    }

    public void setModel(long model) {
        this.model = model;
    }

    /** The name in every language: the name is the one of the user's language. */
    public void setName(ILocaleString name) {
        // Keeps only the single string getLocaleValue returns, and a null locale string gives a
        // null name.
        this.name = name == null ? null : name.getLocaleValue();
    }

    /**
     * With a bare null argument, setName needs a cast to pick one of the two overloads.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setParent(DimensionViewMember parent) {
        this.parent = parent;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public void setParentMemberId(Object parentMemberId) {
        this.parentMemberId = parentMemberId;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    public void setRefview(Long refview) {
        this.refview = refview;
    }

    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    public void setSimpleName(ILocaleString simpleName) {
        this.simpleName = simpleName;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setViewMemberId(Long viewMemberId) {
        this.viewMemberId = viewMemberId;
    }

    public void setViewMembersource(String viewMembersource) {
        this.viewMembersource = viewMembersource;
    }
}
