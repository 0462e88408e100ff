/*
 * Renders one comment as a list row: the writer's avatar and name, the publish time, the text, and
 * an optional quoted source comment. The constructor inflates the layout into this LinearLayout,
 * looks up the child views and makes the avatar and name clickable. setData binds a Comment, and
 * onClick uses it to open the writer's member page. Colours follow the skin only when setSkinMode
 * is called, because setData does not apply them. clear releases the avatar picture.
 */
package cn.galbelor.wread.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.data.Picture;
import cn.cydevex.ui.Clearable;
import cn.cydevex.util.TimeUtil;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.Comment;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.picture.PictureImpl;
import cn.galbelor.wread.ui.my.member.ActivityMember;
import cn.galbelor.wread.ui.widget.PictureView;

public class ViewCommentItem extends LinearLayout implements Clearable, View.OnClickListener{
    /**
     * The constructor's Context is kept both for inflating and for opening the member activity.
     */
    private Context mContext;

    private PictureView userAvatar;

    private TextView tvUserName, tvCommentTime, tvComment, tvSourceComment;

    private View layoutItem, dividerItem;

    /**
     * Holds the comment bound by the latest setData call; onClick reads the writer id from it.
     */
    protected Comment mComment;

    public ViewCommentItem(Context context) {
        super(context);
        mContext = context;
        commentInit();
    }

    private void commentInit() {
        // Inflating with this as the root attaches the layout's children directly to this view, so
        // findViewById below can find them.
        LayoutInflater.from(mContext).inflate(R.layout.view_comment_item, this);
        getViews();
        registerListeners();
    }

    private void getViews() {
        tvUserName = (TextView) findViewById(R.id.tvUserName);
        tvCommentTime = (TextView) findViewById(R.id.tvCommentTime);
        tvComment = (TextView) findViewById(R.id.tvComment);
        tvSourceComment = (TextView) findViewById(R.id.tvSourceComment);
        userAvatar = (PictureView) findViewById(R.id.userAvatar);
        layoutItem = findViewById(R.id.layoutItem);
        dividerItem = findViewById(R.id.dividerItem);
    }

    private void registerListeners(){
        userAvatar.setOnClickListener(this);
        tvUserName.setOnClickListener(this);
    }

    public void setData(Comment comment, boolean isLast) {
        // The tag lets code that only has the row view get back the bound Comment.
        setTag(comment);

        mComment = comment;

        if (isLast) {
            // INVISIBLE keeps the divider's space on the last row, so the row height stays the
            // same as the others.
            dividerItem.setVisibility(INVISIBLE);
        } else {
            dividerItem.setVisibility(VISIBLE);
        }

        tvUserName.setText(mComment._writerName);
        tvCommentTime.setText(TimeUtil.getDateXCFormat(mComment._publishTime));
        tvComment.setText(mComment._commentContent);

        // The quoted line is hidden when the source name is null or empty; otherwise it reads as
        // "name: content".
        if (TextUtils.isEmpty(mComment._sourceCommentName)) {
            tvSourceComment.setVisibility(GONE);
        } else {
            tvSourceComment.setVisibility(VISIBLE);
            tvSourceComment.setText(mComment._sourceCommentName + ": " + mComment._sourceCommentContent);
        }

        // The avatar comes from the shared picture manager by the writer's avatar id and is drawn
        // with center-crop scaling.
        Picture pic = AppInstances.getPictureManager().getPicture(PictureImpl.Type.kAvatar, mComment._writerAvatarID);
        userAvatar.setData(pic, ImageView.ScaleType.CENTER_CROP, false);
    }

    public void setSkinMode() {
        Resources resources = getResources();
        // Night mode gets the night resources, and any other mode uses the day ones; the mode is
        // read at call time, so a later skin change needs another call.
        if (AppInstances.getAppAttriManager().getCurrentSkinMode() == AppAttriManager.SkinModeType.Night) {
            layoutItem.setBackgroundResource(R.drawable.item_click_selector_night);
            tvUserName.setTextColor(resources.getColor(R.color.text_color_clickable_night));
            tvCommentTime.setTextColor(resources.getColor(R.color.text_color_gray_50));
            tvComment.setTextColor(resources.getColor(R.color.text_color_gray_80));
            tvSourceComment.setTextColor(resources.getColor(R.color.text_color_gray_50));
            tvSourceComment.setBackgroundResource(R.drawable.reply_comment_bg_shape_night);
            dividerItem.setBackgroundResource(R.color.divide_line_night );
        } else {
            layoutItem.setBackgroundResource(R.drawable.comment_item_selector);
            tvUserName.setTextColor(resources.getColor(R.color.text_color_clickable));
            tvCommentTime.setTextColor(resources.getColor(R.color.gray_b2));
            tvComment.setTextColor(resources.getColor(R.color.text_color_gray_50));
            tvSourceComment.setTextColor(resources.getColor(R.color.text_color_gray_80));
            tvSourceComment.setBackgroundResource(R.drawable.reply_comment_bg_shape);
            dividerItem.setBackgroundResource(R.color.divide_line_day);
        }
    }

    @Override
    public void clear() {
        userAvatar.clear();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Avatar and name share one case, so tapping either opens the same writer page.
            case R.id.userAvatar:
            case R.id.tvUserName:
                ActivityMember.open(mContext,mComment._writerID);
                break;
            default:
                break;
        }
    }
}
