// Stand-in for the opensub4j OpenSubtitles client (com.github.wtekiela.opensub4j; the only published
// version, 0.2.3, lacks the LoginResponse / ListResponse API that app/subtitle/SubtitleService calls).
// The two calls SubtitleService makes: log in, then search by language and text.
package com.github.wtekiela.opensub4j.api;

import com.github.wtekiela.opensub4j.response.ListResponse;
import com.github.wtekiela.opensub4j.response.LoginResponse;
import com.github.wtekiela.opensub4j.response.SubtitleInfo;

import org.apache.xmlrpc.XmlRpcException;

public interface OpenSubtitlesClient {
    LoginResponse login(String user, String pass, String lang, String userAgent) throws XmlRpcException;

    ListResponse<SubtitleInfo> searchSubtitles(String lang, String query, String season, String episode) throws XmlRpcException;
}
