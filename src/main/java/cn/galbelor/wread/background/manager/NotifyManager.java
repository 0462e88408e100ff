/*
 * Contract for two badge checks: a subscription update counter pushed to any number of registered
 * listeners, and a yes/no discovery flag delivered to a single listener.
 */
package cn.galbelor.wread.background.manager;

public interface NotifyManager {
    /**
     * Holds a millisecond time; the implementation sends it to the server in seconds.
     */
    String kKeyLastVisitDiscoveryTime = "key_click_discovery_item"; // 上次点击推荐的时间

    /**
     * 检查新的订阅消息
     */
    void checkSubscribeNotify();
    /**
     * 清理订阅消息数字
     */
    void clearSubscribeNotify();

    void registerSubscribeNotifyUpdateListener(SubscribeNotifyUpdateListener listener);
    void unregisterSubscribeNotifyUpdateListener(SubscribeNotifyUpdateListener listener);

    int getSubscribeNotifyNumber();

    interface SubscribeNotifyUpdateListener {
        void onSubscribeNotifyUpdate(int num);
    }

    void checkDiscoveryNotify();
    void registerDiscoveryNotifyListener(DiscoveryNotifyListener listener);
    /**
     * Takes no argument because only one discovery listener is held at a time.
     */
    void unregisterDiscoveryNotifyListener();
    interface DiscoveryNotifyListener {
        void onDiscoveryNotify(boolean flag);
    }
}
