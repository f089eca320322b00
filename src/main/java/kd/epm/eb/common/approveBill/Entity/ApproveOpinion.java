/*
 * Display row for one entry in a bill's approval history. It records who acted (user id and name),
 * at which workflow node and main node, and when (entered and recorded). It records the template,
 * entity, submitting entity and view involved, with the operation name and type, submit
 * description, approval and reject opinions, audit type, group and central organisation. It also
 * carries display hints such as whether the row can expand and the expand type. It is a plain
 * mutable bean and, unlike the bill beans in this package, is not Serializable.
 */
package kd.epm.eb.common.approveBill.Entity;

import kd.epm.eb.common.enums.ApproveOpTypeEnum;
import java.util.Date;

public class ApproveOpinion {
    private Long approveBillId;
    /**
     * The Date objects are kept by reference as passed to the setters, so changing a caller's Date
     * object later also changes this record.
     */
    private Date recordTime;
    private String rejectOpinion;
    private String tempName;
    private String entity;
    private String submitEntity;
    private String view;
    private String approveBillNo;
    private Long userId;
    private String nodeId;
    private String userName;
    private String nodeName;
    /**
     * This primitive reads false until set, while the object fields read null.
     */
    private boolean canExpand;
    private String expandType;
    private String opName;
    private String submitDesc;
    private String approveOpinion;
    private String approveDesc;
    private boolean showAdjust;
    private String auditType;
    private Date enterTime;
    private Long centralOrgId;
    private String group;
    private String mainNodeId;

    /**
     * Holds an ApproveOpTypeEnum constant and reads null until setOpType is called.
     */
    private ApproveOpTypeEnum opType;
    public Date getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(Date recordTime) {
        this.recordTime = recordTime;
    }

    public String getRejectOpinion() {
        return rejectOpinion;
    }

    public void setRejectOpinion(String rejectOpinion) {
        this.rejectOpinion = rejectOpinion;
    }

    public String getTempName() {
        return tempName;
    }

    public void setTempName(String tempName) {
        this.tempName = tempName;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getSubmitEntity() {
        return submitEntity;
    }

    public void setSubmitEntity(String submitEntity) {
        this.submitEntity = submitEntity;
    }

    public String getView() {
        return view;
    }

    public void setView(String view) {
        this.view = view;
    }

    public String getApproveBillNo() {
        return approveBillNo;
    }

    public void setApproveBillNo(String approveBillNo) {
        this.approveBillNo = approveBillNo;
    }

    public Long getUserId() {
        return userId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public boolean isCanExpand() {
        return canExpand;
    }

    public void setCanExpand(boolean canExpand) {
        this.canExpand = canExpand;
    }

    public String getExpandType() {
        return expandType;
    }

    public void setExpandType(String expandType) {
        this.expandType = expandType;
    }

    public String getOpName() {
        return opName;
    }

    public String getSubmitDesc() {
        return submitDesc;
    }

    public String getApproveOpinion() {
        return approveOpinion;
    }

    public String getApproveDesc() {
        return approveDesc;
    }

    public void setApproveDesc(String approveDesc) {
        this.approveDesc = approveDesc;
    }

    public boolean isShowAdjust() {
        return showAdjust;
    }

    public String getAuditType() {
        return auditType;
    }

    public void setAuditType(String auditType) {
        this.auditType = auditType;
    }

    public Date getEnterTime() {
        return enterTime;
    }

    public Long getCentralOrgId() {
        return centralOrgId;
    }

    public void setCentralOrgId(Long centralOrgId) {
        this.centralOrgId = centralOrgId;
    }

    public String getGroup() {
        return group;
    }

    public String getMainNodeId() {
        return mainNodeId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public void setMainNodeId(String mainNodeId) {
        this.mainNodeId = mainNodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setEnterTime(Date enterTime) {
        this.enterTime = enterTime;
    }

    public void setApproveOpinion(String approveOpinion) {
        this.approveOpinion = approveOpinion;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setSubmitDesc(String submitDesc) {
        this.submitDesc = submitDesc;
    }

    /**
     * A call with a bare null literal does not compile, because both the Long and the String
     * overloads accept null. Cast the null to pick one.
     */
    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    /** The bill as the workflow names it (its business key, the bill's id). */
    public void setApproveBillId(String businessKey) {
        // A null or empty key clears the id. Any other key must be a plain decimal number:
        // "123456" becomes 123456L. Anything else throws NumberFormatException, including keys
        // with surrounding spaces, because nothing trims them.
        setApproveBillId(businessKey == null || businessKey.isEmpty() ? null : Long.valueOf(businessKey));
    }

    public void setOpType(ApproveOpTypeEnum opType) {
        this.opType = opType;
    }

    public ApproveOpTypeEnum getOpType() {
        return opType;
    }
}
