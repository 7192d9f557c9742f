/*
 * Plays a caller's part for PreProcessTool: saves basedata records that carry boid and one scene's
 * configuration, preprocesses one request and a batch of two whose employees reference those
 * records without boid, and prints the replaced entity names and the boid now on each value.
 */
package kd.hr.bree.mservice.tool;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.SimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.ext.hr.entity.property.HisModelBasedataProp;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PreProcessToolExample {

    public static void main(String[] args) {
        // haos_adminorg is a history-model entity; hbjm_joblevel is reached as a bdversion property
        HisModelController.getInstance().setEntityInhRelation("haos_adminorg", "1");
        // The saved types carry boid but the request objects built in newEmployeeRequest do not,
        // so any boid printed on a request value can only come from a saved record.
        DynamicObjectType orgWithBoid = newType("haos_adminorg", "id", "boid", "name");
        DynamicObjectType jobLevelWithBoid = newType("hbjm_joblevel", "id", "boid", "name");
        // Versions 1001 and 1002 share boid 1000, so after preprocessing an employee with either
        // dept should print boid 1000; joblevels 3001 and 3002 likewise print 3000.
        save(newObject(orgWithBoid, 1001L, 1000L, "Sales"), newObject(orgWithBoid, 1002L, 1000L, "Sales 2026"));
        save(newObject(jobLevelWithBoid, 3001L, 3000L, "P5"), newObject(jobLevelWithBoid, 3002L, 3000L, "P5 2026"));
        // Tree level 1 with propkeys "dept,joblevel" gives the key set {dept, joblevel} and empty
        // sub-key sets. SceneServiceHelper caches a scene on its first read, so this record must
        // be saved before the first preprocessing call.
        saveSceneParam(1L, "example_scene", "employee", 1, "dept,joblevel");

        Map<String, Object> request = newEmployeeRequest(1L, 1001L, 3001L);
        // The tests assert on the same map after the call, so the request is changed in place; the
        // list only lets print read it back.
        print("preProcessParams", PreProcessTool.preProcessParams(request), Lists.newArrayList(request));
        // Dept 1001 and joblevel 3002 each appear in more than one request, so the batch holds ids
        // repeated across requests.
        List<Map<String, Object>> batch = Lists.newArrayList(newEmployeeRequest(2L, 1002L, 3002L),
                newEmployeeRequest(3L, 1001L, 3002L));
        print("preProcessParamsBatch", PreProcessTool.preProcessParamsBatch(batch), batch);
    }

    private static Map<String, Object> newEmployeeRequest(long id, long deptId, long jobLevelId) {
        // A fresh type is built on each call: dept is a plain BasedataProp, and joblevel is a
        // HisModelBasedataProp whose selData is bdversion.
        DynamicObjectType employee = new DynamicObjectType("hrpi_employee", new SimpleProperty("id"),
                new BasedataProp("dept"), new HisModelBasedataProp("joblevel", "bdversion"));
        // Values follow property order (id, dept, joblevel). The nested records hold only an id
        // and a null name.
        return newRequest("example_scene", "employee", newObject(employee, id,
                newObject(newType("haos_adminorg", "id", "name"), deptId, null),
                newObject(newType("hbjm_joblevel", "id", "name"), jobLevelId, null)));
    }

    /**
     * Assumes every request holds an employee whose dept and joblevel are both set; if either is
     * missing, the getPkValue calls throw NullPointerException.
     */
    private static void print(String job, Set<String> replacedEntities, List<Map<String, Object>> requests) {
        System.out.println(job + " replaced " + replacedEntities);
        for (Map<String, Object> request : requests) {
            DynamicObject employee = (DynamicObject) ((Map<String, Object>) request.get("inputParams")).get("employee");
            DynamicObject dept = employee.getDynamicObject("dept");
            DynamicObject jobLevel = employee.getDynamicObject("joblevel");
            // A value that was not replaced prints boid null.
            System.out.printf("  employee %s: dept %s boid %s, joblevel %s boid %s%n", employee.getPkValue(),
                    dept.getPkValue(), dept.get("boid"), jobLevel.getPkValue(), jobLevel.get("boid"));
        }
    }

    /**
     * 按名称创建类型，所有属性均为普通字段
     */
    static DynamicObjectType newType(String entityName, String... propNames) {
        // Every property is a SimpleProperty, so a type with basedata references has to be built
        // by hand, as newEmployeeRequest does.
        IDataEntityProperty[] properties = new IDataEntityProperty[propNames.length];
        for (int i = 0; i < propNames.length; i++) {
            properties[i] = new SimpleProperty(propNames[i]);
        }
        return new DynamicObjectType(entityName, properties);
    }

    /**
     * 按类型的属性顺序赋值
     */
    static DynamicObject newObject(DynamicObjectType type, Object... values) {
        DynamicObject dyObj = new DynamicObject(type);
        // The i-th value goes to the i-th property. Fewer values leave the later properties unset,
        // so get returns null for them; more values than properties throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < values.length; i++) {
            dyObj.set(type.getProperties().get(i).getName(), values[i]);
        }
        return dyObj;
    }

    static void save(DynamicObject... records) {
        // The entity name is taken from the first record, so all records must belong to one
        // entity, and a call with no records throws ArrayIndexOutOfBoundsException.
        new HRBaseServiceHelper(records[0].getDynamicObjectType().getName()).save(records);
    }

    static void saveSceneParam(long id, String sceneNumber, String paramName, int treeLv, String propKeys) {
        // Fields are set in the order id, scene, number, treelv, propkeys. SceneServiceHelper
        // treats a null or empty propkeys as having no keys.
        save(newObject(newType("bree_sceneinputparam", "id", "scene", "number", "treelv", "propkeys"),
                id, sceneNumber, paramName, treeLv, propKeys));
    }

    static Map<String, Object> newRequest(String sceneNumber, String paramName, Object paramValue) {
        // Both maps are new mutable HashMaps, so callers can add further parameters and
        // preprocessing can replace values in them.
        Map<String, Object> inputParams = Maps.newHashMap();
        inputParams.put(paramName, paramValue);
        Map<String, Object> requestMap = Maps.newHashMap();
        requestMap.put("sceneNumber", sceneNumber);
        requestMap.put("inputParams", inputParams);
        return requestMap;
    }
}
