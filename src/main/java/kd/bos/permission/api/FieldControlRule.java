/*
 * Groups four collections that setters fill and that are null until then. The rule-field names are
 * Lists, which keep order and allow repeats, while the can't-read and can't-write field names are
 * Sets, so a field named twice counts once. Every setter keeps the caller's collection itself.
 */
package kd.bos.permission.api;

import java.util.List;
import java.util.Set;

// The fields of an entity a user may not read or write, and the rule fields behind them.
public class FieldControlRule {

    private List<String> canNotReadRuleFields;
    private List<String> canNotWriteRuleFields;
    private Set<String> canNotReadFields;
    private Set<String> canNotWriteFields;

    public FieldControlRule() {
    }

    public List<String> getCanNotReadRuleFields() {
        return canNotReadRuleFields;
    }

    public List<String> getCanNotWriteRuleFields() {
        return canNotWriteRuleFields;
    }

    /**
     * Getter and setter pairs are not adjacent here; each setter only assigns its own field, so
     * none of the four collections is derived from another.
     */
    public Set<String> getCanNotWriteFields() {
        return canNotWriteFields;
    }

    public void setCanNotReadRuleFields(List<String> canNotReadRuleFields) {
        this.canNotReadRuleFields = canNotReadRuleFields;
    }

    public void setCanNotWriteRuleFields(List<String> canNotWriteRuleFields) {
        this.canNotWriteRuleFields = canNotWriteRuleFields;
    }

    public Set<String> getCanNotReadFields() {
        return canNotReadFields;
    }

    public void setCanNotReadFields(Set<String> canNotReadFields) {
        this.canNotReadFields = canNotReadFields;
    }

    public void setCanNotWriteFields(Set<String> canNotWriteFields) {
        this.canNotWriteFields = canNotWriteFields;
    }
}
