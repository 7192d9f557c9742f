/*
 * Stand-in for the platform class of this name: a plain field such as id, boid or name.
 */
package kd.bos.dataentity.metadata;

public class SimpleProperty implements IDataEntityProperty {

    private final String name;

    public SimpleProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
