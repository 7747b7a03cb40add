// Run from the repository root: see README.md ("Start").
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.ServiceHost;

ServiceHost.start("example/data.json");
PermissionService service = ServiceFactory.getService(PermissionService.class);
StringBuilder error = new StringBuilder();
System.out.println("queryUser(2).name           = " + service.queryUser(2L, error).getName());
System.out.println("getUserPrivacyStmt(ann)     = " + service.getUserPrivacyStmt("bos_login", "zh_CN", 2L));
System.out.println("getAllCheckPermAppIds       = " + service.getAllCheckPermAppIds("bd_material_list"));
System.out.println("isBindingViewPerm           = " + service.isBindingViewPerm("bd_material"));
System.out.println("queryViewSchemeCfg          = " + service.queryViewSchemeCfg("app_bd", "bd_material"));
System.out.println("getPermItemNameById(view)   = " + service.getPermItemNameById("47150e89000000ac"));
System.out.println("isSuperUser(1), (2)         = " + service.isSuperUser(1L) + ", " + service.isSuperUser(2L));
System.out.println("Ann views materials in 101  = " + service.checkPermission(2L, 101L, "app_bd", "bd_material", "47150e89000000ac"));
System.out.println("Ann views materials in 102  = " + service.checkPermission(2L, 102L, "app_bd", "bd_material", "47150e89000000ac"));
System.out.println("Ann adds materials in 101   = " + service.checkPermission(2L, 101L, "app_bd", "bd_material", "47156aff000000ac"));
System.out.println("Ann's orgs for viewing      = " + service.getAllPermOrgs(2L, "15", "app_bd", "bd_material", "47150e89000000ac").getHasPermOrgs());
System.out.println("hasEnableOldAdmin           = " + service.hasEnableOldAdmin());
/exit
