// Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.Config (on no registry): the output
// and exit code of the last FFmpeg.execute run by the machine's `ffmpeg` program.
package com.arthenica.mobileffmpeg;

public class Config {
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;

    private static volatile String lastCommandOutput = "";
    private static volatile int lastReturnCode;

    private Config() {
    }

    public static String getLastCommandOutput() {
        return lastCommandOutput;
    }

    public static int getLastReturnCode() {
        return lastReturnCode;
    }

    static void setLastCommandResult(String output, int returnCode) {
        lastCommandOutput = output;
        lastReturnCode = returnCode;
    }
}
