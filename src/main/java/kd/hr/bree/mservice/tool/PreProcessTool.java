/*
 * Prepares rule-engine request parameters by replacing referenced basedata records with copies
 * re-queried by id, boid included, and returns the entity names that were replaced. The scene
 * configuration, read from SceneServiceHelper's cache by sceneNumber, gives for each input
 * parameter the qualifying properties and a tree level. preProcessParams handles one request and
 * queries per parameter. preProcessParamsBatch builds its plan from the first request only, pools
 * the ids from every request into shared NeedReplacePropContainer objects, and then
 * replaceBoIdForBatch rewrites all requests with one query per container. Both methods change the
 * inputParams maps and their DynamicObjects in place.
 */
package kd.hr.bree.mservice.tool;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.ext.hr.ruleengine.utils.IDStringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.bree.business.helper.SceneServiceHelper;
import kd.hr.bree.business.model.SceneDynamicInputProp;
import kd.hr.bree.common.tool.LogUtil;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class PreProcessTool {

    private static final Log LOGGER = LogFactory.getLog(PreProcessTool.class);

    /**
     * 批量时的参数 boid 替换
     *
     * @param inputParamsMapList 批量请求参数
     * @return 发生替换的实体名称集合
     */
    protected static Set<String> preProcessParamsBatch(List<Map<String, Object>> inputParamsMapList) {
        long startTime = System.currentTimeMillis();

        Set<String> sceneRepEntities = Sets.newHashSetWithExpectedSize(16);

        // The first request serves as the template for the whole batch, so the list must hold at
        // least one request and that request must carry inputParams.
        Map<String, Object> reqMap0 = inputParamsMapList.get(0);
        Map<String, Object> reqInputParams0 = (Map<String, Object>) reqMap0.get("inputParams");

        Map<String, SceneDynamicInputProp> dbSceneDynInputMap = SceneServiceHelper.getSceneDyObjInputParamsFromCache((String) reqMap0.get("sceneNumber"));
        if (dbSceneDynInputMap.isEmpty()) {
            // 当前场景没有需要被版本替换的基础资料实体属性
            return sceneRepEntities;
        }
        /**
         * boid替换，减少IO：
         * 先收集所有批入参中需要替换的属性，再统一查询并替换
         */
        // 所有需要替换的参数动态对象
        List<NeedReplaceSceneParam> allNeedReplaceBoIdDyObjList = Lists.newArrayListWithExpectedSize(16);
        for (Map.Entry<String, Object> reqInputParam : reqInputParams0.entrySet()) {
            Object paramValue = reqInputParam.getValue();
            SceneDynamicInputProp dbInputEntry = dbSceneDynInputMap.get(reqInputParam.getKey());
            // Batch mode plans only single DynamicObject parameters that have configuration;
            // collection parameters are skipped, and treeLv 0 goes through the property-level
            // branch below instead of re-querying the whole object.
            if (!(paramValue instanceof DynamicObject) || dbInputEntry == null) {
                continue;
            }
            DynamicObject batchParamDyObj = (DynamicObject) paramValue;
            // Containers built here seed oldPropsMap from request 0's values, so the property keys
            // planned for every request come from the first request.
            if (dbInputEntry.getTreeLv() < 3) {
                /**
                 *  树层级<3时，属性值做BoId替换
                 *  需要根据dbInputEntry.getDynPropKeySet里面设置的字段，取批量数据对应的替换条件
                 */
                NeedReplaceSceneParam repSceneParam = new NeedReplaceSceneParam(
                        reqInputParam.getKey(), batchParamDyObj, null,
                        dbInputEntry.getDynPropKeySet(), dbInputEntry.getTreeLv());
                allNeedReplaceBoIdDyObjList.add(repSceneParam);
                sceneRepEntities.addAll(repSceneParam.getNeedReplacePropConMaps().keySet());
            } else {
                Set<String> dbFieldSet = dbInputEntry.getDynPropKeySet();
                // Each configured BasedataProp gets its own plan over that sub-object, using the
                // sub-key set from getSubDynPropKeyMap. If request 0's sub-object is null, the
                // plan has no containers and is dropped by the filter below.
                for (IDataEntityProperty property : batchParamDyObj.getDataEntityType().getProperties()) {
                    // 如果场景分析出来的属性包含在入参中，并且属性为基础字段。 例如:(Employee.Item)、(Employee.Item.Item2)
                    if (property instanceof BasedataProp && dbFieldSet.contains(property.getName())) {
                        DynamicObject propValue = batchParamDyObj.getDynamicObject(property.getName());
                        NeedReplaceSceneParam repSceneParam = new NeedReplaceSceneParam(
                                reqInputParam.getKey(), propValue, property.getName(),
                                dbInputEntry.getSubDynPropKeyMap().get(property.getName()),
                                dbInputEntry.getTreeLv());
                        allNeedReplaceBoIdDyObjList.add(repSceneParam);
                        sceneRepEntities.addAll(repSceneParam.getNeedReplacePropConMaps().keySet());
                    }

                }
            }
        }
        /**
         * 过滤掉没有需要替换属性的参数
         */
        List<NeedReplaceSceneParam> allNeedReplaceNotEmptyList = Lists.newArrayListWithExpectedSize(16);
        // Plans with no containers would query nothing, so they are removed before ids are pooled.
        for (NeedReplaceSceneParam needRepSceneParam : allNeedReplaceBoIdDyObjList) {
            if (needRepSceneParam.getNeedReplacePropConMaps().size() > 0) {
                allNeedReplaceNotEmptyList.add(needRepSceneParam);
            }
        }
        allNeedReplaceBoIdDyObjList = allNeedReplaceNotEmptyList;

        // 将待替换的参数从所有批的参数中收集起来
        for (Map<String, Object> requestMap : inputParamsMapList) {
            Map<String, Object> reqInputParams = (Map<String, Object>) requestMap.get("inputParams");
            if (reqInputParams == null || reqInputParams.isEmpty()) {
                continue;
            }
            for (NeedReplaceSceneParam needRepSceneParam : allNeedReplaceBoIdDyObjList) {
                Object reqSceneValObj = reqInputParams.get(needRepSceneParam.getSceneParamName());
                if (!(reqSceneValObj instanceof DynamicObject) ||
                        needRepSceneParam.getNeedReplacePropConMaps().isEmpty()) {
                    continue;
                }
                DynamicObject reqSceneValue = (DynamicObject) reqSceneValObj;
                for (NeedReplacePropContainer needReplaceDyObjCon : needRepSceneParam.getNeedReplacePropConMaps().values()) {
                    // Only keys registered from request 0 are read, for example
                    // param1.basedataField.subField, found at level 3 or more through
                    // propertyName.
                    for (String propStr : needReplaceDyObjCon.getOldPropsMap().keySet()) {
                        // 案例: 入参变量1.基础字段.子基础字段,
                        Object propVal;
                        if (needRepSceneParam.getTreeLv() < 3) {
                            propVal = reqSceneValue.get(propStr);
                        } else {
                            DynamicObject subObj = reqSceneValue.getDynamicObject(needRepSceneParam.getPropertyName());
                            if (subObj == null) {
                                continue;
                            }
                            propVal = subObj.get(propStr);
                        }
                        // A single value adds its id and a collection adds every element's id.
                        if (propVal instanceof DynamicObject) {
                            /**
                             * 将需要被替换的基础资料属性id收集起来批量查询
                             */
                            needReplaceDyObjCon.getReplaceValuePK().add(((DynamicObject) propVal).getPkValue());
                        } else if (propVal instanceof DynamicObjectCollection) {
                            needReplaceDyObjCon.getReplaceValuePK().addAll(((DynamicObjectCollection) propVal).stream()
                                    .map(DynamicObject::getPkValue).collect(Collectors.toList()));
                        }
                    }
                }
            }
        }

        // Runs after pooling, so that each shared container's single query covers every request in
        // the batch.
        replaceBoIdForBatch(inputParamsMapList, allNeedReplaceBoIdDyObjList);
        LOGGER.info("preProcessParamsBatch for ruleEngine, process cost: {}; sceneNumber: {}  ",
                System.currentTimeMillis() - startTime, reqMap0.get("sceneNumber"));
        return sceneRepEntities;
    }


    /**
     * 替换批量入参中的boid
     *
     * @param inputParamsMapList 批量请求参数
     * @param allNeedReplaceBoIdDyObjList 需要替换的参数
     */
    private static void replaceBoIdForBatch(List<Map<String, Object>> inputParamsMapList,
                                            List<NeedReplaceSceneParam> allNeedReplaceBoIdDyObjList) {
        // Every request is matched to the plans by the same scene parameter name. Because the
        // containers are shared, the first getDestPropMap call runs the query and later requests
        // reuse its rows. Below level 3 the parameter object itself is rewritten; otherwise the
        // sub-object named by propertyName is rewritten, and a null sub-object is skipped.
        for (Map<String, Object> requestMap : inputParamsMapList) {
            Map<String, Object> reqInputParams = (Map<String, Object>) requestMap.get("inputParams");
            if (reqInputParams == null || reqInputParams.isEmpty()) {
                continue;
            }
            for (NeedReplaceSceneParam needRepSceneParam : allNeedReplaceBoIdDyObjList) {
                Object reqValueObj = reqInputParams.get(needRepSceneParam.getSceneParamName());
                Map<String, NeedReplacePropContainer> needReplacePropConMaps = needRepSceneParam.getNeedReplacePropConMaps();
                if (!(reqValueObj instanceof DynamicObject)
                        || needReplacePropConMaps.isEmpty()) {
                    continue;
                }
                DynamicObject sceneParamDyObj = (DynamicObject) reqValueObj;
                if (needRepSceneParam.getTreeLv() < 3) {
                    /**
                     *  树层级<3时，直接替换参数动态对象上的属性值
                     */
                    replaceBoIdDyObj(needRepSceneParam, sceneParamDyObj);
                } else {
                    DynamicObject propValue = sceneParamDyObj.getDynamicObject(needRepSceneParam.getPropertyName());
                    if (propValue != null) {
                        replaceBoIdDyObj(needRepSceneParam, propValue);
                    }
                }
            }
        }
    }

    /**
     * 预处理入参，根据场景的动态输入参数配置，将入参中需要替换的基础资料按id重新查询（含boid）后替换
     *
     * @param requestMap 请求参数
     * @return 发生替换的实体名称集合
     */
    protected static Set<String> preProcessParams(Map<String, Object> requestMap) {
        long startTime = System.currentTimeMillis();

        Set<String> sceneRepEntities = Sets.newHashSetWithExpectedSize(16);

        // Returns an empty set with nothing changed when the request has no inputParams or the
        // scene has no configured parameters.
        Map<String, Object> reqInputParams = (Map<String, Object>) requestMap.get("inputParams");
        if (reqInputParams == null || reqInputParams.isEmpty()) {
            return sceneRepEntities;
        }
        Map<String, SceneDynamicInputProp> dbSceneDynInputMap = SceneServiceHelper.getSceneDyObjInputParamsFromCache((String) requestMap.get("sceneNumber"));
        if (dbSceneDynInputMap.isEmpty()) {
            // 当前场景没有需要被版本替换的基础资料实体属性
            return sceneRepEntities;
        }
        LOGGER.info("dbSceneDynInputMap：{}", dbSceneDynInputMap);
        for (Map.Entry<String, Object> reqInputParam : reqInputParams.entrySet()) {
            Object paramValue = reqInputParam.getValue();
            SceneDynamicInputProp dbInputEntry = dbSceneDynInputMap.get(reqInputParam.getKey());
            if (dbInputEntry == null) {
                continue;
            }
            LOGGER.info("param：{}", reqInputParam.getKey());
            if (paramValue instanceof DynamicObjectCollection) {
                // At tree level 0, the whole collection is re-queried and replaced rather than its
                // individual properties.
                if (dbInputEntry.getTreeLv() == 0) {
                    List<Object> pks = ((DynamicObjectCollection) paramValue).stream().map(DynamicObject::getPkValue)
                            .collect(Collectors.toList());
                    // A single null or empty id leaves the whole parameter unchanged.
                    if (pks.stream().anyMatch(pk -> null == pk || IDStringUtils.idEmpty(pk.toString()))) {
                        LOGGER.info("id is null,no replace boid");
                        continue;
                    }
                    String entityName = ((DynamicObjectCollection) paramValue).getDynamicObjectType().getName();
                    String type = HisModelController.getInstance().entityInhRelation(entityName);
                    if ("1".equals(type)) {
                        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
                        Set<String> subPropSet = Sets.newHashSetWithExpectedSize(16);
                        DataEntityPropertyCollection subProps = ((DynamicObjectCollection) paramValue).getDynamicObjectType().getProperties();
                        subProps.forEach(subProp -> subPropSet.add(subProp.getName()));
                        // The field list is "boid, " followed by every property name of the
                        // collection's type.
                        DynamicObject[] queryDys = serviceHelper.query("boid, " + String.join(",", subPropSet),
                                new QFilter[]{new QFilter("id", "in", pks)});
                        // The rows go into a new collection that replaces the map entry; their
                        // order follows the query result, not the input.
                        DynamicObjectCollection queryDyColl = new DynamicObjectCollection();
                        queryDyColl.addAll(Arrays.asList(queryDys));
                        reqInputParams.put(reqInputParam.getKey(), queryDyColl);
                        sceneRepEntities.add(entityName);
                    }
                }
            } else if (paramValue instanceof DynamicObject) {
                DynamicObject paramDyObj = (DynamicObject) paramValue;
                // An object parameter with an empty id is skipped at every tree level.
                if (null == paramDyObj.getPkValue() || IDStringUtils.idEmpty(paramDyObj.getPkValue().toString())) {
                    LOGGER.info("id is null,no replace boid");
                    continue;
                }
                if (dbInputEntry.getTreeLv() == 0) {
                    LOGGER.info("treeLv == 0");
                    String entityName = paramDyObj.getDynamicObjectType().getName();
                    String type = HisModelController.getInstance().entityInhRelation(entityName);
                    if ("1".equals(type)) {
                        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
                        Set<String> subPropSet = Sets.newHashSetWithExpectedSize(16);
                        DataEntityPropertyCollection subProps = paramDyObj.getDynamicObjectType().getProperties();
                        subProps.forEach(subProp -> subPropSet.add(subProp.getName()));
                        // Queries the single record by its pk, again with boid and all properties
                        // of the type, and puts the result in place of the original map entry.
                        DynamicObject queryDy = serviceHelper.queryOne("boid, " + String.join(",", subPropSet),
                                new QFilter[]{new QFilter("id", "in", paramDyObj.getPkValue())});
                        reqInputParams.put(reqInputParam.getKey(), queryDy);
                        sceneRepEntities.add(entityName);
                    }
                } else if (dbInputEntry.getTreeLv() < 3) {
                    LOGGER.info("treeLv < 3");
                    /**
                     *  树层级<3时，属性值做BoId替换
                     *  需要根据dbInputEntry.getDynPropKeySet里面设置的字段，取对应的替换条件
                     */
                    NeedReplaceSceneParam repSceneParam = new NeedReplaceSceneParam(
                            reqInputParam.getKey(), paramDyObj, null,
                            dbInputEntry.getDynPropKeySet(), dbInputEntry.getTreeLv());
                    // The plan is built and applied at once, so each container queries only for
                    // this object's ids.
                    replaceBoIdDyObj(repSceneParam, paramDyObj);
                    sceneRepEntities.addAll(repSceneParam.getNeedReplacePropConMaps().keySet());
                } else {
                    LOGGER.info("treeLv >= 3");
                    Set<String> dbFieldSet = dbInputEntry.getDynPropKeySet();
                    for (String propKey : dbFieldSet) {
                        // A key the type does not declare returns null, which fails the instanceof
                        // check and is skipped.
                        IDataEntityProperty property = paramDyObj.getDataEntityType().getProperties().get(propKey);
                        if (property instanceof BasedataProp) {
                            // A null sub-object yields a plan with no containers, so
                            // replaceBoIdDyObj loops over nothing and never touches it.
                            DynamicObject propValue = paramDyObj.getDynamicObject(propKey);
                            NeedReplaceSceneParam repSceneParam = new NeedReplaceSceneParam(
                                    reqInputParam.getKey(), propValue, propKey,
                                    dbInputEntry.getSubDynPropKeyMap().get(propKey),
                                    dbInputEntry.getTreeLv());
                            replaceBoIdDyObj(repSceneParam, propValue);
                            sceneRepEntities.addAll(repSceneParam.getNeedReplacePropConMaps().keySet());
                        }
                    }
                }
            }
        }
        LOGGER.info("preProcessParams for ruleEngine, process cost: {}; sceneNumber: {} ",
                System.currentTimeMillis() - startTime, requestMap.get("sceneNumber"));
        LOGGER.info("After preProcessParams,requestMap: {} ", LogUtil.filterPrivacyProp(requestMap));
        return sceneRepEntities;
    }


    /**
     * For each container that has entries, reads every registered key from the given object, looks
     * up the replacement by pk string in getDestPropMap, and writes it back. A single value is set
     * directly; a collection is rebuilt element by element into a new collection. A pk with no
     * queried row maps to null, and that null is what gets set.
     */
    private static void replaceBoIdDyObj(NeedReplaceSceneParam needRepSceneParam, DynamicObject sceneParamDyObj) {
        Map<String, NeedReplacePropContainer> needReplacePropConMaps = needRepSceneParam.getNeedReplacePropConMaps();
        for (Map.Entry<String, NeedReplacePropContainer> needReplacePropConEntry : needReplacePropConMaps.entrySet()) {
            NeedReplacePropContainer oldNeedReplacePropCon = needReplacePropConEntry.getValue();
            if (oldNeedReplacePropCon.checkEmptyReplace()) {
                continue;
            }
            for (String propStr : oldNeedReplacePropCon.getOldPropsMap().keySet()) {
                // Reads from the target object rather than from oldPropsMap, so that in the batch
                // path each request's own values are replaced.
                Object oldPropValue = sceneParamDyObj.get(propStr);
                if (oldPropValue instanceof DynamicObject) {
                    DynamicObject newPropValue = (DynamicObject) oldNeedReplacePropCon.getDestPropMap()
                            .get(((DynamicObject) oldPropValue).getPkValue().toString());
                    sceneParamDyObj.set(propStr, newPropValue);
                } else if (oldPropValue instanceof DynamicObjectCollection) {
                    DynamicObjectCollection collection = new DynamicObjectCollection();
                    for (DynamicObject oldPropValueDy : ((DynamicObjectCollection) oldPropValue)) {
                        DynamicObject newPropValue = (DynamicObject) oldNeedReplacePropCon.getDestPropMap()
                                .get(oldPropValueDy.getPkValue().toString());
                        collection.add(newPropValue);
                    }
                    sceneParamDyObj.set(propStr, collection);
                }
            }
        }
    }
}
