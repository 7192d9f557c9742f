/*
 * Stand-in for the platform class of this name: keeps each entity's inheritance relation type as
 * it was set, "1" for a history-model entity whose records carry boid.
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import com.google.common.collect.Maps;

import java.util.Map;

public class HisModelController {

    private static final HisModelController INSTANCE = new HisModelController();

    private final Map<String, String> entityInhRelations = Maps.newConcurrentMap();

    public static HisModelController getInstance() {
        return INSTANCE;
    }

    /**
     * @return 实体的继承关系类型，未设置时为 null
     */
    public String entityInhRelation(String entityName) {
        return entityInhRelations.get(entityName);
    }

    public void setEntityInhRelation(String entityName, String relation) {
        entityInhRelations.put(entityName, relation);
    }
}
