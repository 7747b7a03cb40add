package kd.bos.permission.api;

import java.util.List;

// Permitted dimension objects: all of them, or the listed ids.
public interface HasPermDimObjResult {

    boolean hasAllDimObjPerm();

    List<Long> getHasPermDimObjs();
}
