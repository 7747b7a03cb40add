package kd.bos.permission.cache.constant;

// Constants of the permission helpers.
public class PermHelperConst {

    // Id of the admin scheme (perm_adminscheme) that stands for the super-admin strategy.
    public static final long SUPERADMIN_STRATEGY_ID = 1L;
}
