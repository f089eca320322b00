// Stand-in for the host platform: the coding rules that number new data.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    /** The next number for a new data entity of the entity. */
    String getNumber(String entityNumber, DynamicObject dataEntity, String orgId);

    /** The number that getNumber gives next, without taking it. */
    String readNumber(String entityNumber, DynamicObject dataEntity, String orgId);
}
