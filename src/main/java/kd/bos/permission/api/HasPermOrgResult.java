package kd.bos.permission.api;

import java.util.List;

// Permitted organisations: all of them, or the listed ids.
public interface HasPermOrgResult {

    boolean hasAllOrgPerm();

    List<Long> getHasPermOrgs();
}
