// Stand-in for the opensub4j OpenSubtitles client (com.github.wtekiela.opensub4j; the only published
// version, 0.2.3, lacks the LoginResponse / ListResponse API that app/subtitle/SubtitleService calls).
// The answer of a list call: getData() is empty when the server sent no "data" list.
package com.github.wtekiela.opensub4j.response;

import java.util.List;
import java.util.Optional;

public class ListResponse<T> {
    private final List<T> data;

    public ListResponse(List<T> data) {
        this.data = data;
    }

    public Optional<List<T>> getData() {
        return Optional.ofNullable(data);
    }
}
