package kd.epm.eb.formplugin.analyze;

public interface IDiffAnalyzePlugin {
}
