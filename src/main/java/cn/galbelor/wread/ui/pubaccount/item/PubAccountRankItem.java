/*
 * Ranking-list row that adds a rank number colored by position and an up, down or stable trend
 * icon from rankInc. It binds a RankPubAccountInfo through the common row, extends the skin
 * handling to the new views, and writes the list's rank type into the shared PubAccountFrom before
 * the follow-state click is handled.
 */
package cn.galbelor.wread.ui.pubaccount.item;

import android.content.Context;
import android.content.res.Resources;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountFrom;
import cn.galbelor.wread.background.discovery.rank.RankPubAccountInfo;

public class PubAccountRankItem extends PubAccountCommonItem {

    TextView tvRanking;
    ImageView ivTendency;
    /**
     * This field hides the base class's mPubAccount. It holds the same object but typed as
     * RankPubAccountInfo so that rankInc can be read, and the base field is filled by
     * super.setDataAndSkinMode through setData.
     */
    private RankPubAccountInfo mPubAccount;
    private int mRanking;
    private String mRankType;

    /**
     * rankType is only used when the follow state is clicked.
     */
    public PubAccountRankItem(Context context, String rankType, PubAccountFrom from) {
        super(context, R.layout.view_pubaccount_rank_item, from);

        mRankType = rankType;

        init();
    }

    private void init()
    {
        tvRanking = (TextView) findViewById(R.id.tvRanking);
        ivTendency = (ImageView) findViewById(R.id.ivTendency);
    }

    /**
     * mPubAccount and mRanking must be set before super.setDataAndSkinMode, because that call runs
     * this class's setSkinMode, which reads both.
     */
    public PubAccountRankItem setDataAndSkinMode(RankPubAccountInfo pubAccountInfo, int ranking, boolean lastItem)
    {
        mPubAccount = pubAccountInfo;
        mRanking = ranking;

        tvRanking.setText(Integer.toString(ranking));

        super.setDataAndSkinMode(pubAccountInfo, lastItem);

        return this;
    }

    @Override
    public void setSkinMode() {
        super.setSkinMode();

        Resources res = getResources();
        if (AppInstances.getAppAttriManager().currentSkinIsDayMode())
        {
            // Ranks of 3 or less are drawn red, so rank 3 is red and rank 4 is gray.
            if (mRanking <= 3)
            {
                tvRanking.setTextColor(res.getColor(R.color.bg_red_normal));
            }
            else
            {
                tvRanking.setTextColor(res.getColor(R.color.text_color_gray_80));
            }

            // For example, rankInc = 2 shows the up arrow, -1 the down arrow and 0 the stable
            // icon.
            if (mPubAccount.rankInc > 0)
            {
                ivTendency.setImageResource(R.drawable.icon_rank_up);
            }
            else if (mPubAccount.rankInc < 0)
            {
                ivTendency.setImageResource(R.drawable.icon_rank_down);
            }
            else
            {
                ivTendency.setImageResource(R.drawable.icon_rank_stable);
            }
        }
        else
        {
            if (mRanking <= 3)
            {
                tvRanking.setTextColor(res.getColor(R.color.bg_red_normal_night));
            }
            else
            {
                tvRanking.setTextColor(res.getColor(R.color.text_color_gray_50));
            }

            if (mPubAccount.rankInc > 0)
            {
                ivTendency.setImageResource(R.drawable.icon_rank_up_night);
            }
            else if (mPubAccount.rankInc < 0)
            {
                ivTendency.setImageResource(R.drawable.icon_rank_down_night);
            }
            else
            {
                ivTendency.setImageResource(R.drawable.icon_rank_stable_night);
            }
        }
    }

    @Override
    protected void onClickViewFollowState()
    {
        // The PubAccountFrom given at construction is changed in place, so the superclass handler
        // sees this list's rank type.
        mFrom.rankType = mRankType;

        super.onClickViewFollowState();
    }
}
