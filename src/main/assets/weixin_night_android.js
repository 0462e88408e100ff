/* Function body injected by ActivityRead in night mode (see weixin_android.js for the format). */
if (document.getElementById('wread_night')) {
    return;
}
var s = document.createElement('style');
s.id = 'wread_night';
s.innerHTML = 'html, body, div, section, p, span, h1, h2, h3, h4, ul, ol, li, table, td, blockquote, em, strong'
    + ' { background-color: rgb(37, 37, 37) !important; color: rgb(128, 128, 128) !important;'
    + ' border-color: rgb(58, 58, 58) !important; }'
    + ' a { color: rgb(90, 127, 166) !important; } img { opacity: 0.7; }';
(document.head || document.documentElement).appendChild(s);
