// Stand-in for the platform's query service: flat query rows and existence checks on the store.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public static boolean exists(String entityName, Object pk) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        throw new UnsupportedOperationException("not yet: data layer");
    }
}
