// Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.Config (on no registry): the output of
// the last FFmpeg.execute run by the machine's `ffmpeg` program.
package com.arthenica.mobileffmpeg;

public class Config {
    private static volatile String lastCommandOutput = "";

    private Config() {
    }

    public static String getLastCommandOutput() {
        return lastCommandOutput;
    }

    static void setLastCommandOutput(String output) {
        lastCommandOutput = output;
    }
}
