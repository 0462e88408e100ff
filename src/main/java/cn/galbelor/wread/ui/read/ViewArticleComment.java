/*
 * Shows an article's hot and new comment lists, with footers for loading more comments and a
 * comment-count badge, and lets users delete their own new comments with a long press. The
 * constructor builds the list models and adapters, inflates the layout, registers listeners and
 * applies the current skin. initViewWhenUpdateDataBy must then be called with the article details
 * to fill both lists and decide the footers. Posting, replying and deleting go through the comment
 * task manager, whose callbacks update the new-comment list and the count. The badge is looked up
 * in the hosting activity, so the context must be an Activity; clear detaches the model and skin
 * listeners.
 */
package cn.galbelor.wread.ui.read;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.ui.Clearable;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.headfooterlistview.ViewLoadMoreFooter;
import cn.cydevex.ui.widget.list.ListViewInScrollView;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.account.Account;
import cn.galbelor.wread.background.comment.CommentTaskManager;
import cn.galbelor.wread.background.comment.HotCommentList;
import cn.galbelor.wread.background.comment.NewCommentList;
import cn.galbelor.wread.background.data.BaseList;
import cn.galbelor.wread.background.data.Comment;
import cn.galbelor.wread.background.data.QueryList;
import cn.galbelor.wread.background.data.article.ArticleDetail;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.utils.ToastUtil;

import java.util.ArrayList;

public class ViewArticleComment extends LinearLayout implements View.OnClickListener,
        AdapterView.OnItemLongClickListener
            , CommentTaskManager.OnDeleteFinishedListener, CommentTaskManager.OnPostFinishedListener
            , CommentTaskManager.OnReplyFinishedListener, AppAttriManager.OnChangeSkinModeListener, Clearable {

    private Context _context;
    private long _articleID;
    /**
     * Number shown in the badge. It starts from the article's new-comment count, goes up on each
     * successful post or reply, and goes down on each delete, never below zero.
     */
    private int _reviewCount;

    private HotCommentList _hotList;
    private NewCommentList _newList;

    private CommentAdapter _hotAdapter;
    private CommentAdapter _newAdapter;
    private CommentTaskManager _commentTaskManager;
    private AppAttriManager _appAttriManager;

    private ListViewInScrollView lvHotComment;
    private ListViewInScrollView lvNewComment;
    private View hotCommentFooter;
    private Button bnMore;
    private ViewLoadMoreFooter newCommentFooter;
    private TextView tvArticleNum;
    private LinearLayout linearRoot;
    private View divide1, divide2;
    private View vHotTitle, vNewTitle;

    /**
     * The exact listener instances are kept so clear can unregister them.
     */
    private BaseList.OnListUpdateListener _hotListUpdateListener;
    private BaseList.OnListUpdateListener _newListUpdateListener;
    private QueryList.OnQueryFinishedListener _hotListQueryFinishListener;
    /**
     * Each ViewCommentItem receives whatever value this field holds when the item is created, so
     * it should be set before the lists build their views.
     */
    private ViewCommentItem.OnClickReplyListener _replyListener;

    public ViewArticleComment(Context context, long articleID) {
        super(context);
        _context = context;
        _articleID = articleID;

        commentInit();
    }

    /**
     * The order matters: getData creates the lists and _appAttriManager used by the later steps,
     * and getViews finds bnMore and lvNewComment before registerListeners wires them.
     */
    private void commentInit() {
        getData();
        getViews();
        registerListeners();
        changeSkinModeTo(_appAttriManager.getCurrentSkinMode());
    }

    private void getData() {
        _hotList = new HotCommentList(_articleID);
        _newList = new NewCommentList(_articleID);
        _hotAdapter = new CommentAdapter(_hotList);
        _newAdapter = new CommentAdapter(_newList);
        _commentTaskManager = AppInstances.getCommentTaskManager();
        _appAttriManager = AppInstances.getAppAttriManager();
    }

    private void getViews() {
        LayoutInflater inflater = LayoutInflater.from(_context);
        inflater.inflate(R.layout.view_article_comment, this);

        lvHotComment = (ListViewInScrollView)findViewById(R.id.lvHotComment);
        lvNewComment = (ListViewInScrollView)findViewById(R.id.lvNewComment);
        // The footer is inflated without a parent so it can be attached to the list later as a
        // footer.
        hotCommentFooter = inflater.inflate(R.layout.view_hot_comment_footer, null);
        bnMore = (Button)hotCommentFooter.findViewById(R.id.bnMore);
        newCommentFooter = new ViewLoadMoreFooter(_context);
        // The badge is found in the activity's layout, not in this view.
        tvArticleNum = (TextView)((Activity)_context).findViewById(R.id.tvArticleNum);
        linearRoot = (LinearLayout) findViewById(R.id.linearRoot);
        divide1 = findViewById(R.id.divide1);
        divide2 = findViewById(R.id.divide2);
        vHotTitle = findViewById(R.id.tvHotTitle);
        vNewTitle = findViewById(R.id.tvNewTitle);
    }

    private void registerListeners() {
        bnMore.setOnClickListener(this);
        _hotList.registerOnListUpdateListener(_hotListUpdateListener = new BaseList.OnListUpdateListener() {
            @Override
            public void onListUpdate() {
                _hotAdapter.notifyDataSetChanged();
            }
        });
        _newList.registerOnListUpdateListener(_newListUpdateListener = new BaseList.OnListUpdateListener() {
            @Override
            public void onListUpdate() {
                _newAdapter.notifyDataSetChanged();
                // Insertions and deletions can empty or refill the new list, so its title and
                // divider are re-evaluated on every update.
                initNewCommentTitleVisibility();
            }
        });
        _hotList.registerOnQueryFinishedListener(_hotListQueryFinishListener = new QueryList.OnQueryFinishedListener() {
            @Override
            public void onQueryFinished(boolean res, boolean queryMore, String errorMsg) {
                // After a successful load, the footer is dropped once no more hot comments remain.
                // A failed load only shows the error message.
                if(res) {
                    if (!_hotList.hasMore()) {
                        hotCommentFooter.setVisibility(GONE);
                        lvHotComment.removeFooterView(hotCommentFooter);
                    }
                } else {
                    ToastUtil.showLENGTH_SHORT(errorMsg);
                }
            }
        });

        lvNewComment.setOnItemLongClickListener(this);

        _appAttriManager.registerOnChangeSkinModeListener(this);
    }

    public void setOnClickReplyListener(ViewCommentItem.OnClickReplyListener listener) {
        _replyListener = listener;
    }

    /**
     * The count is set first because initNewCommentViewBy passes _reviewCount to the new list.
     */
    public void initViewWhenUpdateDataBy(ArticleDetail articleDetail) {
        initCommentCountViewBy(articleDetail);
        initHotCommentViewBy(articleDetail);
        initNewCommentViewBy(articleDetail);
        initCommentTitleVisibility();
    }

    private void initCommentCountViewBy(ArticleDetail articleDetail) {
        _reviewCount = articleDetail.getNewCommentCount();
        // The badge is only revealed for a positive count. At zero it keeps whatever visibility it
        // already had.
        if(_reviewCount > 0) {
            tvArticleNum.setVisibility(VISIBLE);
            tvArticleNum.setText("" + _reviewCount);
        }
    }

    private void initHotCommentViewBy(ArticleDetail articleDetail) {
        _hotList.initListByArticleRequestResult(articleDetail.getHotComment(),articleDetail.getMorehot());
        // The footer is added as a non-selectable item before setAdapter. When there is nothing
        // more to load, the field is set to null instead.
        if(_hotList.getInitMore()) {
            lvHotComment.addFooterView(hotCommentFooter, null, false);
        } else {
            hotCommentFooter = null;
        }
        lvHotComment.setAdapter(_hotAdapter);
    }

    private void initNewCommentViewBy(ArticleDetail articleDetail) {
        // Unlike the hot list, which receives a "more" flag, the new list is given the total
        // comment count.
        _newList.initListByArticleRequestResult(articleDetail.getNewComment(),_reviewCount);
        if(_newList.hasMore()) {
            lvNewComment.addFooterView(newCommentFooter, null, false);
        } else {
            // A null footer makes tryLoadMoreNewComments do nothing.
            newCommentFooter = null;
        }
        lvNewComment.setAdapter(_newAdapter);
    }

    private void initCommentTitleVisibility() {
        if(_hotList.itemCount() > 0) {
            vHotTitle.setVisibility(VISIBLE);
            divide1.setVisibility(VISIBLE);
        } else {
            vHotTitle.setVisibility(GONE);
            divide1.setVisibility(GONE);
        }
        initNewCommentTitleVisibility();
    }

    private void initNewCommentTitleVisibility() {
        if(_newList.itemCount() > 0) {
            vNewTitle.setVisibility(VISIBLE);
            divide2.setVisibility(VISIBLE);
        } else {
            vNewTitle.setVisibility(GONE);
            divide2.setVisibility(GONE);
        }
    }

    /**
     * Loading only runs while the footer exists and is visible, so calls made after the list is
     * exhausted are ignored. The callback removes the footer when a load succeeds with queryMore
     * false.
     */
    public void tryLoadMoreNewComments() {
        if(newCommentFooter != null && newCommentFooter.getVisibility() == VISIBLE) {
            _newList.queryMore(new NewCommentList.OnQueryFinishedListener() {
                @Override
                public void onQueryFinished(boolean res, boolean queryMore, String errorMsg) {
                    if(res && !queryMore) {
                        if(newCommentFooter != null) {
                            newCommentFooter.setVisibility(GONE);
                            lvNewComment.removeFooterView(newCommentFooter);
                        }
                    }
                }
            });
        }
    }

    public void postComment(String commentContent) {
        _commentTaskManager.postComment(_articleID, commentContent, this);
    }

    public void replyComment(long sourceCommentID, String commentContent) {
        _commentTaskManager.replyComment(_articleID, sourceCommentID, commentContent, this);
    }

    private class CommentAdapter extends BaseAdapter {
        /**
         * Every newly created item view is recorded so clear can release it. Recycled views are
         * not added again, so each one appears only once.
         */
        private ArrayList<ViewCommentItem> _views = new ArrayList<>();
        private BaseList<Comment> _list;

        public CommentAdapter(BaseList<Comment> list) {
            _list = list;
        }

        @Override
        public int getCount() {
            return _list.itemCount();
        }

        /**
         * Rows are bound straight from _list in getView, so item and id lookups are not used.
         */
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
            ViewCommentItem view;
            // A recycled row is rebound with setData instead of being recreated.
            if(convertView != null) {
                view = (ViewCommentItem)convertView;
            } else {
                view = new ViewCommentItem(_context, _replyListener);
                _views.add(view);
            }
            view.setData(_list.itemAt(position));
            return view;
        }

        public void clear() {
            for(ViewCommentItem view : _views) {
                view.clear();
            }
            _views.clear();
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.bnMore:
                _hotList.queryMore();
                break;
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes _newList directly. The comment's writer id is compared with the
        // logged-in user's id, and any other writer is refused with a toast. Both paths return
        // true to consume the long press.
        final Comment comment = _newList.itemAt(position);
        Account account = AppInstances.getAccount();
        if(comment._writerID != account.getUserId()) {
            ToastUtil.showLENGTH_SHORT("无权删除别人评论");
            return true;
        }

        // A final copy of the position is captured by the dialog callback.
        final int positionTemp = position;

        SDAlertDlg.showDlg("提示", "确定要删除这条评论?", (Activity)_context, new SDAlertDlg.SDAlertDlgClickListener() {
            @Override
            public void onAlertDlgClicked(boolean isConfirm) {
                if(isConfirm) {
                    // The position travels through the task manager and comes back in
                    // deleteFinished, which removes that same index.
                    _commentTaskManager.deleteComment(comment._id, positionTemp, ViewArticleComment.this);
                }
            }
        });

        return true;
    }

    @Override
    public void postFinished(boolean res, String message, Comment comment) {
        // On success the new comment is inserted, the badge is shown if it was hidden, and the
        // count goes up, for example from 4 to 5.
        if(res) {
            _newList.insertItem(comment);
            if(tvArticleNum.getVisibility() == GONE) {
                tvArticleNum.setVisibility(VISIBLE);
            }
            _reviewCount += 1;
            tvArticleNum.setText("" + _reviewCount);
        } else {
            ToastUtil.showLENGTH_SHORT(message);
        }
    }

    @Override
    public void replyFinished(boolean res, String message, Comment comment) {
        // Same as postFinished, except the badge is made visible without checking its current
        // state.
        if(res) {
            _newList.insertItem(comment);
            tvArticleNum.setVisibility(VISIBLE);
            _reviewCount += 1;
            tvArticleNum.setText("" + _reviewCount);
        } else {
            ToastUtil.showLENGTH_SHORT(message);
        }
    }

    @Override
    public void deleteFinished(boolean res, int position, String message) {
        if(res) {
            _newList.deleteComment(position);
            _reviewCount -= 1;
            // The count is clamped, so deleting the last comment (1 to 0) hides the badge instead
            // of showing 0.
            if(_reviewCount <= 0) {
                _reviewCount = 0;
                tvArticleNum.setVisibility(GONE);
            } else {
                tvArticleNum.setText("" + _reviewCount);
            }
        } else {
            ToastUtil.showLENGTH_SHORT(message);
        }

    }

    @Override
    public void changeSkinModeTo(AppAttriManager.SkinModeType mode) {
        // Any mode other than Night gets the day colors.
        if(mode == AppAttriManager.SkinModeType.Night) {
            linearRoot.setBackgroundColor(getResources().getColor(R.color.bg_25));
            divide1.setBackgroundColor(getResources().getColor(R.color.divide_line_night));
            divide2.setBackgroundColor(getResources().getColor(R.color.divide_line_night));
            tvArticleNum.setBackgroundColor(Color.parseColor("#891f20"));
            tvArticleNum.setTextColor(getResources().getColor(R.color.gray_b2));
        } else {
            linearRoot.setBackgroundColor(getResources().getColor(R.color.bg_f8));
            divide1.setBackgroundColor(getResources().getColor(R.color.divide_line_day));
            divide2.setBackgroundColor(getResources().getColor(R.color.divide_line_day));
            tvArticleNum.setBackgroundColor(Color.parseColor("#ee4a45"));
            tvArticleNum.setTextColor(getResources().getColor(R.color.white));
        }

        // Notifying both adapters makes the lists rebind their visible rows after the color
        // change.
        _hotAdapter.notifyDataSetChanged();
        _newAdapter.notifyDataSetChanged();
    }

    /**
     * Detaches the listeners registered on the two lists and the skin manager, so they no longer
     * call back into this view.
     */
    @Override
    public void clear() {
        _hotList.unregisterOnListUpdateListener(_hotListUpdateListener);
        _hotList.unregisterOnQueryFinishedListener(_hotListQueryFinishListener);
        _newList.unregisterOnListUpdateListener(_newListUpdateListener);
        _appAttriManager.unregisterOnChangeSkinModeListener(this);
    }
}
