package kd.bos.permission.api;

import kd.bos.orm.query.QFilter;

// The data permission of a user on an entity: the filter of the rows he may see, null when unrestricted.
public class DataPermissionResult {

    private QFilter filter;

    public DataPermissionResult() {
    }

    public DataPermissionResult(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }
}
