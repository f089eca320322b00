/*
 * Carries one control record between the record tables and the control logic as plain fields with
 * getters and setters. The request details in the serial JSON are parsed only when first read and
 * are cached in a transient field. setSerialJson clears that cache so the next read parses the new
 * text. Cell members are kept by dimension number in the order they are set, and getMemberKey
 * joins their numbers into a key that can leave out the change type. The occupation period and the
 * requesting organization and account members expose their ids, which are null when unset.
 */
package kd.epm.eb.control.impl.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;

/**
 * One control record: an amount a bill occupied, executed or returned against a budget cell
 * (a member of each dimension). The serial JSON keeps what the bill asked with: the base data
 * entity and id of its organization and account fields, and the applier.
 */
public class BgControlRecord implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Dimension number that getMemberKey(true) skips; it is compared with the map key, not with
     * the member itself.
     */
    static final String CHANGE_TYPE = "ChangeType";

    private Long id;
    private Long modelId;
    private BizModel bizModel;
    private String entityNumber;
    private String bizId;
    private String bizNumber;
    private String operation;
    private BigDecimal amount;
    private String refBizId;
    private Long creator;
    private Date createTime;
    private String serialJson;
    /**
     * Not serialized, so a deserialized record starts with it null and parses serialJson again on
     * first read.
     */
    private transient JSONObject serial;
    private Member occPeriod;
    private Member reqOrgUnit;
    private Member reqAccount;
    /**
     * Insertion order fixes the order of the numbers in getMemberKey, so records must set the same
     * dimensions in the same order to yield equal keys.
     */
    private final Map<String, Member> members = new LinkedHashMap<>(16);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public BizModel getBizModel() {
        return bizModel;
    }

    public void setBizModel(BizModel bizModel) {
        this.bizModel = bizModel;
    }

    /** The bill entity of the record. */
    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getBizNumber() {
        return bizNumber;
    }

    public void setBizNumber(String bizNumber) {
        this.bizNumber = bizNumber;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /** The bill this record writes off; blank when none. */
    public String getRefBizId() {
        return refBizId;
    }

    public void setRefBizId(String refBizId) {
        this.refBizId = refBizId;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getSerialJson() {
        return serialJson;
    }

    public void setSerialJson(String serialJson) {
        this.serialJson = serialJson;
        // Drops the parsed cache; without this the getters would go on reading the previous text.
        this.serial = null;
    }

    private JSONObject serial() {
        if (serial == null) {
            // Null or blank text yields an empty object, so every getter then returns null instead
            // of failing to parse.
            serial = serialJson == null || serialJson.trim().isEmpty() ? new JSONObject() : JSON.parseObject(serialJson);
        }
        return serial;
    }

    public String getReqEntBaseData() {
        return serial().getString("reqEntBaseData");
    }

    public Long getReqEntId() {
        return serial().getLong("reqEntId");
    }

    public String getReqAccBaseData() {
        return serial().getString("reqAccBaseData");
    }

    public Long getReqAccId() {
        return serial().getLong("reqAccId");
    }

    public Long getApplierId() {
        return serial().getLong("applierId");
    }

    /** The period the amount was occupied in, when not the budget period. */
    public void setOccPeriod(Member occPeriod) {
        this.occPeriod = occPeriod;
    }

    public Long getOccPeriodId() {
        // Null when no occupation period was set.
        return occPeriod == null ? null : occPeriod.getId();
    }

    public Member getReqOrgUnit() {
        return reqOrgUnit;
    }

    public void setReqOrgUnit(Member reqOrgUnit) {
        this.reqOrgUnit = reqOrgUnit;
    }

    public Long getReqOrgUnitId() {
        return reqOrgUnit == null ? null : reqOrgUnit.getId();
    }

    public Member getReqAccount() {
        return reqAccount;
    }

    public void setReqAccount(Member reqAccount) {
        this.reqAccount = reqAccount;
    }

    public Long getReqAccountId() {
        return reqAccount == null ? null : reqAccount.getId();
    }

    /** Sets the member of its dimension. */
    public void setMember(Member member) {
        // A member without a dimension is keyed by the current map size, e.g. the third member
        // added gets "2". Setting a dimension that is already present replaces its member but
        // keeps its place.
        members.put(member.getDimension() == null ? String.valueOf(members.size()) : member.getDimension().getNumber(), member);
    }

    public Member getMember(String dimNumber) {
        return members.get(dimNumber);
    }

    public String getMemberNumber(String dimNumber) {
        Member member = members.get(dimNumber);
        // Null both for a dimension that was never set and for a member whose number is null.
        return member == null ? null : member.getNumber();
    }

    /** The member numbers of the cell joined, without the change type when asked. */
    public String getMemberKey(boolean withoutChangeType) {
        // Each number is followed by '!': members Entity E1, ChangeType C1 and Account A1 give
        // "E1!C1!A1!", or "E1!A1!" without the change type; no members give an empty key.
        StringBuilder key = new StringBuilder();
        for (Map.Entry<String, Member> entry : members.entrySet()) {
            if (withoutChangeType && CHANGE_TYPE.equals(entry.getKey())) {
                continue;
            }
            key.append(entry.getValue().getNumber()).append('!');
        }
        return key.toString();
    }
}
