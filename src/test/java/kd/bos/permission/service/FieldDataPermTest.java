/*
 * Tests per-org field control rules and data permission filters for user 1 on the
 * dataperm/data.json fixture, which is loaded before each test. Field rules are read per org,
 * summed and mapped onto queried rows; filters are run through ids() to compare the rows they
 * keep. assertRule() checks a rule's unreadable and unwritable field sets together.
 */
package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.req.GetDimObjDocReq;
import kd.bos.permission.model.PermRes;
import kd.bos.permission.model.perm.req.field.FieldControlRules2RuleReq;
import kd.bos.permission.model.perm.req.field.GetFieldControlRulesReq;
import kd.bos.service.ServiceFactory;
import kd.bos.service.ServiceHost;
import kd.bos.servicehelper.QueryServiceHelper;

public class FieldDataPermTest {

    private static final String VIEW = "47150e89000000ac";
    private PermissionService service;

    @BeforeEach
    public void start() {
        ServiceHost.start("dataperm/data.json");
        service = ServiceFactory.getService(PermissionService.class);
    }

    /**
     * Ordered by id, so the result can be compared with a list.
     */
    private static List<Long> ids(String entityNum, QFilter... filters) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(null, entityNum, "id", filters, "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    private static void assertRule(FieldControlRule rule, Set<String> noRead, Set<String> noWrite) {
        assertEquals(noRead, rule.getCanNotReadFields());
        assertEquals(noWrite, rule.getCanNotWriteFields());
    }

    // Direct rule (amount unreadable on org 100), own scheme on 200 and role scheme on 100 (status read-only).
    @Test
    public void fieldRules() {
        // The sets and the rule-field lists differ: amount is in both sets but only in the read
        // list, and status appears only on the write side.
        FieldControlRule on100 = service.getFieldControlRule(1L, 100L, "app_t", "t_bill");
        assertRule(on100, Set.of("amount"), Set.of("amount", "status"));
        assertEquals(List.of("amount"), on100.getCanNotReadRuleFields());
        assertEquals(List.of("status"), on100.getCanNotWriteRuleFields());
        assertRule(service.getFieldControlRule(1L, 200L, "t_bill"), Set.of(), Set.of("status"));
        // Org 300 has no rule, which comes back as empty sets rather than null.
        assertRule(service.getFieldControlRule(new GetFieldControlRulesReq(1L, "app_t", "t_bill", 300L)), Set.of(), Set.of());
        // The sum over orgs 100 and 200 equals org 100's rule here, because 200's read-only status
        // is already in it.
        assertRule(service.getFieldRulesSum(1L, "t_bill"), Set.of("amount"), Set.of("amount", "status"));
        assertRule(service.getFieldRulesSum(1L, "t", "t_bill"), Set.of("amount"), Set.of("amount", "status"));
        // Only orgs with a rule get a key, so 300 is absent.
        assertEquals(Set.of(100L, 200L), service.getAllFieldControlRule(1L, "t_bill").keySet());
        assertRule(service.getAllFieldControlRule(1L, "app_t", "t_bill").get(200L), Set.of(), Set.of("status"));
        assertEquals(Set.of(100L, 200L), service.getFieldControlRulesV8(new GetFieldControlRulesReq(1L, "app_t", "t_bill", null)).getDimRules().keySet());
        // User 2 has no field rules at all and gets null.
        assertNull(service.getFieldControlRules(2L, "app_t", "t_bill"));
        // An entity without dimension control: org 200 is reset to 0, so the rule given on org 100 applies.
        assertRule(service.getFieldControlRule(1L, 200L, "app_t", "t_note"), Set.of("name"), Set.of("name"));
    }

    // Each row gets the rule of its org; rows lacking the dimension field take the error path.
    @Test
    public void fieldRulesToRows() {
        FieldControlRules rules = service.getFieldControlRules(1L, "app_t", "t_bill");
        // The result maps each queried row, keyed by its id as a string, to the rule of that row's
        // org.
        PermRes<Map<String, FieldControlRule>> res = service.fieldControlRules2RuleMap(new FieldControlRules2RuleReq("org", "DIM_ORG", "org",
                rules, QueryServiceHelper.query("t_bill", "id, org", null)));
        assertEquals(0, res.getCode());
        assertRule(res.getData().get("1"), Set.of("amount"), Set.of("amount", "status"));
        assertRule(res.getData().get("4"), Set.of(), Set.of("status"));
        // Row 5 gets empty sets, the same as an org without a rule.
        assertRule(res.getData().get("5"), Set.of(), Set.of());
        res = service.fieldControlRules2RuleMap(new FieldControlRules2RuleReq("org", "DIM_ORG", "org",
                rules, QueryServiceHelper.query("t_bill", "id, status", null)));
        // Without the org column the code is -1, yet each of the five rows still gets an entry,
        // each with empty sets.
        assertEquals(-1, res.getCode());
        assertEquals(5, res.getData().size());
        assertRule(res.getData().get("1"), Set.of(), Set.of());
    }

    // Org 100 keeps rows of status A (direct) or amount > 50 (role); org 200 is unrestricted; org 300 has no view.
    @Test
    public void dataPermFilters() {
        assertEquals(List.of(1L, 2L, 4L, 5L), ids("t_bill", service.getDataPermWithOrg(1L, "app_t", "t_bill")));
        assertEquals(List.of(1L, 2L, 5L), ids("t_bill", service.getDataPermission(1L, "t", "t_bill")));
        assertEquals(List.of(1L, 2L, 5L), ids("t_bill", service.getDataPermission(1L, 100L, "app_t", "t_bill", VIEW).getFilter()));
        // Limited to org 200, which has no restriction, the call returns no filter.
        assertNull(service.getDataPermission(1L, "app_t", "t_bill", List.of(200L)));
        assertEquals(List.of(1L, 2L, 4L), ids("t_bill", service.getViewPermFilter(1L, "app_t", "t_bill")));
        // Called without a user, the filter list keeps the same rows as the view filter above.
        assertEquals(List.of(1L, 2L, 4L), ids("t_bill", service.getPermAndBdCtrlFilter("app_t", "t_bill", null).toArray(new QFilter[0])));
        List<Long> orgs = new ArrayList<>();
        service.getDimObjDoc(new GetDimObjDocReq(1L, "app_t", "t_bill", VIEW)).forEach(row -> orgs.add(row.getLong("id")));
        // Sorted first, because only the set of orgs with view is being checked.
        orgs.sort(null);
        assertEquals(List.of(100L, 200L), orgs);
    }

    // t_bd: base data under org-sharing control (its data permission org = 200 on org 100 is not applied), no bound items.
    @Test
    public void noFilterWithoutDataPermOrUnderBaseDataCtrl() {
        assertNull(service.getDataPermission(2L, "app_t", "t_bill"));
        assertNull(service.getDataPermWithOrg(2L, "app_t", "t_bill"));
        // The data permission still narrows t_bd to row 2, while the with-org form gives null and
        // the view filter keeps rows 1 and 2.
        assertEquals(List.of(2L), ids("t_bd", service.getDataPermission(1L, "app_t", "t_bd")));
        assertNull(service.getDataPermWithOrg(1L, "app_t", "t_bd"));
        assertEquals(List.of(1L, 2L), ids("t_bd", service.getViewPermFilter(1L, "app_t", "t_bd")));
        assertEquals(List.of(1L, 2L), ids("t_bd", service.getPermAndBdCtrlFilter("app_t", "t_bd", null).toArray(new QFilter[0])));
        assertEquals(3, service.getDimObjDoc(new GetDimObjDocReq(1L, "app_t", "t_bd", VIEW)).size());
        // Unlike the null data permission at the top of this test, user 2's view filter exists and
        // keeps no t_bill rows.
        assertTrue(ids("t_bill", service.getViewPermFilter(2L, "app_t", "t_bill")).isEmpty());
    }
}
