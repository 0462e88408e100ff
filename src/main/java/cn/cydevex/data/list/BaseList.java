package cn.cydevex.data.list;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * A list that tells its listeners when its items change. Subclasses keep the items themselves.
 */
public abstract class BaseList<T> {

    private final LinkedHashSet<OnListUpdateListener> _updateListeners = new LinkedHashSet<OnListUpdateListener>();

    public abstract int itemCount();

    public abstract T itemAt(int index);

    //重复注册只记一次
    public void registerOnListUpdateListener(OnListUpdateListener l) {
        _updateListeners.add(l);
    }

    public void unregisterOnListUpdateListener(OnListUpdateListener l) {
        _updateListeners.remove(l);
    }

    protected void notifyListUpdate() {
        // Iterating a copy lets a listener unregister itself during the callback.
        for (OnListUpdateListener l : new ArrayList<OnListUpdateListener>(_updateListeners)) {
            l.onListUpdate();
        }
    }

    public interface OnListUpdateListener {
        void onListUpdate();
    }
}
