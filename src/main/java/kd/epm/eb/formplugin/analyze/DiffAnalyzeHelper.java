package kd.epm.eb.formplugin.analyze;

public class DiffAnalyzeHelper {
}
