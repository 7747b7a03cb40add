/*
 * Bundles the inputs of a conversion: the names of the main org, dimension and data-dimension
 * field, the field-control rules, and a row collection. The five-argument constructor sets them
 * all together, and they are only read afterwards.
 */
package kd.bos.permission.model.perm.req.field;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.permission.api.FieldControlRules;

// Field-control rules to turn into one rule per record of the given rows.
public class FieldControlRules2RuleReq {

    /**
     * mainOrg, dimension and dataDimensionField are plain strings, and none is checked against the
     * rows here.
     */
    private String mainOrg;
    private String dimension;
    private String dataDimensionField;
    private FieldControlRules fieldControlRules;
    /**
     * doc is held by reference, so rows added or removed after construction are visible to anyone
     * who reads it.
     */
    private DynamicObjectCollection doc;

    public FieldControlRules2RuleReq() {
    }

    public FieldControlRules2RuleReq(String mainOrg, String dimension, String dataDimensionField, FieldControlRules fieldControlRules,
            DynamicObjectCollection doc) {
        this.mainOrg = mainOrg;
        this.dimension = dimension;
        this.dataDimensionField = dataDimensionField;
        this.fieldControlRules = fieldControlRules;
        this.doc = doc;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public String getDimension() {
        return dimension;
    }

    public String getDataDimensionField() {
        return dataDimensionField;
    }

    public FieldControlRules getFieldControlRules() {
        return fieldControlRules;
    }

    public DynamicObjectCollection getDoc() {
        return doc;
    }
}
