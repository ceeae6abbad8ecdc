/*
 * Connects a WebView to the capture recorder and to the page fallback. While recorder.on is set,
 * shouldInterceptRequest writes one "nav" JSON line for each request the WebView loads. The two
 * page-load callbacks inject PAGE_WIRE, whose wrapped fetch and XMLHttpRequest report each call
 * through a window.UpsPmCapture object when the page has one, with bodies cut to 65536 characters.
 * The same flag gates both paths, so turning capture off stops new lines at the next check. The
 * error callbacks act only on the main frame and hand the WebView, the URL and a CardWeb fault to
 * the fallback.
 */
package com.rentania.upspm.ui

import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.rentania.upspm.core.generex.CardWeb

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * The capture WebViewClient: while capture is on it wires each page's fetch and XHR to report
 * back, logs every request the WebView makes, and sends main-frame failures to the fallback.
 */
internal class CaptureClient(
    private val recorder: CaptureRecorder,
    private val fallback: PageFallback,
) : WebViewClient() {

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)
        // Only a failure of the main frame sends the page to the in-app error fallback; a broken
        // image or script never takes the page away.
        if (!request.isForMainFrame) return
        // CardWeb turns the numeric WebView error code and its description into a fault; the
        // description may be null. The failed URL goes along so the fallback knows which load it
        // is replacing.
        fallback.failed(
            view, request.url.toString(),
            CardWeb.faultOf(error.errorCode, error.description?.toString()),
        )
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
        // An HTTP status on the main frame that maps to a fault gets the in-app error fallback.
        if (!request.isForMainFrame) return
        // When faultOfStatus returns null for a status, the loaded response stays on screen as it
        // is; only mapped statuses replace the page.
        val fault = CardWeb.faultOfStatus(errorResponse.statusCode) ?: return
        fallback.failed(view, request.url.toString(), fault)
    }

    /**
     * super is not called, because the default WebViewClient cancels the request and the handler
     * must get only one answer. The decision rests wholly on the fallback's acceptCertificate for
     * the error's URL, which may be null.
     */
    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Proceed only when the fallback accepts the certificate for this URL; cancel otherwise.
        if (fallback.acceptCertificate(error.url)) {
            handler.proceed()
        } else {
            handler.cancel()
            // With a null URL the load is still cancelled, but no fallback page is shown, because
            // failed needs a URL.
            error.url?.let { fallback.failed(view, it, CardWeb.Fault.CERTIFICATE) }
        }
    }

    // Wires the page as soon as it commits. A request made before this runs goes unseen; every
    // wrapper hands its result on untouched.
    override fun onPageCommitVisible(view: WebView, url: String?) {
        super.onPageCommitVisible(view, url)
        // The null callback discards the script's result. Injection is skipped while capture is
        // off. A page that already committed and finished during that time stays unwired even
        // after capture is turned on.
        if (recorder.on) view.evaluateJavascript(PAGE_WIRE, null)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        // Second try after load; the script's guard skips a page that is already wired.
        if (recorder.on) view.evaluateJavascript(PAGE_WIRE, null)
    }

    // Logs each request while capture is on and never intercepts it.
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // WebView calls this on a background thread rather than the main thread. A true flag here
        // only starts building the line, and append checks on again before it queues the write.
        if (recorder.on) {
            // Any exception while building or appending the line is swallowed, so a logging fault
            // never blocks or fails the request itself.
            runCatching {
                // For example, a GET carrying one "Accept: text/html" header becomes an object
                // with ts set to the current epoch milliseconds, kind "nav", method "GET", the
                // full url string and requestHeaders {"Accept":"text/html"}. It has no status or
                // body, because the response is never seen here.
                val line = buildJsonObject {
                    put("ts", System.currentTimeMillis())
                    put("kind", "nav")
                    put("method", request.method)
                    put("url", request.url.toString())
                    putJsonObject("requestHeaders") {
                        // requestHeaders can be null, which leaves an empty object. The map holds
                        // one value per name, so each header appears once.
                        request.requestHeaders?.forEach { (k, v) -> put(k, v) }
                    }
                }
                // The line is passed as compact JSON text. append redacts it and writes it on the
                // recorder's single writer thread, so this call does no file IO.
                recorder.append(line.toString())
            }
        }
        // Null lets the WebView fetch the resource itself. WebResourceRequest carries no body, so
        // nav lines never have one; bodies come only from the script's fetch and XHR records.
        return null
    }
}

// Wraps fetch and XMLHttpRequest so each call is reported to the UpsPmCapture bridge; installs once per page.
private const val PAGE_WIRE = """
(function () {
  try {
    if (window.__upsPmCaptureInstalled) return;
    window.__upsPmCaptureInstalled = true;
    var LIMIT = 65536;
    function cut(s) {
      if (s === null || s === undefined) return null;
      s = String(s);
      return s.length > LIMIT ? s.substring(0, LIMIT) : s;
    }
    function report(o) {
      try { if (window.UpsPmCapture) window.UpsPmCapture.log(JSON.stringify(o)); } catch (e) {}
    }
    function absUrl(u) {
      try { return new URL(String(u), location.href).href; } catch (e) { return String(u); }
    }
    function bodyText(b) {
      try {
        if (b === null || b === undefined) return null;
        if (typeof b === 'string') return cut(b);
        if (typeof URLSearchParams !== 'undefined' && b instanceof URLSearchParams) return cut(b.toString());
        if (typeof FormData !== 'undefined' && b instanceof FormData) {
          var parts = [];
          b.forEach(function (v, k) { parts.push(encodeURIComponent(k) + '=' + encodeURIComponent(typeof v === 'string' ? v : '[file]')); });
          return cut(parts.join('&'));
        }
        if (typeof Blob !== 'undefined' && b instanceof Blob) return '[blob ' + b.size + ' bytes]';
        if (b instanceof ArrayBuffer || ArrayBuffer.isView(b)) return '[binary ' + b.byteLength + ' bytes]';
        return cut(String(b));
      } catch (e) { return null; }
    }
    function headersObj(h) {
      var o = {};
      try {
        if (!h) return o;
        if (typeof Headers !== 'undefined' && h instanceof Headers) {
          h.forEach(function (v, k) { o[k] = v; });
        } else if (Array.isArray(h)) {
          h.forEach(function (p) { if (p && p.length > 1) o[String(p[0])] = String(p[1]); });
        } else {
          for (var k in h) { if (Object.prototype.hasOwnProperty.call(h, k)) o[k] = String(h[k]); }
        }
      } catch (e) {}
      return o;
    }
    function rawHeaders(s) {
      var o = {};
      try {
        String(s || '').trim().split(/[\r\n]+/).forEach(function (line) {
          var i = line.indexOf(':');
          if (i > 0) o[line.substring(0, i).trim().toLowerCase()] = line.substring(i + 1).trim();
        });
      } catch (e) {}
      return o;
    }

    // fetch: note the call, let the page have its promise untouched, read a clone of the response
    if (typeof window.fetch === 'function') {
      var origFetch = window.fetch;
      window.fetch = function (input, init) {
        var start = Date.now();
        var rec = null;
        var bodyPromise = null;
        try {
          var req = (typeof Request !== 'undefined' && input instanceof Request) ? input : null;
          var hdrs = headersObj(req ? req.headers : null);
          var extra = headersObj(init && init.headers);
          for (var k in extra) { if (Object.prototype.hasOwnProperty.call(extra, k)) hdrs[k] = extra[k]; }
          rec = {
            ts: start, kind: 'fetch',
            method: String((init && init.method) || (req && req.method) || 'GET').toUpperCase(),
            url: absUrl(req ? req.url : input),
            requestHeaders: hdrs, requestBody: null
          };
          if (init && init.body !== undefined && init.body !== null) {
            rec.requestBody = bodyText(init.body);
          } else if (req && req.method !== 'GET' && req.method !== 'HEAD') {
            bodyPromise = req.clone().text().then(function (t) { return t ? cut(t) : null; }, function () { return null; });
          }
        } catch (e) { rec = null; }
        var p = origFetch.apply(this, arguments);
        if (!rec) return p;
        try {
          var finish = function () {
            rec.durationMs = Date.now() - start;
            if (bodyPromise) {
              bodyPromise.then(function (t) { rec.requestBody = t; report(rec); }, function () { report(rec); });
            } else {
              report(rec);
            }
          };
          p.then(function (res) {
            try {
              rec.status = res.status;
              rec.responseHeaders = headersObj(res.headers);
              res.clone().text().then(function (t) { rec.responseBody = cut(t); finish(); }, function () { finish(); });
            } catch (e) { finish(); }
          }, function (err) {
            rec.status = 0;
            rec.error = String(err);
            finish();
          });
        } catch (e) {}
        return p;
      };
    }

    // xhr: open starts the record, setRequestHeader fills it, send watches for loadend
    if (typeof XMLHttpRequest !== 'undefined') {
      var XP = XMLHttpRequest.prototype;
      var origOpen = XP.open, origSet = XP.setRequestHeader, origSend = XP.send;
      XP.open = function (method, url) {
        try {
          this.__upsPmRec = { ts: Date.now(), kind: 'xhr', method: String(method || 'GET').toUpperCase(), url: absUrl(url), requestHeaders: {} };
        } catch (e) {}
        return origOpen.apply(this, arguments);
      };
      XP.setRequestHeader = function (name, value) {
        try { if (this.__upsPmRec) this.__upsPmRec.requestHeaders[String(name)] = String(value); } catch (e) {}
        return origSet.apply(this, arguments);
      };
      XP.send = function (body) {
        try {
          var xhr = this;
          var rec = xhr.__upsPmRec;
          if (rec) {
            xhr.__upsPmRec = null;
            var start = Date.now();
            rec.ts = start;
            rec.requestBody = bodyText(body);
            var done = function () {
              try {
                xhr.removeEventListener('loadend', done);
                rec.status = xhr.status;
                rec.responseHeaders = rawHeaders(xhr.getAllResponseHeaders());
                var t = null;
                try {
                  var rt = xhr.responseType;
                  if (rt === '' || rt === 'text') t = xhr.responseText;
                  else if (rt === 'json') t = JSON.stringify(xhr.response);
                  else if (rt === 'document') t = xhr.response && xhr.response.documentElement ? xhr.response.documentElement.outerHTML : null;
                  else t = '[' + rt + ' response]';
                } catch (e) {}
                rec.responseBody = cut(t);
                rec.durationMs = Date.now() - start;
                report(rec);
              } catch (e) {}
            };
            xhr.addEventListener('loadend', done);
          }
        } catch (e) {}
        return origSend.apply(this, arguments);
      };
    }
  } catch (e) {}
})();
"""
