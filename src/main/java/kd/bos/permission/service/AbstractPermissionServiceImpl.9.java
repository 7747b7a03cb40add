/*
 * Implements the shared part of the permission service on top of the platform's data helpers. It
 * edits, loads and deletes business partner and partner-user records, maintains entity-to-app
 * links, records or removes a user's disabled function permissions, and answers which dimension
 * objects a user may act on for a permission item. Loads copy record properties into plain beans
 * by reflection. Edits go through modifyObject and then stamp modifier and time before saving.
 * Writes to disabled permissions clear two permission caches, and the dimension-object query
 * layers admin charge orgs over the per-user cache result.
 */
package kd.bos.permission.service;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermDimObjResultImpl;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserRoleCache;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.Bizpartner;
import kd.bos.permission.model.BizpartnerUser;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public abstract class AbstractPermissionServiceImpl implements PermissionService
{
	private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);

	/**
	 * Loads the stored partner by id, lets modifyObject apply the bean onto it, and saves only
	 * when that succeeds. A null errorInfo gives false with nothing recorded, since there is
	 * nowhere to report the reason.
	 */
	@Override
	public boolean modifyBizpartner(Bizpartner bo, StringBuilder errorInfo)
	{
		if (errorInfo == null) return false;
		if (bo == null || bo.getId() == null)
		{
			errorInfo.append(ResManager.loadKDString("bizpartner或 bizpartner.Id不能为空", "AbstractPermissionServiceImpl_30", "bos-mservice-permission"));
			return false;
		}

		DynamicObject dobj = BusinessDataServiceHelper.loadSingle(bo.getId(), "bd_bizpartner");
		boolean isSuccess = modifyObject(bo, "bd_bizpartner", errorInfo, dobj);
		if (!isSuccess) return false;
		// Set after modifyObject, so these two audit values always win over anything the bean
		// carried for the same properties.
		dobj.set("modifier", RequestContext.get().getUserId());
		dobj.set("modifytime", TimeServiceHelper.now());
		SaveServiceHelper.save(dobj.getDataEntityType(), new DynamicObject[] { dobj });

		return true;
	}

	/**
	 * Same flow as modifyBizpartner, aimed at the partner-user entity; the missing-id message
	 * reuses the partner text key.
	 */
	@Override
	public boolean modifyBizpartnerUser(BizpartnerUser bo, StringBuilder errorInfo)
	{
		if (errorInfo == null) return false;
		if (bo == null || bo.getId() == null)
		{
			errorInfo.append(ResManager.loadKDString("bizpartner或 bizpartner.Id不能为空", "AbstractPermissionServiceImpl_30", "bos-mservice-permission"));
			return false;
		}

		DynamicObject dobj = BusinessDataServiceHelper.loadSingle(bo.getId(), "bos_bizpartneruser");
		boolean isSuccess = modifyObject(bo, "bos_bizpartneruser", errorInfo, dobj);
		if (!isSuccess) return false;
		dobj.set("modifier", RequestContext.get().getUserId());
		dobj.set("modifytime", TimeServiceHelper.now());
		SaveServiceHelper.save(dobj.getDataEntityType(), new DynamicObject[] { dobj });

		return true;
	}

	/**
	 * Builds one relation row per entity and app pair. For example, {"E1":["A1","A2"],"E2":[]}
	 * yields two new rows for E1 and deletes every existing relation of E2. An empty map is
	 * rejected before any delete runs.
	 */
	@Override
	public boolean saveEntityAppRelation(Map<String, List<String>> entityAppMap, StringBuilder errorInfo)
	{
		if (entityAppMap.size() == 0)
		{
			errorInfo.append(ResManager.loadKDString("entityAppMap不能为空", "AbstractPermissionServiceImpl_31", "bos-mservice-permission"));
			return false;
		}
		int i = 0;
		DynamicObjectCollection dobjs = new DynamicObjectCollection();
		ArrayList<String> deleteArray = new ArrayList<>();
		for (Map.Entry<String, List<String>> entry : entityAppMap.entrySet())
		{
			// entities without any app lose all their existing relations
			if ((entry.getValue() == null) || (entry.getValue().size() == 0))
			{
				deleteArray.add(entry.getKey());
			}
			else
			{
				for (String appId : entry.getValue())
				{
					DynamicObject dobj = BusinessDataServiceHelper.newDynamicObject("perm_bizobjapp");
					dobj.set("bizobj", entry.getKey());
					dobj.set("bizapp", appId);
					dobjs.add(dobj);
					i++;
				}
			}
		}
		// The delete runs before the save and only touches entities listed with no apps. Relations
		// already stored for entities in the new rows are not removed here.
		DeleteServiceHelper.delete("perm_bizobjapp", new QFilter[] { new QFilter("bizobj", "in", deleteArray) });
		// i counts the built rows; with none the save call is skipped and the result is still
		// true.
		if (i == 0) return true;
		SaveServiceHelper.save(dobjs.getDynamicObjectType(), dobjs.toArray());

		return true;
	}

	/**
	 * Deletes all records of entityNo whose id is in ids. Any exception is caught: the entity name
	 * and message are appended to errorInfo, and the whole buffer (including earlier text) is
	 * logged. false is then returned instead of rethrowing.
	 */
	private boolean deleteObj(String entityNo, List<Long> ids, StringBuilder errorInfo)
	{
		try
		{
			DeleteServiceHelper.delete(entityNo, new QFilter[] { new QFilter("id", "in", ids) });
			return true;
		}
		catch (Exception e)
		{
			errorInfo.append(String.format(ResManager.loadKDString("删除%s时出现异常:", "AbstractPermissionServiceImpl_32", "bos-mservice-permission"), new Object[] { entityNo })).append(e.getMessage());

			logger.warn(errorInfo.toString(), e);
		}
		return false;
	}

	@Override
	public boolean deleteBizpartner(List<Long> ids, StringBuilder errorInfo)
	{
		return deleteObj("bd_bizpartner", ids, errorInfo);
	}

	@Override
	public boolean deleteBizpartnerUser(List<Long> ids, StringBuilder errorInfo)
	{
		return deleteObj("bos_bizpartneruser", ids, errorInfo);
	}

	@Override
	@Deprecated
	public boolean deleteUser(List<Long> ids, StringBuilder errorInfo)
	{
		return true;
	}

	/**
	 * Fills obj from the record with the given id, matching each field declared directly on obj's
	 * class (inherited fields are not visited) to a property of the same name. The first public
	 * method named set plus the capitalised field name receives the value.
	 */
	@Deprecated
	private boolean queryObject(Object obj, String entityNo, Long id, StringBuilder errorInfo)
	{
		DynamicObject userObj = BusinessDataServiceHelper.loadSingle(id, entityNo);

		Field[] fields = obj.getClass().getDeclaredFields();
		Method[] mthArr = obj.getClass().getMethods();

		// copies each loaded property into the bean through its matching setter
		for (int i = 0; i < fields.length; i++) {
		try
		{
			Object value;
			String fieldName = fields[i].getName();
			try
			{
				value = userObj.get(fieldName);
			}
			catch (ORMDesignException e)
			{
				logger.warn(getErrorMessage(), e);
				continue;
			}
			if (null != value)
			{
				// Multilingual values are reduced to the text for the current locale before the
				// setter sees them.
				if ((value instanceof ILocaleString)) {
					value = ((ILocaleString)value).getLocaleValue();
				}
				String curMethodName = "set" + upperFirstLetterCase(fields[i].getName());
				for (Method method : mthArr)
				{
					if (method.getName().equals(curMethodName))
					{
						// Reference properties arrive as DynamicObject. They are reduced to their
						// id when the setter takes String or Long; otherwise the object itself is
						// passed.
						if ((value instanceof DynamicObject))
						{
							if (method.getParameterTypes()[0] == String.class)
								value = ((DynamicObject)value).getString("id");
							else if (method.getParameterTypes()[0] == Long.class) {
								value = Long.valueOf(((DynamicObject)value).getLong("id"));
							}
						}
						method.invoke(obj, new Object[] { value });
						break;
					}
				}
			}
		} catch (Exception e) {
			String errorMsg = String.format(
					ResManager.loadKDString("获取类中属性名失败或获取类中方法名失败, 当前Fields为：%1$s，主要原因：%2$s", "AbstractPermissionServiceImpl_33", "bos-mservice-permission"), 
					fields[i], e.getMessage());
			
			logger.warn(errorMsg, e);
			errorInfo.append(errorMsg);
			
			return false;
		 }		
		}
		return true;
	}

	/**
	 * Returns null instead of a partly filled bean whenever queryObject reports failure; the
	 * reason is then in errorInfo.
	 */
	@Override
	public kd.bos.permission.model.User queryUser(Long id, StringBuilder errorInfo)
	{
		kd.bos.permission.model.User user = new kd.bos.permission.model.User();

		boolean isSuccess = queryObject(user, "bos_user", id, errorInfo);

		if (!isSuccess) user = null;

		return user;
	}

	@Override
	public Bizpartner queryBizpartner(Long id, StringBuilder errorInfo)
	{
		Bizpartner bos_bizpartner = new Bizpartner();

		boolean isSuccess = queryObject(bos_bizpartner, "bd_bizpartner", id, errorInfo);

		if (!isSuccess) bos_bizpartner = null;

		return bos_bizpartner;
	}

	@Override
	public BizpartnerUser queryBizpartnerUser(Long id, StringBuilder errorInfo)
	{
		BizpartnerUser bos_bizpartneruser = new BizpartnerUser();

		boolean isSuccess = queryObject(bos_bizpartneruser, "bos_bizpartneruser", id, errorInfo);

		if (!isSuccess) bos_bizpartneruser = null;

		return bos_bizpartneruser;
	}

	/**
	 * The source and bizRoleId arguments are ignored; both deprecated overloads delegate to the
	 * five-argument form, and the org variant fixes the dimension type to bos_org.
	 */
	@Override
	@Deprecated
	public boolean userDisFuncPerm(Long userId, String dimType, List<Long> dimObjIds, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, String source, Long bizRoleId) {
		return userDisFuncPerm(userId, dimType, dimObjIds, appEntityPermItemMap, addOrRemove);
	}

	@Override
	@Deprecated
	public boolean userDisFuncPerm(Long userId, List<Long> orgIds, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, String source, Long bizRoleId) {
		return userDisFuncPerm(userId, "bos_org", orgIds, appEntityPermItemMap, addOrRemove);
	}

	/**
	 * Adds (addOrRemove true) or removes disabled function permissions for one user across every
	 * id in dimObjIds. It returns false without touching the store or caches when userId or
	 * dimObjIds is missing, or when adding with an empty map.
	 */
	@Override
	public boolean userDisFuncPerm(Long userId, String dimType, List<Long> dimObjIds, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove) {
		if ((userId == null) || (dimObjIds == null) || (dimObjIds.size() == 0)) {
			return false;
		}
		// The whole returned array is used to match existing rows, while only element 1 is written
		// into new rows.
		String[] dimTypeInfo = PermCommonUtil.getSuitableDimType(dimType);

		if (addOrRemove)
		{
			if ((appEntityPermItemMap == null) || (appEntityPermItemMap.size() == 0)) {
				return false;
			}

			// Reads the rows already disabled for this user on these dimension objects, flattened
			// to keys shaped app#entity|item, e.g. app A, entity E, item P gives "A#E|P".
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("perm_disfunperm", "bizapp_id,entitytype_id,permitem_id", 
					new QFilter[] { new QFilter("org", "in", dimObjIds), new QFilter("user", "=", userId), new QFilter("dimtype", "in", Arrays.asList(dimTypeInfo)) });

			int disObjLength = dynamicObjects.size();
			List<String> appEntityPermItems = new ArrayList<>(disObjLength);
			for (int i = 0; i < disObjLength; i++) {
				String bizAppId = ((DynamicObject)dynamicObjects.get(i)).getString("bizapp_id");
				String entityId = ((DynamicObject)dynamicObjects.get(i)).getString("entitytype_id");
				String permItemId = ((DynamicObject)dynamicObjects.get(i)).getString("permitem_id");
				StringBuilder sbAppEntityPermItem = new StringBuilder().append(bizAppId).append('#').append(entityId).append('|').append(permItemId);
				appEntityPermItems.add(sbAppEntityPermItem.toString());
			}

			// drop the permission items that are already disabled for this user
			Iterator<Map.Entry<String, Map<String, List<String>>>> iterAppEntityPermItem = appEntityPermItemMap.entrySet().iterator();
			while (iterAppEntityPermItem.hasNext())
			{
				Map.Entry<String, Map<String, List<String>>> entry = iterAppEntityPermItem.next();
				String appId = entry.getKey();
				Map<String, List<String>> entityPermItemMap = entry.getValue();
				Iterator<Map.Entry<String, List<String>>> iterEntityPermItem = entityPermItemMap.entrySet().iterator();
				while (iterEntityPermItem.hasNext())
				{
					Map.Entry<String, List<String>> ventry = iterEntityPermItem.next();
					String entity = ventry.getKey();
					List<String> permItemList = ventry.getValue();
					Iterator<String> iterPermItem = permItemList.iterator();
					while (iterPermItem.hasNext())
					{
						String permItem = iterPermItem.next();
						StringBuilder sbStr = new StringBuilder(appId).append('#').append(entity).append('|').append(permItem);

						// Matching is by the composed key, so an item already disabled for any one
						// of the dimension objects is skipped for all of them.
						if (appEntityPermItems.contains(sbStr.toString())) {
							iterPermItem.remove();
						}
					}
					if (permItemList.isEmpty()) {
						iterEntityPermItem.remove();
					}
				}
				if (entityPermItemMap.size() == 0) {
					iterAppEntityPermItem.remove();
				}
			}

			List<DynamicObject> objList = new ArrayList<>();
			for (Map.Entry<String, Map<String, List<String>>> appEntityPermItemEntry : appEntityPermItemMap.entrySet())
			{
				String appId = appEntityPermItemEntry.getKey();
				Map<String, List<String>> entityPermItemMap = appEntityPermItemEntry.getValue();
				for (Map.Entry<String, List<String>> entityPermItemEntry : entityPermItemMap.entrySet())
				{
					String entityId = entityPermItemEntry.getKey();
					List<String> permItemList = entityPermItemEntry.getValue();
					// One row per remaining item and dimension object: 2 items on 3 orgs give 6
					// rows.
					for (String permItemId : permItemList) {
						for (Long dimObjId : dimObjIds) {
							DynamicObject disFuncPerm = BusinessDataServiceHelper.newDynamicObject("perm_disfunperm");
							disFuncPerm.set("user", userId);
							disFuncPerm.set("org", dimObjId);
							disFuncPerm.set("dimtype", dimTypeInfo[1]);
							disFuncPerm.set("bizapp", appId);
							disFuncPerm.set("entitytype", entityId);
							disFuncPerm.set("permitem", permItemId);
							disFuncPerm.set("from", 0);
							objList.add(disFuncPerm);
						}
					}
				}
			}
			if ((objList != null) && (objList.size() > 0)) {
				SaveServiceHelper.save(objList.get(0).getDataEntityType(), objList.toArray());
			}
		}
		else
		{
			QFilter[] qFilters = null;
			qFilters = new QFilter[] { new QFilter("org", "in", dimObjIds), new QFilter("dimtype", "in", Arrays.asList(dimTypeInfo)), new QFilter("user", "=", userId) };

			// Removal ignores appEntityPermItemMap and deletes every disabled permission of the
			// user on those dimension objects and types.
			DeleteServiceHelper.delete("perm_disfunperm", qFilters);
		}
		// Both caches are cleared after either branch, so later permission reads see the change.
		CacheMrg.clearCache(CacheMrg.getType4UserDirectFunPermService());
		CacheMrg.clearCache(CacheMrg.getType4BizRoleFunPermService());
		return true;
	}

	/**
	 * Regroups the per-app entity sets from PermRoleHelper into lists keyed by app id; an app id
	 * seen once simply gets its set copied into a new list.
	 */
	@Override
	public Map<String, List<String>> getAppEntityByRoleSet(Set<String> roleIdSet) {
		Map<String, Set<String>> commRoleAppEntSetMap = PermRoleHelper.getCommRoleAppEntSetMap(roleIdSet);
		Map<String, List<String>> appEntityMap = new HashMap<>();
		for (Map.Entry<String, Set<String>> entry : commRoleAppEntSetMap.entrySet()) {
			String appId = entry.getKey();
			appEntityMap.computeIfAbsent(appId, k -> new ArrayList<>()).addAll(entry.getValue());
		}
		return appEntityMap;
	}

	@Override
	public Set<String> getRoles(Long pUserId, Long pOrgId) {
		return UserRoleCache.getRoles(pUserId, pOrgId);
	}

	/**
	 * Resolves the effective app id first, then returns "all objects, empty list" early when the
	 * entity needs no check: permission in all user apps, no function control, or no permission
	 * items. Otherwise the cached per-user result is combined with the admin result.
	 */
	@Override
	public HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId) {
		// The span is closed by try-with-resources on every return path, including the early ones.
		try (TraceSpan tc = Tracer.create("Permission", "getHasPermDimObjs");) {
			tc.addTag("userId", String.valueOf(userId));
			tc.addTag("appId", appId);
			tc.addTag("entityNum", entityNum);
			tc.addTag("permItemId", permItemId);
			appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
			String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
			boolean hasPermInAllUserApp = PermCommonUtil.checkPermInAllUserApp(checkPermAppId, entityNum);
			if (hasPermInAllUserApp) {
				return new HasPermDimObjResultImpl(true, new ArrayList<>());
			}
			PermissionControlType permCtrlType = FormHelper.getPermissionControlType(entityNum);
			boolean controlFunction = permCtrlType.isControlFunction();
			if (!controlFunction)
				return new HasPermDimObjResultImpl(true, new ArrayList<>());
			Set<String> permItems = EntityMetadataCache.getPermissionItems(entityNum);
			if (CollectionUtils.isEmpty(permItems)) {
				return new HasPermDimObjResultImpl(true, new ArrayList<>());
			}
			HasPermDimObjResultImpl impl = null;
			// The admin branch uses mustQueryAll false, unlike getAdminChargeOrgs. Under the "10"
			// admin check the admin answer is final: its orgs when the admin permission check
			// passes, otherwise no orgs and no full access.
			if ((isAdminUser(userId)) && (PermCommonUtil.needCheckAdminPerm(checkPermAppId, entityNum))) {
				HasPermOrgResult hasPermOrgResult = getAdminChargeOrg(userId, "15", false);
				boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
				List<Long> adminChargeOrgs = hasPermOrgResult.getHasPermOrgs();
				boolean adminPermResult = AdminPermCache.checkAdminPerm(userId, checkPermAppId, entityNum, permItemId);
				if (isAdminUser(userId, "10")) {
					if (!adminPermResult) {
						adminChargeOrgs = new ArrayList<>();
						hasAllOrgPerm = false;
					}
					return new HasPermDimObjResultImpl(hasAllOrgPerm, adminChargeOrgs);
				}
				if (adminPermResult) {
					impl = new HasPermDimObjResultImpl(hasAllOrgPerm, adminChargeOrgs);
				}
			}
			HasPermDimObjResult result = UserHasPermDimObjCache.getAllHasPermDimObjs(Long.valueOf(userId), checkPermAppId, entityNum, permItemId);
			// Admin orgs only matter when the cached result lacks full access. A full-access admin
			// result replaces it; otherwise the admin orgs are appended to the cached result's own
			// list, which is then returned.
			if ((!result.hasAllDimObjPerm()) && (impl != null))
			{
				if (impl.hasAllDimObjPerm()) {
					return impl;
				}
				result.getHasPermDimObjs().addAll(impl.getHasPermDimObjs());
			}
			return result;
		}
	}

	/**
	 * Asks for the complete charge list (mustQueryAll true) and drops the all-orgs flag, returning
	 * only the org ids.
	 */
	@Override
	public List<Long> getAdminChargeOrgs(Long adminUserId)
	{
		HasPermOrgResult adminChargeOrg = getAdminChargeOrg(adminUserId, "15", true);

		List<Long> orgIdList = adminChargeOrg.getHasPermOrgs();

		return orgIdList;
	}

	@Override
	@Deprecated
	public HasPermOrgResult getAdminChargeOrg(Long adminUserId, String orgViewType, boolean mustQueryAll)
	{
		// The old-admin switch is read on each call and passed through the parameter map to
		// getAdminChargeOrgWithParaMap.
		Map<String, Object> paraMap = new HashMap<>(8);
		paraMap.put("enableOldAdmin", Boolean.valueOf(PermCommonUtil.hasEnableOldAdmin()));
		return getAdminChargeOrgWithParaMap(adminUserId, orgViewType, mustQueryAll, paraMap);
	}
}
