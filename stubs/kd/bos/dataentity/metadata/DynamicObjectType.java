/*
 * Stand-in for the platform class of this name: an entity's name and its properties.
 */
package kd.bos.dataentity.metadata;

import java.util.Arrays;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;

    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name, IDataEntityProperty... properties) {
        this.name = name;
        this.properties.addAll(Arrays.asList(properties));
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }
}
