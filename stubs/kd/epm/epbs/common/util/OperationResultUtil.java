// Stand-in for the suite's shared services: raises a failed operation's messages as a business exception.
package kd.epm.epbs.common.util;

import java.util.StringJoiner;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public class OperationResultUtil {
    /** Throws the result's message and its error and validation messages, when it failed. */
    public static void throwOperationResult(OperationResult result) {
        if (result == null || result.isSuccess()) {
            return;
        }
        StringJoiner message = new StringJoiner("\n");
        if (result.getMessage() != null && !result.getMessage().isEmpty()) {
            message.add(result.getMessage());
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (info.getMessage() != null) {
                message.add(info.getMessage());
            }
        }
        throw new KDBizException(message.toString());
    }
}
