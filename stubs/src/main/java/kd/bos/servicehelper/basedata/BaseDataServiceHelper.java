// Stand-in for the platform's base-data service: base-data (org-sharing) control of entities.
package kd.bos.servicehelper.basedata;

public class BaseDataServiceHelper {

    public static Boolean checkBaseDataCtrl(String entityNum) {
        throw new UnsupportedOperationException("not yet: metadata");
    }
}
