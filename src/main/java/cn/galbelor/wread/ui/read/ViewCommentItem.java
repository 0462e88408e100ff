/*
 * Displays one comment in a list: writer name, formatted time, like count, text and avatar.
 * setData binds a Comment and reapplies the day or night colours each time, so a row can be
 * rebound to another comment. The avatar opens the writer's member page. The like button sends a
 * request through CommentTaskManager and applies the result when it finishes. The reply button
 * hands the bound comment to the OnClickReplyListener given at construction. Every handled click
 * also reports an article-detail analytics event.
 */
package cn.galbelor.wread.ui.read;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.ui.Clearable;
import cn.cydevex.util.TimeUtil;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.comment.CommentTaskManager;
import cn.galbelor.wread.background.data.Comment;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.manager.LikeManager;
import cn.galbelor.wread.background.picture.Picture;
import cn.galbelor.wread.background.picture.PictureManager;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.member.ActivityMember;
import cn.galbelor.wread.ui.widget.PictureView;

public class ViewCommentItem extends LinearLayout implements Clearable, View.OnClickListener {

    private Context _context;
    private PictureManager _picManager;
    private OnClickReplyListener _onClickReplyListener;

    private PictureView userAvatar;
    private TextView tvUserName;
    private TextView tvCommentTime;
    private TextView tvLikeCount;
    private View vLike;
    private View bnReply;
    private TextView tvComment;

    private CommentTaskManager _commentTaskManager;
    /**
     * Set by setData and read by every click, so the row must be bound before it can take clicks.
     */
    private Comment _comment;
    private LinearLayout linearRoot;
    private LikeManager _likeManager;
    private View divide1;

    public ViewCommentItem(Context context, OnClickReplyListener onClickReplyListener) {
        super(context);
        _context = context;
        _picManager = AppInstances.getPictureManager();
        _onClickReplyListener = onClickReplyListener;
        commentInit();
    }

    private void commentInit() {
        LayoutInflater.from(_context).inflate(R.layout.view_comment_item, this);
        initData();
        getViews();
        registerListeners();
    }

    private void initData() {
        _commentTaskManager = AppInstances.getCommentTaskManager();
        _likeManager = AppInstances.getLikeManager();
    }

    private void getViews() {
        tvUserName = (TextView) findViewById(R.id.tvUserName);
        tvCommentTime = (TextView) findViewById(R.id.tvCommentTime);
        tvLikeCount = (TextView) findViewById(R.id.tvLikeCount);
        tvComment = (TextView) findViewById(R.id.tvComment);
        userAvatar = (PictureView) findViewById(R.id.userAvatar);
        vLike = findViewById(R.id.vLike);
        bnReply = findViewById(R.id.bnReply);
        linearRoot = (LinearLayout) findViewById(R.id.linearRoot);
        divide1 = findViewById(R.id.divide1);
    }

    private void registerListeners() {
        vLike.setOnClickListener(this);
        bnReply.setOnClickListener(this);
        userAvatar.setOnClickListener(this);
    }

    /**
     * Example: content "Agree", source name "A" and source content "B" display as "Agree || A:B";
     * an empty source name shows the content alone. The liked state comes from LikeManager's id
     * set, not from the comment. Colours are applied only here, so an existing row does not
     * restyle on a skin change until it is bound again.
     */
    public void setData(Comment comment) {
        _comment = comment;
        tvUserName.setText(_comment._writerName);
        tvCommentTime.setText(TimeUtil.getDataWreadFormat(_comment._publishTime));
        tvLikeCount.setText(_comment._likeCount + "");
        if (!TextUtils.isEmpty(_comment._sourceCommentName)) {
            tvComment.setText(_comment._commentContent + " || " + _comment._sourceCommentName + ":" + _comment._sourceCommentContent);
        } else {
            tvComment.setText(_comment._commentContent);
        }
        if (_likeManager.containID(_comment._id)) {
            vLike.setSelected(true);
        } else {
            vLike.setSelected(false);
        }
        Picture pic = _picManager.getPicture(Picture.Type.kAvatar, _comment._writerAvatarID);
        userAvatar.setData(pic, ImageView.ScaleType.CENTER_CROP, false);
        setDayOrNightMode();

    }

    private void setDayOrNightMode() {
        Resources resources = getResources();
        if (AppInstances.getAppAttriManager().getCurrentSkinMode() == AppAttriManager.SkinModeType.Night) {
            linearRoot.setBackgroundResource(R.drawable.item_click_selector_night);
            tvUserName.setTextColor(resources.getColor(R.color.text_color_gray_80));
            tvCommentTime.setTextColor(resources.getColor(R.color.text_color_gray_50));
            tvComment.setTextColor(resources.getColor(R.color.text_color_gray_80));
            tvLikeCount.setTextColor(resources.getColor(R.color.text_color_gray_80));
            divide1.setBackgroundResource(R.color.divide_line_night);

            vLike.setBackgroundResource(R.drawable.like_selector_night);
            bnReply.setBackgroundResource(R.drawable.item_comment_write_night);

        } else {
            linearRoot.setBackgroundResource(R.drawable.common_item_click_selector);
            tvUserName.setTextColor(resources.getColor(R.color.text_color_gray_22));
            tvCommentTime.setTextColor(resources.getColor(R.color.gray_b2));
            tvComment.setTextColor(resources.getColor(R.color.text_color_gray_50));
            tvLikeCount.setTextColor(resources.getColor(R.color.gray_b2));
            divide1.setBackgroundResource(R.color.divide_line_day);

            vLike.setBackgroundResource(R.drawable.like_selector);
            bnReply.setBackgroundResource(R.drawable.item_comment_write);
        }
    }

    @Override
    public void clear() {

    }

    @Override
    public void onClick(View v) {
        String tag = "";
        switch (v.getId()) {
            case R.id.userAvatar:
                ActivityMember.open(_context, _comment._writerID);
                tag = UMAnalyticsHelper.kTagArticleDetailOtherProfileEnter;
                break;
            case R.id.vLike:
                // The result is applied to the comment that was shown when the like was tapped.
                final Comment likedComment = _comment;
                // The tag is chosen as soon as the request is sent, whether or not the like later
                // succeeds.
                _commentTaskManager.likeComment(likedComment._id, new CommentTaskManager.OnLikeCommentListener() {
                    @Override
                    public void likeFinished(boolean res, String message) {
                        applyLikeResult(likedComment, res, message);
                    }
                });
                tag = UMAnalyticsHelper.kTagArticleDetailLikeButton;
                break;
            case R.id.bnReply:
                // The listener receives the comment bound at the time of the tap.
                _onClickReplyListener.onClickReplyButton(_comment);
                tag = UMAnalyticsHelper.kTagArticleDetailReplyCommentButton;
                break;
        }
        UMAnalyticsHelper.reportEvent(_context, UMAnalyticsHelper.kEventArticleDetail, tag);
    }

    /**
     * On success, the id is added to LikeManager so that later bindings show the row as liked, and
     * the count on the Comment object itself goes up, for example from 4 to 5. The widgets change
     * only if this row still shows that comment, so a row rebound in the meantime is left alone.
     * On failure, the message appears as a short toast and the count does not change.
     */
    private void applyLikeResult(Comment comment, boolean res, String message) {
        if (res) {
            _likeManager.addID(comment._id);
            comment._likeCount += 1;
            if (comment == _comment) {
                tvLikeCount.setText(comment._likeCount + "");
                vLike.setSelected(true);
            }
        } else {
            ToastUtil.showLENGTH_SHORT(message);
        }
    }

    /**
     * Implemented by the code that builds the rows; it receives the comment whose reply button was
     * tapped.
     */
    public interface OnClickReplyListener {
        public void onClickReplyButton(Comment comment);
    }
}
