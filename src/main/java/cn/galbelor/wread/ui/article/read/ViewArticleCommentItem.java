/*
 * Extends the base comment row with a like button and a like count. setData shows the comment's
 * count and marks the button selected when the like manager already holds the comment's id. A
 * click sends a like request for the comment shown at that moment, and the reply is applied to
 * that same comment object. Night or day skin picks the count color and the like drawable set.
 */
package cn.galbelor.wread.ui.article.read;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.article.comment.CommentTaskManager;
import cn.galbelor.wread.background.data.Comment;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.ui.common.ViewCommentItem;

/**
 * Comment row that adds a like button and like count to the base comment row, and applies like
 * results to the comment that was liked.
 */
public class ViewArticleCommentItem extends ViewCommentItem {

	public ViewArticleCommentItem(Context context) {
		super(context);
		// Runs after super(context) so the lookups in getViews find the child views that already
		// exist at that point.
		commentInit();
	}

	private TextView tvLikeCount;// 赞数量
	private View vLike;
	private View layoutLike;
	
	private void commentInit(){
		getViews();
		registerListeners();
	}

	private void getViews(){
		tvLikeCount = (TextView) findViewById(R.id.tvLikeCount);
		vLike = findViewById(R.id.vLike);
		layoutLike = findViewById(R.id.layoutLike);
		// The like area is forced visible here because only this subclass wires up and fills the
		// like views.
		layoutLike.setVisibility(View.VISIBLE);
	}
	
	private void registerListeners(){
		vLike.setOnClickListener(this);
	}
	
	public void setData(Comment cmt, boolean isLast){
		super.setData(cmt, isLast);
		// Concatenating with an empty string turns the int count into text, so a count of 0 shows
		// as "0" and is not treated as a resource id.
		tvLikeCount.setText(""+mComment._likeCount);
		if(AppInstances.getLikeManager().containID(mComment._id)){
			vLike.setSelected(true);
		}else{
			vLike.setSelected(false);
		}
	}
	
	@Override
	public void setSkinMode() {
		super.setSkinMode();
		Resources res = getResources();
		if(AppInstances.getAppAttriManager().getCurrentSkinMode() == AppAttriManager.SkinModeType.Night){
			this.tvLikeCount.setTextColor(res.getColor(R.color.text_color_gray_80));
			vLike.setBackgroundResource(R.drawable.like_selector_night);
		}else{
			this.tvLikeCount.setTextColor(res.getColor(R.color.gray_b2));
			vLike.setBackgroundResource(R.drawable.like_selector);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		switch (v.getId()) {
		case R.id.vLike:
			// Captured in a final local so the callback still updates the clicked comment even if
			// setData rebinds mComment before the reply arrives.
			final Comment likedComment = mComment;
			AppInstances.getCommentTaskManager().likeComment(likedComment._id, new CommentTaskManager.OnLikeCommentListener() {
				@Override
				public void likeFinished(boolean res, String tips) {
					applyLikeResult(likedComment, res, tips);
				}
			});
			break;
		}
	}

	/**
	 * On success, records the id and adds one to the count on the comment object itself, so a
	 * later setData shows the new value. The row's views change only if the row still shows that
	 * comment. On failure, shows the tips text as a short toast.
	 */
	private void applyLikeResult(Comment cmt, boolean res, String tips) {
		if(res){
			AppInstances.getLikeManager().addID(cmt._id);
			cmt._likeCount += 1;
			if(cmt == mComment){
				tvLikeCount.setText(""+cmt._likeCount);
				vLike.setSelected(true);
			}
		}else{
			ToastUtil.showLENGTH_SHORT(tips);
		}
	}

}
