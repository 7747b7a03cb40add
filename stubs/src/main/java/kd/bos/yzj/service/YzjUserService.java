// Stand-in for the Yzj user service: keeps the org-admin additions and removals it is sent, readable back; its sync
// mode is the setting "yzjSyncMode" (perm_setting, 0 when absent).
package kd.bos.yzj.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjUserModel;

public class YzjUserService implements IYzjUserService {

    private final List<YzjUserModel> addedOrgAdmins = new ArrayList<>();
    private final List<YzjUserModel> deletedOrgAdmins = new ArrayList<>();

    @Override
    public YzjConfig getConfig() {
        DynamicObjectCollection rows = QueryServiceHelper.query("perm_setting", "value",
                new QFilter[] { new QFilter("number", "=", "yzjSyncMode") });
        return new YzjConfig(rows.isEmpty() ? 0 : Integer.parseInt(rows.get(0).getString("value").trim()));
    }

    @Override
    public synchronized void deleteOrgAdmin(List<YzjUserModel> users) {
        deletedOrgAdmins.addAll(users);
    }

    @Override
    public synchronized void addOrgAdmin(List<YzjUserModel> users) {
        addedOrgAdmins.addAll(users);
    }

    public List<YzjUserModel> getAddedOrgAdmins() {
        return addedOrgAdmins;
    }

    public List<YzjUserModel> getDeletedOrgAdmins() {
        return deletedOrgAdmins;
    }
}
