package kd.epm.eb.formplugin.templateperm.vo;

public class SearchResult {
}
