/*
 * Checks that the service can be obtained without starting ServiceHost from a fixture, and that
 * checkPermission with an empty object list returns 0, which denies access.
 */
package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;

public class PermissionServiceStartTest {

    @Test
    public void checkPermissionWithoutObjectsDenies() {
        PermissionService service = ServiceFactory.getService(PermissionService.class);
        assertEquals(0, service.checkPermission(1L, "DIM_ORG", Collections.emptyList(), "app", "bos_user", "item"));
    }
}
