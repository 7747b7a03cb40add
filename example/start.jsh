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
System.out.println("hasEnableOldAdmin           = " + service.hasEnableOldAdmin());
/exit
