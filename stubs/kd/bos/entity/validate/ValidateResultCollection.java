// Stand-in for the host platform: ValidateResultCollection.
package kd.bos.entity.validate;

public class ValidateResultCollection {
}
