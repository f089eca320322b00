/*
 * Runs a one-time background job, started when the form creates new data, that grants a query
 * permission on a fixed set of menus. updateErpPerm reads the ids of models with report type '7'
 * from the epm database. It then reads the users listed in permission entries for those models,
 * and then the sys user-permission rows that tie those users to those models. It inserts one
 * detail row per menu per user-permission row and clears the permission cache. The ERP_FLAG update
 * record gates the job so that it runs only until a run completes.
 */
package kd.epm.eb.formplugin.erp.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UpdateRecordHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class EpmDataUpgradeFormPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(EpmDataUpgradeFormPlugin.class);

    /**
     * Key under which the job's completion is checked and recorded through UpdateRecordHelper.
     */
    private static final String ERP_FLAG = "ErpPermUpgradeFormPlugin";
    /**
     * 管家支持的菜单（后面有新菜单，需加上）
     **/
    private static final List BGMD_MENUS = Collections.singletonList("eb_mc_scheme_notice");
    /**
     * Menu entity ids granted under the epbs app; each one is paired with every user-permission
     * row found.
     */
    private static final List EPBS_MENUS = Arrays.asList("epbs_ctsy_tenant",
            "epbs_mc_strategy_form", "epbs_mc_disscheme");
    // 查询
    private static final String QUERY_PERM_ID = "47150e89000000ac";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The job runs on a shared pool, so afterCreateNewData returns without waiting for the
        // queries or the inserts.
        EpmThreadPools.CommPools.execute(() -> {
            // The record flag is written only after updateErpPerm returns; since that method
            // rethrows its errors, a failed run is not recorded and is retried.
            if (!UpdateRecordHelper.isUpdated(ERP_FLAG)) {
                updateErpPerm();
                UpdateRecordHelper.addRecord(ERP_FLAG, null, null, true);
            }
        });

    }

    /**
     * 更新成本看家的权限
     */
    private void updateErpPerm() {
        // Each query step returns normally when it finds nothing, so the caller still records the
        // flag in that case; only thrown exceptions leave it unrecorded.
        try {
            // 1.查询管家类型的模型
            Set<Long> modelIds = new HashSet(16);
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select fid from t_eb_model where freporttype = '7'", new Object[0]);
            DataSet dataSet = DB.queryDataSet("querymodel", DBRoute.of("epm"), sqlBuilder);
            try {
                for (Row row : dataSet) {
                    Long modelId = row.getLong("fid");
                    modelIds.add(modelId);
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
            // modelIds is never null here; an empty set means there are no models to grant on.
            if (modelIds == null || modelIds.isEmpty()) {
                return;
            }
            // 2.查询管家授权的用户
            Set<Long> userIds = new HashSet(16);
            sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select b.fusers from t_eb_modelperm a,t_eb_modelpermentry b where a.fid=b.fid ", new Object[0]);
            // appendIn adds an IN condition over every collected model id.
            sqlBuilder.appendIn(" and a.fmodelid", modelIds.toArray());
            DataSet dataSet1 = DB.queryDataSet("querymodelperm", DBRoute.of("epm"), sqlBuilder);
            try {
                for (Row row : dataSet1) {
                    Long userId = row.getLong("fusers");
                    userIds.add(userId);
                }
            } finally {
                if (dataSet1 != null) {
                    dataSet1.close();
                }
            }
            if (userIds == null || userIds.isEmpty()) {
                return;
            }
            // 3.查询用户权限记录
            Set<String> uIds = new HashSet(16);
            // User permission tables are read on the sys route, and the same route is reused for
            // the batch insert.
            DBRoute dbRoute = new DBRoute("sys");
            sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select fid,fuserid,forgid from t_perm_userperm where ", new Object[0]);
            sqlBuilder.appendIn(" fuserid", userIds.toArray());
            // forgid is matched against the model ids, so only permission rows scoped to those
            // models are kept.
            sqlBuilder.appendIn(" and forgid", modelIds.toArray());
            DataSet dataSet2 = DB.queryDataSet("queryuserperm", dbRoute, sqlBuilder);
            try {
                for (Row row : dataSet2) {
                    String id = row.getString("fid");
                    Long userId = row.getLong("fuserid");
                    Long modelId = row.getLong("forgid");
                    // Joining the id, user and model with '!' lets the set drop duplicate rows;
                    // the loop below splits the key back into those three parts.
                    uIds.add(id + "!" + userId + "!" + modelId);
                }
            } finally {
                if (dataSet2 != null) {
                    dataSet2.close();
                }
            }
            if (uIds == null || uIds.isEmpty()) {
                return;
            }
            // 4.更新菜单权限
            AppInfo bgmdAppInfo = AppMetadataCache.getAppInfo(ApplicationTypeEnum.BGMD.getAppnum());
            AppInfo epbsAppInfo = AppMetadataCache.getAppInfo("epbs");
            Map<String,List<String>> appMenuMap = new HashMap<>(2);
            appMenuMap.put(bgmdAppInfo.getId(), BGMD_MENUS);
            appMenuMap.put(epbsAppInfo.getId(), EPBS_MENUS);
            List<Object[]> newPermRowData = new ArrayList<>(16);
            // The number of rows is the menus times the keys: for example, 5 keys give 5 rows for
            // the single bgmd menu plus 15 for the three epbs menus, 20 in all.
            for (Map.Entry<String, List<String>> entry : appMenuMap.entrySet()) {
                String appId = entry.getKey();
                List<String> menuIds = entry.getValue();
                for (String menuId : menuIds) {
                    for (String uId : uIds) {
                        String[] ids = uId.split("!");
                        String id = ids[0];
                        Long userId = Long.parseLong(ids[1]);
                        Long dimId = Long.parseLong(ids[2]);
                        // Positions must match the column order of the insert statement: index 0
                        // is fid, the parent user-permission id, and index 1 is fentryid.
                        Object[] newRowData = new Object[13];
                        newRowData[0] = id;// 引用id
                        // Filled after the loop with generated ids, one per row.
                        newRowData[1] = null;// 主键
                        newRowData[2] = 0;// 序号
                        newRowData[3] = "10";// 权限控制模式--显示
                        newRowData[4] = QUERY_PERM_ID;// 权限项--查询
                        newRowData[5] = menuId;// 目标实体类型--具体模块的菜单
                        newRowData[6] = appId;// 来源应用id
                        newRowData[7] = "1";// 权限记录来源--角色管理
                        newRowData[8] = 0;// 角色ID--为空
                        newRowData[9] = userId;// 用户id
                        newRowData[10] = "epm_model";// 权限对象
                        newRowData[11] = dimId;// 对象权限值
                        newRowData[12] = "0";// 是否包含子节点
                        newPermRowData.add(newRowData);
                    }
                }
            }
            if (newPermRowData != null && newPermRowData.size() > 0) {
                // All ids are generated in one call and assigned by position, so row seq gets
                // stringIds[seq].
                String[] stringIds = GlobalIdUtil.genStringIds(newPermRowData.size());
                for (int seq = 0; seq < newPermRowData.size(); seq++) {
                    newPermRowData.get(seq)[1] = stringIds[seq];
                }
                String insertSql = "insert into t_perm_userpermdetail(fid,fentryid,fseq,fcontrolmode,fpermitemid,fentitytypeid,fbizappid,fsource,fbizroleid,fuserid,fdimtype,fdimid,fisincludesub) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
                DB.executeBatch(dbRoute, insertSql, newPermRowData);
                // The cache is cleared after the insert so that lookups see the new detail rows.
                PermissionServiceHelper.clearAllCache();
            }
        } catch (Exception ex) {
            log.error("updatePerm error: " + ex);
            throw new RuntimeException(ex);
        }
    }
}
