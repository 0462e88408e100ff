/*
 * Reports connectivity as false until an HttpEngine has stored the application context.
 */
package cn.cydevex.netlib;

/**
 * 无Context的网络状态查询, 使用HttpEngine创建时保存的应用Context.
 */
public class NetworkMonitor {
    public static boolean isNetworkConnected() {
        return HttpEngine.s_appContext != null && Util.isNetWorkConnected(HttpEngine.s_appContext);
    }
}
