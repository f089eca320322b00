package kd.epm.eb.olap.service.view.bean;

import kd.bos.dataentity.entity.ILocaleString;

public class DimensionViewMember {

    private Integer level;
    private String longNumber;
    private Long memberId;
    private String name;
    private String number;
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
    private long model;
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

    public void setAggoprt(String arg0) {
        this.aggoprt = arg0;
    }

    public void setCurrency(Long arg0) {
        this.currency = arg0;
    }

    public void setDimension(Long arg0) {
        this.dimension = arg0;
    }

    public void setDisable(Object arg0) {
        this.disable = arg0;
    }

    public void setDseq(Integer arg0) {
        this.dseq = arg0;
    }

    public void setEnable(String arg0) {
        this.enable = arg0;
    }

    public void setId(Object arg0) {
        this.id = arg0;
    }

    public void setIsLeaf(boolean arg0) {
        this.isLeaf = arg0;
    }

    public void setIsoffsetentry(String arg0) {
        this.isoffsetentry = arg0;
    }

    public void setLevel(Integer arg0) {
        this.level = arg0;
    }

    public void setLongNumber(String arg0) {
        this.longNumber = arg0;
    }

    public void setMemberId(Long arg0) {
        this.memberId = arg0;
    }

    public void setMembersource(String arg0) {
        this.membersource = arg0;
    }

    public void setModel(long arg0) {
        this.model = arg0;
    }

    public void setName(String arg0) {
        this.name = arg0;
    }

    public void setNumber(String arg0) {
        this.number = arg0;
    }

    public void setParent(DimensionViewMember arg0) {
        this.parent = arg0;
    }

    public void setParentId(Long arg0) {
        this.parentId = arg0;
    }

    public void setParentMemberId(Object arg0) {
        this.parentMemberId = arg0;
    }

    public void setParentNumber(String arg0) {
        this.parentNumber = arg0;
    }

    public void setRefview(Long arg0) {
        this.refview = arg0;
    }

    public void setShowNumber(String arg0) {
        this.showNumber = arg0;
    }

    public void setSimpleName(ILocaleString arg0) {
        this.simpleName = arg0;
    }

    public void setStatus(String arg0) {
        this.status = arg0;
    }

    public void setViewMemberId(Long arg0) {
        this.viewMemberId = arg0;
    }

    public void setViewMembersource(String arg0) {
        this.viewMembersource = arg0;
    }
}
