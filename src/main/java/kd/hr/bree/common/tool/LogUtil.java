/*
 * Helps log rule-engine requests without the field values of the records they carry.
 */
package kd.hr.bree.common.tool;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class LogUtil {

    /**
     * @param requestMap 请求参数，不被修改
     * @return 请求的副本，inputParams 中的动态对象只显示主键，动态对象集合只显示主键列表
     */
    public static Map<String, Object> filterPrivacyProp(Map<String, Object> requestMap) {
        // This is a shallow copy: sceneNumber and the other top-level entries are shared, and only
        // inputParams is swapped for a new map, so the request itself is never changed.
        Map<String, Object> filteredMap = Maps.newHashMap(requestMap);
        Map<String, Object> inputParams = (Map<String, Object>) requestMap.get("inputParams");
        if (inputParams != null) {
            // transformValues is a lazy view over the request's map. Copying it into a HashMap
            // converts each value once and detaches the result from any later changes to the
            // request.
            filteredMap.put("inputParams", Maps.newHashMap(Maps.transformValues(inputParams, LogUtil::filterPrivacyValue)));
        }
        return filteredMap;
    }

    private static Object filterPrivacyValue(Object value) {
        // A collection becomes its list of pks; for example, one org with id 11 gives [11]. Values
        // that are neither a record nor a collection pass through unchanged.
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
