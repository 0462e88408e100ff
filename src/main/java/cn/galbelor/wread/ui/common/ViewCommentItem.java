/*
 * A list row that shows one comment. On construction it inflates its own layout into itself, finds
 * its child views and wires clicks on the avatar and the writer name. setData fills the row from a
 * Comment and keeps that comment for clicks, setSkinMode recolours the row for the night or day
 * skin, and clear releases the avatar image. Tapping the avatar or the name opens the member page
 * of the comment's writer.
 */
package cn.galbelor.wread.ui.common;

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

/**
 * 评论Item
 */

public class ViewCommentItem extends LinearLayout implements Clearable, View.OnClickListener {
    /**
     * Set by setData; onClick reads the writer ID from it, so setData has to run before the row
     * can be clicked.
     */
    protected Comment mComment;
    private Context mContext;

    //用户名
    private TextView tvUserName;
    //评论时间
    private TextView tvCommentTime;
    //评论内容
    private TextView tvComment;
    //被评论的内容
    private TextView tvSourceComment;
    //评论者头像
    private PictureView userAvatar;
    //Item主视图
    private View layoutItem;
    //分割线
    private View dividerItem;

    public ViewCommentItem(Context context) {
        super(context);
        mContext = context;
        commentInit();
    }

    private void commentInit() {
        // Inflating with this view as the root attaches the layout's children to this
        // LinearLayout, so getViews can find them by ID straight afterwards.
        LayoutInflater
                .from(mContext)
                .inflate(R.layout.view_comment_item, this);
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

    private void registerListeners() {
        userAvatar.setOnClickListener(this);
        tvUserName.setOnClickListener(this);
    }

    /**
     * Binds one comment to the row. When isLast is true the divider is set to INVISIBLE, which
     * keeps its space in the layout, so the final row shows no line below it.
     */
    public void setData(Comment comment, boolean isLast) {
        setTag(comment);

        mComment = comment;
        if (isLast) {
            dividerItem.setVisibility(INVISIBLE);
        } else {
            dividerItem.setVisibility(VISIBLE);
        }

        tvUserName.setText(mComment._writerName);
        tvCommentTime.setText(TimeUtil.getDateXCFormat(mComment._publishTime));
        //评论内容
        tvComment.setText(mComment._commentContent);
        // The quoted source line appears only when a source commenter name is present; for
        // example, name "A" and content "hi" are shown as "A: hi".
        if (TextUtils.isEmpty(mComment._sourceCommentName)) {
            tvSourceComment.setVisibility(View.GONE);
        } else {
            tvSourceComment.setVisibility(View.VISIBLE);
            tvSourceComment.setText(mComment._sourceCommentName + ": " + mComment._sourceCommentContent);
        }
        // The avatar picture is looked up by the writer's avatar ID through the shared picture
        // manager and is shown center-cropped.
        Picture pic = AppInstances.getPictureManager()
                .getPicture(PictureImpl.Type.kAvatar, mComment._writerAvatarID);
        userAvatar.setData(pic, ImageView.ScaleType.CENTER_CROP, false);
    }

    /**
     * Reads the current skin from the app attribute manager instead of taking a parameter; any
     * mode other than Night gets the day colours and backgrounds.
     */
    public void setSkinMode() {
        Resources res = getResources();
        if (AppInstances.getAppAttriManager().getCurrentSkinMode() == AppAttriManager.SkinModeType.Night) {
            layoutItem.setBackgroundResource(R.drawable.item_click_selector_night);
            tvUserName.setTextColor(res.getColor(R.color.text_color_clickable_night));
            tvCommentTime.setTextColor(res.getColor(R.color.text_color_gray_50));
            tvComment.setTextColor(res.getColor(R.color.text_color_gray_80));
            tvSourceComment.setTextColor(res.getColor(R.color.text_color_gray_50));
            tvSourceComment.setBackgroundResource(R.drawable.reply_comment_bg_shape_night);
            dividerItem.setBackgroundResource(R.color.divide_line_night);
        } else {
            layoutItem.setBackgroundResource(R.drawable.comment_item_selector);
            tvUserName.setTextColor(res.getColor(R.color.text_color_clickable));
            tvCommentTime.setTextColor(res.getColor(R.color.gray_b2));
            tvComment.setTextColor(res.getColor(R.color.text_color_gray_50));
            tvSourceComment.setTextColor(res.getColor(R.color.text_color_gray_80));
            tvSourceComment.setBackgroundResource(R.drawable.reply_comment_bg_shape);
            dividerItem.setBackgroundResource(R.color.divide_line_day);
        }
    }

    /**
     * 清空选项操作.
     * 描述:不用时操作比如onDestroy时操作,view的清除,图片的回收
     */
    @Override
    public void clear() {
        // The avatar is the only child view that this row clears.
        userAvatar.clear();
    }

    @Override
    public void onClick(View v) {
        // The avatar and the name share one case, so a tap on either opens the same writer's
        // member page.
        switch (v.getId()) {
            case R.id.userAvatar:
            case R.id.tvUserName:
                ActivityMember.open(mContext, mComment._writerID);
                break;
        }
    }
}
