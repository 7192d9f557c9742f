/*
 * Stand-in for the platform class of this name: a small in-memory replacement of the platform's
 * data access. Records are kept per entity name and by pk; a query returns copies that hold only
 * the selected properties.
 */
package kd.hr.hbp.business.servicehelper;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private static final Map<String, Map<Object, DynamicObject>> RECORDS = Maps.newHashMap();

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /**
     * 保存记录，主键相同的记录被替换
     */
    public void save(DynamicObject[] dataEntities) {
        Map<Object, DynamicObject> records = RECORDS.computeIfAbsent(entityName, name -> Maps.newLinkedHashMap());
        for (DynamicObject dataEntity : dataEntities) {
            records.put(dataEntity.getPkValue(), dataEntity);
        }
    }

    /**
     * @param selectProperties 逗号分隔的查询字段，id 总被包含
     * @param filters 须全部满足的条件，支持 = 与 in
     * @return 满足条件的记录，每条只含记录类型中有的查询字段
     */
    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        Set<String> selected = Sets.newHashSet("id");
        Arrays.stream(selectProperties.split(",")).map(String::trim).forEach(selected::add);
        return RECORDS.getOrDefault(entityName, Maps.newHashMap()).values().stream()
                .filter(record -> Arrays.stream(filters).allMatch(filter -> matches(record, filter)))
                .map(record -> select(record, selected))
                .toArray(DynamicObject[]::new);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = query(selectProperties, filters);
        return rows.length == 0 ? null : rows[0];
    }

    private static boolean matches(DynamicObject record, QFilter filter) {
        Object value = record.get(filter.getProperty());
        if ("in".equals(filter.getCP()) && filter.getValue() instanceof Collection) {
            return ((Collection<?>) filter.getValue()).contains(value);
        }
        // In this stub, every operator other than in with a collection is compared as equality, so
        // a filter such as > or like matches only equal values; the platform's query applies the
        // operator itself.
        return Objects.equals(value, filter.getValue());
    }

    private DynamicObject select(DynamicObject record, Set<String> selected) {
        IDataEntityProperty[] properties = record.getDataEntityType().getProperties().stream()
                .filter(property -> selected.contains(property.getName()))
                .toArray(IDataEntityProperty[]::new);
        DynamicObject row = new DynamicObject(new DynamicObjectType(entityName, properties));
        for (IDataEntityProperty property : properties) {
            row.set(property.getName(), record.get(property.getName()));
        }
        return row;
    }
}
