/*
 * Stand-in for the platform class of this name: a record of a DynamicObjectType whose values are
 * kept by property name.
 */
package kd.bos.dataentity.entity;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.metadata.DynamicObjectType;

public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = Maps.newHashMap();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) values.get(name);
    }

    /**
     * 主键即 id 属性的值
     */
    public Object getPkValue() {
        return values.get("id");
    }
}
