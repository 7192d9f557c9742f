/*
 * Stand-in for the platform interface of this name: a property of an entity.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
