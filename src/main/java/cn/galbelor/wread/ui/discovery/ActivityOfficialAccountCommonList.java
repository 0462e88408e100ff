/*
 * Full-screen list of public accounts for one data type: a category, the user's own subscriptions
 * or another member's subscriptions. open puts the type number, the data type and the source into
 * the intent. initData picks the matching list source, and the base class then builds the list
 * view, sets the title and binds the list to that source. The title, member ID and event ID come
 * from static fields filled through static setters.
 */
package cn.galbelor.wread.ui.discovery;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import cn.cydevex.ui.widget.headfooterlistview.QueryListView;
import cn.galbelor.wread.background.data.PubAccountFrom;
import cn.galbelor.wread.background.discovery.MyFollowList;
import cn.galbelor.wread.background.discovery.PubAccountCommonList;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.ui.common.ActivityQueryListViewContainer;
import cn.galbelor.wread.ui.pubaccount.PubAccountQueryListView;

public class ActivityOfficialAccountCommonList extends ActivityQueryListViewContainer implements View.OnClickListener{
    private static final String kKeyFrom = "from";
    private static final String kKeyDataType = "data_type";
    private int _type;
    private PubAccountCommonList.KOfficialAccountDataType _kOfficialAccountDataType;
    /**
     * These fields are static, so every instance shares them and they keep their values between
     * openings until they are set again; they are read when the list and title are built.
     */
    private static String _title;
    private static long _mid;
    private PubAccountCommonList _officialAccountCommonList;
    private PubAccountQueryListView listView;
    private static String _eventId = "";
    private PubAccountFrom mFrom;

    /**
     * type is stored under KEY_CATEGORY_TYPE and read back with a default of 0; the data type and
     * the source travel as serializable extras.
     */
    public static void open(Context context, int type, PubAccountCommonList.KOfficialAccountDataType kOfficialAccountDataType, PubAccountFrom from) {
        Intent intent = new Intent(context, ActivityOfficialAccountCommonList.class);
        intent.putExtra("KEY_CATEGORY_TYPE", type);
        intent.putExtra(kKeyFrom, from);
        intent.putExtra(kKeyDataType, kOfficialAccountDataType);
        context.startActivity(intent);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Hides the right navigation item after the base class has set the title.
        navBar.getRightView().setVisibility(View.GONE);
    }

    public static void setTitle(String title){
            _title = title;
    }
    public static void setMid(long mid){
        _mid = mid;
    }
    public static void setEventId(String eventId){ _eventId = eventId;}


    @Override
    protected boolean initData() {
        // The data type travels in the intent, so a screen created again still has it.
        _kOfficialAccountDataType = (PubAccountCommonList.KOfficialAccountDataType) getIntent().getSerializableExtra(kKeyDataType);
        _type = getIntent().getIntExtra("KEY_CATEGORY_TYPE", 0);
        mFrom = (PubAccountFrom)getIntent().getSerializableExtra(kKeyFrom);
        // kMyFollow uses its own list class. Every other type, including a missing one that reads
        // back as null, uses the common list, and kMemberFollow also gets the member ID from the
        // static field.
        if (_kOfficialAccountDataType == PubAccountCommonList.KOfficialAccountDataType.kMyFollow){
            _officialAccountCommonList = new MyFollowList(_kOfficialAccountDataType, _type);
        } else {
            _officialAccountCommonList = new PubAccountCommonList(_kOfficialAccountDataType, _type);

            if (_kOfficialAccountDataType == PubAccountCommonList.KOfficialAccountDataType.kMemberFollow) {
                    _officialAccountCommonList.setMid(_mid);
            }
        }

        return true;
    }

    @Override
    protected QueryListView createQueryListView() {
        // Kept in a field so initQueryListView can bind it to the list source chosen in initData.
        listView = new PubAccountQueryListView(this, mFrom);
        listView.setEventId(_eventId);
        return listView;
    }

    @Override
    protected String setTitle() {
        // A category takes its title from the static _title; any other type gives a null title.
        String title = null;
        if(_kOfficialAccountDataType == PubAccountCommonList.KOfficialAccountDataType.kCategory){
            title = _title;
        }else if(_kOfficialAccountDataType == PubAccountCommonList.KOfficialAccountDataType.kMyFollow){
            title = "我的订阅";
        }else if(_kOfficialAccountDataType == PubAccountCommonList.KOfficialAccountDataType.kMemberFollow){
            title = "他的订阅";
        }

        return title;
    }

    @Override
    protected void initQueryListView() {
        listView.init(true, _officialAccountCommonList);
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType skinModeType) {
    }

}
