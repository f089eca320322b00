/*
 * Builds a preview tree of received dimension members from the rows about to be stored. It reloads
 * those rows' origin values in one query and finds the local dimension through the scheme
 * context's mapping. For each row it builds a node whose target comes either from the row's new
 * number (MARKEDNEW) or from the mapped local member. Each node gets a check tip: OK, or a message
 * that the new number already exists, the mapped member is gone, or no mapping is set. Nodes are
 * keyed by origin id in the caller's map and then linked to parents found in that map.
 */
package kd.epm.eb.business.erp.receive.end;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.dto.ReceiveMemberTreeNode;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.ReceiveTypeEnum;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;

/**
 * The preview of receiving the members of a dimension: the received members as a tree, each with
 * the local member it becomes and a check tip ("0" when fine).
 */
public class ErpMemberReceiveServiceImpl {

    /**
     * Check tip for a node with no problem; any other tip value is a localized message.
     */
    static final String OK = "0";

    /**
     * Fills the preview nodes (by origin member id) from the rows about to be stored (receive
     * data id, tips, target number or mapped member id).
     */
    public void previewTree(ReceiveSchemeContext context, List<DynamicObject> storeDatas, Long originDimensionId, Long originViewId,
                            Map<Long, ReceiveMemberTreeNode> result) {
        // With nothing to preview, the caller's result map is left as it is.
        if (storeDatas == null || storeDatas.isEmpty()) {
            return;
        }
        List<Long> receiveIds = new ArrayList<>(storeDatas.size());
        storeDatas.forEach(row -> receiveIds.add(row.getLong("id")));
        Map<Long, DynamicObject> received = new HashMap<>(storeDatas.size());
        // One query loads the origin values of all rows by id; a store row whose id is not found
        // is skipped below.
        for (DynamicObject row : QueryServiceHelper.query(EbReceiveDataService.ENTITY, "id,originbizid,originparentid,origindatanumber,origindataname",
                new QFilter[]{new QFilter("id", "in", receiveIds)})) {
            received.put(row.getLong("id"), row);
        }
        // The origin dimension id becomes the local one through the context mapping. A missing
        // local dimension leaves memberEntity null, which turns off both member lookups below.
        Long localDimension = context.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), originDimensionId);
        DynamicObject dimension = QueryServiceHelper.queryOne(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), "id,number,name,membermodel",
                new QFilter[]{new QFilter("id", "=", localDimension)});
        String memberEntity = dimension == null ? null : dimension.getString("membermodel");
        for (DynamicObject store : storeDatas) {
            DynamicObject origin = received.get(store.getLong("id"));
            if (origin == null) {
                continue;
            }
            ReceiveMemberTreeNode node = new ReceiveMemberTreeNode();
            node.setId(origin.getLong("originbizid"));
            // An origin parent id of 0 means no parent, so it is stored as null and the node
            // becomes a root.
            node.setPid(origin.getLong("originparentid") == 0L ? null : origin.getLong("originparentid"));
            node.setDimension(dimension == null ? null : dimension.getString("name"));
            node.setOriginNumber(origin.getString("origindatanumber"));
            node.setOriginName(origin.getString("origindataname"));
            String tips = store.getString("tips");
            String check = OK;
            // A MARKEDNEW row will be created with targetbiznumber, so the preview shows that
            // number with the origin name and flags a member of the same number already in the
            // local dimension.
            if (ReceiveTypeEnum.MARKEDNEW.getValue().equals(tips)) {
                node.setTargetNumber(store.getString("targetbiznumber"));
                node.setTargetName(origin.getString("origindataname"));
                if (memberEntity != null && QueryServiceHelper.exists(memberEntity, new QFilter[]{
                        new QFilter("dimension", "=", localDimension).and("number", "=", store.getString("targetbiznumber"))})) {
                    check = ResManager.loadKDString("编码已存在。", "ErpMemberReceiveServiceImpl_0", "epm-eb-business");
                }
            } else if (store.getLong("mappingrelation") > 0L && memberEntity != null) {
                // A positive mappingrelation is a local member id; its number and name are shown,
                // or the tip says the member no longer exists.
                DynamicObject member = QueryServiceHelper.queryOne(memberEntity, "number,name",
                        new QFilter[]{new QFilter("id", "=", store.getLong("mappingrelation"))});
                if (member != null) {
                    node.setTargetNumber(member.getString("number"));
                    node.setTargetName(member.getString("name"));
                } else {
                    check = ResManager.loadKDString("映射的成员不存在。", "ErpMemberReceiveServiceImpl_1", "epm-eb-business");
                }
            } else {
                // Reached by a non-MARKEDNEW row whose mappingrelation is 0 or negative, or whose
                // dimension has no member entity.
                check = ResManager.loadKDString("未设置映射。", "ErpMemberReceiveServiceImpl_2", "epm-eb-business");
            }
            node.setCheckTips(check);
            // Keyed by origin member id, so a later row with the same origin id replaces the
            // earlier node.
            result.put(node.getId(), node);
        }
        // Linking runs after every node exists, so a child met before its parent still finds it;
        // nodes already in the map before the call are linked too.
        for (ReceiveMemberTreeNode node : result.values()) {
            ReceiveMemberTreeNode parent = node.getPid() == null ? null : result.get(node.getPid());
            // A parent not in the map makes the node a root by clearing its pid.
            if (parent == null) {
                node.setPid(null);
                continue;
            }
            if (parent.getChildren() == null) {
                parent.setChildren(new ArrayList<>());
            }
            parent.getChildren().add(node);
        }
    }
}
