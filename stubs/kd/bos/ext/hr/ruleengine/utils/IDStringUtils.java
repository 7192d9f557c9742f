/*
 * Stand-in for the platform class of this name.
 */
package kd.bos.ext.hr.ruleengine.utils;

public class IDStringUtils {

    /**
     * 未保存记录的 id 为 0，也视为空
     */
    public static boolean idEmpty(String id) {
        return id == null || id.isEmpty() || "0".equals(id);
    }
}
