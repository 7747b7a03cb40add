package kd.bos.permission.model;

import java.util.ArrayList;
import java.util.List;

// Data rules assigned to a user, one DataRulesInfo per dimension object.
public class AssignDataRulesInfo {

    private List<DataRulesInfo> dataRulesInfos = new ArrayList<>();

    public AssignDataRulesInfo() {
    }

    public List<DataRulesInfo> getDataRulesInfos() {
        return dataRulesInfos;
    }
}
