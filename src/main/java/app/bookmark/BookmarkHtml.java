/*
 * Exports the app's bookmarks to a browser-style bookmark HTML file, and imports them back from
 * one. Export fills the ${Bookmark} token of an asset template with one escaped A element per
 * bookmark, then writes the result to a document the user picks. Import reads the picked file's
 * text in a DialogTask background run. It rewrites the text with string replacements until
 * SAXReader can parse it as XML. It then walks the tree depth-first, turns each A element into a
 * Bookmark, and passes the list to Bookmark.importBookmark.
 */
package app.bookmark;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.velvino.entity.Bookmark;

import base.BaseActivity;
import app.util.DialogTask;
import app.util.DocumentPicker;
import app.util.FileHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class BookmarkHtml {
    /**
     * Returns the bookmarks in document order. A DocumentException propagates when the cleaned
     * text is still not well-formed XML.
     */
    static List<Bookmark> parseBookmarks(String html) throws DocumentException {
        return parseDocument(html);
    }
    public static void exportBookmarks(BaseActivity activity) {
        // The picker is given text/html and a fixed file name, and writing only starts once its
        // callback delivers the chosen Uri.
        DocumentPicker.createDocument(activity, "text/html", "video-download-bookmark.html", (v) -> {
            writeBookmarks(activity, v);
        });
    }
    public static void importBookmarks(BaseActivity activity, final Runnable callback) {
        // Cancelling the picker does nothing; no callback is run.
        DocumentPicker.openDocuments(activity, null, new DocumentPicker.FileCallback() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onFilePicked(Uri uri, String name, long size) {
                // Only the display name's extension is checked, and the check is case-sensitive:
                // bookmarks.HTML is refused with a toast before anything is read.
                if(!name.endsWith(".html")) {
                    Toast.makeText(activity, "error file", Toast.LENGTH_SHORT).show();
                    return;
                }
                DialogTask.TaskConfig taskConfig  = new DialogTask.TaskConfig();
                taskConfig.showDialog = true;
                taskConfig.title = "importing";

                DialogTask.execute(activity, taskConfig, new DialogTask.TaskCallback() {
                    @Override
                    public Object doInBackground(DialogTask.TaskRunner taskRunner) {
                        // Reading, parsing and storing all run here. Any exception is returned as
                        // the result instead of thrown, so onResult can tell failure from success
                        // by the result's type.
                        try {
                            Bookmark.importBookmark(parseBookmarks(FileHelper.readText(activity, uri)));
                            return null;
                        } catch(Exception e) {
                            e.printStackTrace();
                            return e;
                        }
                    }

                    @Override
                    public void onResult(Object result) {
                        // Success is a null result, and only then is the caller's callback run.
                        if(result != null && result instanceof Exception) {
                            Exception e = (Exception)result;
                            Toast.makeText(activity, "import error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, "Import finish", Toast.LENGTH_SHORT).show();
                            if(callback != null) {
                                callback.run();
                            }
                        }
                    }
                });

            }
        });
    }

    private static void writeBookmarks(BaseActivity activity, Uri uri) {
        try{
            List<Bookmark> bookmarkList = Bookmark.getBookmarkList();
            // If the template lacks the literal ${Bookmark} token, replace leaves the text
            // unchanged and the file is written without bookmarks.
            String text = FileHelper.readAsset(activity, "tpl-chrome-bookmark.html");
            StringBuilder sb = new StringBuilder();
            for(Bookmark bookmark: bookmarkList) {
                sb.append("\n\t\t");
                sb.append("<A ");
                // Values are HTML-escaped, as the import reads the entities back.
                sb.append("HREF=\"")
                        .append(TextUtils.htmlEncode(bookmark.url))
                        .append("\" ");

                // ICON is written only for a non-empty icon, so on import a bookmark without one
                // gets null, as dom4j's attributeValue returns null for a missing attribute.
                if(StringUtils.isNotEmpty(bookmark.icon)) {
                    sb.append("ICON=\"")
                            .append(TextUtils.htmlEncode(bookmark.icon))
                            .append("\" ");
                }
                sb.append(">")
                        .append(TextUtils.htmlEncode(bookmark.title))
                        .append("</A>");
            }
            text = text.replace("${Bookmark}", sb.toString());
            FileHelper.writeText(activity, text, uri);

            Toast.makeText(activity, "export finish", Toast.LENGTH_SHORT).show();
        } catch(IOException e) {
            e.printStackTrace();
            Toast.makeText(activity, "save error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Recursive depth-first walk. An A element becomes one bookmark and its children are not
     * visited. Any other element has each child element visited in order, so bookmarks nested in
     * folder lists come out as one flat list. For <A HREF="x">  Site </A> the title is "Site",
     * because getTextTrim trims the text.
     */
    private static void collectBookmarks(Element element, List<Bookmark> bookmarkList) {
        if("A".equals(element.getName())) {
            Bookmark bookmark = new Bookmark();
            bookmark.url = element.attributeValue("HREF");
            bookmark.icon = element.attributeValue("ICON");
            bookmark.title = element.getTextTrim();

            bookmarkList.add(bookmark);

        } else {
            if(element.elements() != null) {
                for(Element e: element.elements()) {
                    collectBookmarks(e, bookmarkList);
                }
            }
        }
    }

    private static List<Bookmark> parseDocument(String html) throws DocumentException {
        // strip the parts of a bookmark HTML file that are not well-formed XML
        html = html.replace("\n", "");
        // In these files the <p> and <DT> tags are never closed, so leaving them in would make the
        // XML parser fail on mismatched end tags.
        html = html.replace("<p>", "");
        html = html.replace("<DT>", "");
        // A bare "&", as in query strings, is invalid XML. Entities already written (Chrome
        // escapes "&" in titles and links) are kept, so they do not come back double-escaped.
        html = html.replaceAll("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;");
        // Removes markup that starts with <!, such as the DOCTYPE line, so no declaration reaches
        // the parser.
        html = html.replaceAll("<!.*?>", "");
        // META tags are left unclosed in these files, so they are removed whole.
        html = html.replaceAll("<META .*?>", "");
        // The title and heading are removed along with their text, which leaves only the list
        // structure to parse.
        html = html.replaceAll("<TITLE>.*?/TITLE>", "");
        html = html.replaceAll("<H1>.*?/H1>", "");
        // The timestamp attributes are dropped, since the import keeps only HREF, ICON and the
        // link text.
        html = html.replaceAll("ADD_DATE=\".*?\"", "");
        html = html.replaceAll("LAST_MODIFIED=\".*?\"", "");

        SAXReader reader = new SAXReader();
        // never resolve external entities from the imported file
        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        // The cleaned string is encoded as UTF-8 bytes for the reader, and the walk starts at the
        // parsed document's root element.
        Document document = reader.read(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));

        List<Bookmark> bookmarkList = new LinkedList<>();
        collectBookmarks(document.getRootElement(), bookmarkList);
        return bookmarkList;
    }
}
