package kd.bos.permission.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.service.DataPermission;
import kd.bos.permission.service.FunctionPermission;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;

// Query filters from a user's view and data permission.
public class PermFilterUtil {

    private static final String VIEW_ITEM = "47150e89000000ac";

    // The rows of the orgs where the user holds the view item, narrowed by his data permission; null = every row.
    public static QFilter getViewPermFilter(Long userId, String appId, String entityNum) {
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        QFilter view = viewFilter(userId, PermCommonUtil.getCheckPermAppId(appId, entityNum), entityNum, PermCommonUtil.getCheckPermDimObjFieldKey(entityNum));
        QFilter data = Boolean.TRUE.equals(BaseDataServiceHelper.checkBaseDataCtrl(entityNum)) ? null
                : DataPermission.getDataPermWithOrg(userId, PermCommonUtil.getCheckPermAppId2(appId, entityNum), entityNum, new HashMap<>(8));
        return view == null ? data : data == null ? view : view.and(data);
    }

    // For the current user: the view filter and the data permission; for base data under org-sharing control, the
    // view filter on the use org (assist dimension field, else the dimension field) and no data permission.
    public static List<QFilter> getPermAndBdCtrlFilter(String checkRightAppId, String formNum, Map<String, Object> customParam) {
        long userId = RequestContext.get().getCurrUserId();
        String entityNum = PermCommonUtil.entityOf(formNum);
        String appId = PermCommonUtil.getAppIdFromSuspectedAppNum(checkRightAppId);
        boolean bdCtrl = Boolean.TRUE.equals(BaseDataServiceHelper.checkBaseDataCtrl(entityNum));
        String field = PermCommonUtil.getCheckPermDimObjFieldKey(entityNum);
        String useOrgField = PermCommonUtil.getCheckPermOrg(entityNum, "2");
        List<QFilter> filters = new ArrayList<>(2);
        QFilter view = viewFilter(userId, PermCommonUtil.getCheckPermAppId(appId, entityNum), entityNum,
                bdCtrl && StringUtils.isNotEmpty(field) && StringUtils.isNotEmpty(useOrgField) ? useOrgField : field);
        QFilter data = bdCtrl ? null : DataPermission.getDataPermWithOrg(userId, PermCommonUtil.getCheckPermAppId2(appId, entityNum), entityNum, customParam);
        for (QFilter filter : new QFilter[] { view, data }) {
            if (filter != null) {
                filters.add(filter);
            }
        }
        return filters;
    }

    // null when the user may view the rows of every org (or the view item is not bound); without a dimension field,
    // all rows or none.
    private static QFilter viewFilter(long userId, String checkPermAppId, String entityNum, String field) {
        if (!PermCommonUtil.hasBindingFunctionPerm(entityNum, VIEW_ITEM)) {
            return null;
        }
        String dimType = PermCommonUtil.getDimTypeByEntityNum(entityNum);
        if (StringUtils.isEmpty(field)) {
            int has = FunctionPermission.check(userId, PermCommonUtil.getPermOrgViewScheme(entityNum), dimType, 0L, checkPermAppId, entityNum, VIEW_ITEM);
            return has == 1 ? null : new QFilter("id", "in", Collections.emptyList());
        }
        HasPermDimObjResult dimObjs = FunctionPermission.getAllPermDimObjs(userId, dimType, checkPermAppId, entityNum, VIEW_ITEM);
        return dimObjs.hasAllDimObjPerm() ? null : new QFilter(field, "in", dimObjs.getHasPermDimObjs());
    }
}
