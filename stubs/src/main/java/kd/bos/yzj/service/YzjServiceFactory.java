// Stand-in for the Yzj service factory.
package kd.bos.yzj.service;

import kd.bos.yzj.interfaces.IYzjUserService;

public class YzjServiceFactory {

    public static IYzjUserService getUserService() {
        throw new UnsupportedOperationException("not yet: roles");
    }
}
