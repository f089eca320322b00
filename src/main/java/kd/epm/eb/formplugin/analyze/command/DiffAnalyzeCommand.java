package kd.epm.eb.formplugin.analyze.command;

public abstract class DiffAnalyzeCommand {
}
