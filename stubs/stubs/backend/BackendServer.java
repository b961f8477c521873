// Stand-in for the app's backend (https://config.service.example, https://api.service.example,
// https://api.company.example), which is not reachable from here. A small HTTP server on 127.0.0.1
// answering the paths the code requests with the envelope app.network.ApiClient reads,
// {code, msg, data}:
//   POST /core/config/v2                  data = {config: <the config JSON file>}; code 304 (no data)
//                                         when the posted cacheId is the md5 of that data's JSON text
//   POST /app/core/extract/v1 {url}       fetches the page from this machine, collects the media URLs
//                                         it names, and answers data = {script}: a JavaScript expression
//                                         whose value is {video: [...], fuzzyVideo: [...]} (rows
//                                         {url, headers: {Referer}}), adding the page's own <video>/<source>
//                                         elements when it runs in the WebView
//   GET  /player/v1/app/subtitle/account  data = {username, password}: the OpenSubtitlesServer account
//   GET  /files/<name>                    a file from the config file's folder (e.g. scripts the config names)
// The app is pointed here by the system property "backend.url" (see app.network.ApiClient).
// Start: BackendServer.start(port or 0, configFile, user, password) in a JVM/test, or
//   java -cp <classpath> stubs.backend.BackendServer --config FILE [--port N] [--user U --password P]
package stubs.backend;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer extends HttpStub {
    private static final Pattern MEDIA_PATH = Pattern.compile("(?i).*\\.(m3u8|mpd|mp4|flv|webm|m4v|mov|ts)$");
    private static final Pattern TAG_SRC = Pattern.compile(
            "(?i)<(?:video|audio|source|embed)\\b[^>]*?\\bsrc\\s*=\\s*[\"']([^\"']+)[\"']");
    private static final Pattern MEDIA_URL = Pattern.compile(
            "(?i)((?:https?:)?//[^\\s\"'<>()\\\\]+?\\.(?:m3u8|mpd|mp4|flv|webm|m4v|mov)(?:\\?[^\\s\"'<>()\\\\]*)?)(?=[\\s\"'<>()\\\\]|$)");
    private static final Pattern QUOTED_MEDIA_PATH = Pattern.compile(
            "(?i)[\"']([^\"'\\s<>]+?\\.(?:m3u8|mpd|mp4|flv|webm|m4v|mov)(?:\\?[^\"'\\s<>]*)?)[\"']");
    private static final int MAX_PAGE_BYTES = 5 * 1024 * 1024;

    private final File configFile;
    private final String subtitleUser;
    private final String subtitlePassword;

    private BackendServer(int port, File configFile, String subtitleUser, String subtitlePassword) {
        super(port);
        this.configFile = configFile;
        this.subtitleUser = subtitleUser;
        this.subtitlePassword = subtitlePassword;
    }

    /** Starts a daemon server on 127.0.0.1 (port 0: a free port); its address is getUrl(). */
    public static BackendServer start(int port, File configFile, String subtitleUser, String subtitlePassword) throws IOException {
        BackendServer server = new BackendServer(port, configFile, subtitleUser, subtitlePassword);
        server.startServing(true);
        return server;
    }

    /** The value for the system property "backend.url", e.g. http://127.0.0.1:8080 */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = options(args);
        if (!options.containsKey("config")) {
            System.err.println("usage: BackendServer --config FILE [--port N] [--user U --password P]");
            System.exit(2);
        }
        BackendServer server = new BackendServer(Integer.parseInt(options.getOrDefault("port", "0")),
                new File(options.get("config")),
                options.getOrDefault("user", OpenSubtitlesServer.DEFAULT_USER),
                options.getOrDefault("password", OpenSubtitlesServer.DEFAULT_PASSWORD));
        server.startServing(false);
        log("backend.url=" + server.getUrl());
    }

    @Override
    public Response serve(IHTTPSession session) {
        String path = session.getUri();
        JSONObject answer;
        try {
            if (path.startsWith("/files/") && session.getMethod() == Method.GET) {
                return serveFile(path.substring("/files/".length()));
            }
            JSONObject params = params(session);
            switch (path) {
                case "/core/config/v2":
                    answer = config(params);
                    break;
                case "/app/core/extract/v1":
                    answer = extract(params);
                    break;
                case "/player/v1/app/subtitle/account":
                    JSONObject account = new JSONObject();
                    account.put("username", subtitleUser);
                    account.put("password", subtitlePassword);
                    answer = envelope(200, "ok", account);
                    break;
                default:
                    answer = envelope(404, "not found: " + path, null);
            }
        } catch (Exception e) {
            answer = envelope(500, String.valueOf(e.getMessage()), null);
        }
        log("backend: " + session.getMethod() + " " + path + " -> " + answer.getIntValue("code"));
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", answer.toJSONString());
    }

    private static JSONObject params(IHTTPSession session) throws IOException {
        if (session.getMethod() == Method.POST || session.getMethod() == Method.PUT) {
            String body = new String(readBody(session), StandardCharsets.UTF_8);
            JSONObject json = body.trim().isEmpty() ? null : JSON.parseObject(body);
            return json == null ? new JSONObject() : json;
        }
        return new JSONObject(queryParameters(session));
    }

    private static JSONObject envelope(int code, String msg, JSONObject data) {
        JSONObject answer = new JSONObject();
        answer.put("code", code);
        answer.put("msg", msg);
        if (data != null) {
            answer.put("data", data);
        }
        return answer;
    }

    private JSONObject config(JSONObject params) throws IOException {
        String text = new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8);
        JSONObject data = new JSONObject();
        data.put("config", JSON.parseObject(text));
        // ApiClient sends as cacheId the md5 of the data it cached from the last 200 answer.
        String cacheId = params.getString("cacheId");
        if (cacheId != null && cacheId.equalsIgnoreCase(md5(data.toJSONString()))) {
            return envelope(304, "not modified", null);
        }
        return envelope(200, "ok", data);
    }

    private JSONObject extract(JSONObject params) {
        String pageUrl = params.getString("url");
        if (pageUrl == null || pageUrl.isEmpty()) {
            return envelope(400, "url is required", null);
        }
        LinkedHashSet<String> video = new LinkedHashSet<>();
        LinkedHashSet<String> fuzzy = new LinkedHashSet<>();
        try {
            String page = fetch(pageUrl).replace("\\/", "/");
            Matcher m = TAG_SRC.matcher(page);
            while (m.find()) {
                addUrl(pageUrl, m.group(1), video, fuzzy);
            }
            for (Pattern pattern : new Pattern[]{MEDIA_URL, QUOTED_MEDIA_PATH}) {
                m = pattern.matcher(page);
                while (m.find()) {
                    addUrl(pageUrl, m.group(1), video, fuzzy);
                }
            }
        } catch (Exception e) {
            log("backend: extract could not fetch " + pageUrl + ": " + e);
        }
        fuzzy.removeAll(video);
        JSONObject result = new JSONObject();
        result.put("video", rows(video, pageUrl));
        result.put("fuzzyVideo", rows(fuzzy, pageUrl));
        JSONObject data = new JSONObject();
        data.put("script", script(result));
        return envelope(200, "ok", data);
    }

    private static void addUrl(String pageUrl, String found, LinkedHashSet<String> video, LinkedHashSet<String> fuzzy) {
        String url = found.trim().replace("&amp;", "&");
        if (url.isEmpty() || url.startsWith("blob:") || url.startsWith("data:") || url.startsWith("javascript:")) {
            return;
        }
        try {
            URI resolved = URI.create(pageUrl).resolve(url.replace(" ", "%20"));
            String absolute = resolved.toString();
            String path = resolved.getPath() == null ? "" : resolved.getPath();
            if (MEDIA_PATH.matcher(path).matches()) {
                video.add(absolute);
            } else {
                fuzzy.add(absolute);
            }
        } catch (IllegalArgumentException e) {
            // not a URL
        }
    }

    private static JSONArray rows(Iterable<String> urls, String pageUrl) {
        JSONArray rows = new JSONArray();
        for (String url : urls) {
            JSONObject headers = new JSONObject();
            headers.put("Referer", pageUrl);
            JSONObject row = new JSONObject();
            row.put("url", url);
            row.put("headers", headers);
            rows.add(row);
        }
        return rows;
    }

    /** A JavaScript expression: the lists found here, plus the page's own media elements when it runs. */
    private static String script(JSONObject result) {
        return "(function(){var r=" + result.toJSONString() + ";"
                + "try{var seen={};r.video.concat(r.fuzzyVideo).forEach(function(v){seen[v.url]=1;});"
                + "var els=document.querySelectorAll('video,audio,video source,audio source');"
                + "for(var i=0;i<els.length;i++){var u=els[i].currentSrc||els[i].src;"
                + "if(u&&u.indexOf('blob:')!==0&&!seen[u]){seen[u]=1;"
                + "r.video.push({url:u,headers:{Referer:location.href}});}}}catch(e){}"
                + "return r;})()";
    }

    private static String fetch(String pageUrl) throws IOException {
        URL url = new URL(pageUrl);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36");
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (status >= 300 && status < 400 && location != null && redirects < 5) {
                url = new URL(url, location);
                connection.disconnect();
                continue;
            }
            try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (in == null) {
                    return "";
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1 && out.size() < MAX_PAGE_BYTES) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        }
    }

    private Response serveFile(String name) throws IOException {
        File dir = configFile.getAbsoluteFile().getParentFile().getCanonicalFile();
        File file = new File(dir, name).getCanonicalFile();
        if (!file.getPath().startsWith(dir.getPath() + File.separator) || !file.isFile()) {
            log("backend: GET /files/" + name + " -> 404");
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
        }
        log("backend: GET /files/" + name + " -> 200");
        return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()),
                new FileInputStream(file), file.length());
    }
}
