/*
 * Takes a received batch into the target model. Both public methods reload the batch's
 * receive-data rows through received, ordered by entity number and origin sequence.
 * validateReceiveData only collects blocking messages and writes nothing. createReceiveData
 * creates a local record for each row to add, registers each origin-to-target id in the scheme
 * context, and builds a mapping row for it. It then marks those rows RECEIVED and saves the batch
 * rows and the mapping rows. Each new record is saved at once, so a later row can resolve its
 * parent through a mapping added for an earlier row in the same run.
 */
package kd.epm.eb.business.erp.receive.end;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.enums.ReceiveTypeEnum;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;

/**
 * Takes a received batch into the target model: records to add become new local records, mapped
 * and referenced ones keep the local record they map to, and every one gets its mapping
 * (eb_erp_mappingrelation), so the distribution controls it from then on.
 */
public class ErpReceiveHelper {

    /**
     * Tips meaning the row becomes a new local record.
     */
    private static final Set<String> TO_ADD = new HashSet<>(Arrays.asList(ReceiveTypeEnum.NEEDNEW.getValue(), ReceiveTypeEnum.MARKEDNEW.getValue()));
    /**
     * Receive-data fields both public methods read; createReceiveData also writes mappingrelation
     * and tips back.
     */
    private static final String FIELDS = "id,entitynumber,originbizid,origindatanumber,origindataname,originparentid,"
            + "origindimensionnid,targetbiznumber,targetbizname,mappingrelation,tips,status";

    private ErpReceiveHelper() {
    }

    private static DynamicObject[] received(ReceiveSchemeContext context) {
        McSchemeNoticeBean notice = context.getMcSchemeNoticeBean();
        // Only rows of the notice's batch, narrowed to the context tenant when that is not empty.
        QFilter filter = new QFilter("batchid", "=", notice.getBatchId());
        if (!context.getTenant().isEmpty()) {
            filter.and("tenant", "=", context.getTenant());
        }
        // Ordered by entity number, then origin sequence, so both methods walk rows in the same
        // order.
        return BusinessDataServiceHelper.load(EbReceiveDataService.ENTITY, FIELDS, new QFilter[]{filter}, "entitynumber,originseq");
    }

    /**
     * What stops the batch from being taken in: records still to be checked, records to add
     * without a number, and numbers given to two new records of one entity.
     */
    public static List<String> validateReceiveData(ReceiveSchemeContext context) {
        List<String> messages = new ArrayList<>();
        // New numbers seen so far per entity number; the same number under two entities is
        // allowed.
        Map<String, Set<String>> newNumbers = new HashMap<>(16);
        for (DynamicObject data : received(context)) {
            String tips = data.getString("tips");
            // Label "number name" for messages; a null name leaves just the number and a space.
            String name = data.getString("origindatanumber") + " " + (data.getString("origindataname") == null ? "" : data.getString("origindataname"));
            if (ReceiveTypeEnum.CHECK.getValue().equals(tips)) {
                messages.add(ResManager.loadResFormat("%1的映射尚未确认。", "ErpReceiveHelper_0", "epm-eb-business", name));
            } else if (TO_ADD.contains(tips)) {
                String number = data.getString("targetbiznumber");
                if (number == null || number.trim().isEmpty()) {
                    messages.add(ResManager.loadResFormat("%1缺少新增的编码。", "ErpReceiveHelper_1", "epm-eb-business", name));
                } else if (!newNumbers.computeIfAbsent(data.getString("entitynumber"), k -> new HashSet<>()).add(number)) {
                    messages.add(ResManager.loadResFormat("新增编码%1重复。", "ErpReceiveHelper_2", "epm-eb-business", number));
                }
            }
        }
        return messages;
    }

    /** Creates the records to add, writes every record's mapping and marks the batch received. */
    public static void createReceiveData(ReceiveSchemeContext context) {
        McSchemeNoticeBean notice = context.getMcSchemeNoticeBean();
        DynamicObject[] received = received(context);
        List<DynamicObject> mappings = new ArrayList<>(received.length);
        for (DynamicObject data : received) {
            String entity = data.getString("entitynumber");
            String tips = data.getString("tips");
            // For mapped or referenced rows, the target is the row's mappingrelation; 0 means
            // none.
            long targetId = data.getLong("mappingrelation");
            String targetNumber = data.getString("targetbiznumber");
            if (TO_ADD.contains(tips)) {
                DynamicObject created = BusinessDataServiceHelper.newDynamicObject(entity);
                created.set("model", notice.getTarModelId());
                created.set("number", targetNumber);
                // The name falls back to the origin name when no target name was set.
                created.set("name", data.getString("targetbizname") == null ? data.getString("origindataname") : data.getString("targetbizname"));
                if (data.getLong("origindimensionnid") != 0L) {
                    // Dimension and parent are origin ids translated through the context mapping.
                    // A parent resolves only if it was mapped earlier in this run or already held
                    // by the context.
                    created.set("dimension", context.getMapping("epm_dimension", data.getLong("origindimensionnid")));
                }
                if (data.getLong("originparentid") != 0L) {
                    created.set("parent", context.getMapping(entity, data.getLong("originparentid")));
                }
                // Saved on its own so its primary key is known for the mapping and for later rows
                // that name it as parent.
                SaveServiceHelper.save(new DynamicObject[]{created});
                targetId = (Long) created.getPkValue();
            }
            // Rows with no target (0) and rows already RECEIVED get no new mapping; they stay in
            // the array saved below unchanged.
            if (targetId == 0L || ReceiveTypeEnum.RECEIVED.getValue().equals(tips)) {
                continue;
            }
            // Registered in the context so later rows of this batch can resolve this record as
            // their parent.
            context.addMapping(entity, data.getLong("originbizid"), targetId);
            data.set("mappingrelation", targetId);
            // Marking RECEIVED makes a second run skip this row.
            data.set("tips", ReceiveTypeEnum.RECEIVED.getValue());
            DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject(ErpMappingRelationService.ENTITY);
            mapping.set("model", notice.getTarModelId());
            mapping.set("batchid", notice.getBatchId());
            mapping.set("entitynumber", entity);
            mapping.set("originbizid", data.getLong("originbizid"));
            mapping.set("origindatanumber", data.getString("origindatanumber"));
            mapping.set("targetbizid", targetId);
            mapping.set("targetbiznumber", targetNumber);
            mappings.add(mapping);
        }
        // Every loaded row is saved back in one call, including the ones skipped above.
        if (received.length > 0) {
            SaveServiceHelper.save(received);
        }
        if (!mappings.isEmpty()) {
            // Mapping rows are written last, in one save.
            SaveServiceHelper.save(mappings.toArray(new DynamicObject[0]));
        }
    }
}
