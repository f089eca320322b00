/*
 * Rows go in through addValues. close commits them and declares no checked exception.
 */
package kd.epm.eb.common.shrek.controller;

/**
 * 向多维库写数据：逐行加入（各维度成员编码与值），关闭时提交
 */
public interface IShrekSave extends AutoCloseable {

    void addValues(Object[] values);

    @Override
    void close();
}
