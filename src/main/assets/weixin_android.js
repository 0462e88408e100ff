/* Function body injected by ActivityRead as javascript:(function(){ ... })() after each page load.
   No per-cent signs, hash signs or line comments: the text travels inside a javascript: URL. */
var L = window.jsListener;
if (!L || window.wreadInjected) {
    return;
}
window.wreadInjected = true;
try {
    var imgs = document.getElementsByTagName('img');
    var urls = [];
    for (var i = 0; i < imgs.length; i++) {
        var img = imgs[i];
        var u = img.getAttribute('data-src') || img.src;
        if (!u) {
            continue;
        }
        if (!img.getAttribute('src')) {
            img.src = u;
        }
        urls.push(u);
        img.onclick = (function (cur) {
            return function (e) {
                e.preventDefault();
                L.onImgClick(urls, cur);
            };
        })(u);
    }
    var pubIds = ['post-user', 'js_name', 'js_profile_qrcode'];
    for (var j = 0; j < pubIds.length; j++) {
        var pub = document.getElementById(pubIds[j]);
        if (pub) {
            pub.onclick = function (e) {
                e.preventDefault();
                L.clickPub();
            };
        }
    }
    var source = document.getElementById('js_view_source');
    if (source) {
        source.onclick = function (e) {
            e.preventDefault();
            L.clickOpenSourceUrl(window.msg_source_url || source.href);
        };
    }
} catch (err) {
    L.log('weixin_android.js: ' + err);
}
