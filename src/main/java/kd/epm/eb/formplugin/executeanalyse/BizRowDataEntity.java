/*
 * Holds one row of bill, member, user and amount fields, and is serialized together with its
 * detail rows. A summary row gathers its details through addDetailRecord, which creates the list
 * on first use. It totals their amounts with addOccupy and addExecute, which skip null amounts and
 * start from the first non-null one. getGroupKey joins five fields with "|", so detail rows with
 * equal keys can be put under one summary row. The other members only get and set fields.
 */
package kd.epm.eb.formplugin.executeanalyse;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One row of the related-bill query of the execute records: a control record of a bill, or the
 * summary row of the records of one bill and member group (with its detail rows).
 */
public class BizRowDataEntity implements Serializable {
    /**
     * Fixed version of the serialized form; the detailRecord list and its rows are serialized
     * along with the row.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String orgunit;
    private String orgunitNumber;
    private String account;
    private String accountNumber;
    private String period;
    private String currency;
    private String entitynumber;
    private String billTypeName;
    private String bizId;
    private String changeTypeMemNumber;
    private String biznumber;
    /**
     * The getter and setter hand over this same array, so a caller that changes its elements
     * changes this row.
     */
    private String[] billShowFiledValue;
    private Long userId;
    private String userName;
    private Date createtime;
    /**
     * One of the five parts of getGroupKey, so rows that differ only here fall into separate
     * groups.
     */
    private String memberKey;
    private String operation;
    /**
     * Part of getGroupKey: the same bill, change type and members with true and false give two
     * groups.
     */
    private boolean diffPeriod;
    /**
     * Null until set or first summed; addOccupy leaves it null while only null amounts are added.
     */
    private BigDecimal occupy;
    private BigDecimal nwriteoff;
    private BigDecimal nleftoccupy;
    private BigDecimal execute;
    private BigDecimal nwriteexecute;
    private String relBillNumber;
    private boolean collect;
    /**
     * Null until the first addDetailRecord; only summary rows are expected to fill it.
     */
    private List<BizRowDataEntity> detailRecord;

    /** The key of the group a detail row is summed into: the bill, the change type and the members. */
    public String getGroupKey() {
        // String concatenation turns a null field into "null". For example, entitynumber "A",
        // bizId "7", no change type, memberKey "m" and diffPeriod false give "A|7|null|m|false",
        // so two rows both missing a change type still match.
        return entitynumber + "|" + bizId + "|" + changeTypeMemNumber + "|" + memberKey + "|" + diffPeriod;
    }

    /**
     * No check for duplicates: the same detail added twice is listed twice, and its amounts are
     * not summed here.
     */
    public void addDetailRecord(BizRowDataEntity detail) {
        // Created lazily with room for ten, so rows without details keep a null list.
        if (detailRecord == null) {
            detailRecord = new ArrayList<>(10);
        }
        detailRecord.add(detail);
    }

    public void addOccupy(BigDecimal value) {
        // Sums into the running total through add, so a null value leaves the total as it was.
        occupy = add(occupy, value);
    }

    public void addExecute(BigDecimal value) {
        execute = add(execute, value);
    }

    /**
     * Null counts as absent, not zero. add(null, 5) gives 5, add(3, null) gives 3, add(3, 5) gives
     * 8, and add(null, null) stays null.
     */
    private static BigDecimal add(BigDecimal a, BigDecimal b) {
        if (b == null) {
            return a;
        }
        // When a is null, b itself becomes the total; BigDecimal is immutable, so sharing it with
        // the caller is harmless.
        return a == null ? b : a.add(b);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getOrgunit() {
        return orgunit;
    }

    public void setOrgunit(String orgunit) {
        this.orgunit = orgunit;
    }

    public String getOrgunitNumber() {
        return orgunitNumber;
    }

    public void setOrgunitNumber(String orgunitNumber) {
        this.orgunitNumber = orgunitNumber;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getEntityNumber() {
        return entitynumber;
    }

    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

    public String getBillTypeName() {
        return billTypeName;
    }

    public void setBillTypeName(String billTypeName) {
        this.billTypeName = billTypeName;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getChangeTypeMemNumber() {
        return changeTypeMemNumber;
    }

    public void setChangeTypeMemNumber(String changeTypeMemNumber) {
        this.changeTypeMemNumber = changeTypeMemNumber;
    }

    public String getBiznumber() {
        return biznumber;
    }

    public void setBiznumber(String biznumber) {
        this.biznumber = biznumber;
    }

    public String[] getBillShowFiledValue() {
        return billShowFiledValue;
    }

    public void setBillShowFiledValue(String[] billShowFiledValue) {
        this.billShowFiledValue = billShowFiledValue;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public boolean isDiffPeriod() {
        return diffPeriod;
    }

    public void setDiffPeriod(boolean diffPeriod) {
        this.diffPeriod = diffPeriod;
    }

    /**
     * Null when neither set nor summed; callers that compute with it must allow for that.
     */
    public BigDecimal getOccupy() {
        return occupy;
    }

    public void setOccupy(BigDecimal occupy) {
        this.occupy = occupy;
    }

    public BigDecimal getNwriteoff() {
        return nwriteoff;
    }

    public void setNwriteoff(BigDecimal nwriteoff) {
        this.nwriteoff = nwriteoff;
    }

    public BigDecimal getNleftoccupy() {
        return nleftoccupy;
    }

    public void setNleftoccupy(BigDecimal nleftoccupy) {
        this.nleftoccupy = nleftoccupy;
    }

    public BigDecimal getExecute() {
        return execute;
    }

    public void setExecute(BigDecimal execute) {
        this.execute = execute;
    }

    public BigDecimal getNwriteexecute() {
        return nwriteexecute;
    }

    public void setNwriteexecute(BigDecimal nwriteexecute) {
        this.nwriteexecute = nwriteexecute;
    }

    public String getRelBillNumber() {
        return relBillNumber;
    }

    public void setRelBillNumber(String relBillNumber) {
        this.relBillNumber = relBillNumber;
    }

    public boolean isCollect() {
        return collect;
    }

    public void setCollect(boolean collect) {
        this.collect = collect;
    }

    /**
     * Null when no detail was added, otherwise the live list, so a caller that adds to it changes
     * this row.
     */
    public List<BizRowDataEntity> getDetailRecord() {
        return detailRecord;
    }
}
