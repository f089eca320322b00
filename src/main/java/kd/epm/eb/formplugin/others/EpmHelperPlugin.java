/*
 * Backs a diagnostics list form. registerListener hooks the toolbars so that clicks reach
 * itemClick, which dispatches on the item key to one handler per button. The manifest handlers ask
 * EpmHelperUtils for the jar manifest attributes of a fixed class, or of a class typed into the
 * input field. The thread handler builds a table comparing configured and live pool sizes, and
 * another handler lists a class's declared methods by reflection. Each handler writes its result
 * by replacing the value of the output large-text field.
 */
package kd.epm.eb.formplugin.others;

import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.thread.EpmThreadEnum;
import kd.epm.eb.common.thread.EpmThreadPoolService;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.convert.Convert;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Implementing EpmHelperConstant makes its keys compile-time constants in scope, which lets
 * itemClick use them directly as switch case labels.
 */
public class EpmHelperPlugin extends AbstractListPlugin implements EpmHelperConstant {

    private static final Log log = LogFactory.getLog(EpmHelperPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Only these three toolbars are hooked, so a button placed on any other toolbar would
        // never reach itemClick.
        this.addItemClickListeners(toolbarap, input_advcontoolbarap, output_advcontoolbarap);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        try {
            // The superclass handling runs first, and any exception it throws goes to the same
            // catch as the handlers' exceptions.
            super.itemClick(evt);

            String itemKeyString = evt.getItemKey();
            // A null item key makes the string switch throw, and the catch at the end reports it
            // like any handler error.
            switch (itemKeyString) {
                case btn_epm_manifest: {
                    btnEpmManifest();
                    break;
                }
                case btn_olap_manifest: {
                    btnOlapManifest();
                    break;
                }
                case btn_epmbd_manifest: {
                    btnEpmbdManifest();
                    break;
                }
                case btn_manifest: {
                    // Input is either a bare class name or key=value lines, for example
                    // "class=a.b.C" and "showpath=true" on two lines, which yields the manifest
                    // text followed by one "showpath: <jar URL>" line per jar holding a.b.C.
                    LambdaUtils.run(() -> {
                        String inputParamString = Convert.toStr(this.getModel().getValue(input_largetextfield));
                        // A blank input returns without touching the output field, so the previous
                        // result stays visible.
                        if (StringUtils.isBlank(inputParamString)) {
                            return;
                        }
                        String[] splitStringArray = inputParamString.split("\n");
                        if (ArrayUtils.isEmpty(splitStringArray)) {// 不可能走到这儿
                            return;
                        }
                        // A single line, such as "a.b.C", is taken as the class name itself, and
                        // the whole input string is passed on unchanged.
                        if (splitStringArray.length == 1) {// 使用默认的行为
                            String manifestString = EpmHelperUtils.getManifestString(inputParamString);
                            this.getModel().setValue(output_largetextfield, manifestString);
                            return;
                        }
                        // The linked map keeps lines in input order. When a key repeats, the later
                        // line's value replaces the earlier one.
                        Map<String, String> map = Maps.newLinkedHashMapWithExpectedSize(splitStringArray.length);
                        for (String splitString : splitStringArray) {
                            // String.split drops trailing empty strings, so a line like "k=" gives
                            // one element and is skipped by the length check. A line like "=v"
                            // gives a blank key and is skipped below.
                            String[] keyValueStringArray = splitString.split("=");
                            if (ArrayUtils.isEmpty(keyValueStringArray)) {
                                continue;
                            }
                            if (keyValueStringArray.length != 2) {// key或者value中包含"="这个单独输入框无法处理
                                continue;
                            }
                            String keyString = keyValueStringArray[0];
                            if (StringUtils.isBlank(keyString)) {
                                continue;
                            }
                            map.put(keyString, keyValueStringArray[1]);
                        }
                        // 自定义行为
                        String classString = map.get("class");// 参数：class=xxxx\nshowpath=true
                        // The lambda below can only capture effectively final variables, so the
                        // list of path lines is kept in this holder. The list is created lazily on
                        // the first URL, which means it stays null when no jar is found.
                        AtomicReference<List<String>> atomicReference = new AtomicReference<>();
                        Consumer<URL> consumer = null;
                        // Only the exact lowercase value "true" enables path reporting. Any other
                        // value leaves the consumer null, so EpmHelperUtils reports no URLs.
                        if ("true".equals(map.get("showpath"))) {
                            consumer = url -> {
                                List<String> lineList = atomicReference.get();
                                if (lineList == null) {
                                    lineList = new ArrayList<>(1);
                                    atomicReference.set(lineList);
                                }
                                lineList.add("showpath: " + url.toString());
                            };
                        }
                        String manifestString = EpmHelperUtils.getManifestString(classString, consumer);
                        List<String> lineStringList = atomicReference.get();
                        // Path lines are appended only after the manifest text, so the attributes
                        // come first and the jar locations follow.
                        if (CollectionUtils.isNotEmpty(lineStringList)) {
                            manifestString += "\n" + String.join("\n", lineStringList);
                        }
                        this.getModel().setValue(output_largetextfield, manifestString);
                    });
                    break;
                }
                case btn_threadInfo: {
                    btnThreadInfo();
                    break;
                }
                // This key has no constant in EpmHelperConstant, so the literal here must match
                // the toolbar item key exactly.
                case "getselectcellparams": {
                    btnGetselectcellparams();
                    break;
                }
                // Clicks on other items of the registered toolbars are ignored.
                default: {
                    break;
                }
            }
        } catch (Exception e) {
            // Every failure raised in the switch, including one from the superclass call, is
            // handed to the shared handler together with this method tag.
            CommonServiceHelper.dealException(this, "EpmHelperPlugin#itemClick", e);
        }
    }

    /**
     * Loads the class by name and writes one line per declared method, using Method.toString, in
     * the order reflection returns them. If the class cannot be loaded, the output field is left
     * as it was.
     */
    private void btnGetselectcellparams() {
        try {
            Class<?> clazz = Class.forName("kd.bos.form.spread.SpreadPostDataInfo");
            Method[] declaredMethods = clazz.getDeclaredMethods();

            List<String> methodString = new ArrayList<>(16);
            for (Method declaredMethod : declaredMethods) {
                methodString.add(declaredMethod.toString());
            }

            this.getModel().setValue(output_largetextfield, String.join("\n", methodString));
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Shows the manifest of whichever jar or jars contain this fixed class.
     */
    private void btnEpmbdManifest() {
        String manifestString = EpmHelperUtils.getManifestString("kd.epm.epbs.common.constant.SystemSeparator");
        this.getModel().setValue(output_largetextfield, manifestString);
    }

    private void btnOlapManifest() {
        String manifestString = EpmHelperUtils.getManifestString("kd.bos.olap.dataSources.MetadataCommandInfo");
        this.getModel().setValue(output_largetextfield, manifestString);
    }

    /**
     * Uses this plugin's own class name, so the output describes the jar that the helper form
     * itself was loaded from.
     */
    private void btnEpmManifest() {
        String manifestString = EpmHelperUtils.getManifestString(EpmHelperPlugin.class.getName());
        this.getModel().setValue(output_largetextfield, manifestString);
    }

    /**
     * Writes one formatted line per pool, comparing configured sizes with the sizes of the live
     * executor. The first group of pools reads a single configured value, and the second group
     * reads a core and maximum pair.
     */
    protected void btnThreadInfo() {
        // Each line reads like "name --- ThreadPool --- corePoolSize = 4, maxPoolSize = 4,
        // relCorePoolSize = 4, realMaxPoolSize = 8". The first two numbers are configured sizes
        // and the last two come from the executor.
        final String threadPoolStr = "%s --- ThreadPool --- corePoolSize = %d, maxPoolSize = %d, relCorePoolSize = %d, realMaxPoolSize = %d \n";
        int poolSize;
        int relCoreSize;
        int relMaxSize;
        StringBuilder builder = new StringBuilder();
        // In this first group a single configured core size from getCorePoolSizeByMc fills both
        // configured columns, so a configured value of 4 prints as corePoolSize = 4 and
        // maxPoolSize = 4.
        poolSize = EpmThreadPoolService.getCorePoolSizeByMc(EpmThreadEnum.BUDGET_COMMON);
        ThreadPoolExecutor executor = EpmThreadPoolService.getExecutor(EpmThreadPools.CommPools);
        // When an executor has not been obtained, both live columns print 0. This keeps the line
        // in the output instead of throwing.
        relCoreSize = executor != null ? executor.getCorePoolSize() : 0;
        relMaxSize = executor != null ? executor.getMaximumPoolSize() : 0;
        builder.append(
                String.format(threadPoolStr, EpmThreadEnum.BUDGET_COMMON.getPoolName(), poolSize, poolSize, relCoreSize, relMaxSize));
        poolSize = EpmThreadPoolService.getCorePoolSizeByMc(EpmThreadEnum.RULE_EXECUTION);
        executor = EpmThreadPoolService.getExecutor(EpmThreadPools.RULE_EXECUTION_POOL);
        relCoreSize = executor != null ? executor.getCorePoolSize() : 0;
        relMaxSize = executor != null ? executor.getMaximumPoolSize() : 0;
        builder.append(
                String.format(threadPoolStr, EpmThreadEnum.RULE_EXECUTION.getPoolName(), poolSize, poolSize, relCoreSize, relMaxSize));
        poolSize = EpmThreadPoolService.getCorePoolSizeByMc(EpmThreadEnum.RULE_CALL_EXECUTION);
        executor = EpmThreadPoolService.getExecutor(EpmThreadPools.RULE_CALL_EXECUTION_POOL);
        relCoreSize = executor != null ? executor.getCorePoolSize() : 0;
        relMaxSize = executor != null ? executor.getMaximumPoolSize() : 0;
        builder.append(String.format(threadPoolStr, EpmThreadEnum.RULE_CALL_EXECUTION.getPoolName(), poolSize, poolSize,
                relCoreSize, relMaxSize));
        poolSize = EpmThreadPoolService.getCorePoolSizeByMc(EpmThreadEnum.RULE_EXECUTION_LOG);
        executor = EpmThreadPoolService.getExecutor(EpmThreadPools.RULE_EXECUTION_LOG_POOL);
        relCoreSize = executor != null ? executor.getCorePoolSize() : 0;
        relMaxSize = executor != null ? executor.getMaximumPoolSize() : 0;
        builder.append(
                String.format(threadPoolStr, EpmThreadEnum.RULE_EXECUTION_LOG.getPoolName(), poolSize, poolSize, relCoreSize,
                        relMaxSize));
        poolSize = EpmThreadPoolService.getCorePoolSizeByMc(EpmThreadEnum.RULE_EXECUTION_TRUST_CELL);
        executor = EpmThreadPoolService.getExecutor(EpmThreadPools.RULE_EXECUTION_GETTRUSTCELL_POOL);
        relCoreSize = executor != null ? executor.getCorePoolSize() : 0;
        relMaxSize = executor != null ? executor.getMaximumPoolSize() : 0;
        builder.append(
                String.format(threadPoolStr, EpmThreadEnum.RULE_EXECUTION_TRUST_CELL.getPoolName(), poolSize, poolSize,
                        relCoreSize, relMaxSize));
        poolSize = EpmThreadPoolService.getCorePoolSizeByMc(EpmThreadEnum.RULE_EXECUTION_BIND_CELL);
        executor = EpmThreadPoolService.getExecutor(EpmThreadPools.RULE_EXECUTION_BINDCELL_POOL);
        relCoreSize = executor != null ? executor.getCorePoolSize() : 0;
        relMaxSize = executor != null ? executor.getMaximumPoolSize() : 0;
        builder.append(
                String.format(threadPoolStr, EpmThreadEnum.RULE_EXECUTION_BIND_CELL.getPoolName(), poolSize, poolSize,
                        relCoreSize, relMaxSize));
        poolSize = EpmThreadPoolService.getCorePoolSizeByMc(EpmThreadEnum.RULE_EXECUTION_CACHE);
        executor = EpmThreadPoolService.getExecutor(EpmThreadPools.RULE_EXECUTION_CACHE_POOL);
        relCoreSize = executor != null ? executor.getCorePoolSize() : 0;
        relMaxSize = executor != null ? executor.getMaximumPoolSize() : 0;
        builder.append(
                String.format(threadPoolStr, EpmThreadEnum.RULE_EXECUTION_CACHE.getPoolName(), poolSize, poolSize, relCoreSize,
                        relMaxSize));
        poolSize = EpmThreadPoolService.getCorePoolSizeByMc(EpmThreadEnum.RULE_HANDLE);
        executor = EpmThreadPoolService.getExecutor(EpmThreadPools.RULE_HANDLE_POOL);
        relCoreSize = executor != null ? executor.getCorePoolSize() : 0;
        relMaxSize = executor != null ? executor.getMaximumPoolSize() : 0;
        builder.append(String.format(threadPoolStr, EpmThreadEnum.RULE_HANDLE.getPoolName(), poolSize, poolSize, relCoreSize,
                relMaxSize));
        poolSize = EpmThreadPoolService.getCorePoolSizeByMc(EpmThreadEnum.RULE_MIDDLE);
        executor = EpmThreadPoolService.getExecutor(EpmThreadPools.MIDDLE_POOL);
        relCoreSize = executor != null ? executor.getCorePoolSize() : 0;
        relMaxSize = executor != null ? executor.getMaximumPoolSize() : 0;
        builder.append(
                String.format(threadPoolStr, EpmThreadEnum.RULE_MIDDLE.getPoolName(), poolSize, poolSize, relCoreSize, relMaxSize));
        poolSize = EpmThreadPoolService.getCorePoolSizeByMc(EpmThreadEnum.EPM_QUERY_DATA);
        executor = EpmThreadPoolService.getExecutor(EpmThreadPools.QUERY_DATA_POOL);
        relCoreSize = executor != null ? executor.getCorePoolSize() : 0;
        relMaxSize = executor != null ? executor.getMaximumPoolSize() : 0;
        builder.append(
                String.format(threadPoolStr, EpmThreadEnum.EPM_QUERY_DATA.getPoolName(), poolSize, poolSize, relCoreSize,
                        relMaxSize));
        // In this second group getPoolSizeByMc returns an array: index 0 fills the configured core
        // column and index 1 fills the configured maximum column. The live sizes are read directly
        // from each pool's executor, with no null check.
        int[] poolSizeArr;
        poolSizeArr = EpmThreadPoolService.getPoolSizeByMc(EpmThreadEnum.RULE_CASE_EXEC_CONSUMER);
        relCoreSize = EpmThreadPools.ruleCaseExecConsumerThreadPool.getPoolExecutor().getCorePoolSize();
        relMaxSize = EpmThreadPools.ruleCaseExecConsumerThreadPool.getPoolExecutor().getMaximumPoolSize();
        builder.append(String.format(threadPoolStr, EpmThreadEnum.RULE_CASE_EXEC_CONSUMER.getPoolName(), poolSizeArr[0],
                poolSizeArr[1], relCoreSize, relMaxSize));
        poolSizeArr = EpmThreadPoolService.getPoolSizeByMc(EpmThreadEnum.REPORT_IMPORT);
        relCoreSize = EpmThreadPools.importDataThreadPool.getPoolExecutor().getCorePoolSize();
        relMaxSize = EpmThreadPools.importDataThreadPool.getPoolExecutor().getMaximumPoolSize();
        builder.append(
                String.format(threadPoolStr, EpmThreadEnum.REPORT_IMPORT.getPoolName(), poolSizeArr[0], poolSizeArr[1],
                        relCoreSize, relMaxSize));
        poolSizeArr = EpmThreadPoolService.getPoolSizeByMc(EpmThreadEnum.REPORT_EXPORT);
        relCoreSize = EpmThreadPools.exportConsumerThreadPool.getPoolExecutor().getCorePoolSize();
        relMaxSize = EpmThreadPools.exportConsumerThreadPool.getPoolExecutor().getMaximumPoolSize();
        builder.append(
                String.format(threadPoolStr, EpmThreadEnum.REPORT_EXPORT.getPoolName(), poolSizeArr[0], poolSizeArr[1],
                        relCoreSize, relMaxSize));
        poolSizeArr = EpmThreadPoolService.getPoolSizeByMc(EpmThreadEnum.REPORT_EXPORT_EXECUTE);
        relCoreSize = EpmThreadPools.exportConsumerExecuteThreadPool.getPoolExecutor().getCorePoolSize();
        relMaxSize = EpmThreadPools.exportConsumerExecuteThreadPool.getPoolExecutor().getMaximumPoolSize();
        builder.append(
                String.format(threadPoolStr, EpmThreadEnum.REPORT_EXPORT_EXECUTE.getPoolName(), poolSizeArr[0], poolSizeArr[1],
                        relCoreSize, relMaxSize));
        poolSizeArr = EpmThreadPoolService.getPoolSizeByMc(EpmThreadEnum.DISTRIBUTE_TASK_HIGH_CONSUMER);
        relCoreSize = EpmThreadPools.distributeTaskHighConsumerPool.getPoolExecutor().getCorePoolSize();
        relMaxSize = EpmThreadPools.distributeTaskHighConsumerPool.getPoolExecutor().getMaximumPoolSize();
        builder.append(
                String.format(threadPoolStr, EpmThreadEnum.DISTRIBUTE_TASK_HIGH_CONSUMER.getPoolName(), poolSizeArr[0],
                        poolSizeArr[1], relCoreSize, relMaxSize));
        poolSizeArr = EpmThreadPoolService.getPoolSizeByMc(EpmThreadEnum.DISTRIBUTE_TASK_NORMAL_CONSUMER);
        relCoreSize = EpmThreadPools.distributeTaskNormalConsumerPool.getPoolExecutor().getCorePoolSize();
        relMaxSize = EpmThreadPools.distributeTaskNormalConsumerPool.getPoolExecutor().getMaximumPoolSize();
        builder.append(
                String.format(threadPoolStr, EpmThreadEnum.DISTRIBUTE_TASK_NORMAL_CONSUMER.getPoolName(), poolSizeArr[0],
                        poolSizeArr[1], relCoreSize, relMaxSize));
        // This pool is reached through a getter rather than a static field, and that getter is
        // called once for each of the two sizes.
        poolSizeArr = EpmThreadPoolService.getPoolSizeByMc(EpmThreadEnum.COMM_EXECUTE);
        relCoreSize = EpmThreadPools.getCommExecuteThreadPool().getPoolExecutor().getCorePoolSize();
        relMaxSize = EpmThreadPools.getCommExecuteThreadPool().getPoolExecutor().getMaximumPoolSize();
        builder.append(
                String.format(threadPoolStr, EpmThreadEnum.COMM_EXECUTE.getPoolName(), poolSizeArr[0], poolSizeArr[1],
                        relCoreSize, relMaxSize));
        // The builder itself is passed as the field value, and its text holds the lines in the
        // order appended above.
        this.getModel().setValue(output_largetextfield, builder);
    }
}
