/*
 * Answers permission queries by handing each call to a static helper or cache, such as
 * business-role, batch-check, data-rule, entity-map, upgrade, app and form helpers, and adds
 * little logic of its own. Three lookups (multi-item checks and the two special data-permission
 * queries) wrap their delegate in an ObserveRecord with a 500 cost threshold and close it in a
 * finally block. A few methods do local work: resolving entity metadata before delegating,
 * deciding anonymous access from the request context, and flattening the current user's
 * usable-entity tree and permitted orgs into sets. No instance state is kept, so each call reads
 * the request context and helpers afresh.
 */
package kd.bos.permission.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.form.FormMetadataCache;
import kd.bos.government.observe.ObserveRecord;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.req.GetDimObjDocReq;
import kd.bos.permission.cache.BatchCheckPermCache;
import kd.bos.permission.cache.BizRoleService;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.OperationRuleObjCache;
import kd.bos.permission.cache.UserRoleCache;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.EntityMapHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.OrgHelper;
import kd.bos.permission.cache.model.Org;
import kd.bos.permission.cache.util.AppendPermByAppEntNumMapAuthorizeUtil;
import kd.bos.permission.cache.util.AppendPermItemAuthByAppUpgradeUtil;
import kd.bos.permission.cache.util.AppendPermItemAuthUpgradeUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.CheckDimObjParam;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.SaveEntityMapInfo;
import kd.bos.permission.model.perm.BaseDataInfo;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.req.app.GetExtAppAndOrgnlAppRelReq;
import kd.bos.permission.model.perm.req.form.GetAppIdByFormNumReq;
import kd.bos.permission.model.perm.req.upgrade.PermUpgradePreProcessFile;
import kd.bos.permission.model.perm.req.user.GetUsableEntitiesInfoReq;
import kd.bos.permission.model.perm.req.userrole.GetDimIdRoleIdSetMapReq;
import kd.bos.permission.service.user.AdminPermService;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.permission.util.PermFilterUtil;
import kd.bos.util.StringUtils;

/**
 * Abstract: checkUserEntFuncPerm and getHasPermUsedOrgs call hasSpecificPerm and getAllPermOrgs on
 * this instance, so the concrete implementation's behaviour decides their results.
 */
public abstract class AbstractPermissionServiceImpl implements PermissionService {
   /**
    * Used only by isAnonymousUserAccess, to record the exception it swallows.
    */
   private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);

   /**
    * The business-role operations below forward unchanged. pProcessInfo is a shared StringBuilder,
    * so any text the service appends is visible to the caller after the call returns.
    */
   public boolean clearBizRoleUserBundingByBizRoleId(Long pBizRoleId, StringBuilder pProcessInfo) {
      return BizRoleService.clearBizRoleUserBundingByBizRoleId(pBizRoleId, pProcessInfo);
   }

   public boolean clearBizRoleUserBundingByUserId(Long pUserId, StringBuilder pProcessInfo) {
      return BizRoleService.clearBizRoleUserBundingByUserId(pUserId, pProcessInfo);
   }

   public boolean delBizRoleById(Long pBizRoleId, StringBuilder pProcessInfo) {
      return BizRoleService.delBizRoleById(pBizRoleId, pProcessInfo);
   }

   public boolean delBizRoleByNum(String pBizRoleNum, StringBuilder pProcessInfo) {
      return BizRoleService.delBizRoleByNum(pBizRoleNum, pProcessInfo);
   }

   /**
    * Convenience overload that always asks for the menu/app check by passing true.
    */
   public Map<String, Boolean> checkMultiPermItemInfos(long pUserId, String pFormNum, Set<String> pPermItems) {
      return this.checkMultiPermItemInfos(pUserId, pFormNum, pPermItems, true);
   }

   public Map<String, Boolean> checkMultiPermItemInfos(long pUserId, String pFormNum, Set<String> pPermItems, boolean pNeedCheckMenuApp) {
      // Labels are strings, so String.valueOf turns a null pPermItems into the text "null" instead
      // of failing.
      Map<String, String> observeLabels = new HashMap();
      observeLabels.put("pUserId", String.valueOf(pUserId));
      observeLabels.put("pFormNum", pFormNum);
      observeLabels.put("pPermItems", String.valueOf(pPermItems));
      // Starts the observation before the work so the record covers the whole delegate call; the
      // null Long is passed through as given.
      ObserveRecord observe = ObserveReporter.startRecord("bos", "permission", "bos_perm_op_check_multipermitem", (Long)null, observeLabels);
      Throwable primaryError = null;

      Map result;
      try {
         // The threshold is set inside the try, so a failure here still reaches the finally that
         // closes the record.
         observe.setCostThreshold(500L);
         result = BatchCheckPermCache.checkMultiPermItemInfos(pUserId, pFormNum, pPermItems, pNeedCheckMenuApp);
      } catch (Throwable error) {
         primaryError = error;
         throw error;
      } finally {
         // Guards the close in case startRecord returned no record.
         if (observe != null) {
            if (primaryError != null) {
               // When the call already failed, a close failure is attached as suppressed so the
               // original error is the one that propagates.
               try {
                  observe.close();
               } catch (Throwable closeError) {
                  primaryError.addSuppressed(closeError);
               }
            } else {
               // On the success path an exception from close propagates and the computed result is
               // not returned.
               observe.close();
            }
         }

      }

      return result;
   }

   /**
    * Deprecated entity-map operations forward unchanged to EntityMapHelper.
    */
   @Deprecated
   public String[] changeCheckPermEntity(String pSrcEntNum, String pSrcAppId) {
      return EntityMapHelper.changeCheckPermEntity(pSrcEntNum, pSrcAppId);
   }

   @Deprecated
   public List<SaveEntityMapInfo> getAllCheckPermEntityMap() {
      return EntityMapHelper.getAllCheckPermEntityMap();
   }

   @Deprecated
   public PermResult saveCheckPermEntMap(List<SaveEntityMapInfo> pEntityMapList, boolean isAdd) {
      return EntityMapHelper.saveCheckPermEntMap(pEntityMapList, isAdd);
   }

   /**
    * The three upgrade entry points pass their Object[] rows through as-is; the row layout is
    * whatever each upgrade utility expects.
    */
   public PermResult appendPermItemAuthUpgrade(List<Object[]> oldEntPerItem2NewMapList, StringBuilder pProcessInfo) {
      return AppendPermItemAuthUpgradeUtil.upgrade(oldEntPerItem2NewMapList, pProcessInfo);
   }

   public PermResult appendPermItemAuthByAppUpgrade(List<Object[]> needAppendAppEntPermItemMapList, StringBuilder pProcessInfo) {
      return AppendPermItemAuthByAppUpgradeUtil.upgrade(needAppendAppEntPermItemMapList, pProcessInfo);
   }

   public PermResult appendPermByAppEntNumMapUpgrade(List<Object[]> appIdEntNumMapObjList, StringBuilder pProcessInfo) {
      return AppendPermByAppEntNumMapAuthorizeUtil.upgrade(appIdEntNumMapObjList, pProcessInfo);
   }

   public List<Object> getHasPermPkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
      // Returns the data-rule cache's list directly, with no copy or null check.
      List<Object> result = DataRuleCache.getHasPermPkIdsForMulBdProp(userId, appId, dataEntityType, mulBaseDataPropKey, selectedPkIds, dimObjIds, customParam);
      return result;
   }

   public List<Object> getHasPermPkIdsForMulBdProp(long userId, String appId, String entityNum, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
      // Resolves metadata from entityNum as given, then calls the IDataEntityType overload through
      // this, so an override of that overload also applies here.
      IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
      List<Object> result = this.getHasPermPkIdsForMulBdProp(userId, appId, dataEntityType, mulBaseDataPropKey, selectedPkIds, dimObjIds, customParam);
      return result;
   }

   public List<Object> getNoPermPkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
      List<Object> result = DataRuleCache.getNoPermPkIdsForMulBdProp(userId, appId, dataEntityType, mulBaseDataPropKey, selectedPkIds, dimObjIds, customParam);
      return result;
   }

   public List<Object> getNoPermPkIdsForMulBdProp(long userId, String appId, String entityNum, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
      // Same resolution as the permitted-ids variant: entityNum is used directly as the entity
      // type key.
      IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
      List<Object> result = this.getNoPermPkIdsForMulBdProp(userId, appId, dataEntityType, mulBaseDataPropKey, selectedPkIds, dimObjIds, customParam);
      return result;
   }

   public Map<String, Object> getAblePkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
      Map<String, Object> result = DataRuleCache.getAblePkIdsForMulBdProp(userId, appId, dataEntityType, mulBaseDataPropKey, selectedPkIds, dimObjIds, customParam);
      return result;
   }

   public Map<String, Object> getAblePkIdsForMulBdProp(long userId, String appId, String entityNum, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
      // Unlike the has/no-permission variants, this overload first maps the form number to its
      // entity type id through the form config, then loads metadata for that id. The parameter is
      // reassigned, so the original form number is not used after this line.
      entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
      IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
      Map<String, Object> result = this.getAblePkIdsForMulBdProp(userId, appId, dataEntityType, mulBaseDataPropKey, selectedPkIds, dimObjIds, customParam);
      return result;
   }

   public Set<String> getMulBdPropKeysByHasSetDataRule(long userId, String appId, String entityNum, Map<String, Object> customParam) {
      Set<String> result = DataRuleCache.getMulBdPropKeysByHasSetDataRule(userId, appId, entityNum, customParam);
      return result;
   }

   public boolean existsMulBdPropDataRule(long userId, String appId, String entityNum, String mulBdPropKey, Map<String, Object> customParam) {
      // The string overload resolves a MainEntityType and widens it to the IDataEntityType
      // overload.
      MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
      boolean result = this.existsMulBdPropDataRule(userId, appId, dataEntityType, mulBdPropKey, customParam);
      return result;
   }

   public boolean existsMulBdPropDataRule(long userId, String appId, IDataEntityType dataEntityType, String mulBdPropKey, Map<String, Object> customParam) {
      boolean result = DataRuleCache.existsMulBdPropDataRule(userId, appId, dataEntityType, mulBdPropKey, customParam);
      return result;
   }

   public List<String> queryAllSysApp(boolean returnNum, boolean includeSpecificApp) {
      return AdminSchemeHelper.queryAllSysApp(returnNum, includeSpecificApp);
   }

   public Map<String, String> getExtAppAndOrgnlAppRel(GetExtAppAndOrgnlAppRelReq req) {
      // Only the request's app id set is passed on; other request fields are ignored here.
      return AppHelper.getExtAppAndOrgnlAppRel(req.getAppIdSet());
   }

   public Map<String, String> getAppIdByFormNum(GetAppIdByFormNumReq req) {
      // A null or empty entity set becomes an empty list, so the helper never receives null;
      // otherwise the set is copied into a new list.
      List<String> entNumList = CollectionUtils.isEmpty(req.getEntityNumSet()) ? new ArrayList(0) : new ArrayList(req.getEntityNumSet());
      return FormHelper.getAppIdByFormNum(entNumList);
   }

   public Map<String, PermissionControlType> getPermControlType() {
      return PermCommonUtil.getPermControlType();
   }

   public PermResult upgradePreProcess(List<PermUpgradePreProcessFile> fileList) {
      return PermUpgradeService.upgradePreProcess(fileList);
   }

   public boolean notNeedCheckPermForEntityInApp(String pCurViewAppId, String pEntityNum) {
      return AppHelper.notNeedCheckPermForEntityInApp(pCurViewAppId, pEntityNum);
   }

   public List<String> getAllCheckPermAppIds(String pFormNum) {
      return PermCommonUtil.getAllCheckPermAppIds(pFormNum);
   }

   public Map<DynamicObject, CheckDimObjParam> getDynCheckDimObjParamMap(DynamicObject[] dynArr) {
      return FormHelper.getDynCheckDimObjParamMap(dynArr);
   }

   public Map<Object, CheckDimObjParam> getPkCheckDimObjParamMap(String entNum, Set<Object> pkIdSet) {
      return FormHelper.getPkCheckDimObjParamMap(entNum, pkIdSet);
   }

   /**
    * Same observation pattern as checkMultiPermItemInfos, under its own metric name and with the
    * operation key among the labels.
    */
   public PermResult getSpecialDataPermScript(Long userId, String appId, String entityNum, String operationKey) {
      Map<String, String> observeLabels = new HashMap();
      observeLabels.put("userId", String.valueOf(userId));
      observeLabels.put("appId", appId);
      observeLabels.put("entityNum", entityNum);
      observeLabels.put("operationKey", operationKey);
      ObserveRecord observe = ObserveReporter.startRecord("bos", "permission", "bos_perm_specialdataperm_getscript", (Long)null, observeLabels);
      Throwable primaryError = null;

      PermResult result;
      try {
         observe.setCostThreshold(500L);
         result = OperationRuleObjCache.getSpecialDataPermScript(userId, appId, entityNum, operationKey);
      } catch (Throwable error) {
         primaryError = error;
         throw error;
      } finally {
         if (observe != null) {
            if (primaryError != null) {
               try {
                  observe.close();
               } catch (Throwable closeError) {
                  primaryError.addSuppressed(closeError);
               }
            } else {
               observe.close();
            }
         }

      }

      return result;
   }

   /**
    * Mirrors getSpecialDataPermScript but asks the operation-rule cache for the filter form, under
    * a separate metric name.
    */
   public PermResult getSpecialDataPermFilter(Long userId, String appId, String entityNum, String operationKey) {
      Map<String, String> observeLabels = new HashMap();
      observeLabels.put("userId", String.valueOf(userId));
      observeLabels.put("appId", appId);
      observeLabels.put("entityNum", entityNum);
      observeLabels.put("operationKey", operationKey);
      ObserveRecord observe = ObserveReporter.startRecord("bos", "permission", "bos_perm_specialdataperm_getfilter", (Long)null, observeLabels);
      Throwable primaryError = null;

      PermResult result;
      try {
         observe.setCostThreshold(500L);
         result = OperationRuleObjCache.getSpecialDataPermFilter(userId, appId, entityNum, operationKey);
      } catch (Throwable error) {
         primaryError = error;
         throw error;
      } finally {
         if (observe != null) {
            if (primaryError != null) {
               try {
                  observe.close();
               } catch (Throwable closeError) {
                  primaryError.addSuppressed(closeError);
               }
            } else {
               observe.close();
            }
         }

      }

      return result;
   }

   /**
    * Returns nothing; the caller's resultMap is handed to AdminPermService as the only channel for
    * per-item outcomes.
    */
   public void checkAdminPermItems(Long adminId, String appId, String formNum, Set<String> itemIds, Map<String, Boolean> resultMap) {
      AdminPermService.checkAdminPermItems(adminId, appId, formNum, itemIds, resultMap);
   }

   public DynamicObjectCollection getDimObjDoc(GetDimObjDocReq req) {
      // Delegates to DataPermission in the same package.
      return DataPermission.getDimObjDoc(req);
   }

   public boolean isAnonymousUserAccess(String formNum) {
      try {
         // A form number without a form config throws here, which the catch below turns into
         // false.
         String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
         MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
         // Both conditions must hold: the entity's control type enables anonymous-user control and
         // the request's user id string is "-1", compared ignoring case.
         if (met.getPermissionControlType().isAnonymousUserControl() && RequestContext.get().getUserId().equalsIgnoreCase("-1")) {
            return true;
         }
      } catch (Exception e) {
         logger.error(e);
      }

      // Also reached when the entity does not enable anonymous control or the user id differs.
      return false;
   }

   public List<QFilter> getPermAndBdCtrlFilter(String checkRightAppId, String formNum, Map<String, Object> customParam) {
      return PermFilterUtil.getPermAndBdCtrlFilter(checkRightAppId, formNum, customParam);
   }

   public Map<Long, Set<String>> getDimIdRoleIdSetMap(GetDimIdRoleIdSetMapReq req) {
      return UserRoleCache.getDimIdRoleIdSetMap(req);
   }

   public Set<String> getUserEntNums() {
      // Always returns a set, possibly empty, never null.
      Set<String> result = new HashSet(8);
      long currUserId = RequestContext.get().getCurrUserId();
      // Restricts the lookup to the single entity type "DynamicFormModel".
      Set<String> entTypeListSet = Sets.newHashSet(new String[]{"DynamicFormModel"});
      // The third argument is left null, so no extra restriction is passed beyond user and entity
      // type.
      GetUsableEntitiesInfoReq usableEntitiesInfoReq = new GetUsableEntitiesInfoReq(currUserId, entTypeListSet, (Set)null);
      // Entities that carry no permission control are left out of the tree, so only
      // permission-controlled entities can appear in the result.
      usableEntitiesInfoReq.setNeedReturnNoPermCtrlEnt(false);
      String usableEntitiesInfoStr = FunctionPermission.getUsableEntitiesInfo(usableEntitiesInfoReq);
      // A null or empty response short-circuits to the empty set without parsing.
      if (StringUtils.isEmpty(usableEntitiesInfoStr)) {
         return result;
      } else {
         // The usable-entities tree nests apps under each root node and entities under each app.
         List<JSONObject> deserializedList = JSON.parseArray(usableEntitiesInfoStr, JSONObject.class);
         // parseArray can yield null or an empty list; both return the empty set.
         if (null != deserializedList && !deserializedList.isEmpty()) {
            Iterator rootIterator = deserializedList.iterator();

            while(rootIterator.hasNext()) {
               JSONObject jsonObject = (JSONObject)rootIterator.next();
               // Root nodes without a children array are skipped.
               JSONArray appArr = jsonObject.getJSONArray("children");
               if (null != appArr && !appArr.isEmpty()) {
                  Iterator appIterator = appArr.iterator();

                  while(appIterator.hasNext()) {
                     Object app = appIterator.next();
                     // Non-object entries in the children arrays are ignored rather than cast, so
                     // malformed nodes cannot throw here.
                     if (app instanceof JSONObject) {
                        JSONArray entArr = ((JSONObject)app).getJSONArray("children");
                        if (null != entArr && !entArr.isEmpty()) {
                           Iterator entIterator = entArr.iterator();

                           while(entIterator.hasNext()) {
                              Object ent = entIterator.next();
                              if (ent instanceof JSONObject) {
                                 JSONObject entJson = (JSONObject)ent;
                                 // Ids are collected into a set, so an entity listed under two
                                 // apps, for example under app A and app B, is added once; an
                                 // entity node without an id key adds null.
                                 result.add(entJson.getString("id"));
                              }
                           }
                        }
                     }
                  }
               }
            }

            return result;
         } else {
            return result;
         }
      }
   }

   public boolean checkUserEntFuncPerm(String entNum, String permItemId) {
      // Passes a null app id, so the check is not tied to any particular app.
      return this.hasSpecificPerm(RequestContext.get().getCurrUserId(), null, entNum, permItemId);
   }

   public Set<BaseDataInfo> getHasPermUsedOrgs(String entNum, String permItemId) {
      // Always returns a set, possibly empty.
      Set<BaseDataInfo> result = new HashSet(8);
      long currUserId = RequestContext.get().getCurrUserId();
      // The fixed arguments are passed exactly as shown; only entNum and permItemId vary.
      HasPermOrgResult allPermOrgs = this.getAllPermOrgs(currUserId, null, "15", false, "", entNum, permItemId);
      // With all-org permission every org known to OrgHelper is returned, rather than a listed
      // subset.
      if (allPermOrgs.hasAllOrgPerm()) {
         Map<Long, Org> allOrgMap = OrgHelper.getAllOrgMap();
         wrapUserHasPermOrgSet(allOrgMap, result);
         return result;
      } else {
         // A null or empty list of permitted org ids yields the empty set without an org lookup.
         List<Long> hasPermOrgList = allPermOrgs.getHasPermOrgs();
         if (null != hasPermOrgList && !hasPermOrgList.isEmpty()) {
            Map<Long, Org> orgMap = OrgHelper.getOrgMap(hasPermOrgList);
            wrapUserHasPermOrgSet(orgMap, result);
            return result;
         } else {
            return result;
         }
      }
   }

   /**
    * Appends to resSet in place; a null or empty map leaves it unchanged.
    */
   private static void wrapUserHasPermOrgSet(Map<Long, Org> orgMap, Set<BaseDataInfo> resSet) {
      if (null != orgMap && !orgMap.isEmpty()) {
         Iterator orgIterator = orgMap.entrySet().iterator();

         while(orgIterator.hasNext()) {
            Entry<Long, Org> orgKv = (Entry)orgIterator.next();
            Long orgId = (Long)orgKv.getKey();
            Org value = (Org)orgKv.getValue();
            // Skips the placeholder org id 0 and entries without org data.
            if (null != orgId && !Objects.equals(0L, orgId) && null != value) {
               // The id comes from the Org value's getOrgId(), not the map key, and is turned into
               // a string with String.valueOf; number and name are copied as stored on the Org.
               resSet.add(PermBuilder.of(BaseDataInfo::new)
                     .with((info, id) -> ((BaseDataInfo) info).setId((String) id), String.valueOf(value.getOrgId()))
                     .with((info, number) -> ((BaseDataInfo) info).setNumber((String) number), value.getOrgNumber())
                     .with((info, name) -> ((BaseDataInfo) info).setName((String) name), value.getOrgName()).build());
            }
         }
      }

   }
}
