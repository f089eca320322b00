/*
 * Defines the contract for report workbench commands: a pre-check, an execution entry returning a
 * result map, a post step, and setters for dialog and message-box callback events. The static
 * dispatcher maps a command string through ReportCommandEnum to a class name and instantiates it
 * reflectively, so every command implementation must expose a public (String, IFormView,
 * IFormPlugin) constructor.
 */
package kd.epm.eb.formplugin.workbench.command;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;

public interface IReportCommand {

    Log log = LogFactory.getLog(IReportCommand.class);

    /**
     * 前置事件
     */
    boolean beforeExecute(CommandParam param);

    /**
     * 后置事件
     */
    void afterExecute(CommandParam param);


    /**
     * 执行入口
     */
    Map<String, Object> execute(CommandParam param);

    /**
     * 设置返回回调事件
     */
    void setCloseCallBackEvent(ClosedCallBackEvent evt);

    /**
     * 设置消息对话框回调事件
     */
    void setMessageBoxClosedEvent(MessageBoxClosedEvent evt);

    /**
     * Returns null for an unknown command; any reflection failure is logged and rethrown as
     * KDBizException.
     */
    static IReportCommand dispatchCommand(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        ReportCommandEnum cmdType = ReportCommandEnum.getEnumByCmd(cmd);
        if (cmdType == null) {
            return null;
        }
        try {
            Class<?> cmdClazz = Class.forName(cmdType.getClazz());
            Constructor<?> constructor = cmdClazz.getConstructor(String.class, IFormView.class, IFormPlugin.class);
            // Passes the enum's cmd value rather than the caller's argument.
            return (IReportCommand) constructor.newInstance(cmdType.getCmd(), formView, parentPlugin);
        } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | InstantiationException |
                 IllegalAccessException e) {
            log.error(e.getMessage(), e);
            // A KDBizException thrown inside the command's constructor is rethrown unchanged so it
            // keeps its own message; other failures are wrapped.
            if (e instanceof InvocationTargetException) {
                if (((InvocationTargetException) e).getTargetException() instanceof KDBizException) {
                    throw (KDBizException) ((InvocationTargetException) e).getTargetException();
                }
            }
            throw new KDBizException("Init operate command fail." + e.getMessage());
        }

    }


}
