/*
 * Binds a BaseList of ArticleBaseInfo to list rows and picks one of three row views by how many
 * images an article has, reusing recycled views of the matching kind. Every row view it hands out
 * is remembered, so clear() can release them all and also undo the read-flag and skin-mode
 * listener registrations made in the constructor. A read-flag change and a skin change both just
 * call notifyDataSetChanged, so the visible rows are rebound.
 */
package cn.galbelor.wread.ui.homepage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.cydevex.ui.Clearable;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.BaseList;
import cn.galbelor.wread.background.data.article.ArticleBaseInfo;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.manager.ReadFlagManager;
import cn.galbelor.wread.ui.homepage.articleitem.ArticleBaseItem;
import cn.galbelor.wread.ui.homepage.articleitem.ArticleItemNoImg;
import cn.galbelor.wread.ui.homepage.articleitem.ArticleItemOneImg;
import cn.galbelor.wread.ui.homepage.articleitem.ArticleItemThreeImg;

import java.util.HashSet;

public class ArticleAdapter extends BaseAdapter implements Clearable, ReadFlagManager.ReadFlagChangedListener, AppAttriManager.OnChangeSkinModeListener {
    private static final int TYPE_NO_IMG = 0;
    private static final int TYPE_ONE_IMG = 1;
    private static final int TYPE_THREE_IMG = 2;
    private BaseList<ArticleBaseInfo> _list;
    private Context _context;
    private HashSet<ArticleBaseItem> _views = new HashSet<>();
    private ReadFlagManager _readFlagManager;

    public ArticleAdapter(Context context, BaseList<ArticleBaseInfo> list){
       _context = context;
        _list = list;
        _readFlagManager = AppInstances.getReadFlagManager();
        _readFlagManager.registerReadFlagChangedListener(this);
        AppAttriManager am = AppInstances.getAppAttriManager();
        am.registerOnChangeSkinModeListener(this);
    }

    @Override
    public int getCount() {
        return _list.itemCount();
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three TYPE_ constants. ListView only recycles a convertView into a
        // position of the same view type, and the casts in getView depend on that.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // With 0 images the row is TYPE_NO_IMG, with 1 or 2 it is TYPE_ONE_IMG (two images still
        // use the single-image row), and with 3 or more it is TYPE_THREE_IMG.
        int len = _list.itemAt(position)._imgList.size();
        int ret;
        if (len == 1 || len == 2) {
            ret = TYPE_ONE_IMG;
        } else if (len >= 3){
            ret = TYPE_THREE_IMG;
        } else {
            ret = TYPE_NO_IMG;
        }
        return ret;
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
        ArticleBaseItem v;
        if(getItemViewType(position)==TYPE_ONE_IMG){
            if(convertView!=null) {
                v = (ArticleItemOneImg)convertView;
            }
            else{
                v = new ArticleItemOneImg(_context);
            }
        }else if(getItemViewType(position)==TYPE_THREE_IMG){
            if(convertView!=null) {
                v = (ArticleItemThreeImg)convertView;
            }
            else{
                v = new ArticleItemThreeImg(_context);
            }
        }
        else{
            if(convertView!=null) {
                v = (ArticleItemNoImg)convertView;
            }
            else{
                v = new ArticleItemNoImg(_context);
            }
        }
        // A set, so rebinding a recycled view adds no duplicate; it keeps every created view until
        // clear().
        _views.add(v);
        // When a view is reused, setData replaces the article it showed before.
        v.setData(_list.itemAt(position));

        return v;
    }

    @Override
    public void clear() {
        for(ArticleBaseItem item : _views){
            item.clear();
        }
        _views.clear();

        AppAttriManager am = AppInstances.getAppAttriManager();
        am.unregisterOnChangeSkinModeListener(this);
        _readFlagManager.UnRegisterReadFlagChangedListener(this);
    }

    @Override
    public void onReadFlagChanged() {
        notifyDataSetChanged();
    }

    @Override
    public void changeSkinModeTo(AppAttriManager.SkinModeType skinModeType) {
        notifyDataSetChanged();
    }
}
