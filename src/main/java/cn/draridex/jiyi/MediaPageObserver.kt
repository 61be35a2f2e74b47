/*
 * Defines a JavaScript snippet to inject into a web page. It wraps fetch and XMLHttpRequest.send
 * so that responses whose URL contains "/aweme/" and "detail" are parsed. When the detail's id
 * matches the numeric video id in the page path, or the vid query on the player page, and the
 * detail has a play address, it stores a reduced JSON holding url_list in window.__jiyiPublicMedia
 * for later reading.
 */
package cn.draridex.jiyi

object MediaPageObserver {
    /**
     * The window flag stops repeated injection from wrapping the functions twice. Non-string
     * bodies and bodies over 2,000,000 characters are skipped, and unparsable ones yield nothing.
     * fetch reads a clone so the page still gets the untouched response, and JSON-typed XHR
     * responses are stringified again before parsing.
     */
    val script = """
(function() {
  if (window.__jiyiMediaObserver) return;
  window.__jiyiMediaObserver = true;
  function observe(url, status, text) {
    if (String(url).indexOf('/aweme/') < 0 || String(url).indexOf('detail') < 0) return;
    if (typeof text !== 'string' || text.length > 2000000) return;
    var data;
    try { data = JSON.parse(text); } catch (_) { data = {}; }
    var id = location.pathname.match(/\/video\/(\d+)/);
    if (!id && location.hostname === 'open.douyin.com' && location.pathname === '/player/video')
      id = location.search.match(/[?&]vid=(\d+)(?:&|$)/);
    var detail = data.aweme_detail || data.awemeDetail;
    if (!id || !detail || String(detail.aweme_id || detail.awemeId) !== id[1]) return;
    var video = detail.video || {};
    var addr = video.play_addr || video.playAddr || video.play_addr_h264;
    if (!addr) return;
    window.__jiyiPublicMedia = JSON.stringify({aweme_detail:{aweme_id:id[1],
      video:{play_addr:{url_list:addr.url_list || addr.urlList || []}}}});
  }
  var fetchOriginal = window.fetch;
  if (fetchOriginal) window.fetch = function() {
    return fetchOriginal.apply(this, arguments).then(function(response) {
      if (String(response.url).indexOf('/aweme/') >= 0 && String(response.url).indexOf('detail') >= 0)
        response.clone().text().then(function(text) { observe(response.url,response.status,text); }).catch(function() {});
      return response;
    });
  };
  var sendOriginal = XMLHttpRequest.prototype.send;
  XMLHttpRequest.prototype.send = function() {
    this.addEventListener('load', function() {
      try { observe(this.responseURL,this.status,this.responseType === 'json' ? JSON.stringify(this.response) : this.responseText); }
      catch (_) {}
    });
    return sendOriginal.apply(this,arguments);
  };
})();
    """.trimIndent()
}
