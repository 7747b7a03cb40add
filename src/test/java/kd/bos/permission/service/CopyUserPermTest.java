/*
 * Checks that copying a user's permissions to other users reproduces the source user's access,
 * using fixture data that start() loads before each test. answers() packs a user's function checks
 * on two orgs, field rules and filtered row counts into one JSON string, so a full copy shows up
 * as two equal strings. The refusal test covers an empty target list and a fixture in which the
 * copy fails.
 */
package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.ServiceHost;
import kd.bos.servicehelper.QueryServiceHelper;

public class CopyUserPermTest {

    private static final String VIEW = "47150e89000000ac";
    private static final String ADD = "47156aff000000ac";
    private PermissionService service;

    @BeforeEach
    public void start() {
        ServiceHost.start("dataperm/data.json");
        // Fetched after start() every time, so each test talks to the service of the host it has
        // just started.
        service = ServiceFactory.getService(PermissionService.class);
    }

    // View and add-new on orgs 100 and 200, then the field rules and the rows of the data permission and of the data rule.
    private String answers(long userId) {
        List<Object> answers = new ArrayList<>();
        for (long org : new long[] { 100L, 200L }) {
            answers.add(service.checkPermission(userId, org, "app_t", "t_bill", VIEW));
            answers.add(service.checkPermission(userId, org, "app_t", "t_bill", ADD));
        }
        answers.add(service.getAllFieldControlRule(userId, "app_t", "t_bill"));
        answers.add(QueryServiceHelper.query(null, "t_bill", "id", new kd.bos.orm.query.QFilter[] {
            service.getDataPermWithOrg(userId, "app_t", "t_bill") }, "id").size());
        answers.add(QueryServiceHelper.query(null, "t_bill", "id", new kd.bos.orm.query.QFilter[] {
            service.getDataRule(userId, "app_t", "t_bill", VIEW) }, "id").size());
        // Only the sizes of the two queries go into the list, so the string compares how many rows
        // each filter lets through, not which rows.
        return JSON.toJSONString(answers);
    }

    // Every overload; the licence stand-in refuses every licence and the copies still complete.
    @Test
    public void copyUserPermission() {
        String source = answers(1L);
        // The first four entries are view and add on org 100, then view and add on org 200: user 1
        // may view and add on 100, and may view but not add on 200.
        assertEquals("[1,1,1,0,", source.substring(0, 9));
        // User 2 starts out different, so the equality after the copy can only come from the copy.
        assertNotEquals(source, answers(2L));
        service.copyUserPermission(1L, 2L, true, true, true, true, new StringBuilder());
        assertEquals(source, answers(2L));
        service.copyUserPermission(1L, Collections.singletonList(3L), true, false, false, false, null);
        // The list overload with only its first flag set leaves user 3 with nothing on org 100 but
        // with view and add on org 200.
        assertEquals(List.of(0, 0, 1, 1), List.of(service.checkPermission(3L, 100L, "app_t", "t_bill", VIEW),
                service.checkPermission(3L, 100L, "app_t", "t_bill", ADD), service.checkPermission(3L, 200L, "app_t", "t_bill", VIEW),
                service.checkPermission(3L, 200L, "app_t", "t_bill", ADD)));
        // Runs the same start as start() before the shorter overloads are exercised.
        ServiceHost.start("dataperm/data.json");
        service.copyUserPermission(1L, 2L, false, true, false);
        service.copyUserPermission(1L, 3L, false, false, true, new StringBuilder());
        assertEquals(List.of(1, 1, 1), List.of(service.checkPermission(2L, 100L, "app_t", "t_bill", VIEW),
                service.checkPermission(2L, 100L, "app_t", "t_bill", ADD), service.checkPermission(3L, 100L, "app_t", "t_bill", ADD)));
        assertEquals(0, service.checkPermission(3L, 100L, "app_t", "t_bill", VIEW));
    }

    @Test
    public void copyRefusals() {
        KDBizException e = assertThrows(KDBizException.class,
                () -> service.copyUserPermission(1L, new ArrayList<>(), true, true, true, true, null));
        // An empty target list is refused with an exception whose message says the target users
        // must not be empty.
        assertEquals("目标用户不能为空。", e.getMessage());
        ServiceHost.start("dataperm/copyfail.json");
        e = assertThrows(KDBizException.class, () -> service.copyUserPermission(1L, 2L, true, true, true, true, null));
        // In this fixture the copy fails, and the exception message names both users in brackets;
        // the actual message is passed as the assertion's failure text.
        assertTrue(e.getMessage().contains("[Ann]") && e.getMessage().contains("[Bob]"), e.getMessage());
    }
}
