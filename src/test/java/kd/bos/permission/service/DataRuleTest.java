/*
 * Exercises the data-rule side of the permission service on the datarule/data.json fixture:
 * defining rules, assigning them to users and roles per org, then reading them back as filters,
 * scripts and per-row matches, along with base data property rules, overall rules and operation
 * rules. ids() runs a returned filter over an entity, rows() builds an id-in filter for the match
 * calls, and rules() wraps Rule entries for one org. dataRules() chains its steps, so each
 * assertion there depends on the assignments and deletion made before it.
 */
package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.model.AssignDataRulesInfo;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.OverAllDataRuleInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.service.ServiceHost;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataRuleTest {

    private static final String VIEW = "47150e89000000ac";
    private static final String MODIFY = "4715a0df000000ac";
    private PermissionService svc;
    /**
     * Collects the service's messages; JUnit makes a new instance for each test, so every test
     * starts with an empty builder.
     */
    private final StringBuilder sb = new StringBuilder();
    /**
     * Stays empty and is handed to every overload that takes the extra map argument.
     */
    private final Map<String, Object> custom = new HashMap<>();

    @BeforeEach
    public void start() {
        ServiceHost.start("datarule/data.json");
        svc = ServiceFactory.getService(PermissionService.class);
    }

    /**
     * Collects into a set, so the checks do not depend on the order in which rows come back.
     */
    private static Set<Long> ids(String entity, QFilter filter) {
        Set<Long> ids = new HashSet<>();
        QueryServiceHelper.query(entity, "id", new QFilter[] { filter }).forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    private static QFilter[] rows(Object... ids) {
        // Wraps the id-in condition as an array, which is the form the match methods take for the
        // rows to test.
        return new QFilter("id", "in", List.of(ids)).toArray();
    }

    private DataRulesInfo rules(Long org, DataRulesInfo.Rule... rules) {
        // With a null org the dimension type is null too, which gives rules not tied to an org;
        // otherwise the type is bos_org.
        DataRulesInfo info = new DataRulesInfo(org, org == null ? null : "bos_org");
        info.getRules().addAll(List.of(rules));
        return info;
    }

    @Test
    public void dataRules() {
        DataRuleInfo info = new DataRuleInfo("r_a", "A", "dr_bill", "status = ?", "A");
        assertTrue(svc.newDataRule(info, sb));
        // A condition on the field nosuch is refused with false rather than with an exception.
        assertFalse(svc.newDataRule(new DataRuleInfo("r_x", "X", "dr_bill", "nosuch = ?", "1"), sb));
        info.setName("A2");
        // newDataRule has to run first, because the update is keyed by info.getId().
        assertTrue(svc.modifyDataRule(info.getId(), info, sb));
        assertEquals("A2", svc.queryDataRule(new QFilter("number", "=", "r_a").toArray(), sb)[0].getName());

        // One rule covers the whole bill (no property) using the id of r_a, and one covers the
        // property material using rule 13.
        DataRulesInfo onOrg = rules(100L, new DataRulesInfo.Rule("app_dr", "dr_bill", VIEW, null, info.getId()),
                new DataRulesInfo.Rule("app_dr", "dr_bill", VIEW, "material", 13L));
        assertTrue(svc.userAssignDataRules(1L, onOrg, "1", sb));
        AssignDataRulesInfo all = new AssignDataRulesInfo();
        all.getDataRulesInfos().add(onOrg);
        // Assigning the same two rules again through AssignDataRulesInfo still leaves two rules,
        // so a repeat in mode "1" adds no duplicates.
        assertTrue(svc.userAssignDataRules(1L, all, "1", sb));
        assertEquals(2, svc.queryUserDatatRules(1L).getRules().size());
        assertEquals(1, svc.queryUserDataRules(1L).getDataRulesInfos().size());
        assertEquals(2, svc.queryUserDataRules(1L, 100L, "DIM_ORG").getRules().size());
        assertTrue(svc.roleAssignDataRules("r1", onOrg, "0", sb));
        assertEquals(2, svc.queryRoleDatatRules("r1").getRules().size());

        // The rule on org 100 leaves the rows of org 101 (no rule there) free.
        assertEquals(Set.of(1L, 3L, 4L), ids("dr_bill", svc.getDataRule(1L, "app_dr", "dr_bill", VIEW)));
        // The single-boolean form is false as soon as one row fails; the map form below shows that
        // row 2 is the one that fails.
        assertFalse(svc.matchDataRule(1L, "app_dr", "dr_bill", VIEW, rows(1L, 2L)));
        assertEquals(Map.of(1L, true, 2L, false), svc.matchDataRule(1L, "app_dr", "dr_bill", VIEW, rows(1L, 2L), custom));
        // Without the dimension part only the rule branch counts: on org 100 that keeps rows 1 and
        // 4, and org 101, which has no rule, gives no filter at all.
        assertEquals(Set.of(1L, 4L), ids("dr_bill", svc.getDataRuleWithoutDim(1L, "app_dr", "dr_bill", VIEW, List.of(100L))));
        assertNull(svc.getDataRuleWithoutDim(1L, "app_dr", "dr_bill", VIEW, List.of(101L), custom));
        assertEquals(Map.of(3L, false, 4L, true), svc.matchDataRuleWithoutDim(1L, "dr", "dr_bill", VIEW, rows(3L, 4L), List.of(100L)));
        assertEquals(Map.of(3L, true), svc.matchDataRuleWithoutDim(1L, "dr", "dr_bill", VIEW, rows(3L), List.of(101L), custom));
        // The script shows the two branches behind getDataRule: rows of other orgs pass, and rows
        // of org 100 must have status A.
        assertEquals("(org not in (100)) or (org = 100 and status = 'A')", svc.getDataRuleScript(1L, "dr", "dr_bill", VIEW, custom));

        // The material rule narrows dr_mat to id 11, whether the entity is given by its number or
        // by its metadata type.
        assertEquals(Set.of(11L), ids("dr_mat", svc.getDataRuleForBdProp(1L, "app_dr", "dr_bill", "material", VIEW, null, true, custom)));
        assertEquals(Set.of(11L), ids("dr_mat", svc.getDataRuleForBdProp(1L, "app_dr",
                EntityMetadataCache.getDataEntityType("dr_bill"), "material", VIEW, null, false, custom)));
        // The prop rule is assigned for view only.
        assertNull(svc.getDataRuleForBdProp(1L, "app_dr", "dr_bill", "material", MODIFY, null, false, custom));
        List<Object> selected = List.of(11L, 12L);
        // Of the selected ids 11 and 12, only 11 passes the material rule; the next two calls
        // split the same list the other way and as a map.
        assertEquals(List.of(11L), svc.getHasPermPkIdsForMulBdProp(1L, "app_dr", "dr_bill", "material", selected, null, custom));
        assertEquals(List.of(12L), svc.getNoPermPkIdsForMulBdProp(1L, "app_dr", "dr_bill", "material", selected, null, custom));
        assertEquals(List.of(11L), svc.getAblePkIdsForMulBdProp(1L, "app_dr", "dr_bill", "material", selected, null, custom).get("hasPermPkIds"));
        assertEquals(Set.of("material"), svc.getMulBdPropKeysByHasSetDataRule(1L, "app_dr", "dr_bill", custom));
        assertTrue(svc.existsMulBdPropDataRule(1L, "app_dr", "dr_bill", "material", custom));
        // The property org carries no multi-property rule for this user, unlike material.
        assertFalse(svc.existsMulBdPropDataRule(1L, "app_dr", EntityMetadataCache.getDataEntityType("dr_bill"), "org", custom));

        assertTrue(svc.userAssignOverAllDataRules(1L, List.of(new OverAllDataRuleInfo("dr_mat", 13L)), "0", sb));
        assertEquals(Set.of(11L), ids("dr_mat", svc.getUserOverAllDataRule(1L, "dr_mat")));
        assertEquals(Set.of("dr_mat"), svc.getUserOverAllDataRule(1L).keySet());
        assertEquals(Set.of(1L, 4L), ids("dr_bill", svc.getUserOverAllDataRulesFilter(1L, "dr_bill")));

        assertTrue(svc.delDataRule(new QFilter("number", "=", "r_a").toArray(), sb));
        assertEquals(0, svc.queryDataRule(new QFilter("number", "=", "r_a").toArray(), sb).length);
        // Deleting r_a also drops its assignment: user 1 goes from two rules to the material one
        // alone.
        assertEquals(1, svc.queryUserDatatRules(1L).getRules().size());
        // Mode "0" replaces the user's rules on the org.
        assertTrue(svc.userAssignDataRules(1L, rules(100L, new DataRulesInfo.Rule("app_dr", "dr_bill", VIEW, null, 10L)), "0", sb));
        // Only rule 10 is left, so the replace also removed the material rule 13, not just the
        // whole-bill rule.
        assertEquals(List.of(10L), svc.queryUserDatatRules(1L).getRules().stream().map(DataRulesInfo.Rule::dataRuleId).toList());
    }

    @Test
    public void noRuleGivesNoFilterAndEveryRowMatches() {
        // User 3 has no rule: null means no filter rather than no rows, and every row then
        // matches.
        assertNull(svc.getDataRule(3L, "app_dr", "dr_bill", VIEW));
        assertTrue(svc.matchDataRule(3L, "app_dr", "dr_bill", VIEW, null));
        assertEquals(Map.of(1L, true, 2L, true, 3L, true, 4L, true), svc.matchDataRule(3L, "app_dr", "dr_bill", VIEW, null, custom));
        // Id 12, which user 1 is refused, is allowed here because no material rule applies to user
        // 3.
        assertEquals(List.of(12L), svc.getHasPermPkIdsForMulBdProp(3L, "app_dr", "dr_bill", "material", List.of(12L), null, custom));
    }

    // A direct rule on org 100 ORed with a role's rule on the role's org 101; the disabled rule 12 (amount > 0) adds nothing.
    @Test
    public void twoRulesCombineAndDisabledRuleIsIgnored() {
        assertTrue(svc.userAssignDataRules(2L, rules(100L, new DataRulesInfo.Rule("app_dr", "dr_bill", VIEW, null, 10L)), "0", sb));
        assertTrue(svc.userAssignDataRules(2L, rules(null, new DataRulesInfo.Rule("app_dr", "dr_bill", VIEW, null, 12L)), "1", sb));
        assertTrue(svc.roleAssignDataRules("r1", rules(null, new DataRulesInfo.Rule("app_dr", "dr_bill", VIEW, null, 11L)), "1", sb));
        // Rows 1 and 4 pass, while rows 2 and 3 fail every branch.
        assertEquals(Map.of(1L, true, 2L, false, 3L, false, 4L, true), svc.matchDataRule(2L, "app_dr", "dr_bill", VIEW, rows(1L, 2L, 3L, 4L), custom));
        // The unknown mode "9" is refused.
        assertFalse(svc.userAssignDataRules(2L, rules(null, new DataRulesInfo.Rule("app_dr", "dr_bill", VIEW, null, 10L)), "9", sb));
        // The unknown rule id 99 is refused and named in the messages.
        assertFalse(svc.userAssignDataRules(2L, rules(null, new DataRulesInfo.Rule("app_dr", "dr_bill", VIEW, null, 99L)), "1", sb));
        assertTrue(sb.toString().contains("99"));
    }

    // A role's rule reaches the sub-orgs of a holding with includesuborg (user 4 on 100), a user-group holding (user 5
    // on 101), and no expired holding (user 6).
    @Test
    public void roleRuleFollowsTheRoleHoldings() {
        assertTrue(svc.roleAssignDataRules("r1", rules(null, new DataRulesInfo.Rule("app_dr", "dr_bill", VIEW, null, 11L)), "1", sb));
        assertEquals(Set.of(2L, 4L), ids("dr_bill", svc.getDataRule(4L, "app_dr", "dr_bill", VIEW)));
        assertEquals(Set.of(1L, 2L, 4L), ids("dr_bill", svc.getDataRule(5L, "app_dr", "dr_bill", VIEW)));
        assertNull(svc.getDataRule(6L, "app_dr", "dr_bill", VIEW));
    }

    // Rule object 31 (amount < 0) is disabled: were it read, no row would pass.
    @Test
    public void rowOutsideOperationRuleIsReportedAndDisabledRuleObjectIgnored() {
        // Row 2 fails the audit rule for user 1, and only its id goes into the messages.
        assertEquals(Map.of(1L, true, 2L, false), svc.checkOperationRule(1L, "dr_bill", "audit", List.of(1L, 2L), sb));
        assertTrue(sb.toString().contains("2") && !sb.toString().contains("1"));
        // Passing null for the builder is accepted.
        assertEquals(Map.of(3L, true, 2L, false), svc.checkOperationRule(2L, "dr_bill", "audit", List.of(3L, 2L), null));
        // An operation with no rule lets every given row through.
        assertEquals(Map.of(2L, true), svc.checkOperationRule(1L, "dr_bill", "other", List.of(2L), null));
    }

    @Test
    public void operationRules() {
        // Without the app the lookup finds nothing; with the app, the rule's condition is status =
        // ?.
        assertNull(svc.getOperationRule("dr_bill", "audit"));
        assertEquals("status = ?", svc.getOperationRule("app_dr", "dr_bill", "audit").getCondition());
        assertEquals(20L, svc.getOperationRule("dr", "dr_bill", "audit", 100L).getId());
        assertEquals(Set.of(1L, 4L), ids("dr_bill", svc.getOperationRuleFilter("app_dr", "dr_bill", "audit", 100L)));
        assertEquals(Set.of(1L, 4L), ids("dr_bill", svc.getOperationRuleFilter("app_dr", "dr_bill", "audit", 100L, sb)));
        // For user 2 the filter adds row 3 to rows 1 and 4, because user 2 directs org 101 and the
        // script below ORs org in (101) onto the condition.
        assertEquals(Set.of(1L, 3L, 4L), ids("dr_bill", svc.getOperationRuleFilter(2L, "app_dr", "dr_bill", "audit", sb)));
        assertEquals(Set.of(1L, 4L), ids("dr_bill", svc.getOperationRuleFilter("app_dr", "dr_bill", "audit", sb)));
        assertNull(svc.getOperationRuleFilter("app_dr", "dr_bill", "other", sb));
        assertTrue(svc.isOpRuleDirector(2L, 101L, "app_dr", "dr_bill", "audit"));
        assertFalse(svc.isOpRuleDirector(1L, null, "app_dr", "dr_bill", "audit"));
        assertEquals(List.of(101L), svc.getOpRuleDirectorChargeOrgs(2L, "app_dr", "dr_bill", "audit"));
        StringBuilder tips = new StringBuilder();
        // Without a user the script is just the rule's condition with its parameter filled in, and
        // tips receives text containing Draft only.
        assertEquals("(status = 'A')", svc.getSpecialDataPermScript("app_dr", "dr_bill", "audit", tips));
        assertTrue(tips.toString().contains("Draft only"));
        assertEquals("((status = 'A') or org in (101))", svc.getSpecialDataPermScript(2L, "dr", "dr_bill", "audit").getData());
        // The filter form also comes back wrapped and must be cast; it keeps the same rows 1, 3
        // and 4 that the user-2 filter above keeps.
        assertEquals(Set.of(1L, 3L, 4L), ids("dr_bill", (QFilter) svc.getSpecialDataPermFilter(2L, "app_dr", "dr_bill", "audit").getData()));
    }
}
