// Stand-in for the host platform: ValidateResult.
package kd.bos.entity.validate;

public class ValidateResult {
}
