/*
 * Holds one article's detail and keeps it in step with the server. updateArticle and
 * updateComments post to the same detail endpoint and, on success, parse the response into the
 * fields that the getters return. The body's image markers are swapped for HTML only when
 * getHtmlBody is called. For each image it picks a cached big picture, a cached small one or a
 * placeholder, based on Wi-Fi, network and the app's data image mode. downloadImgs starts the
 * picture downloads for that same state. Both update methods share _task, and the picture and
 * subscription managers are taken once from AppInstances in the constructor.
 */
package cn.galbelor.wread.background.data.article;

import cn.cydevex.data.Picture;
import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.cydevex.netlib.Util;
import cn.galbelor.wread.background.AppController;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.OfficialAccountBaseInfo;
import cn.galbelor.wread.background.manager.SubscribedAccountManager;
import cn.galbelor.wread.background.picture.PictureImpl;
import cn.galbelor.wread.background.picture.PictureManager;
import cn.galbelor.wread.background.utils.ServerConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleDetailImpl implements ArticleDetail {

    //article attributes
    private long _id;
    private String _title;
    private long _publishTime;
    private String _htmlBody;
    /**
     * Rebuilt on each successful updateArticle, and final so the list handed out by
     * getArticleImages is the same object that later responses refill.
     */
    private final ArrayList<ArticleImage> _imgList = new ArrayList<ArticleImage>();
    /**
     * Parsed into in place rather than replaced, so references obtained from getPubInfo see later
     * updates; its _avatarId drives the avatar picture and its _id drives the follow check.
     */
    private OfficialAccountBaseInfo _officialAccountBaseInfo = new OfficialAccountBaseInfo();
    private String _originaLink;

    /**
     * Last request started by either update method; a new call replaces the reference without
     * touching the earlier task.
     */
    private HttpTask _task;

    private int _reviewCount;
    private JSONArray _hotCommentJSONArray;
    private JSONArray _newCommentJSONArray;

    private SubscribedAccountManager _subscribedAccountManager;
    private PictureManager _picManager;

    private int _morehot;

    private static final String defaultImgSrc = "images/null.png";
    private static final String defaultOfficalAccountAvatar = "images/avatar.png";
    /**
     * Fragments that getFormatReplace appends in a fixed order to build the span-wrapped image
     * HTML; their quotes and semicolons only close correctly in that order.
     */
    private static final String replaceTemplateID = "\" id=\"";
    private static final String replaceTemplateDivHeight = "px;height:";
    private static final String replaceTemplateDivWidth = "<span class=\"coverImg\" style=\"width:";
    private static final String replaceTemplateDivWidthBigger = "<span class=\"coverImg bigger\" style=\"width:";
    private static final String replaceTemplateHeight = "px;height:";
    private static final String replaceTemplateMode = "px;\" class=\"image ";
    private static final String replaceTemplateSrc = "px;\"><img src=\"";
    private static final String replaceTemplateTail = "\"></span>";
    private static final String replaceTemplateWidth = "\" style=\"width:";

    /**
     * Only the id is known until updateArticle succeeds; title and body stay null and the image
     * list stays empty until then.
     */
    public ArticleDetailImpl(long id) {
        super();
        _id = id;

        _picManager = AppInstances.getPictureManager();

        _subscribedAccountManager = AppInstances.getSubscribedAccountManager();
    }

    @Override
    public OfficialAccountBaseInfo getPubInfo() {
        return _officialAccountBaseInfo;
    }

    @Override
    public ArrayList<ArticleImage> getArticleImages() {
        return _imgList;
    }

    @Override
    public long getID() {
        return _id;
    }

    @Override
    public String getTitle() {
        return _title;
    }

    /**
     * 解析 articleAndPub JSON对象为成员变量
     *
     * @param dataObject 需要解析的Data JSON对象
     */
    private void parseArticleAndPubJSONObject(JSONObject dataObject) {
        JSONObject object = dataObject.optJSONObject("article");
        if (object != null) {
            // The id is overwritten from the response, so afterwards it follows what the server
            // returns rather than the id passed in.
            _id = object.optLong("id");
            _title = object.optString("title");
            // pt is read as an int and then scaled by 1000 on the long field, so it cannot
            // overflow; for example 1400000000 becomes 1400000000000.
            _publishTime = object.optInt("pt");
            _publishTime *= 1000;
            _htmlBody = object.optString("body");
            _originaLink = object.optString("link");
            _reviewCount = object.optInt("reviews");

            JSONArray jsonArray = object.optJSONArray("imgs");
            // Cleared before the refill so repeated updates don't duplicate images; a missing imgs
            // array leaves the list empty, and each image's _index records its position in the
            // array.
            _imgList.clear();
            for (int ii = 0; jsonArray != null && ii < jsonArray.length(); ++ii) {
                JSONObject imgObject = jsonArray.optJSONObject(ii);
                ArticleImage articleImage = new ArticleImage(imgObject);
                articleImage._index = ii;
                _imgList.add(articleImage);
            }
        }

        // pubact is optional; when it is absent the previous account info is kept.
        object = dataObject.optJSONObject("pubact");
        if (object != null) {
            _officialAccountBaseInfo.parseJSONObject(object);
        }
    }

    /**
     * 解析评论评论数据
     */
    private void parseCommentDataJSONObject(JSONObject dataObject) {
        // Each field falls back on its own: no article object keeps the old review count, missing
        // review arrays become null, and a missing morehot becomes 0.
        JSONObject object = dataObject.optJSONObject("article");
        if (object != null) {
            _reviewCount = object.optInt("reviews");
        }

        _hotCommentJSONArray = dataObject.optJSONArray("hotreviews");
        _newCommentJSONArray = dataObject.optJSONArray("newreviews");

        _morehot = dataObject.optInt("morehot");
    }

    @Override
    public void updateArticle(final ArticleDetail.GetFinishedListener updateArticleListener) {
        // Same endpoint as updateComments, told apart by the body flags, noarticle 0 here and
        // nocont 1 there; a JSONException is only printed and the request is still sent.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", AppInstances.getAccount().getToken());
            jsonObject.put("aid", _id);
            jsonObject.put("noarticle", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ServerConfig.fillHeaderInfo(jsonObject);
        HttpEngine httpEngine = AppInstances.getHttpEngine();
        String url = ServerConfig.urlWithSuffix("/article/detail");
        _task = new PostTask(url, httpEngine, jsonObject, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                // The listener always receives this instance; on failure nothing is parsed, so the
                // fields keep their previous values and the server's error message is passed on.
                if (task.m_result._succ) {
                    JSONObject dataObject = task.m_result._data;

                    parseArticleAndPubJSONObject(dataObject);

                    updateArticleListener.onGetArticleFinished(ArticleDetailImpl.this, true, null);
                } else {
                    updateArticleListener.onGetArticleFinished(ArticleDetailImpl.this, false, task.m_result.errMsg());
                }
            }
        });

        _task.execute();
    }

    @Override
    public void updateComments(final OnUpdateCommentFinished listener) {
        JSONObject object = new JSONObject();
        try {
            object.put("token", AppInstances.getAccount().getToken());
            object.put("aid", _id);
            object.put("nocont", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ServerConfig.fillHeaderInfo(object);
        HttpEngine httpEngine = AppInstances.getHttpEngine();
        String url = ServerConfig.urlWithSuffix("/article/detail");
        _task = new PostTask(url, httpEngine, object, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.m_result._succ) {
                    JSONObject dataObject = task.m_result._data;
                    // The comment update parses only the comment data, so the image list and body
                    // are kept.
                    parseCommentDataJSONObject(dataObject);

                    _hotCommentJSONArray = dataObject.optJSONArray("hotreviews");
                    _newCommentJSONArray = dataObject.optJSONArray("newreviews");

                    _morehot = dataObject.optInt("morehot");

                    JSONObject articleJSONObject = dataObject.optJSONObject("article");
                    _reviewCount = articleJSONObject.optInt("reviews");

                    listener.updateCommentFinish(true, null);
                } else {
                    listener.updateCommentFinish(false, task.m_result.errMsg());
                }
            }
        });

        _task.execute();
    }

    @Override
    public String getOfficalAccountAvatarSrc() {
        // Falls back to the bundled default path until the avatar picture is cached, for example
        // before downloadImgs has fetched it.
        Picture picture = _picManager.getPicture(PictureImpl.Type.kPubAvatar, _officialAccountBaseInfo._avatarId);
        if (picture.isDownloaded()) {
            return picture.cachePath();
        }
        return defaultOfficalAccountAvatar;
    }

    //获得html并把img标签换成path
    private void replaceIMGTagsAndDisPlayDownloadedImgs() {
        // Network state and image mode are read once, so every image in one pass is judged the
        // same way.
        boolean hasWifi = Util.isWifiConnected(AppController.instance());
        boolean hasNetwork = Util.isNetWorkConnected(AppController.instance());
        int dataImageMode = AppInstances.getAppAttriManager().getCurrentDataImageMode();
        for (ArticleImage articleImg : _imgList) {
            String strReplace = getIMGReplaceStrBy(hasWifi, hasNetwork, dataImageMode, articleImg);
            try {
                // Each marker is an HTML comment of IMG# plus the image id. The replacement
                // rewrites _htmlBody in place, so after the first pass the markers are gone and
                // later calls change nothing until updateArticle reloads the body. If the new
                // string can't be allocated, that marker stays and the loop goes on.
                _htmlBody = _htmlBody.replace("<!--IMG#" + articleImg._id + "-->", strReplace);
            } catch (OutOfMemoryError e) {
            }
        }
    }

    /**
     * A cached big picture always wins. Otherwise, Wi-Fi or mode 3 gives a big-sized placeholder
     * marked load. Off Wi-Fi, with a network and a mode other than 1, gives the cached small
     * picture or else a small-sized load placeholder. No network, or mode 1, gives a big-sized
     * placeholder marked no. Example: no Wi-Fi, network on, mode 2, small picture cached gives the
     * small path with mode small.
     */
    private String getIMGReplaceStrBy(boolean hasWifi, boolean hasNetwork, int dataImageMode, ArticleImage articleImg) {
        String strReplace;
        Picture bigPic = _picManager.getPicture(PictureImpl.Type.kWebPicBig, articleImg._id);
        Picture smallPic = _picManager.getPicture(PictureImpl.Type.kWebPicSmall, articleImg._id);
        if (bigPic.isDownloaded()) {
            strReplace = getFormatReplace(bigPic.cachePath(), articleImg._id, articleImg.getBigWidth(), articleImg.getBigHeight(), "big");
        } else if (!hasWifi && dataImageMode != 3) {
            if (hasNetwork && dataImageMode != 1) {
                if (smallPic.isDownloaded()) {
                    strReplace = getFormatReplace(smallPic.cachePath(), articleImg._id, articleImg.getSmallWidth(), articleImg.getSmallHeight(), "small");
                } else {
                    strReplace = getFormatReplace(defaultImgSrc, articleImg._id, articleImg.getSmallWidth(), articleImg.getSmallHeight(), "load");
                }
            } else {
                strReplace = getFormatReplace(defaultImgSrc, articleImg._id, articleImg.getBigWidth(), articleImg.getBigHeight(), "no");
            }
        } else {
            strReplace = getFormatReplace(defaultImgSrc, articleImg._id, articleImg.getBigWidth(), articleImg.getBigHeight(), "load");
        }
        return strReplace;
    }

    /**
     * Tiny images get a bare img tag with only src and id. Others are wrapped in a span of class
     * coverImg, or coverImg bigger for mode big, with the size set on both span and img and the
     * img class set to image plus the mode. Width 300 and height 200 print as 300.0px and 200.0px
     * because they are floats.
     */
    private String getFormatReplace(String imgPath, long imgID, float width, float height, String mode) {
        String strReplace;
        // The float width is truncated for the tiny check, so 15.9 is tested as 15.
        if (ArticleImage.isTiny((int) width)) {
            strReplace = "<img src=\"" + imgPath + replaceTemplateID + imgID + "\">";
        } else {
            StringBuilder builder = new StringBuilder();
            if (mode.equals("big")) {
                builder.append(replaceTemplateDivWidthBigger);
            } else {
                builder.append(replaceTemplateDivWidth);
            }
            builder.append(width).append("px;height:").append(height);
            builder.append(replaceTemplateSrc).append(imgPath).append(replaceTemplateID).append(imgID).append(replaceTemplateWidth).append(width).append(replaceTemplateHeight).append(height);
            builder.append(replaceTemplateMode).append(mode).append(replaceTemplateTail);

            strReplace = builder.toString();
        }
        return strReplace;
    }

    @Override
    public ArrayList<Picture> downloadImgs(Picture.PictureDownloadListener listener) {
        // Returns only the pictures it started; cached ones are neither listed nor given the
        // listener, so an empty list means no download was started.
        ArrayList<Picture> downloadingPics = new ArrayList<Picture>();

        // The avatar is fetched whatever the network state or image mode.
        Picture pubAvatar = _picManager.getPicture(PictureImpl.Type.kPubAvatar, _officialAccountBaseInfo._avatarId);
        if (!pubAvatar.isDownloaded()) {
            downloadingPics.add(pubAvatar);
            pubAvatar.registerPictureDownloadListener(listener);
            pubAvatar.download(true);
        }

        boolean hasWifi = Util.isWifiConnected(AppController.instance());
        int dataImageMode = AppInstances.getAppAttriManager().getCurrentDataImageMode();
        for (ArticleImage articleImg : _imgList) {
            Picture bigPic = _picManager.getPicture(PictureImpl.Type.kWebPicBig, articleImg._id);
            Picture smallPic = _picManager.getPicture(PictureImpl.Type.kWebPicSmall, articleImg._id);
            // Wi-Fi or mode 3 fetches big pictures, mode 2 off Wi-Fi fetches small ones, and any
            // other mode off Wi-Fi starts nothing for that image; unlike rendering, the plain
            // network check is not consulted here.
            if (hasWifi || dataImageMode == 3) {
                if (!bigPic.isDownloaded()) {
                    downloadingPics.add(bigPic);
                    bigPic.registerPictureDownloadListener(listener);
                    bigPic.download(true);
                }
            } else if (dataImageMode == 2) {
                if (!smallPic.isDownloaded()) {
                    downloadingPics.add(smallPic);
                    smallPic.registerPictureDownloadListener(listener);
                    smallPic.download(true);
                }
            }
        }

        return downloadingPics;
    }

    @Override
    public long getPublishTime() {
        return _publishTime;
    }

    @Override
    public String getHtmlBody() {
        // The replacement runs on every call, so the current cache state is applied to any markers
        // still present.
        replaceIMGTagsAndDisPlayDownloadedImgs();
        return _htmlBody;
    }

    @Override
    public boolean hasFollowThisWriter() {
        // Depends on the account id parsed from pubact; before updateArticle succeeds it checks
        // the id of the default info object.
        return _subscribedAccountManager.containValue(_officialAccountBaseInfo._id);
    }

    @Override
    public JSONArray getHotComment() {
        return _hotCommentJSONArray;
    }

    @Override
    public JSONArray getNewComment() {
        return _newCommentJSONArray;
    }

    @Override
    public int getNewCommentCount() {
        // Returns the reviews count, which either update method refreshes.
        return _reviewCount;
    }

    @Override
    public int getMorehot() {
        return _morehot;
    }

    @Override
    public String getOriginaLink() {
        return _originaLink;
    }
}
