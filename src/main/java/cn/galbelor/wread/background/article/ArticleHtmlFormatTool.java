/*
 * Builds the full HTML page for showing one article in a web view. getHtmlStringBy fills the
 * script path into a fixed head template, then appends the body tag's data attributes from the
 * current font and skin settings in AppAttriManager. It then appends a header with the title,
 * publish time, account avatar, name, brief and follow state, each passed through escapeHtml. The
 * article's own HTML body goes in last without escaping, because it is markup rather than text.
 */
package cn.galbelor.wread.background.article;

import cn.cydevex.util.TimeUtil;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.article.ArticleDetail;
import cn.galbelor.wread.background.manager.AppAttriManager;

public class ArticleHtmlFormatTool {

	/**
	 * The template ends inside an open "<body " tag, so the attributes appended after it land on
	 * the body element. The only format specifier is the single %s for the script path.
	 */
	private final static String kHtmlUpperFormat = 
			"<!DOCTYPE html>\n" +
			"<html lang=\"zh-CN\">\n" +
			"<head>\n" +
			"    <meta charset=\"UTF-8\">\n" +
			"    <meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; user-scalable=0;\" >\n" +
			"    <title></title>\n" +
			"    <link rel=\"stylesheet\" href=\"content.css\" type=\"text/css\">\n" +
			"    <script type=\"text/javascript\" src=\"%s\"></script>\n" +
			"</head><body ";
	
	public String getHtmlStringBy(ArticleDetail article) {		
		final AppAttriManager attriManger = AppInstances.getAppAttriManager();
		final int dataFont = attriManger.getCurrentDataFontMode();
		final ArticleHtmlResourceManager resourceManager = AppInstances.getArticleHtmlResourceManager();
		
		String htmlUpper = String.format(kHtmlUpperFormat, resourceManager.getContentJsPath());
		
		StringBuilder htmlBody = new StringBuilder(htmlUpper);
		
		// Font modes 1 to 4 map to small, middle, big and huge. Any other value adds no data-font
		// attribute, leaving the size to the stylesheet default.
		if (dataFont == 1) {
			htmlBody.append("data-font=\"small\" ");
		}
		else if (dataFont == 2) {
			htmlBody.append("data-font=\"middle\" ");
		}
		else if (dataFont == 3) {
			htmlBody.append("data-font=\"big\" ");
		}
		else if (dataFont == 4) {
			htmlBody.append("data-font=\"huge\" ");
		}
		
		// Every skin mode other than Night gets data-mode="day", so exactly one mode attribute is
		// always written.
		if (attriManger.getCurrentSkinMode() == AppAttriManager.SkinModeType.Night) {
			htmlBody.append("data-mode=\"night\" ");
		}
		else {
			htmlBody.append("data-mode=\"day\" ");
		}
		
		// This closes the body start tag that the template left open, so no attribute may be
		// appended after this point.
		htmlBody.append("data-device=\"android\">");
	
	
		String formatTime = TimeUtil.getDateXCFormat(article.getPublishTime());
		htmlBody.append("<header class=\"header\"><h1>" + escapeHtml(article.getTitle()) + "</h1><aside>" + escapeHtml(formatTime) + "</aside>");
		htmlBody.append("<section><div class=\"avatar\"><img src=\"");
		// The avatar address sits inside a double-quoted src attribute, and escaping the quote
		// keeps it from ending that attribute early.
		htmlBody.append(escapeHtml(article.getOfficalAccountAvatarSrc()));
		htmlBody.append("\"></div>");
		htmlBody.append("<div class=\"info\"><div class=\"info_name\">" + escapeHtml(article.getPubInfo()._name) + "</div><div class=\"info_desc\">" + escapeHtml(article.getPubInfo()._brief) +"</div></div>");
		// Only the CSS class differs between the two cases, following versus tofollow. The section
		// and header are closed in both branches.
		if (article.hasFollowThisWriter()) {
			htmlBody.append("<div class=\"follow following\"></div></section></header>");
		}
		else {
			htmlBody.append("<div class=\"follow tofollow\"></div></section></header>");
		}
		
		// getHtmlBody is inserted as-is, since it is already markup and escaping would show its
		// tags as text.
		htmlBody.append("<div class=\"main\">" + article.getHtmlBody() + "</div>\n" + "</body></html>");
		
		return htmlBody.toString();
	}
	
	/**
	 * Replaces the five characters that can end element text or a double-quoted attribute, for
	 * example a<"b" becomes a&lt;&quot;b&quot;. Null comes back as null, and string concatenation
	 * then writes the text "null".
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c); break;
			}
		}
		return sb.toString();
	}
}
