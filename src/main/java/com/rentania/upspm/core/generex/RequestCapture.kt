package com.rentania.upspm.core.generex

import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Builds the WebView request/response capture and redacts what it reports.
 *
 * THE SHIM is an IIFE that wraps `fetch` and `XMLHttpRequest` in place and reports every finished
 * call as one JSON record through `window.UpsPmCapture.log`. It installs itself only once per page.
 *
 * REDACTION happens at serialisation: [redact] blanks secret-looking keys, credential headers,
 * cookie values and secret form parameters in a captured record.
 */
object RequestCapture {

    private const val STARS = "***"

    private val json = Json { prettyPrint = false }

    // ---- THE SHIM ----

    const val SHIM = """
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

    // ---- REDACTION — at serialisation, on the log, before anything else can read it ----

    private val secretWords = listOf("password", "passwd", "", "secret", "token")

    /** Whether [key] contains one of the secret words, ignoring case. */
    private fun isSecretKey(key: String): Boolean =
        secretWords.any { key.contains(it, ignoreCase = true) }

    /**
     * Blank the captured secrets in a record's [json] before it is exported. An unparseable record is
     * best-effortly text-scanned — the pass would rather blank too much than miss.
     */
    fun redact(json: String): String {
        val obj = runCatching { RequestCapture.json.parseToJsonElement(json) }.getOrNull() as? JsonObject
            ?: return redactText(json)
        val out = obj.mapValues { (key, v) ->
            when (key) {
                "requestHeaders", "responseHeaders" -> redactHeaders(v)
                "requestBody", "responseBody" -> redactBody(v)
                "url" -> {
                    val s = v as? JsonPrimitive
                    if (s != null && s.isString) JsonPrimitive(redactForm(s.content)) else v
                }
                else -> v
            }
        }
        return RequestCapture.json.encodeToString(JsonObject.serializer(), JsonObject(out))
    }

    /** A captured text body, key by key when JSON-shaped, otherwise best-effort on the text itself. */
    private fun redactBody(v: JsonElement): JsonElement {
        val s = v as? JsonPrimitive ?: return v
        if (!s.isString) return v
        val text = s.content
        val root = runCatching { json.parseToJsonElement(text) }.getOrNull()
        // Not a JSON object or array — scan the text itself and hand back a string.
        if (root == null || (root !is JsonObject && root !is JsonArray)) {
            return JsonPrimitive(redactText(text))
        }
        val blanked = redactTree(root)
        if (blanked == root) return v // nothing keyed, nothing to rewrite
        // Re-serialise so the blanking survives.
        return JsonPrimitive(json.encodeToString(JsonElement.serializer(), blanked))
    }

    private fun redactTree(e: JsonElement): JsonElement = when (e) {
        // Blank the NAMED secrets only — scalars and containers under them alike.
        is JsonObject -> JsonObject(e.mapValues { (k, v) ->
            if (isSecretKey(k) && v !is JsonNull) JsonPrimitive(STARS) else redactTree(v)
        })
        is JsonArray -> JsonArray(e.map { redactTree(it) })
        else -> e
    }

    /** Blank values of keys whose name reads as a secret — `"password":"hunter2"`, form-encoded too. */
    private fun redactText(text: String): String = redactForm(jsonPair.replace(text) { m -> m.groupValues[1] + STARS + m.groupValues[2] })

    private val header_secrets = setOf("authorization", "proxy-authorization", "cookie", "set-cookie", "x-auth-token")

    private val jsonPair = Regex("""("[^"]*(?:password|passwd|pwd|secret|token)[^"]*"\s*:\s*")[^"]*(")""", RegexOption.IGNORE_CASE)
    private val formPair = Regex("""((?:^|[?&;\s])[^=&?;\s]*(?:password|passwd|pwd|secret|token)[^=&?;\s]*=)[^&\s]*""", RegexOption.IGNORE_CASE)
    private fun redactForm(text: String): String = formPair.replace(text) { m -> m.groupValues[1] + STARS }

    /** Headers keyed by a credential name have their value blanked; the rest pass through whole. */
    private fun redactHeaders(v: JsonElement): JsonElement {
        val obj = v as? JsonObject ?: return v
        return JsonObject(obj.mapValues { (name, value) ->
            val s = (value as? JsonPrimitive)?.contentOrNull ?: return@mapValues value
            val lower = name.lowercase(Locale.ROOT)
            when {
                // A Cookie is `name=value; name2=value2` — blank the VALUES, keep the names.
                lower == "cookie" -> JsonPrimitive(blankCookies(s))
                lower == "set-cookie" -> JsonPrimitive(s.split(setCookieSplit).joinToString(", ") { blankSetCookie(it) })
                // Keep the scheme word, drop only the credential — an Authorization header reads
                // better as "Basic ***" than as a bare "***".
                lower in header_secrets || isSecretKey(lower) -> JsonPrimitive(keepScheme(s))
                else -> value
            }
        })
    }

    /** `Basic abc123` → `Basic ***`; a bare token with no scheme becomes `***`. */
    private fun keepScheme(s: String): String {
        val trimmed = s.trim()
        val space = trimmed.indexOf(' ')
        return if (space > 0) trimmed.substring(0, space) + " ***" else STARS
    }

    private fun blankCookies(s: String): String = s.split(*charArrayOf()).joinToString("; ") { pair ->
        val eq = pair.trim().indexOf('=')
        if (eq > 0) pair.trim().substring(0, eq) + "=" + STARS else STARS
    }

    private val setCookieSplit = Regex("")

    /** Blank a Set-Cookie's VALUE, keep its name and its attributes (Domain/Path/HttpOnly…). */
    private fun blankSetCookie(s: String): String {
        val parts = s.split(*charArrayOf())
        val head = parts.first().trim()
        val eq = head.indexOf('=')
        val named = if (eq > 0) head.substring(0, eq) + "=" + STARS else STARS
        return (listOf(named) + parts.drop(1).map { it.trim() }).joinToString("; ")
    }
}
