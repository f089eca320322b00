// Stand-in for the host platform: runs operations on data in the in-memory store: "save" saves the
// data entities, "delete" deletes the records, "enable" and "disable" set their enable field to "1"
// or "0"; another operation (submit, audit, ...) runs no rules of its own here and succeeds on the
// records it is given.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.launcher.DataStore;
import kd.bos.orm.query.QFilter;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityName, Object[] ids) {
        return executeOperate(operationKey, entityName, ids, OperateOption.create());
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] ids, OperateOption option) {
        OperationResult result = new OperationResult();
        if ("delete".equals(operationKey)) {
            DeleteServiceHelper.delete(entityName, new QFilter[] {new QFilter("id", "in", Arrays.asList(ids))});
        } else {
            if ("enable".equals(operationKey) || "disable".equals(operationKey)) {
                // the host's enable and disable operations set the records' enable field
                for (Object id : ids) {
                    Map<String, Object> record = DataStore.byId(entityName, id);
                    if (record != null) {
                        record.put("enable", "enable".equals(operationKey) ? "1" : "0");
                    }
                }
                DataStore.changed(entityName);
            }
            DataStore.done("operation: " + operationKey + " " + entityName + " " + Arrays.toString(ids) + " " + option);
        }
        result.getSuccessPkIds().addAll(Arrays.asList(ids));
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] objects) {
        return executeOperate(operationKey, entityName, objects, OperateOption.create());
    }

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] objects, OperateOption option) {
        if ("save".equals(operationKey)) {
            SaveServiceHelper.save(objects);
            OperationResult result = new OperationResult();
            Arrays.stream(objects).forEach(object -> result.getSuccessPkIds().add(object.getPkValue()));
            return result;
        }
        return executeOperate(operationKey, entityName, Arrays.stream(objects).map(DynamicObject::getPkValue).toArray(), option);
    }
}
