/*
 * Builds a complete HTML page for an article: a fixed head linking content.css and content.js, a
 * body tag whose data attributes carry the reader's font size, day or night mode and device, a
 * header with escaped title, publish time, account avatar, name, brief and follow state, then the
 * article's own HTML body.
 */
package cn.galbelor.wread.background.utils;

import android.text.TextUtils;

import cn.cydevex.util.TimeUtil;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.article.ArticleDetail;
import cn.galbelor.wread.background.manager.AppAttriManager;

public class ArticleHtmlFormatTool {
    /**
     * Ends inside an open <body tag so the data attributes can be appended before it is closed.
     */
    private String htmlUpper = "<!DOCTYPE html>\n" +
            "<html lang=\"zh-CN\">\n" +
            "<head>\n" +
            "    <meta charset=\"UTF-8\">\n" +
            "    <meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; user-scalable=0;\" >\n" +
            "    <title></title>\n" +
            "    <link rel=\"stylesheet\" href=\"content.css\" type=\"text/css\">\n" +
            "    <script type=\"text/javascript\" src=\"content.js\"></script>\n" +
            "</head><body ";

    public String getHtmlStringBy(ArticleDetail article) {
        AppAttriManager appAttriManager = AppInstances.getAppAttriManager();

        int dataFont = appAttriManager.getCurrentDataFontMode();
        StringBuilder htmlBody = new StringBuilder(htmlUpper);

        // font modes 1..4: small, middle, big, huge
        if (dataFont == 1) {
            htmlBody.append("data-font=\"small\" ");
        } else if (dataFont == 2) {
            htmlBody.append("data-font=\"middle\" ");
        } else if (dataFont == 3) {
            htmlBody.append("data-font=\"big\" ");
        } else if (dataFont == 4) {
            htmlBody.append("data-font=\"huge\" ");
        }

        // A font mode outside 1 to 4 adds no data-font attribute. Every skin mode other than Night
        // is written as day.
        if (appAttriManager.getCurrentSkinMode() == AppAttriManager.SkinModeType.Night) {
            htmlBody.append("data-mode=\"night\" ");
        } else {
            htmlBody.append("data-mode=\"day\" ");
        }

        // Closes the body tag; e.g. font mode 2 at night yields <body data-font="middle"
        // data-mode="night" data-device="android">.
        htmlBody.append("data-device=\"android\">");

        String formatTime = TimeUtil.getDataWreadFormat(article.getPublishTime());
        htmlBody.append("<header class=\"header\"><h1>" + encodeText(article.getTitle()) + "</h1><aside>" + formatTime + "</aside>");

        htmlBody.append("<section><div class=\"avatar\"><img src=\"");
        htmlBody.append(encodeText(article.getOfficalAccountAvatarSrc()));
        htmlBody.append("\"></div>");
        htmlBody.append("<div class=\"info\"><div class=\"info_name\">" + encodeText(article.getPubInfo()._name) + "</div>" +
                        "<div class=\"info_desc\">" + encodeText(article.getPubInfo()._brief) + "</div></div>");

        // The follow div's second class, following or tofollow, mirrors hasFollowThisWriter.
        if (article.hasFollowThisWriter()) {
            htmlBody.append("<div class=\"follow following\"></div></section></header>");
        } else {
            htmlBody.append("<div class=\"follow tofollow\"></div></section></header>");
        }

        // The article body is appended without encoding, so its markup is rendered as HTML.
        htmlBody.append("<div class=\"main\">"+ article.getHtmlBody() + "</div>\n</body></html>");

        return htmlBody.toString();
    }

    /**
     * String.valueOf turns null into the text "null" before escaping, so a missing field shows as
     * that word rather than throwing.
     */
    private static String encodeText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }
}
