/*
 * One scene input parameter's configuration: its tree level, the properties of the parameter to
 * check and, for each of those, the properties of its sub-object to check, which PreProcessTool
 * reads at tree level 3 and up.
 */
package kd.hr.bree.business.model;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class SceneDynamicInputProp implements Serializable {

    private static final long serialVersionUID = -112233041234512345L;

    /**
     * 定义输入树层级
     */
    private int treeLv;

    /**
     * 参数中需要检查的属性
     */
    private Set<String> dynPropKeySet = Sets.newHashSetWithExpectedSize(16);

    /**
     * 参数属性对应的子对象中需要检查的属性
     */
    private Map<String, Set<String>> subDynPropKeyMap = Maps.newHashMapWithExpectedSize(16);

    public SceneDynamicInputProp(int treeLv) {
        this.treeLv = treeLv;
    }

    public int getTreeLv() {
        return treeLv;
    }

    public Set<String> getDynPropKeySet() {
        return dynPropKeySet;
    }

    public Map<String, Set<String>> getSubDynPropKeyMap() {
        return subDynPropKeyMap;
    }
}
