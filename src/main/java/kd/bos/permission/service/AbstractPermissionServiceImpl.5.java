/*
 * Serves permission queries: whether a user is an admin and of which type, field-level control
 * rules, and the menus a user may not open. It also routes role, user and organization assignments
 * to bundle or unbundle operations. Most read methods hand the call to AdminUserCache,
 * FieldPermission, FieldPermissionCache or UserMenuService inside a trace span tagged with their
 * inputs. The two rule-map methods also open an ObserveRecord with a 500 ms cost threshold.
 * getFieldControlRules additionally memoizes its lookup per thread. The assignment overloads only
 * pick bundle or unbundle from ifAdd, reshape the input and fill in defaults.
 */
package kd.bos.permission.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.government.observe.ObserveRecord;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.PermRes;
import kd.bos.permission.model.perm.req.field.FieldControlRules2RuleReq;
import kd.bos.permission.model.perm.req.field.GetFieldControlRulesReq;
import kd.bos.permission.service.user.UserMenuService;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public abstract class AbstractPermissionServiceImpl implements PermissionService{
	private static final Log logger=LogFactory.getLog(AbstractPermissionServiceImpl.class);
	/**
	 * Builds a parameter map whose only entry is the enableOldAdmin flag from PermCommonUtil, then
	 * delegates to isAdminUserWithParaMap.
	 */
	@Deprecated
	public boolean isAdminUser(long userId,AdminType adminType){
		Map<String,Object> paraMap=new HashMap<>(8);
		paraMap.put("enableOldAdmin",PermCommonUtil.hasEnableOldAdmin());
		return isAdminUserWithParaMap(userId,adminType,paraMap);
	}
	/**
	 * The user id becomes its decimal string to form the AdminUserCache key. A null adminType is
	 * tagged on the span as an empty string and calls the cache overload that takes no type;
	 * otherwise the type-specific overload is used.
	 */
	@Override
	public boolean isAdminUserWithParaMap(long userId,AdminType adminType,Map<String,Object> paraMap){
		try(TraceSpan span=Tracer.create("Permission","isAdminUser")){
			span.addTag("userId",String.valueOf(userId));
			String adminTypeStr=null;
			if(adminType!=null){
				adminTypeStr=adminType.toString();
			}else{
				adminTypeStr="";
			}
			span.addTag("adminType",adminTypeStr);
			boolean isAdminUser=false;
			String key=String.valueOf(userId);
			if(adminType==null){
				isAdminUser=AdminUserCache.isAdminUserWithParaMap(key,paraMap);
			}else{
				isAdminUser = AdminUserCache.isAdminUserWithParaMap(key, adminType, paraMap);
			}
			return isAdminUser;
		}
	}
	/**
	 * 获取管理员类型
	 */
	public AdminType getAdminType(long userId){
		// As in isAdminUserWithParaMap, the cache is keyed by the user id's decimal string.
		try(TraceSpan span=Tracer.create("Permission","getAdminType")){
			span.addTag("userId",String.valueOf(userId));
			return AdminUserCache.getAdminType(Long.toString(userId));
		}
	}
	/**
	 * Passes an empty app id straight to FieldPermission, so none of the app-id resolution done by
	 * the three-argument overload happens here.
	 */
	@Deprecated
	public Map<Long, FieldControlRule> getAllFieldControlRule(long pUserId, String pEntityNum){
		try(TraceSpan span=Tracer.create("Permission","getAllFieldControlRule_deprecated")){
			span.addTag("userId",String.valueOf(pUserId));
			span.addTag("entityNum",pEntityNum);
			Map<Long,FieldControlRule> fcrMap=FieldPermission.getAllFieldControlRule(pUserId, "", pEntityNum);
			return fcrMap;
		}
	}
	@Deprecated
	public Map<Long, FieldControlRule> getAllFieldControlRule(long pUserId, String pAppId, String pEntityNum){
		try(TraceSpan span=Tracer.create("Permission","getAllFieldControlRule")){
			span.addTag("userId",String.valueOf(pUserId));
			span.addTag("appId",pAppId);
			span.addTag("entityNum",pEntityNum);
			// The span already holds the caller's raw pAppId. The lookup instead uses the value
			// returned by getAppIdFromSuspectedAppNum, which getCheckPermAppId then combines with
			// the entity number to choose the app id actually checked.
			pAppId=PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);
			String checkPermAppId=PermCommonUtil.getCheckPermAppId(pAppId, pEntityNum);
			Map<Long,FieldControlRule> fcrMap= FieldPermission.getAllFieldControlRule(pUserId,checkPermAppId,pEntityNum);
			return fcrMap;
		}
	}
	/**
	 * Times the cache lookup and logs it at info level with the request keys and the unreadable
	 * fields as JSON, or an empty string when that set is null. The log call reads from the
	 * returned rule, so this relies on the cache never returning null.
	 */
	public FieldControlRule getFieldControlRule(GetFieldControlRulesReq getFieldControlRulesReq){
		long start=System.currentTimeMillis();
		FieldControlRule fieldControlRule=FieldPermissionCache.getFieldControlRule(getFieldControlRulesReq);
		logger.info("AbstractPermissionServiceImpl_getFieldControlRule_timeused: {}ms, userId: {}, appId: {}, entNum: {}, dimId: {}, canNotReadFields: {}",
				(System.currentTimeMillis()-start),getFieldControlRulesReq.getUserId(), getFieldControlRulesReq.getAppId(),
				getFieldControlRulesReq.getEntNum(), getFieldControlRulesReq.getDimId(),
				null==fieldControlRule.getCanNotReadFields()?"":JSON.toJSONString(fieldControlRule.getCanNotReadFields()));
		return fieldControlRule;
	}
	/**
	 * Plain delegation with no span, observe record or thread cache, unlike getFieldControlRules.
	 */
	public FieldControlRules getFieldControlRulesV8(GetFieldControlRulesReq req){
		return FieldPermissionCache.getFieldControlRulesV8(req);
	}
	public FieldControlRules getFieldControlRules(long pUserId, String pAppId, String pEntityNum){
		Map<String, String> observeLabels=new HashMap<>();
		observeLabels.put("pUserId", String.valueOf(pUserId));
		observeLabels.put("pAppId", pAppId);
		observeLabels.put("pEntityNum", pEntityNum);
		try(
				ObserveRecord observe=ObserveReporter.startRecord("bos","permission","bos_perm_fieldperm",null,observeLabels);
				EntityTraceSpan span=EntityTracer.create("perm","getFieldControlRules");
				){
			// Sets a 500 ms cost threshold on the observe record for this call.
			long slowFast=500L;
			observe.setCostThreshold(slowFast);

			// 线程级缓存，同一线程内相同参数只查询一次
			RequestContext rc=RequestContext.get();
			// Parts are joined with no separator, e.g. account "100", user 12, app "a", entity "b"
			// give "getFieldControlRules_10012ab".
			String key=String.format("%s%s%s%s%s","getFieldControlRules_",rc.getAccountId(),pUserId,pAppId,pEntityNum);
			// The loader wraps the result in a map so that a null result is cached too, as an
			// empty map. A repeat call in the same thread then gets null from the map instead of
			// querying FieldPermissionCache again.
			Map<String, FieldControlRules> threadCacheMap=(Map<String, FieldControlRules>)ThreadCache.get(key,()->{
				Map<String,FieldControlRules> map=new HashMap<>(8);
				FieldControlRules fieldControlRulesNoThreadCache=FieldPermissionCache.getFieldControlRules(pUserId,pAppId,pEntityNum);
				if(null==fieldControlRulesNoThreadCache){
					return map;
				}
				map.put("fieldControlRulesNoThreadCache",fieldControlRulesNoThreadCache);
				return map;
			});
			// Null when the uncached lookup found no rules.
			FieldControlRules fieldControlRules=threadCacheMap.get("fieldControlRulesNoThreadCache");

			// The rules are only serialized to JSON for realtime spans, so ordinary calls skip
			// that cost.
			if(span.isRealtime()){
				span.addLocaleTag("pUserId",pUserId);
				span.addLocaleTag("pAppId",pAppId);
				span.addLocaleTag("pEntityNum",pEntityNum);
				span.addLocaleTag("fieldControlRules",JSON.toJSONString(fieldControlRules));
			}
			return fieldControlRules;
		}
	}
	/**
	 * Observe labels are read from req before anything else, so req must be non-null on this path.
	 */
	public PermRes<Map<String,FieldControlRule>> fieldControlRules2RuleMap(FieldControlRules2RuleReq req){
		Map<String,String> observeLabels=new HashMap<>();
		observeLabels.put("mainOrg",req.getMainOrg());
		observeLabels.put("dimension",req.getDimension());
		observeLabels.put("dataDimensionField",req.getDataDimensionField());
		try(
				ObserveRecord observe=ObserveReporter.startRecord("bos","permission","bos_perm_fieldperm_rule2map",null,observeLabels);
				EntityTraceSpan span=EntityTracer.create("perm","fieldControlRules2RuleMap");
		){
			long slowFast=500L;
			observe.setCostThreshold(slowFast);
			// Any failure inside the helper comes back as a PermRes with code -1, so this method
			// does not see that exception.
			PermRes permRes=fieldControlRules2RuleMapPri(req);
			if(span.isRealtime()){
				span.addLocaleTag("mainOrg",req.getMainOrg());
				span.addLocaleTag("dimension",req.getDimension());
				span.addLocaleTag("dataDimensionField",req.getDataDimensionField());
				span.addLocaleTag("fieldControlRules",null==req.getFieldControlRules()?"":JSON.toJSONString(req.getFieldControlRules()));
				span.addLocaleTag("permRes",null==permRes?"":JSON.toJSONString(permRes));
			}
			return permRes;
		}
	}
	/**
	 * A null req is replaced by an empty request. On any exception the request is logged as JSON
	 * and a PermRes with code -1 and message "error" is returned. Its map gives each row of
	 * req.getDoc() that has a non-null primary key a FieldControlRule with empty unreadable and
	 * unwritable lists and sets. For example, rows with keys 101 and 102 yield entries "101" and
	 * "102".
	 */
	private static PermRes fieldControlRules2RuleMapPri(FieldControlRules2RuleReq req){
		if(null==req){
			req=new FieldControlRules2RuleReq();
		}
		try (TraceSpan span = Tracer.create("Permission", "fieldControlRules2RuleMap")) {
			span.addTag("mainOrg", req.getMainOrg());
			span.addTag("dimension", req.getDimension());
			span.addTag("dataDimensionField", req.getDataDimensionField());
			return FieldPermissionCache.fieldControlRules2RuleMap(req);
		}catch (Exception e){
			String reqStr= SerializationUtils.toJsonString(req);
			logger.warn("PermissionServiceImpl.fieldControlRules2RuleMap error, reqStr: {}",reqStr,e);
			Map<String,FieldControlRule> map=new HashMap<>(8);
			DynamicObjectCollection doc=req.getDoc();
			// With no rows the fallback map stays empty but is still returned inside the error
			// result.
			if(null==doc||doc.isEmpty()){
				return new PermRes(-1,"error",map);
			}
			FieldControlRule fieldControlRule=null;
			Object pkValue=null;
			for(DynamicObject dyn:doc){
				pkValue=dyn.getPkValue();
				// Rows without a primary key get no entry, because the key is what callers look
				// rules up by.
				if(null==pkValue){
					continue;
				}
				fieldControlRule=new FieldControlRule();
				fieldControlRule.setCanNotReadRuleFields(new ArrayList<>());
				fieldControlRule.setCanNotWriteRuleFields(new ArrayList<>());
				fieldControlRule.setCanNotReadFields(new HashSet<>());
				fieldControlRule.setCanNotWriteFields(new HashSet<>());
				map.put(String.valueOf(pkValue),fieldControlRule);
			}
			return new PermRes(-1,"error",map);
		}
	}
	/**
	 * 获取用户某应用中无权限的菜单
	 *
	 * @param userId 用户id
	 * @param appId  应用id
	 * @return 列表
	 */
	public List<String> getAllNoPermMenuIdsByAppId(Long userId, String appId){
		// Wraps the single appId in a set for the batch lookup. A missing or empty result yields a
		// new empty list, never null, and the list order follows the set's iteration order.
		try (TraceSpan span = Tracer.create("Permission", "getAllNoPermMenuIdsByAppId")) {
			span.addTag("userId", String.valueOf(userId));
			span.addTag("appId", appId);
			Map<String,Set<String>> userNoPermMenuByBatchApp=getUserNoPermMenuByBatchApp(userId, Sets.newHashSet(appId));
			if(null==userNoPermMenuByBatchApp||userNoPermMenuByBatchApp.isEmpty()){
				return new ArrayList<>(1);
			}
			Set<String> menuIdSet=userNoPermMenuByBatchApp.get(appId);
			if(null==menuIdSet||menuIdSet.isEmpty()){
				return new ArrayList<>(1);
			}
			List<String> menuIdList=new ArrayList<>(menuIdSet);
			return menuIdList;
		}
	}
	/**
	 * The app set is tagged as JSON, or an empty string when it is null or empty. The
	 * UserMenuService map is returned unchanged after a debug log of the result.
	 */
	public Map<String,Set<String>> getUserNoPermMenuByBatchApp(Long userId,Set<String> appIdSet){
		try(TraceSpan span=Tracer.create("Permission","getUserNoPermMenuByBatchApp")){
			String appIdSetStr=CollectionUtils.isEmpty(appIdSet)?"":JSON.toJSONString(appIdSet);
			span.addTag("userId",String.valueOf(userId));
			span.addTag("appId",appIdSetStr);
			Map<String,Set<String>> map=UserMenuService.getUserNoPermMenuByBatchApp(userId,appIdSet);
			logger.debug("[getUserNoPermMenuByBatchApp]批量应用获取用户无权菜单 userId={}, appIdSet={}, noPermMenu={}",userId,appIdSetStr,CollectionUtils.isEmpty(map)?"":JSON.toJSONString(map));
			return map;
		}

	}
	/**
	 * Defaults the dimension type to "bos_org".
	 */
	public boolean roleAssignOrgUser(String roleId,Map<Long,List<Long>> assignInfo,Map<Long,Boolean> orgInfo,boolean ifAdd){
		return roleAssignOrgUser(roleId,"bos_org",assignInfo,orgInfo,ifAdd);
	}
	/**
	 * Only the bundle path uses dimObjInfo; unbundling needs just the role and the org-to-user
	 * lists.
	 */
	public boolean roleAssignOrgUser(String roleId,String dimType,Map<Long,List<Long>> assignInfo,Map<Long,Boolean> dimObjInfo,boolean ifAdd){
		if(ifAdd){
			return roleBundleOrgUser(roleId,dimType,assignInfo,dimObjInfo);
		}
		return roleUnbundleOrgUser(roleId,dimType,assignInfo);
	}
	/**
	 * Bundling passes the Object[] rows through unchanged. Unbundling first reduces them to user
	 * ids.
	 */
	public boolean roleAssignOrgUser(String roleId,Map<Long,List<Object[]>> assignInfo,String dimType,Map<Long,Boolean> dimObjInfo,boolean ifAdd){
		if(ifAdd){
			return roleBundleOrgUser(roleId,assignInfo,dimType,dimObjInfo);
		}
		// 解绑只需要用户id，取每条用户信息的第一个元素
		Map<Long,List<Long>> newAssignInfo=new HashMap<>(assignInfo.size());
		for(Map.Entry<Long,List<Object[]>> entry:assignInfo.entrySet()){
			Long orgId=entry.getKey();
			List<Object[]> userInfos=entry.getValue();
			ArrayList<Long> list=new ArrayList<>(8);
			// Each row must start with a Long. A shorter row or another type throws. For example,
			// {5: [[7, x], [8, y]]} becomes {5: [7, 8]}.
			for(Object[] userInfo:userInfos){
				list.add((Long)userInfo[0]);
			}
			newAssignInfo.put(orgId,list);
		}
		return roleUnbundleOrgUser(roleId,dimType,newAssignInfo);
	}
	/**
	 * The deprecated overloads drop source and bizRoleId and forward to the matching current
	 * overload.
	 */
	@Deprecated
	public boolean roleAssignOrgUser(String roleId,Map<Long,List<Long>> assignInfo,Map<Long,Boolean> orgInfo,boolean ifAdd,String source,Long bizRoleId){
		return roleAssignOrgUser(roleId,"bos_org",assignInfo,orgInfo,ifAdd);
	}
	@Deprecated
	public boolean roleAssignOrgUser(String roleId,Map<Long,List<Object[]>> assignInfo,String dimType,Map<Long,Boolean> dimObjInfo,boolean ifAdd,String source,Long bizRoleId){
		return roleAssignOrgUser(roleId,assignInfo,dimType,dimObjInfo,ifAdd);
	}
	@Deprecated
	public boolean roleAssignOrgUser(String roleId,String dimType,Map<Long,List<Long>> assignInfo,Map<Long,Boolean> dimObjInfo,boolean ifAdd,String source,Long bizRoleId){
		return roleAssignOrgUser(roleId,dimType,assignInfo,dimObjInfo,ifAdd);
	}
	/**
	 * Mirror of roleAssignOrgUser with user ids as the map keys. dimObjInfo is again used only
	 * when bundling.
	 */
	public boolean roleAssignUserOrg(String roleId,String dimType,Map<Long,List<Long>> assignInfo,Map<Long,Boolean> dimObjInfo,boolean ifAdd){
		if(ifAdd){
			return roleBundleUserOrg(roleId,dimType,assignInfo,dimObjInfo);
		}
		return roleUnbundleUserOrg(roleId,dimType,assignInfo);
	}
	public boolean roleAssignUserOrg(String roleId,Map<Long,List<Object[]>> assignInfo,String dimType,Map<Long,Boolean> dimObjInfo,boolean ifAdd){
		if(ifAdd){
			return roleBundleUserOrg(roleId,assignInfo,dimType,dimObjInfo);
		}
		// 解绑只需要组织id，取每条组织信息的第一个元素
		Map<Long,List<Long>> newAssignInfo=new HashMap<>(assignInfo.size());
		// Rows keyed by user id are reduced to org ids the same way, so each Object[] must begin
		// with a Long.
		for(Map.Entry<Long,List<Object[]>> entry:assignInfo.entrySet()){
			Long userId=entry.getKey();
			List<Object[]> orgInfos=entry.getValue();
			ArrayList<Long> list=new ArrayList<>(8);
			for(Object[] orgInfo:orgInfos){
				list.add((Long)orgInfo[0]);
			}
			newAssignInfo.put(userId,list);
		}
		return roleUnbundleUserOrg(roleId,dimType,newAssignInfo);
	}
	/**
	 * Defaults the dimension type to "bos_org".
	 */
	public boolean roleAssignUserOrg(String roleId,Map<Long,List<Long>> assignInfo,Map<Long,Boolean> orgInfo,boolean ifAdd){
		return roleAssignUserOrg(roleId,"bos_org",assignInfo,orgInfo,ifAdd);
	}
	@Deprecated
	public boolean roleAssignUserOrg(String roleId,Map<Long,List<Object[]>> assignInfo,String dimType,Map<Long,Boolean> dimObjInfo,boolean ifAdd,String source,Long bizRoleId){
		return roleAssignUserOrg(roleId,assignInfo,dimType,dimObjInfo,ifAdd);
	}
	@Deprecated
	public boolean roleAssignUserOrg(String roleId,String dimType,Map<Long,List<Long>> assignInfo,Map<Long,Boolean> dimObjInfo,boolean ifAdd,String source,Long bizRoleId){
		return roleAssignUserOrg(roleId,dimType,assignInfo,dimObjInfo,ifAdd);
	}
	/**
	 * Same routing as the overload below, with the dimension type fixed to "bos_org". assignInfo
	 * maps a dimension object id to role ids.
	 */
	public boolean userAssignRole(Long userId,Map<Long,List<String>> assignInfo,Map<Long,Boolean> orgInfo,boolean ifAdd){
		if(ifAdd){
			return userBundleRole(userId,"bos_org",assignInfo,orgInfo);
		}
		return userUnbundleRole(userId,"bos_org",assignInfo);
	}
	/**
	 * Bundling uses dimObjInfo; unbundling ignores it.
	 */
	public boolean userAssignRole(Long userId,String dimType,Map<Long,List<String>> assignInfo,Map<Long,Boolean> dimObjInfo,boolean ifAdd){
		if(ifAdd){
			return userBundleRole(userId,dimType,assignInfo,dimObjInfo);
		}
		return userUnbundleRole(userId,dimType,assignInfo);
	}
}
