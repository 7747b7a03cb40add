package kd.bos.permission.model.perm.req.user;

import java.util.Set;

// Request for the entities of the given types a user may use.
public class GetUsableEntitiesInfoReq {

    private final Long userId;
    private final Set<String> entTypes;
    private final Set<String> extra;
    private boolean needReturnNoPermCtrlEnt = true;

    public GetUsableEntitiesInfoReq(Long userId, Set<String> entTypes, Set<String> extra) {
        this.userId = userId;
        this.entTypes = entTypes;
        this.extra = extra;
    }

    public void setNeedReturnNoPermCtrlEnt(boolean needReturnNoPermCtrlEnt) {
        this.needReturnNoPermCtrlEnt = needReturnNoPermCtrlEnt;
    }
}
