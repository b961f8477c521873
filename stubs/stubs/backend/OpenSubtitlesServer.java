// Stand-in for the OpenSubtitles service (https://api.opensubtitles.org/xml-rpc), which is not
// reachable from here. A small server on 127.0.0.1 that speaks XML-RPC through the real
// org.apache.xmlrpc server classes:
//   POST /xml-rpc  LogIn(user, pass, lang, userAgent) -> {status "200 OK", token} for the account it
//                  was given (else "401 Unauthorized");
//                  SearchSubtitles(token, [{sublanguageid, query, ...}]) -> {status, data: [rows]}: the
//                  subtitle files (.srt .sub .ssa .ass .vtt .smi) under its folder whose names hold
//                  every word of the query, in the asked languages
//   GET  /download/<IDSubtitleFile>.zip  the file packed alone in a zip (the row's ZipDownloadLink)
// A file's language is the folder it sits in under the root (e.g. eng/Movie.srt) or a three-letter
// tag before its extension (Movie.fre.srt); otherwise "eng".
// The app is pointed here by the system property "opensubtitles.url" (see app.subtitle.SubtitleService).
// Start: OpenSubtitlesServer.start(port or 0, folder, user, password) in a JVM/test, or
//   java -cp <classpath> stubs.backend.OpenSubtitlesServer --dir FOLDER [--port N] [--user U --password P]
package stubs.backend;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class OpenSubtitlesServer extends HttpStub {
    public static final String DEFAULT_USER = "velvino";
    public static final String DEFAULT_PASSWORD = "velvino-subtitles";

    private static final Pattern SUBTITLE = Pattern.compile("(?i).*\\.(srt|sub|ssa|ass|vtt|smi)$");
    private static final Pattern LANGUAGE_TAG = Pattern.compile("(?i).*\\.([a-z]{3})\\.[a-z0-9]+$");
    private static final Pattern DOWNLOAD = Pattern.compile("/download/(\\d+)\\.zip");

    private final File folder;
    private final String user;
    private final String password;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<Long, AtomicInteger> downloads = new ConcurrentHashMap<>();
    private final XmlRpcStreamServer rpc = new XmlRpcStreamServer() {
    };

    private OpenSubtitlesServer(int port, File folder, String user, String password) {
        super(port);
        this.folder = folder.getAbsoluteFile();
        this.user = user;
        this.password = password;
        rpc.setHandlerMapping(this::handler);
    }

    /** Starts a daemon server on 127.0.0.1 (port 0: a free port); its XML-RPC address is getUrl(). */
    public static OpenSubtitlesServer start(int port, File folder, String user, String password) throws IOException {
        OpenSubtitlesServer server = new OpenSubtitlesServer(port, folder, user, password);
        server.startServing(true);
        return server;
    }

    /** The value for the system property "opensubtitles.url", e.g. http://127.0.0.1:8081/xml-rpc */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/xml-rpc";
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = options(args);
        if (!options.containsKey("dir")) {
            System.err.println("usage: OpenSubtitlesServer --dir FOLDER [--port N] [--user U --password P]");
            System.exit(2);
        }
        OpenSubtitlesServer server = new OpenSubtitlesServer(Integer.parseInt(options.getOrDefault("port", "0")),
                new File(options.get("dir")), options.getOrDefault("user", DEFAULT_USER),
                options.getOrDefault("password", DEFAULT_PASSWORD));
        server.startServing(false);
        log("opensubtitles.url=" + server.getUrl());
    }

    @Override
    public Response serve(IHTTPSession session) {
        String path = session.getUri();
        try {
            if ("/xml-rpc".equals(path) && session.getMethod() == Method.POST) {
                byte[] body = readBody(session);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
                rpc.execute(config, new ServerStreamConnection() {
                    @Override
                    public InputStream newInputStream() {
                        return new ByteArrayInputStream(body);
                    }

                    @Override
                    public OutputStream newOutputStream() {
                        return out;
                    }

                    @Override
                    public void close() {
                    }
                });
                return newFixedLengthResponse(Response.Status.OK, "text/xml", new ByteArrayInputStream(out.toByteArray()), out.size());
            }
            Matcher m = DOWNLOAD.matcher(path);
            if (m.matches() && session.getMethod() == Method.GET) {
                long id = Long.parseLong(m.group(1));
                for (Path file : subtitleFiles()) {
                    if (fileId(file) == id) {
                        byte[] zip = zip(file);
                        downloads.computeIfAbsent(id, k -> new AtomicInteger()).incrementAndGet();
                        log("opensubtitles: GET " + path + " -> 200 " + folder.toPath().relativize(file));
                        return newFixedLengthResponse(Response.Status.OK, "application/zip", new ByteArrayInputStream(zip), zip.length);
                    }
                }
            }
        } catch (Exception e) {
            log("opensubtitles: " + path + " failed: " + e);
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
        }
        log("opensubtitles: " + session.getMethod() + " " + path + " -> 404");
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
    }

    private XmlRpcHandler handler(String name) throws XmlRpcException {
        switch (name) {
            case "LogIn":
                return this::logIn;
            case "SearchSubtitles":
                return this::searchSubtitles;
            default:
                throw new XmlRpcNoSuchHandlerException("No such handler: " + name);
        }
    }

    /**
     * Only the single account given at start is accepted here, and the language and user-agent
     * arguments are ignored. The OpenSubtitles service also accepts an empty user name and
     * password as an anonymous login and returns a token for it.
     */
    private Object logIn(XmlRpcRequest request) {
        Map<String, Object> answer = new HashMap<>();
        if (request.getParameterCount() >= 2 && user.equals(request.getParameter(0)) && password.equals(request.getParameter(1))) {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.add(token);
            answer.put("token", token);
            answer.put("status", "200 OK");
        } else {
            answer.put("status", "401 Unauthorized");
        }
        log("opensubtitles: LogIn -> " + answer.get("status"));
        return answer;
    }

    /**
     * Only sublanguageid and the words of query are used, matched against local file names. Other
     * criteria keys that the service searches by, such as moviehash, moviebytesize or imdbid, are
     * ignored here. So a criteria map without a query matches every file in the asked languages.
     */
    private Object searchSubtitles(XmlRpcRequest request) throws XmlRpcException {
        Map<String, Object> answer = new HashMap<>();
        if (request.getParameterCount() < 2 || !tokens.contains(String.valueOf(request.getParameter(0)))) {
            answer.put("status", "401 Unauthorized");
            return answer;
        }
        String host = "127.0.0.1:" + getPort();
        List<Map<String, Object>> rows = new ArrayList<>();
        try {
            List<Path> files = subtitleFiles();
            for (Object item : (Object[]) request.getParameter(1)) {
                Map<?, ?> criteria = (Map<?, ?>) item;
                List<String> languages = languages(criteria.get("sublanguageid"));
                List<String> words = words(criteria.get("query") == null ? "" : String.valueOf(criteria.get("query")));
                for (Path file : files) {
                    String language = language(file);
                    String name = String.join(" ", words(file.getFileName().toString()));
                    boolean languageMatches = languages.isEmpty() || languages.contains(language);
                    boolean nameMatches = words.stream().allMatch(name::contains);
                    if (languageMatches && nameMatches) {
                        rows.add(row(file, language, host));
                    }
                }
            }
        } catch (IOException e) {
            throw new XmlRpcException("cannot read " + folder + ": " + e.getMessage(), e);
        }
        answer.put("status", "200 OK");
        answer.put("data", rows.toArray());
        log("opensubtitles: SearchSubtitles -> " + rows.size() + " found");
        return answer;
    }

    /**
     * Rows carry only these seven fields. The service also sends fields such as IDSubtitleFile,
     * MovieName and SubDownloadLink.
     */
    private Map<String, Object> row(Path file, String language, String host) throws IOException {
        long id = fileId(file);
        String fileName = file.getFileName().toString();
        AtomicInteger count = downloads.get(id);
        // The fields the client reads, as OpenSubtitles sends them (numbers as strings).
        Map<String, Object> row = new HashMap<>();
        row.put("SubFileName", fileName);
        row.put("SubSize", String.valueOf(Files.size(file)));
        row.put("SubFormat", fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        row.put("LanguageName", languageName(language));
        // This counts only the zips served by this process since it started, held in memory. The
        // service reports each subtitle's total download count.
        row.put("SubDownloadsCnt", String.valueOf(count == null ? 0 : count.get()));
        // The rating is always "0.0" here, whereas the service sends each subtitle's actual
        // rating.
        row.put("SubRating", "0.0");
        row.put("ZipDownloadLink", "http://" + host + "/download/" + id + ".zip");
        return row;
    }

    private List<Path> subtitleFiles() throws IOException {
        if (!folder.isDirectory()) {
            return new ArrayList<>();
        }
        try (Stream<Path> walk = Files.walk(folder.toPath())) {
            return walk.filter(Files::isRegularFile)
                    .filter(p -> SUBTITLE.matcher(p.getFileName().toString()).matches())
                    .sorted()
                    .collect(Collectors.toList());
        }
    }

    private long fileId(Path file) {
        CRC32 crc = new CRC32();
        crc.update(folder.toPath().relativize(file).toString().getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }

    private String language(Path file) {
        Path relative = folder.toPath().relativize(file);
        if (relative.getNameCount() > 1) {
            return relative.getName(0).toString().toLowerCase(Locale.ROOT);
        }
        Matcher m = LANGUAGE_TAG.matcher(file.getFileName().toString());
        return m.matches() ? m.group(1).toLowerCase(Locale.ROOT) : "eng";
    }

    private static String languageName(String code) {
        // OpenSubtitles uses the bibliographic ISO 639-2 codes where Java knows the terminology ones.
        String[][] bibliographic = {{"fre", "fra"}, {"ger", "deu"}, {"chi", "zho"}, {"cze", "ces"}, {"dut", "nld"},
                {"gre", "ell"}, {"per", "fas"}, {"rum", "ron"}, {"slo", "slk"}, {"alb", "sqi"}, {"arm", "hye"},
                {"baq", "eus"}, {"bur", "mya"}, {"geo", "kat"}, {"ice", "isl"}, {"mac", "mkd"}, {"may", "msa"}, {"wel", "cym"}};
        for (String[] pair : bibliographic) {
            if (pair[0].equals(code)) {
                code = pair[1];
            }
        }
        for (String iso : Locale.getISOLanguages()) {
            Locale locale = new Locale(iso);
            try {
                if (locale.getISO3Language().equals(code)) {
                    return locale.getDisplayLanguage(Locale.ENGLISH);
                }
            } catch (MissingResourceException e) {
                // no three-letter code for this one
            }
        }
        return code;
    }

    /** "eng,fre" -> [eng, fre]; empty or "all" -> no restriction. */
    private static List<String> languages(Object value) {
        List<String> list = new ArrayList<>();
        if (value != null) {
            for (String code : String.valueOf(value).toLowerCase(Locale.ROOT).split(",")) {
                if (!code.trim().isEmpty() && !"all".equals(code.trim())) {
                    list.add(code.trim());
                }
            }
        }
        return list;
    }

    private static List<String> words(String text) {
        String base = text.replaceFirst("(?i)\\.(srt|sub|ssa|ass|vtt|smi)$", "");
        return Arrays.stream(base.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
                .filter(w -> !w.isEmpty())
                .collect(Collectors.toList());
    }

    private static byte[] zip(Path file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(file.getFileName().toString()));
            zip.write(Files.readAllBytes(file));
            zip.closeEntry();
        }
        return out.toByteArray();
    }
}
