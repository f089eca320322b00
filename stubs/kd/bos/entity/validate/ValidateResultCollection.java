// Stand-in for the host platform: the results of an operation's validators.
package kd.bos.entity.validate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    /** No validator reported an error. */
    public boolean isSuccess() {
        return validateErrors.stream().allMatch(result -> result.getAllErrorInfo().isEmpty());
    }
}
