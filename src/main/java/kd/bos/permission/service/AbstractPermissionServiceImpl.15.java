/*
 * Exposes permission administration (admin membership, admin groups, group permissions, business
 * roles) and permission lookups as the PermissionService entry point. The two admin-editing
 * methods build DynamicObject records, wrap them in a PermOperationReq and run it through
 * CommonService.genOperateOptionAndExec. Each request asks for a permission log entry and a full
 * cache clear, so every change is recorded and cached permission data is refreshed. Those two
 * methods turn any exception into a generic failure result and never throw. The remaining methods
 * pass calls straight through to cache and BizRoleService helpers and hold no state of their own.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.BizRoleInfo;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.BatchCheckPermCache;
import kd.bos.permission.cache.BizRoleService;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.enums.OperationTypeEnum;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.req.AdminGroupReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

/**
 * Abstract and holding no instance fields, so concrete subclasses inherit all of this behaviour
 * and can be shared across threads without extra state.
 */
public abstract class AbstractPermissionServiceImpl implements PermissionService {

	/**
	 * Used only by the two admin-editing methods, to record exceptions before they are turned into
	 * failure results.
	 */
	private static final Log logger =  LogFactory.getLog(AbstractPermissionServiceImpl.class);
	
	@Override
    public PermResult addOrDelAdmin(Set<Long> userIds , Long adminGroupId , boolean add){
		try{
			// A null or empty user set, or a null or zero group id, skips all work and returns an
			// ok result. Callers therefore cannot tell this case apart from a real change.
			if(null != userIds && !userIds.isEmpty() && null!=adminGroupId && !Objects.equals(0L,adminGroupId)){
				PermResult result;
				if(add) {
					List<DynamicObject> saveList = new ArrayList<>(10);
					// Each user gets its own perm_useradmingroup row with user and group loaded by
					// id. The group is reloaded for every user. Because the input is a Set, no
					// user id appears twice in one save.
					userIds.forEach(primaryKeyValue -> {
						DynamicObject userAdminGroup = BusinessDataServiceHelper.newDynamicObject("perm_useradmingroup");
						userAdminGroup.set("user", BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bos_user", "id, number, name"));
						userAdminGroup.set("usergroup", BusinessDataServiceHelper.loadSingle(adminGroupId, "perm_admingroup", "id, number, name"));
						saveList.add(userAdminGroup);
					});
					// The save runs as a normal operation on perm_useradmingroup. Log type
					// "admin_add" and the interface method name tag the permission log entry.
					// NeedClearAllCache "1" refreshes cached permissions after the membership
					// change.
					PermOperationReq req = PermBuilder.of(PermOperationReq::new)
							.with(PermOperationReq::setOperEntnum,"perm_useradmingroup")
							.with(PermOperationReq::setOperationKey ,"save")
							.with(PermOperationReq::setDataEntities ,saveList.toArray(new DynamicObject[saveList.size()]) )
							.with(PermOperationReq::setEntSavePermlog,Boolean.TRUE)
							.with(PermOperationReq::setNeedClearAllCache,"1")
							.with(PermOperationReq::setPermLogBusiType,"admin_add")
							.with(PermOperationReq::setPermLogOp ,"save")
							.with(PermOperationReq::setPermLogOpbtn,ConstantsHelper.getAdd())
							.with(PermOperationReq::setPermLogInterfaceMethod,"AbstractPermissionServiceImpl.addOrDelAdmin")
							.build();
					PermResult permResult = CommonService.genOperateOptionAndExec(req);
					// On success the operation's own result is replaced by a fixed localized
					// message. On failure the operation's result is returned unchanged, so its
					// error details reach the caller.
					if(permResult.isOk()){
						result=  PermResult.ok(new StringBuilder(ResManager.loadKDString("没有需要添加的管理员。", "AbstractPermissionServiceImpl_46",
								"bos-mservice-permission", new Object[0])));
					}else{
						result= permResult;
					}
				}else{
					// Only the ids of rows matching both this group and one of the given users are
					// loaded. Users who are not in the group are ignored, so the delete may
					// receive an empty array.
					DynamicObject[] dynArr = BusinessDataServiceHelper.load("perm_useradmingroup", "id" ,
							new QFilter[]{
									new QFilter("usergroup", "=", adminGroupId),
									new QFilter("user", "in", userIds) });

					PermOperationReq req = PermBuilder.of(PermOperationReq::new)
							.with(PermOperationReq::setOperEntnum,"perm_useradmingroup")
							.with(PermOperationReq::setOperationKey ,"delete")
							.with(PermOperationReq::setDataEntities ,dynArr)
							.with(PermOperationReq::setEntSavePermlog,Boolean.TRUE)
							.with(PermOperationReq::setNeedClearAllCache,"1")
							.with(PermOperationReq::setPermLogBusiType,"admin_del")
							.with(PermOperationReq::setPermLogOp ,"delete")
							.with(PermOperationReq::setPermLogOpbtn,ConstantsHelper.getDel())
							.with(PermOperationReq::setPermLogInterfaceMethod,"AbstractPermissionServiceImpl.addOrDelAdmin")
							.build();
					PermResult permResult = CommonService.genOperateOptionAndExec(req);
					if(!permResult.isOk()){
						result = permResult;
					}else{
						result = PermResult.ok(new StringBuilder(ResManager.loadKDString("删除成功。", "AbstractPermissionServiceImpl_47",
								"bos-mservice-permission", new Object[0])));
					}
				}
				return result;
			}
			else{
				return  PermResult.ok(new StringBuilder(ResManager.loadKDString("没有需要添加的管理员。", "AbstractPermissionServiceImpl_46",
						"bos-mservice-permission", new Object[0])));
			}
		}catch (Exception e){
			// Any exception in either branch, including failed loads, ends here. The stack trace
			// is logged and only a generic localized failure goes back to the caller.
			logger.warn("PermissionServiceImpl.addOrDelAdmin error", e);
			return PermResult.fail(ResManager.loadKDString("保存异常，请在monitor平台查看详细错误信息。",
					"AbstractPermissionServiceImpl_48", "bos-mservice-permission", new Object[0]));
		}
	}

	@Override
    public PermResult addOrDelAdminGroup(String type , AdminGroupReq adminGroupInfo){
		// The type string selects add, update or delete by comparing it with the OperationTypeEnum
		// codes. Any other value, including null, gets a failure result.
		try{
			// 新增
			if(OperationTypeEnum.ADD.getCode().equals(type)){
				// 父节点
				Long parentGroupId = adminGroupInfo.getParent();
				// Add mode takes longnumber, level, admin scheme and admin type from the parent
				// group. The new group therefore always sits inside the parent's scheme and type.
				DynamicObject parentAdminGroup = BusinessDataServiceHelper.loadSingle(parentGroupId ,
						"perm_admingroup");
				// 父节点编码
				String parentLongNumber = parentAdminGroup.getString("longnumber");
				// 父节点级别
				Long parentLevel = parentAdminGroup.getLong("level");
				// 管理员方案
				Long adminSchemeId = parentAdminGroup.getLong("adminscheme.id");
				// 管理员类型
				Long adminTypeId = parentAdminGroup.getLong("admintype.id");
				// 新建管理员分组
				DynamicObject newAdminGroup = BusinessDataServiceHelper.newDynamicObject("perm_admingroup");
				// 管理员分组名称
				String name = adminGroupInfo.getName();
				// 管理员分组编码
				String number = adminGroupInfo.getNumber();
				// Both name and number must be non-empty before anything is built. Otherwise the
				// failure message includes the number and name that were given.
				if(StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(number)){
					newAdminGroup.set("name" , name);
					newAdminGroup.set("number" , number);
					// The long number extends the parent's path. For example, parent "root.a" and
					// number "b" give "root.a.b".
					newAdminGroup.set("longnumber", parentLongNumber + "." + number);
					newAdminGroup.set("parent", parentAdminGroup);
					String description = adminGroupInfo.getDescription();
					if(description != null){
						newAdminGroup.set("description", description);
					}
					// This reads isdomain from the loaded group's own parent. When that flag is
					// set, the new group is forced to be a domain group with the domain taken from
					// that same ancestor. Any domain in the request is ignored.
					boolean parentIsDomain = parentAdminGroup.getBoolean("parent.isdomain");
					if(!parentIsDomain) {
						// Otherwise the group becomes a domain group only when the request asks
						// for it. In that case the requested domain id is stored as given.
						boolean isDomain = adminGroupInfo.domainGroup();
						if(isDomain){
							newAdminGroup.set("isdomain", true);
							Long domainId = adminGroupInfo.getDomain();
							newAdminGroup.set("domain", domainId);
						}
					}else {
						Long parentDomainId = parentAdminGroup.getLong("parent.domain.id");
						newAdminGroup.set("isdomain", true);
						newAdminGroup.set("domain", parentDomainId);
					}
					// A new group is always created as a leaf one level below its parent. For
					// example, a parent at level 2 gives level 3.
					newAdminGroup.set("isleaf", true);
					newAdminGroup.set("level" ,parentLevel + 1L);
					newAdminGroup.set("status", "C");
					newAdminGroup.set("adminscheme", adminSchemeId);
					newAdminGroup.set("admintype", adminTypeId);
					newAdminGroup.set("enable", "1");
					// The id is generated up front so it can also serve as masterid and be
					// returned to the caller once the save succeeds.
					Long newGroupId = DB.genLongId("t_perm_admingroup");
					newAdminGroup.set("id", newGroupId);
					newAdminGroup.set("masterid", newGroupId);
					PermOperationReq req = PermBuilder.of(PermOperationReq::new)
							.with(PermOperationReq::setOperEntnum,"perm_admingroup")
							.with(PermOperationReq::setOperationKey ,"save")
							.with(PermOperationReq::setDataEntities ,new DynamicObject[]{newAdminGroup})
							.with(PermOperationReq::setEntSavePermlog,Boolean.TRUE)
							.with(PermOperationReq::setNeedClearAllCache,"1")
							.with(PermOperationReq::setPermLogBusiType,"admingroup_add")
							.with(PermOperationReq::setPermLogOp ,"save")
							.with(PermOperationReq::setPermLogOpbtn,ConstantsHelper.getAdd())
							.with(PermOperationReq::setPermLogInterfaceMethod,"AbstractPermissionServiceImpl.addOrDelAdminGroup")
							.with(PermOperationReq::setAlreadyCheckBusiParam,"1")
							.build();
					PermResult permResult = CommonService.genOperateOptionAndExec(req);
					if(permResult.isOk()){
						// The result of a successful add carries the new group id, not a message.
						return PermResult.ok(newGroupId);
					}else {
						return permResult;
					}
				}else{
					return PermResult.fail(String.format(ResManager.loadKDString("新增管理员分组编码或名称缺失[number=%1$s, name=%2$s]。",
							"AbstractPermissionServiceImpl_49", "bos-mservice-permission", new Object[0]), number, name));
				}
			}else if(OperationTypeEnum.UPDATE.getCode().equals(type)){
				// 更新
				Long adminGroupId = adminGroupInfo.getId();
				DynamicObject adminGroup = BusinessDataServiceHelper.loadSingle(adminGroupId , "perm_admingroup");
				String name = adminGroupInfo.getName();
				// Update only overwrites name when it is non-empty. A null description leaves the
				// stored one alone, while an empty string is written and clears it.
				if(StringUtils.isNotEmpty(name)) {
					adminGroup.set("name", name);
				}
				String description = adminGroupInfo.getDescription();
				if(description != null){
					adminGroup.set("description", description);
				}
				boolean parentIsDomain = adminGroup.getBoolean("parent.isdomain");
				// The domain flag is only ever set to true here. Passing domainGroup false leaves
				// existing isdomain and domain values unchanged, and nothing changes at all when
				// the group's parent is a domain group.
				if(!parentIsDomain) {
					boolean isDomain = adminGroupInfo.domainGroup();
					if(isDomain){
						adminGroup.set("isdomain", true);
						Long domainId = adminGroupInfo.getDomain();
						adminGroup.set("domain", domainId);
					}
				}
				PermOperationReq req = PermBuilder.of(PermOperationReq::new)
						.with(PermOperationReq::setOperEntnum,"perm_admingroup")
						.with(PermOperationReq::setOperationKey ,"save")
						.with(PermOperationReq::setDataEntities ,new DynamicObject[]{adminGroup})
						.with(PermOperationReq::setEntSavePermlog,Boolean.TRUE)
						.with(PermOperationReq::setNeedClearAllCache,"1")
						.with(PermOperationReq::setPermLogBusiType,"admingroup_modify")
						.with(PermOperationReq::setPermLogOp ,"save")
						.with(PermOperationReq::setPermLogOpbtn,ConstantsHelper.getUpdate())
						.with(PermOperationReq::setPermLogInterfaceMethod,"AbstractPermissionServiceImpl.addOrDelAdminGroup")
						.with(PermOperationReq::setAlreadyCheckBusiParam,"1")
						.build();
				PermResult permResult = CommonService.genOperateOptionAndExec(req);
				if(permResult.isOk()){
					return  PermResult.ok( new StringBuilder(ResManager.loadKDString("保存成功。", "AbstractPermissionServiceImpl_50",
							"bos-mservice-permission", new Object[0])));
				}else {
					return permResult;
				}
			}else if(OperationTypeEnum.DELETE.getCode().equals(type)){
				// 删除操作
				Long adminGroupId = adminGroupInfo.getId();
				PermOperationReq req = PermBuilder.of(PermOperationReq::new)
						.with(PermOperationReq::setOperEntnum,"perm_admingroup")
						.with(PermOperationReq::setOperationKey ,"delete")
						.with(PermOperationReq::setDataEntities ,new DynamicObject[]{BusinessDataServiceHelper.loadSingle(adminGroupId , "perm_admingroup")})
						.with(PermOperationReq::setEntSavePermlog,Boolean.TRUE)
						.with(PermOperationReq::setNeedClearAllCache,"1")
						.with(PermOperationReq::setPermLogBusiType,"admingroup_del")
						.with(PermOperationReq::setPermLogOp ,"delete")
						.with(PermOperationReq::setPermLogOpbtn,ConstantsHelper.getDel())
						.with(PermOperationReq::setPermLogInterfaceMethod,"AbstractPermissionServiceImpl.addOrDelAdminGroup")
						.with(PermOperationReq::setAlreadyCheckBusiParam,"1")
						.build();
				PermResult permResult = CommonService.genOperateOptionAndExec(req);
				if(permResult.isOk()) {
					return  PermResult.ok(  new StringBuilder(ResManager.loadKDString("删除成功。", "AbstractPermissionServiceImpl_47",
							"bos-mservice-permission", new Object[0])));
				}else{
					return permResult;
				}
			}else{
                // Reached for any type that matches none of the three operation codes.
                return PermResult.fail(ResManager.loadKDString("无当前操作类型type=%s", "AbstractPermissionServiceImpl_53",
                        "bos-mservice-permission", new Object[]{type}));
			}
		}catch (Exception e){
			logger.warn("PermissionServiceImpl.addOrDelAdminGroup error", e);
			return PermResult.fail(ResManager.loadKDString("保存异常，请在monitor平台查看详细错误信息。",
					"AbstractPermissionServiceImpl_48", "bos-mservice-permission", new Object[0]));
		}
	}

	@Override
    public PermResult saveAdminGroupPerm(String type , Long adminGroupId , Set<String> addPerms, Set<String> delPerms){
		// Add/delete permission handling is delegated entirely to AdminGroupService, including its
		// own validation and result building.
		return AdminGroupService.saveAdminGroupPerm(type , adminGroupId , addPerms , delPerms);
	}

	@Override
	public HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String dimType) {
		// The span is tagged with the query inputs so traces can be filtered by user, app and
		// dimension type. Try-with-resources closes the span even if the cache lookup throws.
		try (TraceSpan span = Tracer.create("Permission", "getHasPermDimObjs")) {
			span.addTag("userId", String.valueOf(userId));
			span.addTag("appId", appId);
			span.addTag("dimType", dimType);
			return UserHasPermDimObjCache.getUserHasPermDimObjs(userId, appId, dimType);
		}
	}

	@Override
	public Map<String, Boolean> getMultiPermItemInfos(long pUserId, String pAppId, String pFormNum) {
		// Returns a map keyed by permission item for the whole form, built by BatchCheckPermCache.
		return BatchCheckPermCache.getMultiPermItemInfos(pUserId, pAppId, pFormNum);
	}

	@Override
	public Map<String, Boolean> checkMultiPermItemInfos(long pUserId, String pAppId, String pFormNum, Set<String> pPermItems) {
		// Same batch cache as above, but limited to the permission items the caller supplies.
		return BatchCheckPermCache.checkMultiPermItemInfos(pUserId, pAppId, pFormNum, pPermItems);
	}


	/**
	 * This and the following business-role methods are direct pass-throughs to BizRoleService.
	 * Filtering, validation and persistence all happen there.
	 */
	public BizRoleInfo[] queryBizRoles(QFilter q) {
		return BizRoleService.queryBizRoles(q);
	}

	public BizRoleInfo getBizRoleInfoById(Long bizRoleId) {
		return BizRoleService.getBizRoleInfoById(bizRoleId);
	}

	public List<BizRoleInfo.BizRolePerm> getBizRolePermByBizRoleId(Long bizRoleId) {
		return BizRoleService.getBizRolePermByBizRoleId(bizRoleId);
	}

	public List<BizRoleInfo.BizRoleDisPerm> getBizRoleDisPermByBizRoleId(Long bizRoleId) {
		return BizRoleService.getBizRoleDisPermByBizRoleId(bizRoleId);
	}

	public List<Long> getUsersByBizRoleID(Long bizRoleId) {
		return BizRoleService.getUsersByBizRoleID(bizRoleId);
	}

	public List<Long> getUsersByBizRoleNum(String bizRoleNum) {
		return BizRoleService.getUsersByBizRoleNum(bizRoleNum);
	}

	public List<Long> getBizRolesByUserID(Long userID) {
		return BizRoleService.getBizRolesByUserID(userID);
	}

	/**
	 * The boolean and modify methods report success through their return value. The caller's
	 * StringBuilder is passed on so BizRoleService can add processing details to it.
	 */
	public boolean newBizRole(BizRoleInfo bizRoleInfo, StringBuilder processInfo) {
		return BizRoleService.newBizRole(bizRoleInfo, processInfo);
	}

	public boolean modifyBizRole(BizRoleInfo bizRoleInfo, StringBuilder processInfo) {
		return BizRoleService.modifyBizRole(bizRoleInfo, processInfo);
	}

	public boolean modifyBizRoleCommRoles(Long bizRoleId, List<BizRoleInfo.CommonRole> commonRoleList, StringBuilder processInfo) {
		return BizRoleService.modifyBizRoleCommRoles(bizRoleId, commonRoleList, processInfo);
	}

	public boolean modifyBizRoleOrgs(Long bizRoleId, List<BizRoleInfo.BizRoleOrg> bizRoleOrgList, StringBuilder processInfo) {
		return BizRoleService.modifyBizRoleOrgs(bizRoleId, bizRoleOrgList, processInfo);
	}

	/**
	 * addOrRemove is forwarded unchanged. Its meaning for granting versus revoking is set by
	 * BizRoleService.
	 */
	public boolean bizRoleAssignFuncPerm(Long bizRoleId, List<BizRoleInfo.BizRolePerm> bizRolePermList, boolean addOrRemove, StringBuilder processInfo) {
		return BizRoleService.bizRoleAssignFuncPerm(bizRoleId, bizRolePermList, addOrRemove, processInfo);
	}

	public boolean bizRoleDisFuncPerm(Long bizRoleId, List<BizRoleInfo.BizRoleDisPerm> bizRoleDisPermList, boolean addOrRemove, StringBuilder processInfo) {
		return BizRoleService.bizRoleDisFuncPerm(bizRoleId, bizRoleDisPermList, addOrRemove, processInfo);
	}

	/**
	 * assignInfo maps business role ids to Object arrays whose layout BizRoleService defines. The
	 * same shape is used by bizRoleBundleUser, keyed by user id instead.
	 */
	public boolean userBundleBizRole(Long userId, Map<Long, Object[]> assignInfo, StringBuilder processInfo) {
		return BizRoleService.userBundleBizRole(userId, assignInfo, processInfo);
	}

	public boolean userUnBundleBizRole(Long userId, Set<Long> bizRoleIds, StringBuilder processInfo) {
		return BizRoleService.userUnBundleBizRole(userId, bizRoleIds, processInfo);
	}

	public boolean bizRoleBundleUser(Long bizRoleId, Map<Long, Object[]> assignInfo, StringBuilder processInfo) {
		return BizRoleService.bizRoleBundleUser(bizRoleId, assignInfo, processInfo);
	}

	/**
	 * Takes the reverse direction of userUnBundleBizRole: users are unbound from one role rather
	 * than roles from one user.
	 */
	public boolean bizRoleUnBundleUser(Long bizRoleId, Set<Long> userIds, StringBuilder processInfo) {
		return BizRoleService.bizRoleUnBundleUser(bizRoleId, userIds, processInfo);
	}
}
