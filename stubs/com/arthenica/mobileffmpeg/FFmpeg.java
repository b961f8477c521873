// Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.FFmpeg (an archived AAR with native
// libraries, on no registry). Hands the same argument list to the machine's `ffmpeg` program and
// returns its exit code (0 success, 255 cancelled); stdout and stderr together become
// Config.getLastCommandOutput(). Standard input is closed, so ffmpeg never waits for an answer.
package com.arthenica.mobileffmpeg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FFmpeg {
    private static final Set<Process> running = ConcurrentHashMap.newKeySet();
    private static volatile boolean cancelled;

    private FFmpeg() {
    }

    /** Splits the command on spaces, keeping text inside single or double quotes together. */
    public static int execute(String command) {
        return execute(parseArguments(command));
    }

    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        for (String argument : arguments) {
            command.add(argument);
        }
        cancelled = false;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int rc;
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            running.add(process);
            try {
                process.getOutputStream().close();
                try (InputStream in = process.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        output.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    // cancel() closes the output stream while it is read
                    if (!cancelled) {
                        throw e;
                    }
                }
                rc = process.waitFor();
            } finally {
                running.remove(process);
            }
            if (cancelled) {
                rc = Config.RETURN_CODE_CANCEL;
            }
        } catch (Exception e) {
            byte[] message = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            output.write(message, 0, message.length);
            rc = 1;
        }
        Config.setLastCommandResult(new String(output.toByteArray(), StandardCharsets.UTF_8), rc);
        return rc;
    }

    /** Stops the running command(s); their execute call returns 255. */
    public static void cancel() {
        cancelled = true;
        for (Process process : running) {
            process.destroy();
        }
    }

    static String[] parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        boolean inArgument = false;
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    current.append(c);
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
                inArgument = true;
            } else if (c == ' ') {
                if (inArgument) {
                    arguments.add(current.toString());
                    current.setLength(0);
                    inArgument = false;
                }
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) {
            arguments.add(current.toString());
        }
        return arguments.toArray(new String[0]);
    }
}
