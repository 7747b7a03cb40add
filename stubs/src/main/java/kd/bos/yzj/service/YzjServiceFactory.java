// Stand-in for the Yzj service factory: one user service for the process.
package kd.bos.yzj.service;

import kd.bos.yzj.interfaces.IYzjUserService;

public class YzjServiceFactory {

    private static final YzjUserService USER_SERVICE = new YzjUserService();

    public static IYzjUserService getUserService() {
        return USER_SERVICE;
    }
}
