/*
 * Maps a command name to an IReportClickEvt implementation and creates it by reflection, with
 * separate command tables for the main workbench and for reports. Each dispatch method resolves
 * the command through its ItemEvtEnum, returns null for an unknown command, and hands the class
 * name and command to createReportClickEvt. Implementations supply beforeExecute, execute and
 * afterExecute hooks that take a CommandParam.
 */
package kd.epm.eb.formplugin.workbench.event;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.main.ItemEvtEnum;

public interface IReportClickEvt {

    /**
     * Interface fields are implicitly static and final, so this one logger serves the static
     * factory methods.
     */
    Log log = LogFactory.getLog(IReportClickEvt.class);

    /**
     * 执行前操作
     */
    boolean beforeExecute(CommandParam param);

    /**
     * 执行之后操作
     *
     * @param param     执行参数
     * @param resultMap 执行结果
     */
    void afterExecute(CommandParam param, Map<String, Object> resultMap);

    /**
     * 执行接口
     *
     * @param param 执行参数
     * @return 执行结果
     */
    Map<String, Object> execute(CommandParam param);

    void setBeforeF7SelectEvent(BeforeF7SelectEvent evt);

    /**
     * 根据命令获取
     *
     * @param cmd          命令名称
     * @param formView     formView
     * @param parentPlugin parent
     * @return 返回执行类
     */
    static IReportClickEvt dispatchEventInMain(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        ItemEvtEnum cmdType = ItemEvtEnum.getEnumByCmd(cmd);
        // Null means the command is not registered in the main table, so callers must check for
        // null.
        if (cmdType == null) {
            return null;
        }
        return createReportClickEvt(formView, parentPlugin, cmdType.getClazz(), cmdType.getCmd());
    }

    static IReportClickEvt dispatchEventInReport(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        // Fully qualified because the report enum has the same simple name as the imported main
        // enum.
        kd.epm.eb.formplugin.workbench.event.report.ItemEvtEnum cmdType = kd.epm.eb.formplugin.workbench.event.report.ItemEvtEnum.getEnumByCmd(cmd);
        if (cmdType == null) {
            return null;
        }
        return createReportClickEvt(formView, parentPlugin, cmdType.getClazz(), cmdType.getCmd());
    }

    static IReportClickEvt createReportClickEvt(IFormView formView, IFormPlugin parentPlugin, String clazz, String cmd) {
        try {
            Class<?> cmdClazz = Class.forName(clazz);
            // Each implementation must declare a public constructor taking (String, IFormView,
            // IFormPlugin), because getConstructor finds only public constructors.
            Constructor<?> constructor = cmdClazz.getConstructor(String.class, IFormView.class, IFormPlugin.class);
            return (IReportClickEvt) constructor.newInstance(cmd, formView, parentPlugin);
        } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | InstantiationException | IllegalAccessException e) {
            log.error(e.getMessage(), e);
            // Exceptions thrown inside the constructor arrive wrapped, so a KDBizException is
            // unwrapped and rethrown to keep its business message.
            if (e instanceof InvocationTargetException
                    && ((InvocationTargetException) e).getTargetException() instanceof KDBizException) {
                throw (KDBizException)((InvocationTargetException) e).getTargetException();
            }
            // Every other failure becomes a generic KDBizException with the cause's message
            // appended.
            throw new KDBizException("Init operate command fail." + e.getMessage());
        }
    }
}
