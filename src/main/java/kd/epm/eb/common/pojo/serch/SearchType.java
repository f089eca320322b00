/*
 * Each action carries two tips: emptyTip when nothing matched, and errorTip when the cursor can go
 * no further. For ENT both tips are the same text.
 */
package kd.epm.eb.common.pojo.serch;

/**
 * 搜索的动作：新搜索（回车）、上一个、下一个，及其提示
 */
public enum SearchType {
    ENT("没有找到匹配的结果。", "没有找到匹配的结果。"),
    PRE("没有找到匹配的结果。", "已经是第一个了。"),
    NEXT("没有找到匹配的结果。", "已经是最后一个了。");

    private final String emptyTip;
    private final String errorTip;

    SearchType(String emptyTip, String errorTip) {
        this.emptyTip = emptyTip;
        this.errorTip = errorTip;
    }

    public String getEmptyTip() {
        return emptyTip;
    }

    public String getErrorTip() {
        return errorTip;
    }
}
