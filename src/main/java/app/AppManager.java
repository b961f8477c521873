package app;

import com.valretro.download.m3u8.ExtXKey;

import app.util.CommonUtils;

import helper.ListHelper;

import java.io.File;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;

/**
 * Download settings as the download engine reads them, and AES-128 decryption of HLS segments.
 */
public final class AppManager {
    private static AppManager instance;

    private final Config config = new Config();

    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    /**
     * downloadThreads is the thread count the settings screen edits (ListHelper's threadCount),
     * read again on every call so a change applies to the next task.
     */
    public Config getConfig() {
        config.downloadThreads = ListHelper.getInstance().getConfig().threadCount;
        return config;
    }

    /**
     * Decrypts one AES-128 (CBC, PKCS7) segment. The key bytes are in the file the downloader saved
     * next to the segment, named by the md5 of the key uri; the IV is the key's IV.
     */
    public void decrypt(File in, File out, ExtXKey key) throws Exception {
        byte[] keyBytes = FileUtils.readFileToByteArray(new File(in.getParent() + "/" + CommonUtils.md5(key.URI) + ".key"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(parseIv(key.IV)));
        FileUtils.writeByteArrayToFile(out, cipher.doFinal(FileUtils.readFileToByteArray(in)));
    }

    private static byte[] parseIv(String iv) {
        String hex = iv == null ? "" : iv.trim();
        if (hex.startsWith("0x") || hex.startsWith("0X")) {
            hex = hex.substring(2);
        }
        byte[] bytes = new byte[16];
        // Right-aligned: a shorter value is a number padded with leading zeros.
        for (int i = 0; i < hex.length() / 2 && i < 16; i++) {
            int end = hex.length() - i * 2;
            bytes[15 - i] = (byte) Integer.parseInt(hex.substring(end - 2, end), 16);
        }
        return bytes;
    }

    public static class Config {
        // Encrypted playlists are for the pro version only.
        public boolean allowEncrypted = false;
        public int downloadThreads;
    }
}
