/*
 * A business exception built from a message alone, which is passed unchanged to the KDBizException
 * constructor.
 */
package kd.epm.eb.common.exception;

import kd.bos.exception.KDBizException;

/**
 * 业务异常：消息直接提示给用户
 */
public class EpmBizException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public EpmBizException(String message) {
        super(message);
    }
}
