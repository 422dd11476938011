/*
 * Builds JavaScript source strings that the native layer injects into the WebView page. Two fixed
 * scripts set up the page, and four functions build per-call scripts by embedding values quoted
 * through q. The scripts talk back through the IntercomNative object and depend on page globals
 * such as ws, call, onMsg, accept, endUI, toast and chatEnabled. Each access is wrapped in
 * try/catch or typeof checks, so a missing global is skipped rather than thrown. DOC_START defines
 * window.__samratSave, which saveBlob calls, so saveBlob only works in a document where DOC_START
 * already ran.
 */
package com.velmetix.intercom

import org.json.JSONObject

/** JavaScript snippets injected into the page. */
object Scripts {

    // JSON.quote yields a valid JS double-quoted string literal (handles quotes/backslashes),
    // so injected ids/names can never break out of their string or change the JS.
    private fun q(s: String): String = JSONObject.quote(s)

    // Incoming-call message in the page's own format; a blank name falls back to "Ext <from>".
    private fun callObj(callId: String, from: String, name: String, video: Boolean): String =
        "{type:'incoming',callId:${q(callId)},from:${q(from)},name:${q(if (name.isBlank()) "Ext $from" else name)},video:$video}"

    // Runs after the page loads. Hides the install button and sound banner, adds buttons that
    // open the native settings, and reports login/call state to the native layer every 1.5s.
    // Guarded so it only runs once per document.
    const val AFTER_LOAD = """
(function(){
  if (window.__samratNative) return; window.__samratNative = true;
  var st = document.createElement('style');
  st.textContent = '.installBtn{display:none!important}#soundBanner{display:none!important}#nativeSettingsLink{display:block;margin:14px auto 0;background:none;border:0;color:#008069;font-size:14px;text-decoration:underline}';
  document.head.appendChild(st);
  function addGear() {
    if (!document.getElementById('nativeSettingsBtn')) {
      var l = document.getElementById('logoutBtn');
      if (l) { var b = document.createElement('button'); b.id = 'nativeSettingsBtn'; b.className = 'icon'; b.title = 'Ringtone and app settings'; b.textContent = '\u2699';
        b.onclick = function () { IntercomNative.openSettings(); }; l.parentNode.insertBefore(b, l); }
    }
    if (!document.getElementById('nativeSettingsLink')) {
      var f = document.getElementById('loginForm');
      if (f) { var a = document.createElement('button'); a.type = 'button'; a.id = 'nativeSettingsLink'; a.textContent = 'App settings (ringtone, battery)';
        a.onclick = function () { IntercomNative.openSettings(); }; f.parentNode.appendChild(a); }
    }
  }
  addGear();
  function report() {
    try {
      var t = localStorage.getItem('token') || '';
      var cs = ''; try { if (typeof call !== 'undefined' && call) cs = String(call.state || 'ringing'); } catch (e) {}
      var rd = false; try { rd = !!(typeof ws !== 'undefined' && ws && ws.ready); } catch (e) {}
      IntercomNative.reportState(t, cs, rd);
    } catch (e) {}
  }
  report(); setInterval(report, 1500);
})();
"""

    // Runs at document start. Two jobs:
    //  1) Copy the saved login token into localStorage if the page has none yet.
    //  2) Route clicks on blob:/data: download links to native saveFile instead.
    const val DOC_START = """
(function(){
  try { if (window.IntercomNative) { var t = IntercomNative.savedToken(); if (t && !localStorage.getItem('token')) localStorage.setItem('token', t); } } catch (e) {}
  try {
    window.__samratSave = function (href, name) {
      fetch(href).then(function (r) { return r.blob(); }).then(function (b) {
        var fr = new FileReader(); fr.onload = function () { IntercomNative.saveFile(name || 'download', b.type || '', fr.result); }; fr.readAsDataURL(b);
      }).catch(function () {});
    };
    var oc = HTMLAnchorElement.prototype.click;
    HTMLAnchorElement.prototype.click = function () {
      try { if (window.IntercomNative && this.hasAttribute('download') && /^(blob:|data:)/.test(this.href)) { window.__samratSave(this.href, this.getAttribute('download')); return; } } catch (e) {}
      return oc.apply(this, arguments);
    };
  } catch (e) {}
})();
"""

    // Accept the given call once the page's socket is ready, feeding it in first if no call
    // is shown. Only that call is accepted; a different call stops the attempt. If the call
    // isn't active 20s after accepting, the call UI is ended. Gives up after about 25s.
    fun answer(callId: String, from: String, name: String, video: Boolean): String {
        // The payload is a JavaScript object literal, not JSON: keys are unquoted, string values
        // go through q, and video is spliced in as a bare true or false. Example: callId "c1",
        // from "101" and a blank name give {type:'incoming',callId:"c1",from:"101",name:"Ext
        // 101",video:false}.
        val p = callObj(callId, from, name, video)
        // The IIFE receives the payload as p and polls every 250 ms; n passes 100 on the 101st
        // tick, so the give-up toast shows after about 25 s. The id check follows onMsg in the
        // same tick, so a call that onMsg sets right away is accepted without waiting another
        // tick. accept runs only while the state is ringing, so a matching call in any other state
        // just gets the 20 s watchdog.
        return """
(function(p){
  var n = 0, t = setInterval(function () {
    n++;
    try {
      if (typeof ws !== 'undefined' && ws && ws.readyState === 1 && ws.ready) {
        if (!call) onMsg(p);
        if (call && call.id === p.callId) {
          clearInterval(t);
          if (call.state === 'ringing') accept(!!p.video);
          setTimeout(function () { try { if (call && call.id === p.callId && call.state !== 'active') { endUI(); toast('Call could not be connected', 5000); } } catch (e) {} }, 20000);
          return;
        }
        if (call && call.id !== p.callId) { clearInterval(t); return; }
      }
    } catch (e) {}
    if (n > 100) { clearInterval(t); try { toast('That call is no longer available', 5000); } catch (e) {} }
  }, 250);
})($p);
"""
    }

    // Deliver an incoming call to the page's onMsg handler after a short delay.
    // No-ops if a call is already being shown.
    fun incoming(callId: String, from: String, name: String, video: Boolean): String {
        val p = callObj(callId, from, name, video)
        // The typeof checks keep an undeclared call or onMsg from throwing, and nothing is
        // delivered when call is not declared. The check runs when the 700 ms timer fires, not
        // when the script is injected.
        return "\n" +
            "setTimeout(function(){ try { if (typeof call !== 'undefined' && !call && typeof onMsg === 'function') onMsg($p); } catch (e) {} }, 700);\n"
    }

    // Open a chat in the WebView. Retries until chat is enabled and the matching row
    // exists, then clicks it.
    fun openChat(peer: String): String {
        // The peer is quoted here for the JavaScript string and escaped again with CSS.escape
        // inside the page, because it ends up inside a quoted attribute selector.
        val p = q(peer)
        // Polls every 250 ms and stops silently after 81 ticks, about 20 s. A row matching
        // data-peer is preferred over a button matching data-chat, and nothing is clicked while
        // window.chatEnabled is falsy, even if the element exists.
        return """
(function(peer){
  var n = 0, t = setInterval(function () {
    n++;
    try {
      var sel = CSS.escape(peer);
      var b = document.querySelector('.chatrow[data-peer="' + sel + '"]') || document.querySelector('button[data-chat="' + sel + '"]');
      if (window.chatEnabled && b) { clearInterval(t); b.click(); return; }
    } catch (e) {}
    if (n > 80) clearInterval(t);
  }, 250);
})($p);
"""
    }

    // Hand an intercepted blob:/data: download to native saveFile (fetch re-reads both).
    fun saveBlob(url: String, name: String): String =
        "try{window.__samratSave(${q(url)},${q(name)})}catch(e){}"
}
