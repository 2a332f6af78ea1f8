/*
 * Stand-in for the platform's eventual-consistency (EC) session. The EC server that runs the
 * registered services on other machines is not rebuilt: this records each begun session and the
 * calls registered in it, to be read afterwards, and runs nothing. A session joins the open
 * transaction, so beginning one outside a transaction fails.
 */
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.kdtx.common.CommonParam;

public class ECGlobalSession {

    /**
     * Every session begun, in order; the last one is the current one.
     */
    public static final List<ECGlobalSession> sessions = new CopyOnWriteArrayList<>();

    public final String type;

    public final DBRoute route;

    public String businessType;

    public List<String> businessInfo;

    public boolean async;

    /**
     * Each registered call as cloud, app, service and its CommonParam.
     */
    public final List<Object[]> calls = new ArrayList<>();

    private ECGlobalSession(String type, DBRoute route) {
        this.type = type;
        this.route = route;
    }

    private static ECGlobalSession current() {
        return sessions.get(sessions.size() - 1);
    }

    public static void begin(String type, DBRoute route, boolean joinTX) {
        if (!TX.inTX()) {
            throw new IllegalStateException("EC session " + type + " begun outside a transaction");
        }
        sessions.add(new ECGlobalSession(type, route));
    }

    public static void setBusinessType(String businessType) {
        current().businessType = businessType;
    }

    public static void setBusinessInfo(List<String> businessInfo) {
        current().businessInfo = businessInfo;
    }

    public static void setAsync(boolean async) {
        current().async = async;
    }

    public static void register(String cloud, String app, String service, CommonParam param, Object compensation, String desc) {
        current().calls.add(new Object[]{cloud, app, service, param});
    }
}
