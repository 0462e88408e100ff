/*
 * Builds and drives the hot and new comment lists for one article inside a view that the hosting
 * screen places, as a process-wide singleton from getInstance. Calls must follow an order:
 * initViews inflates the views and wires listeners, then initViewWhenUpdateDataBy fills both lists
 * from the initial data model and attaches their load-more footers, and only then do paging,
 * posting, replying and deleting make sense. Posting, replying and deleting go through the shared
 * CommentTaskManager. Its finish callbacks update the new list and post EventBus MessageEvents,
 * and list updates and item clicks likewise reach the host only through EventBus. clear detaches
 * the stored listeners and releases the singleton.
 */
package cn.galbelor.wread.ui.article.read;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.data.list.BaseList;
import cn.cydevex.data.list.IQueryList;
import cn.cydevex.ui.Clearable;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.headfooterlistview.ViewLoadMoreFooter;
import cn.cydevex.ui.widget.list.ListViewInScrollView;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppController;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.account.Account;
import cn.galbelor.wread.background.article.comment.CommentInitDataModel;
import cn.galbelor.wread.background.article.comment.CommentTaskManager;
import cn.galbelor.wread.background.article.comment.HotCommentList;
import cn.galbelor.wread.background.article.comment.NewCommentList;
import cn.galbelor.wread.background.data.Comment;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.utils.MessageEvent;
import cn.galbelor.wread.background.utils.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class ArticleCommentController implements View.OnClickListener
        , AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener
        , CommentTaskManager.OnDeleteFinishedListener, CommentTaskManager.OnPostFinishedListener
        , CommentTaskManager.OnReplyFinishedListener, Clearable {

    /**
     * Shared instance; clear resets it to null so the next getInstance builds a new controller.
     */
    private static ArticleCommentController mInstance = null;

    private View mCommentView;

    private ListViewInScrollView lvHotComment;
    private ListViewInScrollView lvNewComment;
    private View hotCommentFooter;
    private Button bnMore;
    private ViewLoadMoreFooter newCommentFooter;

    private LinearLayout linearRoot;
    private TextView mTvHotTitle;
    private TextView mTvNewTitle;
    private View divide1, divide2;

    /**
     * This field and those below stay null until initViews runs.
     */
    private long _articleID;
    private CommentAdapter _hotAdapter;
    private CommentAdapter _newAdapter;
    private HotCommentList _hotList;
    private NewCommentList _newList;
    private Context _context;

    private CommentTaskManager _commentTaskManager;

    private ArticleCommentController() {
    }

    public static ArticleCommentController getInstance() {
        if (null == mInstance) {
            mInstance = new ArticleCommentController();
        }
        return mInstance;
    }

    /**
     * Entry point that must precede every other call, since they all dereference the lists and
     * views created here.
     */
    public void initViews(Context context, long articleID) {
        _context = context;
        _articleID = articleID;
        commentInit();
    }

    public View getView() {
        return mCommentView;
    }

    private void commentInit() {
        getData();
        getViews();
        registerListeners();
        setCommentTitleVisibility();
        // The current skin is applied once at init; later skin changes need an explicit
        // setSkinMode call.
        AppAttriManager.SkinModeType currentSkinMode = AppInstances.getAppAttriManager().getCurrentSkinMode();
        setSkinMode(currentSkinMode);
    }

    private void getData() {
        // Lists and adapters are rebuilt on each initViews, so the adapters always wrap the lists
        // of the current article.
        _hotList = new HotCommentList(_articleID);
        _newList = new NewCommentList(_articleID);
        _hotAdapter = new CommentAdapter(_hotList);
        _newAdapter = new CommentAdapter(_newList);
        _commentTaskManager = AppInstances.getCommentTaskManager();
    }

    private void getViews() {
        LayoutInflater layoutInflater = LayoutInflater.from(_context);
        //从layout资源文件中获取View
        mCommentView = layoutInflater.inflate(R.layout.view_article_comment, null);

        lvHotComment = (ListViewInScrollView) mCommentView.findViewById(R.id.lvHotComment);
        lvNewComment = (ListViewInScrollView) mCommentView.findViewById(R.id.lvNewComment);

        // The hot list pages through this footer's button, while the new list's footer is a
        // load-more view driven by scrolling.
        hotCommentFooter = layoutInflater.inflate(R.layout.view_hot_comment_footer, null);
        bnMore = (Button) hotCommentFooter.findViewById(R.id.bnMore);

        newCommentFooter = new ViewLoadMoreFooter(_context);

        linearRoot = (LinearLayout) mCommentView.findViewById(R.id.linearRoot);

        //热评和最新制定区域
        mTvHotTitle = (TextView) mCommentView.findViewById(R.id.tvHotTitle);
        mTvNewTitle = (TextView) mCommentView.findViewById(R.id.tvNewTitle);
        divide1 = mCommentView.findViewById(R.id.divide1);
        divide2 = mCommentView.findViewById(R.id.divide2);
    }

    /**
     * Kept in fields so clear can unregister the same instances it registered.
     */
    private BaseList.OnListUpdateListener _hotListUpdateListener;
    private BaseList.OnListUpdateListener _newListUpdateListener;
    private IQueryList.OnQueryFinishListener _hotListQueryFinishListener;

    private void registerListeners() {
        bnMore.setOnClickListener(this);

        _hotList.registerOnListUpdateListener(_hotListUpdateListener = new BaseList.OnListUpdateListener() {
            @Override
            public void onListUpdate() {
                _hotAdapter.notifyDataSetChanged();
            }
        });
        // Each new-list change refreshes the adapter and the title, then tells the host whether to
        // show the empty text: 0 items posts show, any other count posts dismiss.
        _newList.registerOnListUpdateListener(_newListUpdateListener = new BaseList.OnListUpdateListener() {
            @Override
            public void onListUpdate() {
                _newAdapter.notifyDataSetChanged();
                setNewCommentTitleVisibility();
                if (_newList.itemCount() == 0) {
                    EventBus.getDefault().post(new MessageEvent(MessageEvent.MessageEventType.kShowNoCommentView));
                } else {
                    EventBus.getDefault().post(new MessageEvent(MessageEvent.MessageEventType.kDismissNoCommentView));
                }
            }
        });

        _hotList.registerOnQueryFinishListener(_hotListQueryFinishListener = new IQueryList.OnQueryFinishListener() {

            @Override
            public void onQueryFinish(boolean res, boolean isRefresh, String errorMsg) {
                // Once a successful hot query reports no more items, the footer is hidden and
                // removed so the button cannot request again; a failure only shows the message.
                if (res) {
                    if (!_hotList.hasMore()) {
                        hotCommentFooter.setVisibility(View.GONE);
                        lvHotComment.removeFooterView(hotCommentFooter);
                    }
                } else {
                    ToastUtil.showLENGTH_SHORT(errorMsg);
                }
            }
        });

        // Long press is wired only on the new list, because onItemLongClick reads its comment from
        // _newList.
        lvNewComment.setOnItemLongClickListener(this);

        lvHotComment.setOnItemClickListener(this);
        lvNewComment.setOnItemClickListener(this);
    }

    /**
     * Called by the host once initial data arrives; titles are recomputed because the lists were
     * empty when initViews set them.
     */
    public void initViewWhenUpdateDataBy(CommentInitDataModel model) {
        initHotCommentViewBy(model);
        initNewCommentViewBy(model);
        setCommentTitleVisibility();
    }

    private void initHotCommentViewBy(CommentInitDataModel model) {
        _hotList.initListByArticleRequestResult(model.getJSONHotComment(), model.isHasMoreHot());
        // The footer is attached only when the initial data says more hot items exist, and always
        // before setAdapter, the order older ListView versions require.
        if (_hotList.getInitMore()) {
            lvHotComment.addFooterView(hotCommentFooter, null, false);
        } else {
            hotCommentFooter = null;
        }
        lvHotComment.setAdapter(_hotAdapter);
    }

    private void initNewCommentViewBy(CommentInitDataModel model) {
        // The new list is seeded with the model's total comment count instead of a has-more flag.
        _newList.initListByArticleRequestResult(model.getJSONNewComment(), model.getCommentCount());
        if (_newList.hasMore()) {
            lvNewComment.addFooterView(newCommentFooter, null, false);
        } else {
            // A null footer is what tryLoadMoreNewComments checks to skip paging entirely.
            newCommentFooter = null;
        }
        lvNewComment.setAdapter(_newAdapter);
    }

    private void setCommentTitleVisibility() {
        setHotCommentTitleVisibility();
        setNewCommentTitleVisibility();
    }

    private void setHotCommentTitleVisibility() {
        // Title and divider are shown or hidden together, visible only when the list has at least
        // one item.
        if (_hotList.itemCount() > 0) {
            mTvHotTitle.setVisibility(View.VISIBLE);
            divide1.setVisibility(View.VISIBLE);
        } else {
            mTvHotTitle.setVisibility(View.GONE);
            divide1.setVisibility(View.GONE);
        }
    }

    private void setNewCommentTitleVisibility() {
        if (_newList.itemCount() > 0) {
            mTvNewTitle.setVisibility(View.VISIBLE);
            divide2.setVisibility(View.VISIBLE);
        } else {
            mTvNewTitle.setVisibility(View.GONE);
            divide2.setVisibility(View.GONE);
        }
    }

    /**
     * Queries only while the footer exists and is visible, so nothing is requested after the end
     * or after a failure. On a successful non-refresh page with no more items, or on any failure,
     * the footer is hidden and removed, which stops further paging on this screen.
     */
    public void tryLoadMoreNewComments() {
        if (newCommentFooter != null && newCommentFooter.getVisibility() == View.VISIBLE) {
            _newList.queryMore(new NewCommentList.OnQueryFinishedListener() {
                @Override
                public void onQueryFinished(boolean res, boolean isRefresh, String errorMsg) {
                    if (res) {
                        if (!isRefresh) {
                            if (!_newList.hasMore() && newCommentFooter != null) {
                                newCommentFooter.setVisibility(View.GONE);
                                lvNewComment.removeFooterView(newCommentFooter);
                            }
                        }
                    } else {
                        if (newCommentFooter != null) {
                            newCommentFooter.setVisibility(View.GONE);
                            lvNewComment.removeFooterView(newCommentFooter);
                        }
                    }

                }
            });
        }
    }

    /*
     * post a comment
     */
    public void postComment(String commentContent) {
        // The result comes back in postFinished; replyComment's comes back in replyFinished.
        _commentTaskManager.postComment(_articleID, commentContent, this);
    }

    public void replyComment(long sourceCommentID, String commentContent) {
        _commentTaskManager.replyComment(_articleID, sourceCommentID, commentContent, this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bnMore:
                // Only the hot list's more button is wired to this listener.
                _hotList.queryMore();
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position
            , long id) {
        // The comment is read from the new list by row position. A comment whose writer id differs
        // from the current account is refused with a toast, and the press is still consumed.
        final Comment comment = _newList.itemAt(position);
        final Account account = AppInstances.getAccount();
        if (comment._writerID != account.getUserId()) {
            ToastUtil.showLENGTH_SHORT("无权删除别人评论");
            return true;
        }

        // Day mode passes 0 as the layout id and night mode passes the night dialog layout.
        int dialogLayoutID = AppInstances.getAppAttriManager().currentSkinIsDayMode() ? 0
                : R.layout.view_alert_dlg_night;
        // Final copy for the dialog callback; deleteComment carries the position back to
        // deleteFinished.
        final int positionTemp = position;
        SDAlertDlg.showDlg(dialogLayoutID, "提示", "确定要删除这条评论?",
                (Activity) _context, new SDAlertDlg.SDAlertDlgClickListener() {
                    @Override
                    public void onAlertDlgClicked(boolean isConfirm) {
                        if (isConfirm) {
                            _commentTaskManager.deleteComment(comment._id, positionTemp, ArticleCommentController.this);
                        }
                    }
                });
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    @Override
    public void postFinished(boolean res, String message, Comment comment) {
        if (res) {
            // A successful post inserts the comment into the new list, which triggers the update
            // listener, and posts kCommentAdd; a failure shows the returned message.
            _newList.insertItem(comment);
            MessageEvent event = new MessageEvent(MessageEvent.MessageEventType.kCommentAdd);
            EventBus.getDefault().post(event);
        } else {
            ToastUtil.showLENGTH_SHORT(message);
        }
    }

    @Override
    public void replyFinished(boolean res, String message, Comment comment) {
        if (res) {
            _newList.insertItem(comment);
            MessageEvent event = new MessageEvent(MessageEvent.MessageEventType.kCommentAdd);
            EventBus.getDefault().post(event);
        } else {
            ToastUtil.showLENGTH_SHORT(message);
        }
    }

    @Override
    public void deleteFinished(boolean res, int position, String message) {
        if (res) {
            // Removes the row at the position captured when the dialog opened, then posts
            // kCommentReduce.
            _newList.deleteComment(position);
            MessageEvent event = new MessageEvent(MessageEvent.MessageEventType.kCommentReduce);
            EventBus.getDefault().post(event);
        } else {
            ToastUtil.showLENGTH_SHORT(message);
        }
    }

    /**
     * Adapter over a BaseList that remembers every item view it creates so clear can release them.
     */
    private class CommentAdapter extends BaseAdapter {
        private BaseList<Comment> _list;
        private ArrayList<ViewArticleCommentItem> _views = new ArrayList<ViewArticleCommentItem>();

        public CommentAdapter(BaseList<Comment> list) {
            _list = list;
        }

        @Override
        public int getCount() {
            return _list.itemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView is reused as is; only new views are added to _views. The
            // second setData argument marks the last row: with 5 items, position 4 gives true.
            ViewArticleCommentItem v = null;
            if (null != convertView) {
                v = (ViewArticleCommentItem) convertView;
            } else {
                v = new ViewArticleCommentItem(_context);
                _views.add(v);
            }
            v.setData(_list.itemAt(position), (position + 1) == _list.itemCount());
            v.setSkinMode();
            return v;
        }

        public void clear() {
            for (ViewArticleCommentItem v : _views) {
                v.clear();
            }
            _views.clear();
        }
    }

    @Override
    public void clear() {
        // Only listeners stored in fields are removed. The adapters' item views are cleared too.
        _hotList.unregisterOnListUpdateListener(_hotListUpdateListener);
        _hotList.unregisterOnQueryFinishedListener(_hotListQueryFinishListener);
        _newList.unregisterOnListUpdateListener(_newListUpdateListener);
        _hotAdapter.clear();
        _newAdapter.clear();
        // The static reference is dropped only if it still points at this object, so a newer
        // instance is left in place.
        if (mInstance == this) {
            mInstance = null;
        }
    }

    /**
     * Night uses the dark palette; every other mode falls back to the day palette.
     */
    public void setSkinMode(AppAttriManager.SkinModeType mode) {
        Resources res = AppController.instance().getResources();
        if (AppAttriManager.SkinModeType.Night == mode) {
            linearRoot.setBackgroundResource(R.color.bg_25);
            mTvHotTitle.setTextColor(res.getColor(R.color.text_color_gray_50));
            mTvHotTitle.setBackgroundResource(R.color.bg_22);
            mTvNewTitle.setTextColor(res.getColor(R.color.text_color_gray_50));
            mTvNewTitle.setBackgroundResource(R.color.bg_22);
            divide1.setBackgroundResource(R.color.divide_line_night);
            divide2.setBackgroundResource(R.color.divide_line_night);
        } else {
            linearRoot.setBackgroundResource(R.color.bg_f9);
            mTvHotTitle.setTextColor(res.getColor(R.color.text_color_gray_80));
            mTvHotTitle.setBackgroundResource(R.color.bg_f0);
            mTvNewTitle.setTextColor(res.getColor(R.color.text_color_gray_80));
            mTvNewTitle.setBackgroundResource(R.color.bg_f0);
            divide1.setBackgroundResource(R.color.divide_line_day);
            divide2.setBackgroundResource(R.color.divide_line_day);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A click on either list acts only when the row's tag is a Comment. It posts kReplyComment
        // carrying that comment, which puts the host screen into reply mode.
        Object tag = view.getTag();
        if (tag instanceof Comment) {
            MessageEvent event = new MessageEvent(MessageEvent.MessageEventType.kReplyComment);
            event.setData(view.getTag());
            EventBus.getDefault().post(event);
        }
    }
}
