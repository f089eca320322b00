package kd.epm.eb.formplugin;

import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description: 表单常用方法
 */
@SdkDeprecated
public interface CommonMethod extends kd.epm.eb.common.utils.CommonMethod {

}
