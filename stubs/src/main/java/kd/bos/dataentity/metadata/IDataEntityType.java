// Stand-in for the platform's data entity type: the metadata of an entity, named by its number.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
