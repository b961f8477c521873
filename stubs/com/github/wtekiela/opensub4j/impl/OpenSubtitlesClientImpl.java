// Stand-in for the opensub4j OpenSubtitles client (com.github.wtekiela.opensub4j; the only published
// version, 0.2.3, lacks the LoginResponse / ListResponse API that app/subtitle/SubtitleService calls).
// Calls the OpenSubtitles XML-RPC methods LogIn and SearchSubtitles through the real
// org.apache.xmlrpc client at the configured server URL, and reads their answers.
package com.github.wtekiela.opensub4j.impl;

import com.github.wtekiela.opensub4j.api.OpenSubtitlesClient;
import com.github.wtekiela.opensub4j.response.ListResponse;
import com.github.wtekiela.opensub4j.response.LoginResponse;
import com.github.wtekiela.opensub4j.response.SubtitleInfo;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenSubtitlesClientImpl implements OpenSubtitlesClient {
    private final XmlRpcClient client = new XmlRpcClient();
    private String token;

    public OpenSubtitlesClientImpl(XmlRpcClientConfig config) {
        client.setConfig(config);
    }

    @Override
    public LoginResponse login(String user, String pass, String lang, String userAgent) throws XmlRpcException {
        Map<?, ?> answer = (Map<?, ?>) client.execute("LogIn", new Object[]{user, pass, lang, userAgent});
        LoginResponse response = new LoginResponse(text(answer.get("status")), text(answer.get("token")));
        // The session token is kept only on a "200 OK" answer.
        if (response.getStatus() != null && response.getStatus().startsWith("200")) {
            token = response.getToken();
        }
        return response;
    }

    @Override
    public ListResponse<SubtitleInfo> searchSubtitles(String lang, String query, String season, String episode) throws XmlRpcException {
        if (token == null) {
            throw new IllegalStateException("Not logged in!");
        }
        Map<String, Object> criteria = new HashMap<>();
        put(criteria, "sublanguageid", lang);
        put(criteria, "query", query);
        put(criteria, "season", season);
        put(criteria, "episode", episode);
        Map<?, ?> answer = (Map<?, ?>) client.execute("SearchSubtitles", new Object[]{token, new Object[]{criteria}});
        Object data = answer.get("data");
        if (!(data instanceof Object[])) {
            // OpenSubtitles sends data=false when it has nothing to give.
            return new ListResponse<>(null);
        }
        List<SubtitleInfo> list = new ArrayList<>();
        for (Object item : (Object[]) data) {
            Map<?, ?> row = (Map<?, ?>) item;
            list.add(new SubtitleInfo(
                    text(row.get("SubFileName")),
                    (int) number(row.get("SubSize")),
                    text(row.get("ZipDownloadLink")),
                    (int) number(row.get("SubDownloadsCnt")),
                    text(row.get("LanguageName")),
                    number(row.get("SubRating")),
                    text(row.get("SubFormat"))));
        }
        return new ListResponse<>(list);
    }

    private static void put(Map<String, Object> map, String key, String value) {
        // XML-RPC has no null; a criterion not given is left out.
        if (value != null) {
            map.put(key, value);
        }
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /** OpenSubtitles sends its numbers as strings. */
    private static double number(Object value) {
        if (value == null) {
            return 0;
        }
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
