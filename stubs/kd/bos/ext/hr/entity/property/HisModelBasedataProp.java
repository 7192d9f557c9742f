/*
 * Stand-in for the platform class of this name: a basedata property of a history-model entity;
 * selData tells what it references, "bdversion" for a version record.
 */
package kd.bos.ext.hr.entity.property;

import kd.bos.entity.property.BasedataProp;

public class HisModelBasedataProp extends BasedataProp {

    private final String selData;

    public HisModelBasedataProp(String name, String selData) {
        super(name);
        this.selData = selData;
    }

    public String getSelData() {
        return selData;
    }
}
