// Stand-in for the platform's form data model: a form's field values and entry rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    Object getValue(String propertyKey, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryKey);
}
