package kd.epm.eb.business.erp.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.enums.McSchemeNoticeStatusEnum;

/**
 * The state of receiving one distribution batch: the notice, the mappings of received records to
 * local records (entity number to origin id to local id), those known before this batch, and the
 * rules to release after receiving.
 */
public class ReceiveSchemeContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private McSchemeNoticeBean mcSchemeNoticeBean;
    private Date date = new Date();
    private final Map<String, Map<Long, Long>> mappings = new HashMap<>(16);
    private final Map<String, Map<Long, Long>> oldMappings = new HashMap<>(16);
    private final Map<String, Map<String, String>> numberMappings = new HashMap<>(16);
    private List<Long> needReleaseRuleIdLongList;

    public McSchemeNoticeBean getMcSchemeNoticeBean() {
        return mcSchemeNoticeBean;
    }

    public void setMcSchemeNoticeBean(McSchemeNoticeBean mcSchemeNoticeBean) {
        this.mcSchemeNoticeBean = mcSchemeNoticeBean;
    }

    /** Whether the batch may still be edited: its notice is new or waiting for confirmation. */
    public boolean isEdit() {
        String status = mcSchemeNoticeBean == null ? null : mcSchemeNoticeBean.getStatus();
        return status == null || McSchemeNoticeStatusEnum.NULL.getCode().equals(status)
                || McSchemeNoticeStatusEnum.WAIT_CONFIRM.getCode().equals(status);
    }

    /** The tenant the batch comes from, as stored on the received records. */
    public String getTenant() {
        Object tenant = mcSchemeNoticeBean == null ? null : mcSchemeNoticeBean.getTenantinfo();
        return tenant == null ? "" : String.valueOf(tenant);
    }

    /** When the receiving started (the create and modify time of what it writes). */
    public Date getDate() {
        return date;
    }

    /** Entity number to origin id to local id, of this batch. */
    public Map<String, Map<Long, Long>> getMappings() {
        return mappings;
    }

    /** Entity number to origin id to local id, known before this batch. */
    public Map<String, Map<Long, Long>> getOldMappings() {
        return oldMappings;
    }

    public void addMapping(String entityNumber, Long originId, Long localId) {
        mappings.computeIfAbsent(entityNumber, k -> new HashMap<>(16)).put(originId, localId);
    }

    /** The local id of a received record (this batch first, then earlier ones); the origin id when unmapped. */
    public Long getMapping(String entityNumber, Object originId) {
        Long id = originId == null ? null : Long.valueOf(originId.toString());
        Map<Long, Long> map = mappings.get(entityNumber);
        if (map != null && map.get(id) != null) {
            return map.get(id);
        }
        map = oldMappings.get(entityNumber);
        if (map != null && map.get(id) != null) {
            return map.get(id);
        }
        return id;
    }

    /**
     * The local number of a received record by its origin number (from the batch's received
     * records, then from the mappings of earlier batches); the origin number when unmapped.
     */
    public String getNumberMapping(String entityNumber, String originNumber) {
        if (originNumber == null) {
            return null;
        }
        Map<String, String> numbers = numberMappings.computeIfAbsent(entityNumber, this::loadNumbers);
        String local = numbers.get(originNumber);
        return local == null || local.trim().isEmpty() ? originNumber : local;
    }

    /**
     * The local number of a received member of a dimension: members are mapped per dimension
     * (entity number + "_" + dimension number) before the member entity as a whole.
     */
    public String getNumberMapping(String entityNumber, String dimensionNumber, String originNumber) {
        if (originNumber == null) {
            return null;
        }
        String local = numberMappings.computeIfAbsent(entityNumber + "_" + dimensionNumber, this::loadNumbers).get(originNumber);
        return local == null || local.trim().isEmpty() ? getNumberMapping(entityNumber, originNumber) : local;
    }

    private Map<String, String> loadNumbers(String entityNumber) {
        Map<String, String> numbers = new HashMap<>(64);
        if (mcSchemeNoticeBean != null) {
            QFilter earlier = new QFilter("model", "=", mcSchemeNoticeBean.getTarModelId()).and("entitynumber", "=", entityNumber);
            for (DynamicObject row : QueryServiceHelper.query("eb_erp_mappingrelation", "origindatanumber,targetbiznumber", new QFilter[]{earlier})) {
                numbers.put(row.getString("origindatanumber"), row.getString("targetbiznumber"));
            }
            QFilter batch = new QFilter("batchid", "=", mcSchemeNoticeBean.getBatchId()).and("entitynumber", "=", entityNumber);
            for (DynamicObject row : QueryServiceHelper.query("eb_receive_data", "origindatanumber,targetbiznumber", new QFilter[]{batch})) {
                String target = row.getString("targetbiznumber");
                if (target != null && !target.trim().isEmpty()) {
                    numbers.put(row.getString("origindatanumber"), target);
                }
            }
        }
        return numbers;
    }

    public List<Long> getNeedReleaseRuleIdLongList() {
        return needReleaseRuleIdLongList;
    }

    public void setNeedReleaseRuleIdLongList(List<Long> needReleaseRuleIdLongList) {
        this.needReleaseRuleIdLongList = needReleaseRuleIdLongList;
    }

    /** Marks a received rule to be released after receiving. */
    public void addNeddReleaseRuleIdLong(Long ruleId) {
        if (needReleaseRuleIdLongList == null) {
            needReleaseRuleIdLongList = new ArrayList<>(16);
        }
        needReleaseRuleIdLongList.add(ruleId);
    }
}
