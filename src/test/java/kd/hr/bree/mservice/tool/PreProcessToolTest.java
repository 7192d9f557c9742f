/*
 * Checks PreProcessTool and LogUtil.filterPrivacyProp against records kept in
 * HRBaseServiceHelper's in-memory store, with configuration built by PreProcessToolExample's
 * helpers. saveRecords runs once before all tests. It saves three t_org versions sharing boid 10
 * and one t_level record with boid 20, so a replaced value can be recognised by its name and boid.
 * Each test saves its scene configuration under its own scene number and record id, because
 * SceneServiceHelper caches a scene on its first read and the store replaces records with the same
 * pk. Request values are built from types without boid, so the tests use assertSame to check that
 * a value left unreplaced is still the same instance.
 */
package kd.hr.bree.mservice.tool;

import static kd.hr.bree.mservice.tool.PreProcessToolExample.newObject;
import static kd.hr.bree.mservice.tool.PreProcessToolExample.newRequest;
import static kd.hr.bree.mservice.tool.PreProcessToolExample.newType;
import static kd.hr.bree.mservice.tool.PreProcessToolExample.save;
import static kd.hr.bree.mservice.tool.PreProcessToolExample.saveSceneParam;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.dataentity.metadata.SimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.ext.hr.entity.property.HisModelBasedataProp;
import kd.hr.bree.common.tool.LogUtil;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;

class PreProcessToolTest {

    /**
     * t_org is a history-model entity; t_level is not, and is reached through bdversion properties
     */
    private static final DynamicObjectType ORG = newType("t_org", "id", "name");

    private static final DynamicObjectType LEVEL = newType("t_level", "id", "name");

    /**
     * org is a plain BasedataProp, so whether it is replaced depends on t_org's registration, not
     * on a bdversion reference.
     */
    private static final DynamicObjectType EMP = new DynamicObjectType("t_emp", new SimpleProperty("id"),
            new BasedataProp("org"));

    @BeforeAll
    static void saveRecords() {
        // This must run before any test preprocesses. The controller is a static singleton, so the
        // registration holds for every test in the run.
        HisModelController.getInstance().setEntityInhRelation("t_org", "1");
        DynamicObjectType orgWithBoid = newType("t_org", "id", "boid", "name");
        save(newObject(orgWithBoid, 11L, 10L, "Org A"), newObject(orgWithBoid, 12L, 10L, "Org B"),
                newObject(orgWithBoid, 13L, 10L, "Org C"));
        save(newObject(newType("t_level", "id", "boid", "name"), 21L, 20L, "Level A"));
    }

    private static DynamicObject newEmp(long id, long orgId) {
        // Only the org's id is set, so its name and boid read null until preprocessing replaces
        // it.
        return newObject(EMP, id, newObject(ORG, orgId));
    }

    private static Map<String, Object> inputParams(Map<String, Object> requestMap) {
        return (Map<String, Object>) requestMap.get("inputParams");
    }

    private static DynamicObject param(Map<String, Object> requestMap, String paramName) {
        return (DynamicObject) inputParams(requestMap).get(paramName);
    }

    private static void assertRecord(Object value, long id, long boid, String name) {
        DynamicObject record = (DynamicObject) value;
        // Comparing lists reports all three fields at once on failure. id and boid are boxed as
        // Long, which matches the Long values the records were saved with.
        assertEquals(Arrays.asList(id, boid, name), Arrays.asList(record.getPkValue(), record.get("boid"), record.get("name")));
    }

    @Test
    void preProcessParamsReplacesConfiguredPropertyWithQueriedRecord() {
        // Scene record ids (101 to 108) and scene numbers differ across tests. A shared number
        // would return whichever configuration was cached first, and a shared id would overwrite
        // an earlier scene record.
        saveSceneParam(101L, "s_single", "emp", 1, "org");
        Map<String, Object> requestMap = newRequest("s_single", "emp", newEmp(1L, 11L));

        assertEquals(ImmutableSet.of("t_org"), PreProcessTool.preProcessParams(requestMap));
        assertRecord(param(requestMap, "emp").get("org"), 11L, 10L, "Org A");
    }

    @Test
    void preProcessParamsBatchReplacesEveryRequest() {
        // Tree level 2 is configured with keys org and orgs. orgs is a SimpleProperty holding a
        // DynamicObjectCollection, so both a single reference and a collection are covered.
        saveSceneParam(102L, "s_batch", "emp", 2, "org,orgs");
        DynamicObjectType emp = new DynamicObjectType("t_emp", new SimpleProperty("id"), new BasedataProp("org"),
                new SimpleProperty("orgs"));
        DynamicObjectCollection orgs0 = new DynamicObjectCollection(ORG);
        orgs0.add(newObject(ORG, 11L));
        DynamicObjectCollection orgs1 = new DynamicObjectCollection(ORG);
        orgs1.add(newObject(ORG, 13L));
        List<Map<String, Object>> batch = Lists.newArrayList(
                newRequest("s_batch", "emp", newObject(emp, 1L, newObject(ORG, 11L), orgs0)),
                newRequest("s_batch", "emp", newObject(emp, 2L, newObject(ORG, 12L), orgs1)));

        // One set comes back for the whole batch, and it holds t_org only once although four
        // values were replaced.
        assertEquals(ImmutableSet.of("t_org"), PreProcessTool.preProcessParamsBatch(batch));
        assertRecord(param(batch.get(0), "emp").get("org"), 11L, 10L, "Org A");
        assertRecord(param(batch.get(1), "emp").get("org"), 12L, 10L, "Org B");
        // a later request's collection elements join the pooled query too
        assertRecord(((List<?>) param(batch.get(1), "emp").get("orgs")).get(0), 13L, 10L, "Org C");
    }

    @Test
    void treeLevelZeroReplacesWholeObjectAndCollection() {
        // A null propkeys and an empty one both give an empty key set. At tree level 0 the
        // parameter value itself is what gets replaced.
        saveSceneParam(103L, "s_lv0", "org", 0, null);
        saveSceneParam(104L, "s_lv0", "orgs", 0, "");
        DynamicObjectCollection orgs = new DynamicObjectCollection(ORG);
        orgs.add(newObject(ORG, 11L));
        orgs.add(newObject(ORG, 12L));
        Map<String, Object> requestMap = newRequest("s_lv0", "org", newObject(ORG, 12L));
        inputParams(requestMap).put("orgs", orgs);

        assertEquals(ImmutableSet.of("t_org"), PreProcessTool.preProcessParams(requestMap));
        assertRecord(param(requestMap, "org"), 12L, 10L, "Org B");
        List<DynamicObject> newOrgs = (List<DynamicObject>) inputParams(requestMap).get("orgs");
        // The replaced list keeps the order of the input collection: 11, then 12.
        assertEquals(2, newOrgs.size());
        assertRecord(newOrgs.get(0), 11L, 10L, "Org A");
        assertRecord(newOrgs.get(1), 12L, 10L, "Org B");
    }

    @Test
    void treeLevelThreeReplacesSubPropertyInSingleAndBatch() {
        // "post.org" gives the key post with the sub-key org, so the org to replace sits one
        // object deeper, inside the post.
        saveSceneParam(105L, "s_lv3", "emp", 3, "post.org");
        DynamicObjectType post = new DynamicObjectType("t_post", new SimpleProperty("id"), new BasedataProp("org"));
        DynamicObjectType emp = new DynamicObjectType("t_emp", new SimpleProperty("id"), new BasedataProp("post"));
        Map<String, Object> single = newRequest("s_lv3", "emp", newObject(emp, 1L, newObject(post, 31L, newObject(ORG, 11L))));
        List<Map<String, Object>> batch = Lists.newArrayList(
                newRequest("s_lv3", "emp", newObject(emp, 2L, newObject(post, 32L, newObject(ORG, 12L)))),
                newRequest("s_lv3", "emp", newObject(emp, 3L, newObject(post, 33L, newObject(ORG, 11L)))));

        // The single call reads and caches s_lv3, and the batch call then uses that cached
        // configuration.
        assertEquals(ImmutableSet.of("t_org"), PreProcessTool.preProcessParams(single));
        assertRecord(param(single, "emp").getDynamicObject("post").get("org"), 11L, 10L, "Org A");
        assertEquals(ImmutableSet.of("t_org"), PreProcessTool.preProcessParamsBatch(batch));
        assertRecord(param(batch.get(0), "emp").getDynamicObject("post").get("org"), 12L, 10L, "Org B");
        assertRecord(param(batch.get(1), "emp").getDynamicObject("post").get("org"), 11L, 10L, "Org A");
    }

    @Test
    void bdversionPropertyIsReplacedOnlyWhileReferencedTypeHasNoBoid() {
        saveSceneParam(106L, "s_bdversion", "emp", 1, "level,levelWithBoid,plainLevel");
        // Three properties point to t_level. level is bdversion and its type lacks boid;
        // levelWithBoid is bdversion but its type has boid; plainLevel is a plain BasedataProp to
        // an entity not registered as history-model.
        DynamicObjectType emp = new DynamicObjectType("t_emp", new SimpleProperty("id"),
                new HisModelBasedataProp("level", "bdversion"), new HisModelBasedataProp("levelWithBoid", "bdversion"),
                new BasedataProp("plainLevel"));
        // Boid 99 differs from the saved 20, so if this value had been replaced, the assertSame
        // below would fail.
        DynamicObject levelWithBoid = newObject(newType("t_level", "id", "boid"), 21L, 99L);
        DynamicObject plainLevel = newObject(LEVEL, 21L);
        Map<String, Object> requestMap = newRequest("s_bdversion", "emp",
                newObject(emp, 1L, newObject(LEVEL, 21L), levelWithBoid, plainLevel));

        // Only level is replaced, so t_level is reported, and the other two values stay the very
        // instances that were passed in.
        assertEquals(ImmutableSet.of("t_level"), PreProcessTool.preProcessParams(requestMap));
        assertRecord(param(requestMap, "emp").get("level"), 21L, 20L, "Level A");
        assertSame(levelWithBoid, param(requestMap, "emp").get("levelWithBoid"));
        assertSame(plainLevel, param(requestMap, "emp").get("plainLevel"));
    }

    @Test
    void emptyIdLeavesParameterAsItWas() {
        saveSceneParam(107L, "s_empty", "emp", 1, "org");
        saveSceneParam(108L, "s_empty", "orgs", 0, null);
        // An employee id of 0 counts as empty, so the parameter is left alone even though its org
        // 11 exists in the store.
        DynamicObject emp = newEmp(0L, 11L);
        DynamicObject org = emp.getDynamicObject("org");
        DynamicObjectCollection orgs = new DynamicObjectCollection(ORG);
        orgs.add(newObject(ORG, 11L));
        // One element with id 0 leaves the whole collection unchanged, including the element with
        // id 11.
        orgs.add(newObject(ORG, 0L));
        Map<String, Object> requestMap = newRequest("s_empty", "emp", emp);
        inputParams(requestMap).put("orgs", orgs);

        // When nothing is replaced the result is an empty set, not null.
        assertTrue(PreProcessTool.preProcessParams(requestMap).isEmpty());
        assertSame(org, param(requestMap, "emp").get("org"));
        assertSame(orgs, inputParams(requestMap).get("orgs"));
    }

    @Test
    void sceneWithoutConfigurationChangesNothing() {
        // s_none is never saved, so SceneServiceHelper caches an empty configuration for it, and
        // both calls find nothing to replace.
        DynamicObject emp = newEmp(1L, 11L);
        DynamicObject org = emp.getDynamicObject("org");
        Map<String, Object> requestMap = newRequest("s_none", "emp", emp);

        assertTrue(PreProcessTool.preProcessParams(requestMap).isEmpty());
        assertTrue(PreProcessTool.preProcessParamsBatch(Lists.newArrayList(requestMap)).isEmpty());
        assertSame(org, emp.get("org"));
    }

    @Test
    void filterPrivacyPropShowsPksOnlyAndLeavesRequestAsItWas() {
        DynamicObjectCollection orgs = new DynamicObjectCollection(ORG);
        orgs.add(newObject(ORG, 11L, "Org A"));
        DynamicObject emp = newEmp(1L, 11L);
        Map<String, Object> requestMap = newRequest("s_log", "emp", emp);
        inputParams(requestMap).put("orgs", orgs);

        // The scene number need not exist, because filterPrivacyProp reads no configuration.
        Map<String, Object> filtered = LogUtil.filterPrivacyProp(requestMap);

        // emp becomes its pk 1L and orgs becomes the list [11L], so the name Org A does not
        // appear. ImmutableMap equals the returned HashMap because Map equality compares entries.
        assertEquals(ImmutableMap.of("emp", 1L, "orgs", Lists.newArrayList(11L)), filtered.get("inputParams"));
        assertEquals("s_log", filtered.get("sceneNumber"));
        // assertSame shows the original request's inputParams still hold the same objects after
        // filtering.
        assertSame(emp, param(requestMap, "emp"));
        assertSame(orgs, inputParams(requestMap).get("orgs"));
    }
}
