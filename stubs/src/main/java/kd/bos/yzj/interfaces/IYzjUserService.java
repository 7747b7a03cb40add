// Stand-in for the Yzj (external collaboration platform) user service interface.
package kd.bos.yzj.interfaces;

import java.util.List;

import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjUserModel;

public interface IYzjUserService {

    YzjConfig getConfig();

    void deleteOrgAdmin(List<YzjUserModel> users);

    void addOrgAdmin(List<YzjUserModel> users);
}
