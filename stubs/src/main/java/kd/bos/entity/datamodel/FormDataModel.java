// Stand-in for the platform's form data model, a plain one: the form's rows (by index) and its entries (by key).
package kd.bos.entity.datamodel;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FormDataModel implements IDataModel {

    private final List<DynamicObject> rows;
    private final Map<String, DynamicObjectCollection> entries;

    public FormDataModel(List<DynamicObject> rows, Map<String, DynamicObjectCollection> entries) {
        this.rows = rows;
        this.entries = entries;
    }

    @Override
    public Object getValue(String propertyKey, int rowIndex) {
        return rows.get(rowIndex).get(propertyKey);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return entries.get(entryKey);
    }
}
