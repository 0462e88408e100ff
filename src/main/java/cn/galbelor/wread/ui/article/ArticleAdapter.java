/*
 * Binds a BaseList of ArticleBaseInfo to ArticleItem rows and redraws every row when the read
 * state or the skin mode changes. The constructor registers this adapter with both app-wide
 * managers. clear() must be called when the adapter is retired: it clears every row it created and
 * unregisters both listeners.
 */
package cn.galbelor.wread.ui.article;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.cydevex.data.list.BaseList;
import cn.cydevex.ui.Clearable;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.article.ArticleBaseInfo;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.manager.ReadStateManager;

import java.util.HashSet;

public class ArticleAdapter extends BaseAdapter implements Clearable, ReadStateManager.ReadStateChangedListener,
        AppAttriManager.OnChangeSkinModeListener {
    private Context _context;
    private BaseList<ArticleBaseInfo> _list;
    private ReadStateManager _readFlagManager;
    /**
     * Only views created here are tracked, so clear reaches each row once regardless of how often
     * it was recycled.
     */
    private HashSet<ArticleItem> _views = new HashSet<>();

    public ArticleAdapter(Context context, BaseList<ArticleBaseInfo> list) {
        _context = context;
        _list = list;
        _readFlagManager = AppInstances.getReadStateManager();
        _readFlagManager.registerReadStateChangedListener(this);
        AppInstances.getAppAttriManager().registerOnChangeSkinModeListener(this);
    }

    /**
     * Swaps the data source in place; the listener registrations made in the constructor are kept.
     */
    public void setList(BaseList<ArticleBaseInfo> list) {
        _list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _list.itemCount();
    }

    @Override
    public Object getItem(int position) {
        return _list.itemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ArticleItem view;
        // Recycled views are assumed to be ArticleItem. setData clears the previous picture before
        // rebinding.
        if (convertView != null) {
            view = (ArticleItem) convertView;
        } else {
            view = new ArticleItem(_context);
            _views.add(view);
        }

        view.setData(_list.itemAt(position));
        return view;
    }

    @Override
    public void clear() {
        for (ArticleItem view : _views) {
            view.clear();
        }
        _views.clear();

        AppInstances.getAppAttriManager().unregisterOnChangeSkinModeListener(this);
        _readFlagManager.unregisterReadStateChangedListener(this);
    }

    @Override
    public void onReadStateChanged() {
        notifyDataSetChanged();
    }

    @Override
    public void changeSkinModeTo(AppAttriManager.SkinModeType mode) {
        notifyDataSetChanged();
    }
}
