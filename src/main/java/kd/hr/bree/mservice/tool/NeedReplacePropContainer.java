/*
 * Collects, for one referenced entity, the property values that must be swapped for records
 * re-queried with boid, and derives from them the ids to query, the field list and the query
 * result. The caller fills oldPropsMap first. getReplaceValuePK and getQueryProperties read it,
 * and getDestPropMap uses both to run one HRBaseServiceHelper query. Each derived value is
 * computed on first access and then kept, so values put into oldPropsMap after a cache is filled
 * are not reflected in it.
 */
package kd.hr.bree.mservice.tool;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 需要替换的基础资料属性容器
 */
class NeedReplacePropContainer implements Serializable {

    private static final long serialVersionUID = -123450041234512345L;

    /**
     * Entity queried in buildDestPropMap; NeedReplaceSceneParam also uses it as this container's
     * map key.
     */
    private String entityName;

    /**
     * 旧属性值的集合
     */
    private Map<String, Object> oldPropsMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 被替换属性值的id集合,用于查询替换后的属性
     */
    private Set<Object> replaceValuePK = Sets.newHashSetWithExpectedSize(16);

    /**
     * 被替换属性实体的查询字段
     */
    private String queryProperties;

    /**
     * 按id查询出的新基础资料属性，用于替换BoId
     */
    private Map<String, Object> destPropMap = Maps.newHashMapWithExpectedSize(16);


    public NeedReplacePropContainer(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getOldPropsMap() {
        return oldPropsMap;
    }

    /**
     * Builds from oldPropsMap only while the set is empty, then returns the live set, so the batch
     * path in PreProcessTool can add ids from other requests and have them join the single query.
     */
    public Set<Object> getReplaceValuePK() {
        if (replaceValuePK.isEmpty()) {
            buildReplaceValuePK();
        }
        return replaceValuePK;
    }

    /**
     * Values that are neither a DynamicObject nor a DynamicObjectCollection are ignored; a
     * collection adds every element's pk, and repeated ids collapse in the set.
     */
    private void buildReplaceValuePK() {
        if (oldPropsMap.isEmpty()) {
            return;
        }
        for (Object propObj : oldPropsMap.values()) {
            if (propObj instanceof DynamicObject) {
                replaceValuePK.add(((DynamicObject) propObj).getPkValue());
            } else if (propObj instanceof DynamicObjectCollection) {
                List<Object> pks = ((DynamicObjectCollection) propObj).stream().map(DynamicObject::getPkValue)
                        .collect(Collectors.toList());
                replaceValuePK.addAll(pks);
            }
        }
    }


    /**
     * Unions the property names of every old value's type and prefixes boid; for example, types
     * with properties id and name give "boid, " followed by id and name joined by commas, in
     * hash-set order.
     */
    public String getQueryProperties() {
        /**
         * 从oldPropsMap里面获取需要查询的动态对象字段集合
         */
        if (StringUtils.isEmpty(queryProperties)) {
            Set<String> subPropSet = Sets.newHashSetWithExpectedSize(16);
            for (Map.Entry<String, Object> paramMap : oldPropsMap.entrySet()) {
                Object propObj = paramMap.getValue();
                if (propObj instanceof DynamicObject) {
                    DataEntityPropertyCollection subProps = ((DynamicObject) propObj).getDataEntityType().getProperties();
                    subProps.forEach(subProp -> subPropSet.add(subProp.getName()));
                } else if (propObj instanceof DynamicObjectCollection) {
                    DataEntityPropertyCollection subProps = ((DynamicObjectCollection) propObj).getDynamicObjectType().getProperties();
                    subProps.forEach(subProp -> subPropSet.add(subProp.getName()));
                }
            }
            queryProperties = "boid, " + String.join(",", subPropSet);
        }
        return queryProperties;
    }

    /**
     * The query runs only while the map is empty, so a query that returns no rows is repeated on
     * every call.
     */
    public Map<String, Object> getDestPropMap() {
        if (destPropMap.isEmpty()) {
            buildDestPropMap();
        }
        return destPropMap;
    }

    private void buildDestPropMap() {
        Set<Object> ids = getReplaceValuePK();
        if (ids.isEmpty()) {
            return;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        QFilter idFilter = new QFilter("id", "in", ids);
        DynamicObject[] queryDys = serviceHelper.query(getQueryProperties(),new QFilter[]{idFilter});
        for (DynamicObject queryDy : queryDys) {
            // Keyed by the pk string so that replaceBoIdDyObj can look up an old value's
            // getPkValue().toString(); ids with no matching row get no entry.
            destPropMap.put(queryDy.getPkValue().toString(), queryDy);
        }
    }


    /**
     * True when no property was registered, so callers can skip this container without querying.
     */
    public boolean checkEmptyReplace() {
        return oldPropsMap.isEmpty();
    }

}
