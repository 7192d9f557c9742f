/*
 * Describes one scene input parameter, or a basedata property beneath it, and at construction
 * groups the properties that need boid replacement into NeedReplacePropContainer objects keyed by
 * referenced entity name. The constructor must receive sceneParamDyObj and dynPropKeySet already
 * set, because buildNeedReplaceProps runs at once and reads them. PreProcessTool later reads
 * sceneParamName, propertyName and treeLv to find the same property on each request's values and
 * to choose where the replacement is written.
 */
package kd.hr.bree.mservice.tool;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.ext.hr.entity.property.HisModelBasedataProp;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;

class NeedReplaceSceneParam implements Serializable {

    private static final long serialVersionUID = -154321041234512345L;

    /**
     * 场景输入参数中的参数名称
     */
    private String sceneParamName;

    /**
     * 参数动态对象
     */
    private DynamicObject sceneParamDyObj;

    /**
     * Property keys the scene configuration marks as candidates; only these are examined. The
     * constructor replaces this default set with the caller's set.
     */
    private Set<String> dynPropKeySet = new HashSet<>(16);

    /**
     * Name of the basedata property on the request value that holds the object to rewrite when
     * treeLv is 3 or more; callers pass null for lower levels.
     */
    private String propertyName;

    /**
     * 定义输入树层级
     */
    private int treeLv;


    /**
     * 需要替换的基础资料属性集合
     */
    private Map<String, NeedReplacePropContainer> needReplacePropConMaps = Maps.newHashMapWithExpectedSize(16);

    public NeedReplaceSceneParam(String sceneParamName, DynamicObject sceneParamDyObj, String propertyName,
                                 Set<String> dynPropKeySet, int treeLv) {
        this.sceneParamName = sceneParamName;
        this.sceneParamDyObj = sceneParamDyObj;
        this.propertyName = propertyName;
        this.dynPropKeySet = dynPropKeySet;
        this.treeLv = treeLv;

        buildNeedReplaceProps();
    }

    public String getSceneParamName() {
        return sceneParamName;
    }

    public DynamicObject getSceneParamDyObj() {
        return sceneParamDyObj;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public int getTreeLv() {
        return treeLv;
    }

    public Map<String, NeedReplacePropContainer> getNeedReplacePropConMaps() {
        return needReplacePropConMaps;
    }



    /**
     * Skips a key when the type does not declare it, when its value is not a DynamicObject or
     * collection, or when the collection is empty. A value whose entity makes entityInhRelation
     * return "1" is always registered. Otherwise, only a HisModelBasedataProp whose selData is
     * "bdversion" and whose referenced type has no boid property is registered. Keys that
     * reference the same entity share one container, so their ids are fetched in one query.
     */
    private void buildNeedReplaceProps() {
        if (sceneParamDyObj == null || sceneParamDyObj.getDataEntityType() == null) {
            return;
        }
        for (String propKey : dynPropKeySet) {
            IDataEntityProperty property = sceneParamDyObj.getDataEntityType().getProperties().get(propKey);
            if (property == null) {
                continue;
            }
            Object propObj = sceneParamDyObj.get(propKey);
            String subEntityName;
            DataEntityPropertyCollection subProps;
            if (propObj instanceof DynamicObjectCollection) {
                // An empty collection has no ids to replace.
                if (((DynamicObjectCollection) propObj).isEmpty()) {
                    continue;
                }
                subEntityName = ((DynamicObjectCollection) propObj).getDynamicObjectType().getName();
                subProps = ((DynamicObjectCollection) propObj).getDynamicObjectType().getProperties();
            } else if (propObj instanceof DynamicObject) {
                subEntityName = ((DynamicObject) propObj).getDynamicObjectType().getName();
                subProps = ((DynamicObject) propObj).getDynamicObjectType().getProperties();
            } else {
                continue;
            }
            String type = HisModelController.getInstance().entityInhRelation(subEntityName);
            if ("1".equals(type)) {
                // A container is created when none exists for the entity; the put below stores it,
                // and putting an existing one again changes nothing.
                NeedReplacePropContainer oldNeedReplaceDyObjCon = needReplacePropConMaps.getOrDefault(subEntityName, new NeedReplacePropContainer(subEntityName));
                oldNeedReplaceDyObjCon.getOldPropsMap().put(propKey, propObj);
                needReplacePropConMaps.put(subEntityName, oldNeedReplaceDyObjCon);
            } else if (property instanceof HisModelBasedataProp) {
                // 基础资料引用了历史基础类型
                HisModelBasedataProp propModel = (HisModelBasedataProp) property;
                if ("bdversion".equals(propModel.getSelData())) {
                    /**
                     * 如果是该类型，判断关联基础资料中是否含有boid，无boid说明关联的是历史基础资料的子版本id
                     */
                    NeedReplacePropContainer oldNeedReplaceDyObjCon = needReplacePropConMaps.getOrDefault(subEntityName, new NeedReplacePropContainer(subEntityName));
                    // When boid is already present, nothing is put, so a container that was just
                    // created is discarded.
                    if (!subProps.containsKey("boid")) {
                        oldNeedReplaceDyObjCon.getOldPropsMap().put(propKey, propObj);
                        needReplacePropConMaps.put(subEntityName, oldNeedReplaceDyObjCon);
                    }
                }
            }
        }
    }


}
