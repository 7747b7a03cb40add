package kd.bos.permission.model.perm;

import java.util.List;

// A permission-log snapshot taken before or after a change: the data rules of an entity on a dimension object.
public class LogDrInfo {

    private String dimType;
    private Long dimId;
    private String appId;
    private String entityNum;
    private List<Long> dataRuleIds;

    public LogDrInfo() {
    }

    public LogDrInfo(String dimType, Long dimId, String appId, String entityNum, List<Long> dataRuleIds) {
        this.dimType = dimType;
        this.dimId = dimId;
        this.appId = appId;
        this.entityNum = entityNum;
        this.dataRuleIds = dataRuleIds;
    }

    public String getDimType() {
        return dimType;
    }

    public Long getDimId() {
        return dimId;
    }

    public String getAppId() {
        return appId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public List<Long> getDataRuleIds() {
        return dataRuleIds;
    }
}
