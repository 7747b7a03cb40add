package kd.bos.permission.model.perm.req.user;

import java.util.Set;

// Request for the entities a user may use: of the given model types (entity declaration key "modelType") and apps
// (all when null or empty).
public class GetUsableEntitiesInfoReq {

    private final Long userId;
    private final Set<String> entTypes;
    private final Set<String> appIds;
    private boolean needReturnNoPermCtrlEnt = true;

    public GetUsableEntitiesInfoReq(Long userId, Set<String> entTypes, Set<String> appIds) {
        this.userId = userId;
        this.entTypes = entTypes;
        this.appIds = appIds;
    }

    public Long getUserId() {
        return userId;
    }

    public Set<String> getEntTypes() {
        return entTypes;
    }

    public Set<String> getAppIds() {
        return appIds;
    }

    public boolean isNeedReturnNoPermCtrlEnt() {
        return needReturnNoPermCtrlEnt;
    }

    public void setNeedReturnNoPermCtrlEnt(boolean needReturnNoPermCtrlEnt) {
        this.needReturnNoPermCtrlEnt = needReturnNoPermCtrlEnt;
    }
}
