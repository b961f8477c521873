// Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.FFmpeg (an archived AAR with native
// libraries, on no registry). Hands the same argument list to the machine's `ffmpeg` program and
// returns its exit code (0 success); stdout and stderr together become
// Config.getLastCommandOutput(). Standard input is closed, so ffmpeg never waits for an answer.
package com.arthenica.mobileffmpeg;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private FFmpeg() {
    }

    /** Splits the command on spaces (the callers' paths hold none). */
    public static int execute(String command) {
        return execute(command.trim().split(" +"));
    }

    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(arguments));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int rc;
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(output);
            }
            rc = process.waitFor();
        } catch (Exception e) {
            byte[] message = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            output.write(message, 0, message.length);
            rc = 1;
        }
        Config.setLastCommandOutput(new String(output.toByteArray(), StandardCharsets.UTF_8));
        return rc;
    }
}
