/*
 * Runs a paged list query behind an entry grid, with the page cache as shared state. initQuery
 * clears the grid, stores a fresh token in Entry_QueryToken, and collects the ordered primary
 * keys. It writes them as comma-separated chunks of getCacheCount() ids under Entry_PageIds1,
 * Entry_PageIds2 and so on, and keeps the total in Entry_TotalRowCount. In async mode the row
 * count is queried first and the ids are collected on a pool thread; that thread stops writing
 * once a newer query has replaced its token. onFetchPageData then loads one page by ids from the
 * chunks, or re-runs the query with a row limit when a chunk is missing. It passes the rows
 * through afterQueryData, fillListData and renderEntry, and records the page position on the data
 * entity.
 */
package kd.epm.eb.formplugin.component;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;

public interface IBaseEntryGridListPage {

    Log log = LogFactory.getLog(IBaseEntryGridListPage.class);

    String Entry_PageIds = "Entry_PageIds";

    /** Token of the query run by the current pool thread; null for synchronous loads. */
    ThreadLocal<String> ASYNC_QUERY_TOKEN = new ThreadLocal<>();

    IFormView getView();

    default int getTotalRowCount() {
        // Falls back to 0 when the cache holds no total.
        return Convert.toInt(getView().getPageCache().get("Entry_TotalRowCount"), 0);
    }

    default void setTotalRowCount(int totalRowCount) {
        getView().getPageCache().put("Entry_TotalRowCount", String.valueOf(totalRowCount));
    }

    default int getPageRows() {
        return Convert.toInt(getView().getPageCache().get("Entry_PageRows"));
    }

    default String getPkField(){
        return "id";
    }

    default int getCacheCount(){
        // Number of ids per cached chunk, and the divisor that onFetchPageData uses to map row
        // indexes to chunk numbers.
        return 100000;
    }

    default BaseEntryGridControl getEntryControl() {
        // Requires the control under the entity key to be a BaseEntryGridControl, or the cast
        // fails.
        return (BaseEntryGridControl) getView().getControl(getEntityKey());
    }

    String getSelectFields();

    String getOrderByFields();

    String getOrderBy();

    QFBuilder getQFBuilder();

    String getEntityNumber();

    /**
     * 使用逻辑是: 外界自己组装好QFBuilder之后, 调用本方法, 开始加载数据.
     */
    default void initQuery(){
        Object queryUtils = this.getQueryUtils();

        deleteEntryData();

        String queryToken = UUID.randomUUID().toString();
        // A background load from an earlier call compares its token with this value before each
        // write, so replacing it stops that load.
        getView().getPageCache().put("Entry_QueryToken", queryToken);

        int totalRowCount = this.getTotalRowCount();
        // Removes the previous result's chunks using the previous total. For example, 250,000 rows
        // with 100,000 ids per chunk gives 3 pages, so Entry_PageIds1 to Entry_PageIds3 are
        // removed.
        if (totalRowCount > 0) {
            int pageRows = this.getCacheCount();
            int pageCount = calcPageCount(totalRowCount, pageRows);
            for (int i = 0; i < pageCount; i++) {
                getView().getPageCache().remove(Entry_PageIds + (i + 1));
            }
        }

        totalRowCount = 0;

        QFBuilder builder = this.getQFBuilder();
        // Without a builder the total becomes 0 and no query runs.
        if (builder == null) {
            setTotalRowCount(totalRowCount);
            return;
        }

        log.info("IBaseEntryGridListPage-start-initQuery");

        if (this.isAsyncInit()) {
            // The count query runs on the calling thread so the pager total is known before the
            // ids arrive.
            totalRowCount = this.queryRowCount(builder, queryUtils);
            setTotalRowCount(totalRowCount);
            EpmThreadPools.CommPools.execute(() -> {
                ASYNC_QUERY_TOKEN.set(queryToken);
                try {
                    innerQueryIds(queryUtils, builder);
                } finally {
                    ASYNC_QUERY_TOKEN.remove();
                }
            });
        } else {
            innerQueryIds(queryUtils, builder);
        }

        log.info("IBaseEntryGridListPage-end-initQuery");

        // A page size of -1 keeps the current size. Selecting page 1 then goes through the
        // control's setPageIndex, which refreshes the grid.
        this.setEntryPageInfo(-1, totalRowCount, 0);
        getEntryControl().setPageIndex(1);

    }

    /**
     * 是否异步初始化ids
     */
    default boolean isAsyncInit() {
        return true;
    }

    /**
     * 查询所有ids
     */
    default void innerQueryIds(Object queryUtils, QFBuilder builder) {
        log.info("IBaseEntryGridListPage-start-initQueryPks");
        int totalCount = 0;
        Set<String> fields = new LinkedHashSet<>();
        // The key is inserted first, so it is column 0 of the query, which queryPks reads with
        // getLong(0).
        addFields(fields, this.getPkField());
        addFields(fields, this.getOrderByFields());
        List<Long> pkIds = this.queryPks(builder, fields, this.getOrderBy(), queryUtils);
        // The token is null on synchronous calls, so these checks never stop them.
        String token = ASYNC_QUERY_TOKEN.get();
        if (token != null && !token.equals(getView().getPageCache().get("Entry_QueryToken"))) {
            return;
        }
        // The cached total becomes the actual number of ids, replacing the count query's result.
        this.setTotalRowCount(pkIds.size());

        int pageCount = 0;
        int pageRows = this.getCacheCount();
        int index = 0;
        StringBuilder ids = new StringBuilder();
        // With 100,000 ids per chunk and 250,000 ids, chunks 1 and 2 are written inside the loop.
        // The remaining 50,000 ids become chunk 3 after the loop.
        for (Long id : pkIds) {
            totalCount += 1;
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(id);

            index += 1;
            if (index >= pageRows) {
                if (token != null && !token.equals(getView().getPageCache().get("Entry_QueryToken"))) {
                    return;
                }
                pageCount += 1;
                getView().getPageCache().put(Entry_PageIds + pageCount, ids.toString());
                ids.setLength(0);
                index = 0;
            }
        }
        if (index > 0) {
            if (token != null && !token.equals(getView().getPageCache().get("Entry_QueryToken"))) {
                return;
            }
            pageCount += 1;
            getView().getPageCache().put(Entry_PageIds + pageCount, ids.toString());
            ids.setLength(0);
        }

        log.info("IBaseEntryGridListPage-end-initQueryPks-totalRowCount=" + totalCount);
    }

    Object getQueryUtils();

    /**
     * 查询分页的ids
     */
    default List<Long> queryPks(QFBuilder builder, Set<String> fields, String orderBy, Object queryUtils) {
        List<Long> ids = new LinkedList<>();
        // Any error is logged and the ids read so far are returned, so a failed query gives a
        // shorter or empty list instead of an exception.
        try (DataSet ds = queryDataSet("initQueryPks", this.getEntityNumber(), StringUtils.join(fields, ","),
                builder.toArray(), orderBy)) {
            while (ds != null && ds.hasNext()) {
                ids.add(ds.next().getLong(0));
            }
        } catch (Throwable ex) {
            log.error("IBaseEntryGridListPage-initQueryPks-error", ex);
        }
        return ids;
    }

    default int queryRowCount(QFBuilder builder, Object queryUtils) {
        // Counts the key field with the same filters and no ordering, and returns 0 when the
        // result has no row.
        try (DataSet ds = QueryServiceHelper.queryDataSet("initQueryCount", this.getEntityNumber(),
                "count(" + this.getPkField() + ")", builder.toArray(), null)) {
            if (ds != null && ds.hasNext()) {
                return ds.next().getInteger(0);
            }
            return 0;
        }
    }

    default DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return QueryServiceHelper.queryDataSet("initQueryPks", this.getEntityNumber(), selectFields, filters,
                getOrderBy());
    }

    /**
     * 清除分录记录
     */
    default void deleteEntryData() {
        getModel().deleteEntryData(getEntityKey());
    }

    default int calcPageCount(int totalRowCount, int pageRows) {
        // Ceiling division. For 250,000 rows at 100,000 per page, 249,999 / 100,000 + 1 = 3;
        // exactly 200,000 rows gives 2.
        if (totalRowCount <= 0) {
            return 0;
        }
        return (totalRowCount - 1) / pageRows + 1;
    }

    /**
     * 拉取指定页码的数据
     *
     * @return true-表示拉取成功, 否则表示拉取失败.
     */
    default boolean onFetchPageData(int pageIndex, int pageRows) {
        // 总行数
        int rowCount = getTotalRowCount();
        if (rowCount == 0) {
            // With no rows nothing is loaded and the grid is left unchanged.
            return true;
        }

        // 取数范围
        int startRowIndex = (pageIndex - 1) * pageRows;
        // Page 3 with 50 rows out of 120 gives a start of 100 and an end of min(119, 149) = 119.
        int endRowIndex = Math.min(rowCount - 1, startRowIndex + pageRows - 1);

        boolean hasIds = false;
        int cacheCount = this.getCacheCount();
        List<Long> cacheIds = new ArrayList<>();
        // 缓存页从1开始编号
        int cacheIndexStart = startRowIndex / cacheCount + 1;
        // A page that crosses a chunk boundary reads both chunks. Rows 99,990 to 100,039 at
        // 100,000 per chunk join chunks 1 and 2, and the sublist below takes 50 ids starting at
        // offset 99,990.
        int cacheIndexEnd = endRowIndex / cacheCount + 1;
        for (int i = cacheIndexStart; i <= cacheIndexEnd; i++) {
            String idstr = getView().getPageCache().get(Entry_PageIds + i);
            // One missing chunk, for example while the background load is still running, sends the
            // whole fetch to the fallback query.
            if (StringUtils.isEmpty(idstr)) {
                hasIds = false;
                break;
            }
            hasIds = true;
            cacheIds.addAll(IDUtils.toLongs(idstr.split(",")));
        }

        // 从数据库或缓存[ids]取结果数据
        QFBuilder qfbuilder = null;
        int top = -1;
        if (hasIds) {
            int from = startRowIndex % cacheCount;
            int to = Math.min(from + pageRows, cacheIds.size());
            List<Long> ids = cacheIds.subList(from, to);
            // The ids only filter the rows; the query's getOrderBy sets their order.
            qfbuilder = new QFBuilder(this.getPkField(), "in", ids);
        } else {
            qfbuilder = getQFBuilder();
            // The fallback reads up to the page's last row and skips the rows before it. Page 3 of
            // 50 reads 150 rows and discards the first 100.
            top = endRowIndex + 1;
        }

        List<Map<String, Object>> rowDatas = null;
        Set<String> fields = new LinkedHashSet<>();
        addFields(fields, this.getSelectFields());
        addFields(fields, this.getOrderByFields());
        try (DataSet ds = queryPageData("onFetchPageData-" + pageIndex + "-" + pageRows, qfbuilder, getOrderBy(), top,
                fields)) {
            if (!hasIds && ds != null) {
                for (int i = 0; i < startRowIndex && ds.hasNext(); i++) {
                    ds.next();
                }
            }
            rowDatas = CommonServiceHelper.transDataSet(ds);
        }
        if (rowDatas == null) {
            rowDatas = new LinkedList<>();
        }

        Object afterResult = afterQueryData(rowDatas);

        getModel().beginInit();
        // The page size is set under beginInit/endInit with a row count of 0 before filling. The
        // real total and start index are written only after the rows are in place.
        this.setEntryPageInfo(pageRows, 0, 0);
        getModel().endInit();

        this.fillListData(rowDatas, afterResult);
        this.setEntryPageInfo(pageRows, rowCount, startRowIndex);

        return true;
    }

    /**
     * 查询分页的数据行
     */
    default DataSet queryPageData(String algoKey, QFBuilder qfbuilder, String orderBy, int top, Set<String> fields) {
        return QueryServiceHelper.queryDataSet(algoKey, this.getEntityNumber(), StringUtils.join(fields, ","),
                qfbuilder.toArray(), orderBy, top);
    }

    /**
     * 填充所有分录数据
     */
    default void fillListData(List<Map<String, Object>> rowDatas, Object afterResult) {
        getModel().beginInit();
        // Clears the old rows inside the init bracket, creates all new rows in one batch, and
        // hands each to renderEntry by position.
        deleteEntryData();

        getModel().batchCreateNewEntryRow(this.getEntityKey(), rowDatas.size());

        int index = 0;
        for (Map<String, Object> rowData : rowDatas) {
            this.renderEntry(this.getModel().getEntryRowEntity(this.getEntityKey(), index++), rowData, afterResult);
        }

        getModel().endInit();
    }

    default void addFields(Set<String> fields, String selectFields) {
        // Splits on commas and trims each name. The set drops duplicates and keeps the order in
        // which names were first seen, and null or empty input adds nothing.
        if (StringUtils.isEmpty(selectFields)) {
            return;
        }

        String[] fs = selectFields.split(",");
        for (String f : fs) {
            fields.add(f.trim());
        }
    }

    /** 查询分录数据后，执行一些初始化动作（如：statusMap） */
    default Object afterQueryData(List<Map<String, Object>> rowDatas) {
        return null;
    }

    /**
     * 填充分录一行
     *
     * @param entryRowEntity 分录行
     * @param rowData 该行数据
     * @param afterResult afterQueryData接口返回值
     */
    void renderEntry(DynamicObject entryRowEntity, Map<String, Object> rowData, Object afterResult);

    IDataModel getModel();

    String getEntityKey();

    /**
     * 设置分录的分页信息
     *
     * @param pageSize 页大小, 不大于0表示保持原大小.
     * @param rowCount 总行数
     * @param startRowIndex 起始行
     */
    default void setEntryPageInfo(int pageSize, int rowCount, int startRowIndex) {
        DynamicObject billObj = getModel().getDataEntity(true);
        if (pageSize > 0) {
            billObj.getDataEntityState().setEntryPageSize(this.getEntityKey(), pageSize);
        }
        // Row count and start index are written on every call, whatever the page size.
        billObj.getDataEntityState().setEntryRowCount(this.getEntityKey(), rowCount);
        billObj.getDataEntityState().setEntryStartRowIndex(this.getEntityKey(), startRowIndex);
    }

}
