/*
 * Shows one comment as a list row: writer name, time, like count, text with any quoted source
 * comment, avatar and like state, painted in day or night colours. Views are inflated and looked
 * up once in the constructor, and setData fills them for whichever comment the row currently
 * shows. A tap on the avatar opens the writer's member page. A tap on like sends a like request
 * whose result updates the comment and possibly the row. A tap on reply posts a reply event
 * carrying the comment on the default EventBus.
 */
package cn.galbelor.wread.ui.article.read;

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
import cn.galbelor.wread.background.article.comment.CommentTaskManager;
import cn.galbelor.wread.background.data.Comment;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.manager.LikeManager;
import cn.galbelor.wread.background.picture.PictureImpl;
import cn.galbelor.wread.background.picture.PictureManager;
import cn.galbelor.wread.background.utils.MessageEvent;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.ui.my.member.ActivityMember;
import cn.galbelor.wread.ui.widget.PictureView;

import de.greenrobot.event.EventBus;

/**
 * 评论列表项
*/
public class ViewCommentItem extends LinearLayout implements Clearable, View.OnClickListener{

    private Context _context;
    private CommentTaskManager _commentTaskManager;
    private PictureManager _picManager;
    private LikeManager _likeManager;

    private Comment _comment;

    private TextView tvUserName;    //用户名
    private TextView tvCommentTime; //评论时间
    private TextView tvLikeCount;  //赞的个数

    private TextView tvComment; //评论
    private PictureView userAvatar;
    private View vLike;
    private View bnReply;

    private LinearLayout linearRoot;
    private View divide1;

    /**
     * commentInit must inflate first, then look up views, then attach listeners; in any other
     * order findViewById returns null and the listener calls fail.
     */
    public ViewCommentItem(Context context){

        super(context);

        _context = context;
        _picManager = AppInstances.getPictureManager();

        commentInit();
    }

    private void commentInit(){
        // Passing this as the root adds the layout's children to this LinearLayout itself.
        LayoutInflater.from(_context).inflate(R.layout.view_comment_item, this);

        initData();
        getViews();
        registerListeners();
    }

    private void initData(){
        _commentTaskManager = AppInstances.getCommentTaskManager();
        _likeManager = AppInstances.getLikeManager();
    }

    private void getViews(){
        tvUserName = (TextView) findViewById(R.id.tvUserName);
        tvCommentTime = (TextView) findViewById(R.id.tvCommentTime);
        tvLikeCount = (TextView) findViewById(R.id.tvLikeCount);
        tvComment = (TextView) findViewById(R.id.tvComment);
        userAvatar = (PictureView) findViewById(R.id.userAvatar);
        vLike = findViewById(R.id.vLike);
        bnReply = findViewById(R.id.bnReply);

        linearRoot = (LinearLayout)findViewById(R.id.linearRoot);
        divide1 = findViewById(R.id.divide1);
    }

    /**
     * All three tappable views share one listener, and onClick tells them apart by view id.
     */
    private void registerListeners(){
        vLike.setOnClickListener(this);
        bnReply.setOnClickListener(this);
        userAvatar.setOnClickListener(this);
    }

    /**
     * Binds one comment. This must run before any click, because onClick reads
     * _comment. The view can be bound again to another comment, so every state below is set on
     * each call.
     */
    public void setData(Comment comment){
        
        _comment = comment;
        
        tvUserName.setText(_comment._writerName);
        tvCommentTime.setText(TimeUtil.getDateXCFormat(_comment._publishTime));
        // The count is turned into a String first, because setText with a bare int would be read
        // as a string resource id.
        tvLikeCount.setText(""+_comment._likeCount);

        // With a source comment, the text reads content || name:sourceContent. For example,
        // "Agree" replying to user A's "Nice" gives "Agree || A:Nice".
        if (!TextUtils.isEmpty(_comment._sourceCommentName))
            tvComment.setText(_comment._commentContent+" || "+_comment._sourceCommentName+":"+_comment._sourceCommentContent);
        else
            tvComment.setText(_comment._commentContent);

        // The state is set both ways because a reused row may still carry the previous comment's
        // selected state.
        if(_likeManager.containID(_comment._id))
            vLike.setSelected(true);
        else
            vLike.setSelected(false);

        Picture pic = _picManager.getPicture(PictureImpl.Type.kAvatar, _comment._writerAvatarID);
        userAvatar.setData(pic, ImageView.ScaleType.CENTER_CROP, false);

        // Colours are applied again on every bind, so a skin change made since the last bind is
        // picked up.
        setDayOrNightMode();
    }

    /**
     * The night branch sets darker backgrounds and lighter grey text; any other skin mode takes
     * the day branch.
     */
    private void setDayOrNightMode(){
        Resources resources = getResources();
        if (AppInstances.getAppAttriManager().getCurrentSkinMode() == AppAttriManager.SkinModeType.Night){
            linearRoot.setBackgroundResource(R.drawable.item_click_selector_night);
            tvUserName.setTextColor(resources.getColor(R.color.text_color_gray_80));
            tvCommentTime.setTextColor(resources.getColor(R.color.text_color_gray_50));
            tvComment.setTextColor(resources.getColor(R.color.text_color_gray_80));
            tvLikeCount.setTextColor(resources.getColor(R.color.text_color_gray_80));

            divide1.setBackgroundResource(R.color.divide_line_night);

            vLike.setBackgroundResource(R.drawable.like_selector_night);
            bnReply.setBackgroundResource(R.drawable.item_comment_write_night);
        }else{  //白天模式
            linearRoot.setBackgroundResource(R.drawable.comment_item_selector);
            tvUserName.setTextColor(resources.getColor(R.color.text_color_gray_50));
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
        int id = v.getId();
        switch (id){
            case R.id.userAvatar:
                // Opens the member page of the comment's writer, not of the current user.
                ActivityMember.open(_context, _comment._writerID);
                break;
            case R.id.vLike:
                // The like request finishes later and reports back for the comment that was
                // clicked, even if this view has been bound to another one since.
                final Comment liked = _comment;
                _commentTaskManager.likeComment(liked._id, new CommentTaskManager.OnLikeCommentListener() {
                    @Override
                    public void likeFinished(boolean res, String message) {
                        onLikeFinished(liked, res, message);
                    }
                });
                break;
            case R.id.bnReply:
                // The row does not reply by itself; it posts a kReplyComment event with the
                // comment as data, for a subscriber on the default bus to handle.
                MessageEvent event = new MessageEvent(MessageEvent.MessageEventType.kReplyComment);
                event.setData(_comment);
                EventBus.getDefault().post(event);
                break;
        }
    }

    /**
     * On success, the id is recorded as liked and the count is raised on the Comment object
     * itself, so the new count survives a later rebind. The row's views change only when the row
     * still shows that same object, by identity; otherwise only the data changes. On failure, the
     * returned message is shown as a short toast.
     */
    private void onLikeFinished(Comment comment, boolean res, String message) {
        if(res){
            _likeManager.addID(comment._id);
            comment._likeCount++;
            if (comment == _comment) {
                tvLikeCount.setText(""+comment._likeCount);
                vLike.setSelected(true);
            }
        }
        else
            ToastUtil.showLENGTH_SHORT(message);
    }
}
