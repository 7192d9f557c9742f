/*
 * Reads each scene's input parameter configuration from the bree_sceneinputparam records, once a
 * scene number, and keeps it in a cache. A record's number is the input parameter's name, treelv
 * its tree level, and propkeys the comma-separated property paths to check, each prop or
 * prop.subprop.
 */
package kd.hr.bree.business.helper;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.bree.business.model.SceneDynamicInputProp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SceneServiceHelper {

    /**
     * 场景编码 -> (参数名称 -> 参数配置)，无配置的场景缓存为空 map
     */
    private static final Map<String, Map<String, SceneDynamicInputProp>> SCENE_INPUT_PARAMS_CACHE = Maps.newConcurrentMap();

    public static Map<String, SceneDynamicInputProp> getSceneDyObjInputParamsFromCache(String sceneNumber) {
        return SCENE_INPUT_PARAMS_CACHE.computeIfAbsent(sceneNumber, SceneServiceHelper::getSceneDyObjInputParams);
    }

    /**
     * Each path puts prop into the key set and gives prop an entry in the sub-key map, with
     * subprop added when the path has one; for example post.grade,dept gives the keys post and
     * dept and the sub-keys {post: {grade}, dept: {}}.
     */
    private static Map<String, SceneDynamicInputProp> getSceneDyObjInputParams(String sceneNumber) {
        Map<String, SceneDynamicInputProp> sceneInputParams = Maps.newHashMapWithExpectedSize(16);
        DynamicObject[] inputParamDys = new HRBaseServiceHelper("bree_sceneinputparam").query("number, treelv, propkeys",
                new QFilter[]{new QFilter("scene", "=", sceneNumber)});
        for (DynamicObject inputParamDy : inputParamDys) {
            SceneDynamicInputProp inputProp = new SceneDynamicInputProp((Integer) inputParamDy.get("treelv"));
            String propKeys = (String) inputParamDy.get("propkeys");
            if (!StringUtils.isEmpty(propKeys)) {
                for (String propPath : propKeys.split(",")) {
                    String[] propNames = propPath.trim().split("\\.");
                    inputProp.getDynPropKeySet().add(propNames[0]);
                    Set<String> subPropKeys = inputProp.getSubDynPropKeyMap().computeIfAbsent(propNames[0], key -> Sets.newHashSet());
                    if (propNames.length > 1) {
                        subPropKeys.add(propNames[1]);
                    }
                }
            }
            sceneInputParams.put((String) inputParamDy.get("number"), inputProp);
        }
        return sceneInputParams;
    }
}
