package kd.fi.cas.consts;

import kd.bos.db.DBRoute;

/**
 * The module's database routes.
 */
public class DBRouteConst {

    public static final DBRoute cas = new DBRoute("cas");
}
