// Stand-in for the opensub4j OpenSubtitles client (com.github.wtekiela.opensub4j; the only published
// version, 0.2.3, lacks the LoginResponse / ListResponse API that app/subtitle/SubtitleService calls).
// The answer of the XML-RPC method LogIn: status (e.g. "200 OK") and the session token.
package com.github.wtekiela.opensub4j.response;

public class LoginResponse {
    private final String status;
    private final String token;

    public LoginResponse(String status, String token) {
        this.status = status;
        this.token = token;
    }

    public String getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }
}
