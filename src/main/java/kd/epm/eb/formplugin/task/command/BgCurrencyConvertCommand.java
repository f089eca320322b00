package kd.epm.eb.formplugin.task.command;

public class BgCurrencyConvertCommand {
}
