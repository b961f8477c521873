package app.feature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import com.valretro.common.util.KeyValueUtil;

import base.BaseActivity;

import app.util.AppInfo;
import app.util.DocumentPicker;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

/**
 * The folder downloads are saved to: a tree picked through the system picker, or the app's own
 * download folder until one is picked.
 */
public final class LocationHelper {
	private static final String KEY_LOCATION = "Download_Location";

	public static DocumentFile getDefaultLocation(Context context) {
		String uri = KeyValueUtil.getString(KEY_LOCATION, null);
		if (StringUtils.isNotEmpty(uri)) {
			return DocumentFile.fromTreeUri(context, Uri.parse(uri));
		}
		return DocumentFile.fromFile(AppInfo.getExternalDir(context, Environment.DIRECTORY_DOWNLOADS));
	}

	public static String getDisplayPath(DocumentFile dir) {
		Uri uri = dir.getUri();
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		// A tree uri ends in its document id, e.g. "primary:Download/Video".
		return uri.getLastPathSegment();
	}

	/**
	 * Opens the folder picker. With asDefault the picked folder is also stored as the default
	 * location; otherwise it is only handed to the callback.
	 */
	public static void selectLocation(Activity activity, boolean asDefault, Consumer<DocumentFile> callback) {
		DocumentPicker.openDocumentTree((BaseActivity) activity, (Uri uri) -> {
			activity.getContentResolver().takePersistableUriPermission(uri,
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			if (asDefault) {
				KeyValueUtil.put(KEY_LOCATION, uri.toString());
			}
			callback.accept(DocumentFile.fromTreeUri(activity, uri));
		});
	}
}
