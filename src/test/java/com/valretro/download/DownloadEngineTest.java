/*
 * End-to-end Robolectric tests drive the download engine through ListHelper calls, and deliver()
 * hands the resulting service Intents to one DownloadService instance. A local HttpServer serves
 * media that ffmpeg generates once per class. Each test adds a task with add(), polls the Plan
 * table with await() until a status such as Resolution, Finish or Failed, and checks the written
 * file with ffprobe or a byte comparison. The server counts requests per path in hits and can hold
 * or fail segment requests through gate and reject, so tests can pause mid-download and count
 * refetches. tearDown pauses plans still Downloading or Merging before stopping the server.
 */
package com.valretro.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valretro.download.api.DownloadInfo;
import com.valretro.download.component.DownloadService;
import com.valretro.download.core.AbstractDownloader;
import com.valretro.download.core.M3u8Downloader;
import com.valretro.download.core.Plan;
import com.valretro.download.enums.TaskType;
import com.valretro.download.m3u8.ExtXStreamInf;
import com.valretro.download.m3u8.M3U8;
import com.valretro.download.m3u8.M3U8ResolutionInfo;
import com.valretro.download.mpd.MPDResolutionInfo;
import com.valretro.download.mpd.Mpd;
import com.valretro.download.yt.YtResolutionInfo;

import helper.ListHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The download engine through DownloadService, with the media served from this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {
    private static File media;
    /**
     * Written by the server's thread pool and read by the test thread, hence a concurrent map with
     * atomic counters; tests use it to count how often a path was fetched.
     */
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    /**
     * While set, requests for s3.ts to s9.ts wait on it for at most 20 s; volatile because server
     * threads read what the test thread writes.
     */
    private volatile CountDownLatch gate;
    /**
     * Checked only after a held request is released: true makes that request answer 500 with no
     * body.
     */
    private volatile boolean reject;
    /**
     * Time of the first live.m3u8 request; zero means the live window has not started yet.
     */
    private volatile long liveStart;
    private HttpServer server;
    private String base;
    private Application app;
    private File out;
    private String location;
    private DownloadService service;

    @BeforeClass
    public static void makeMedia() throws Exception {
        media = Files.createTempDirectory("dlmedia").toFile();
        // 1500 KiB, that is 1536000 bytes; seed 1 makes the content identical on every run.
        byte[] big = new byte[1500 * 1024];
        new Random(1).nextBytes(big);
        FileUtils.writeByteArrayToFile(new File(media, "big.bin"), big);
        String m = media.getAbsolutePath() + "/";
        // %1$d is the duration in seconds, so a single format call gives the video and audio
        // inputs the same length.
        String video = "-f lavfi -i testsrc=d=%1$d:s=96x64:r=10 ";
        String audio = "-f lavfi -i sine=d=%1$d ";
        String codecs = "-c:v libx264 -g 10 -c:a aac ";
        // With -g 10 at 10 fps a keyframe falls every second, so -hls_time 1 cuts about one-second
        // segments and the 6 s v.m3u8 yields s0.ts to s5.ts, the names that the gate and the live
        // playlist use.
        String hls = "-f hls -hls_time 1 -hls_playlist_type vod -hls_segment_filename " + m;
        // Only this first run is asserted: a nonzero exit, or -1 when ffmpeg cannot start, fails
        // the class here, and the later runs are not checked.
        assertEquals("ffmpeg makes the test media", 0, run(String.format(video + audio, 6) + codecs + hls + "s%d.ts " + m + "v.m3u8"));
        run(String.format(video, 3) + "-c:v libx264 -g 10 " + hls + "vs%d.ts " + m + "vid.m3u8");
        run(String.format(audio, 3) + "-c:a aac " + hls + "as%d.ts " + m + "aud.m3u8");
        run(String.format(video + audio, 3) + codecs + "-f dash -seg_duration 1 -use_timeline 1 -use_template 1 " + m + "m.mpd");
        // A 20 s plain MPEG-TS with no playlist, streamed slowly as live.ts.
        run(String.format(video, 20) + "-c:v libx264 -g 10 -f mpegts " + m + "whole.ts");
        run(String.format(video, 2) + "-c:v libx264 " + m + "yv.mp4");
        run(String.format(audio, 2) + "-c:a aac " + m + "ya.m4a");
        // A page holding only an empty ytInitialPlayerResponse object; after Resolution the test
        // supplies the stream URLs itself.
        FileUtils.writeStringToFile(new File(media, "watch.html"),
                "<script>var ytInitialPlayerResponse = {};</script>", StandardCharsets.UTF_8);
        for (String sub : new String[]{"en", "cc"}) {
            FileUtils.writeStringToFile(new File(media, sub + ".vtt"), "WEBVTT\n\n00:00:00.000 --> 00:00:01.000\n" + sub + "\n", StandardCharsets.UTF_8);
            // Each subtitle playlist has one 3 s entry pointing at its own WebVTT file.
            FileUtils.writeStringToFile(new File(media, sub + ".m3u8"), "#EXTM3U\n#EXT-X-TARGETDURATION:3\n#EXTINF:3,\n" + sub + ".vtt\n#EXT-X-ENDLIST\n", StandardCharsets.UTF_8);
        }
        // One variant plays vid.m3u8 with its audio taken from the aud group, and the sub group
        // offers both subtitle playlists.
        FileUtils.writeStringToFile(new File(media, "master.m3u8"), "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",URI=\"aud.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",NAME=\"English\",LANGUAGE=\"en\",URI=\"en.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",NAME=\"English CC\",LANGUAGE=\"en\",URI=\"cc.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=200000,CODECS=\"avc1.f4000a,mp4a.40.2\",RESOLUTION=96x64,AUDIO=\"aud\"\n"
                + "vid.m3u8\n", StandardCharsets.UTF_8);
    }

    @AfterClass
    public static void removeMedia() {
        FileUtils.deleteQuietly(media);
    }

    private static int run(String command) throws Exception {
        try {
            // The command is split on single spaces, so no argument may contain a space; -y
            // overwrites earlier output, and all output is merged and discarded.
            Process p = new ProcessBuilder(("ffmpeg -y -loglevel error " + command).split(" "))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            return p.waitFor();
        } catch (IOException e) {
            // Failing to start the process, for example with no ffmpeg installed, becomes -1 so
            // that the assertion in makeMedia reports it.
            return -1;
        }
    }

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        out = new File(app.getFilesDir(), "out");
        out.mkdirs();
        // Tasks save into this folder through a file: URI unless a test replaces location before
        // add().
        location = Uri.fromFile(out).toString();
        // Port 0 lets the system pick a free port; the cached pool keeps requests held at the gate
        // from blocking the others.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // Pausing running plans keeps their downloaders from working on into the next test;
        // deliver() passes the pause Intents to the service.
        for (Plan plan : Plan.getPlanList()) {
            if (plan.status.equals("Downloading") || plan.status.equals("Merging")) {
                ListHelper.pauseTask(app, plan.getId());
            }
        }
        deliver();
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        // Dropping the leading slash turns the path into a file name under media, and the same key
        // is used in hits.
        String path = ex.getRequestURI().getPath().substring(1);
        hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
        try {
            CountDownLatch g = gate;
            // Only s3.ts to s9.ts wait, so s0.ts to s2.ts of v.m3u8 can finish while the gate is
            // closed.
            if (g != null && path.matches("s[3-9]\\.ts")) {
                g.await(20, TimeUnit.SECONDS);
                if (reject) {
                    ex.sendResponseHeaders(500, -1);
                    return;
                }
            }
            if (path.equals("live.m3u8")) {
                // A sliding window over s0..s5 that grows by one segment every 700 ms, no ENDLIST.
                if (liveStart == 0) {
                    liveStart = System.currentTimeMillis();
                }
                // The window holds at most three segments and stops growing at s5. For example,
                // 1500 ms after the first request last is 2 and first 0, listing s0 to s2; from
                // 3500 ms on last is 5 and first 3.
                int last = (int) Math.min(5, (System.currentTimeMillis() - liveStart) / 700);
                int first = Math.max(0, last - 2);
                // MEDIA-SEQUENCE follows the window start, so a client can tell segments it has
                // already seen from new ones.
                StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
                for (int i = first; i <= last; i++) {
                    text.append("#EXTINF:1.0,\ns").append(i).append(".ts\n");
                }
                send(ex, 200, text.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.equals("live.ts")) {
                // An endless-looking stream: whole.ts in small pieces.
                byte[] ts = FileUtils.readFileToByteArray(new File(media, "whole.ts"));
                // A response length of 0 makes HttpServer use chunked encoding, since the total is
                // never announced.
                ex.sendResponseHeaders(200, 0);
                try (OutputStream os = ex.getResponseBody()) {
                    // 188 bytes is one MPEG-TS packet, so each write sends 20 whole packets, 3760
                    // bytes, followed by a 100 ms pause.
                    for (int i = 0; i < ts.length; i += 188 * 20) {
                        os.write(ts, i, Math.min(188 * 20, ts.length - i));
                        os.flush();
                        Thread.sleep(100);
                    }
                }
                return;
            }
            File file = new File(media, path);
            if (!file.isFile()) {
                send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] body = FileUtils.readFileToByteArray(file);
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null) {
                // The header is read as bytes=from-to: substring(6) drops the "bytes=" prefix and
                // limit -1 keeps an empty end. For the 1536000-byte big.bin, "bytes=0-" therefore
                // serves up to byte 1535999; only one range is handled.
                String[] r = range.substring(6).split("-", -1);
                int from = Integer.parseInt(r[0]);
                int to = r[1].isEmpty() ? body.length - 1 : Math.min(body.length - 1, Integer.parseInt(r[1]));
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
                send(ex, 206, Arrays.copyOfRange(body, from, to + 1));
            } else {
                send(ex, 200, body);
            }
        } catch (InterruptedException | IOException e) {
            // the client went away
        } finally {
            // Closing in finally ends every exchange, including the early returns, the 500 answer
            // and a client that went away.
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        // The length is announced before the body, so the whole array must then be written.
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    /** Hands every intent the app sent to DownloadService to the one service instance. */
    private void deliver() {
        Intent intent;
        // Loops until Robolectric holds no more started-service Intents, so all pending commands
        // run in the order they were sent.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                // Built once from the first Intent and reused, so the service's task map survives
                // across commands and across add() calls.
                service = Robolectric.buildService(DownloadService.class, intent).create().get();
            }
            // Robolectric records startService without running it, so each command is passed to
            // onStartCommand here.
            service.onStartCommand(intent, 0, 1);
        }
    }

    private long add(String path, String fileName, boolean parallel, TaskType type) {
        DownloadInfo info = new DownloadInfo(null, base + path);
        info.fileName = fileName;
        info.location = location;
        info.parallel = parallel;
        info.taskType = type;
        ListHelper.addTask(app, info);
        deliver();
        // Takes the first plan in the list as the task just added, which relies on the list
        // putting the newest task first.
        return Plan.getPlanList().get(0).getId();
    }

    private Plan await(long id, String status) throws InterruptedException {
        // 600 polls of 100 ms allow about 60 s before the test fails and reports the status last
        // seen.
        for (int i = 0; i < 600; i++) {
            Plan plan = Plan.getPlan(id);
            // A downloader writes "Resolution" just before it leaves the service, and a Start sent
            // in between is dropped as one for a running task: wait until it has left.
            if (plan.status.equals(status) && !(status.equals("Resolution") && running(id))) {
                return plan;
            }
            // An unexpected Failed ends the wait at once and reports the plan's remark.
            if (!status.equals("Failed") && plan.status.equals("Failed")) {
                fail("task failed: " + plan.remark);
            }
            Thread.sleep(100);
        }
        fail("task " + id + " not " + status + " but " + Plan.getPlan(id).status);
        return null;
    }

    private boolean running(long id) {
        // Reads the service's private tasks map by reflection; a key for the id means that task's
        // downloader is still registered.
        return service != null && ((Map<?, ?>) ReflectionHelpers.getField(service, "tasks")).containsKey(id);
    }

    private static File target(Plan plan) {
        // Uses only the path of targetUri, so the result is only a real file for file: URIs.
        return new File(Uri.parse(plan.targetUri).getPath());
    }

    private static String probe(File file) throws Exception {
        // Asks for each stream's codec_type and the container duration as headerless CSV;
        // duration() takes the last line of this output.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type:format=duration",
                "-of", "csv=p=0", file.getAbsolutePath()).redirectErrorStream(true).start();
        String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return text;
    }

    /** Stores the plan's chosen streams, as the resolution screens do, starts it and probes its finished file. */
    private String startResolved(Plan plan) throws Exception {
        // The chosen streams are stored before Start, so the downloader finds them when it resumes
        // from Resolution.
        Plan.updateExtral(plan.getId(), plan.extral);
        ListHelper.startTask(app, plan.getId());
        deliver();
        return probe(target(await(plan.getId(), "Finish")));
    }

    private static double duration(String probe) {
        String[] lines = probe.trim().split("\n");
        // Example: output "video\naudio\n6.000000" gives 6.0.
        return Double.parseDouble(lines[lines.length - 1].trim());
    }

    @Test
    public void plainFileDownloadsSingleAndParallel() throws Exception {
        byte[] expected = FileUtils.readFileToByteArray(new File(media, "big.bin"));
        Plan single = await(add("big.bin", "a.bin", false, TaskType.Automatic), "Finish");
        // A non-parallel plain file is expected as type 1, and the parallel one below as type 4.
        assertEquals(1, single.type);
        assertArrayEquals(expected, FileUtils.readFileToByteArray(target(single)));

        Plan parallel = await(add("big.bin", "b.bin", true, TaskType.Automatic), "Finish");
        assertEquals(4, parallel.type);
        assertArrayEquals(expected, FileUtils.readFileToByteArray(target(parallel)));
        // one whole request, one range probe and one request per thread
        assertTrue(hits.get("big.bin").get() >= 4);
    }

    @Test
    public void plainFileSavesToAPickedFolder() throws Exception {
        File picked = new File(app.getFilesDir(), "picked");
        picked.mkdirs();
        // the location NewDownloadActivity stores for a folder picked with "Save to"
        location = DocumentFile.fromTreeUri(app, FolderDocumentsProvider.install(picked)).getUri().toString();
        Plan plan = await(add("big.bin", "c.bin", false, TaskType.Automatic), "Finish");
        assertEquals("content", Uri.parse(plan.targetUri).getScheme());
        assertArrayEquals(FileUtils.readFileToByteArray(new File(media, "big.bin")),
                FileUtils.readFileToByteArray(new File(picked, "c.bin")));
    }

    @Test
    public void hlsPlaylistMergesIntoOneFile() throws Exception {
        Plan plan = await(add("v.m3u8", "video.mp4", false, TaskType.Automatic), "Finish");
        assertEquals(2, plan.type);
        String probe = probe(target(plan));
        assertTrue(probe, probe.contains("video") && probe.contains("audio"));
        // The source is 6 s long, so a duration above 5.5 s shows that no segment was dropped from
        // the merge.
        assertTrue(probe, duration(probe) > 5.5);
        // The merge writes a log into the task directory, and it must report exit code 0.
        assertTrue(FileUtils.readFileToString(new File(AbstractDownloader.getTaskDir(app, plan.getId()) + "log"), "utf-8").contains("exit code 0"));
    }

    @Test
    public void hlsWithSeparateAudioMergesAfterResolution() throws Exception {
        long id = add("master.m3u8", "video.mp4", false, TaskType.Automatic);
        // A master playlist stops the task at Resolution until streams are chosen; the test then
        // builds that choice itself from the cached playlist.
        Plan plan = await(id, "Resolution");
        M3U8 master = M3u8Downloader.loadM3U8(AbstractDownloader.getTaskDir(app, id), plan.url);
        ExtXStreamInf variant = master.EXT_X_STREAM_INF_LIST.get(0);
        M3U8ResolutionInfo info = new M3U8ResolutionInfo();
        info.videoUrl = variant.url;
        info.videoBANDWIDTH = variant.BANDWIDTH;
        info.videoCODECS = variant.CODECS;
        info.audio = master.getGroupExtXMedia("AUDIO", variant.AUDIO).get(0);
        // two subtitle tracks whose names share their first three letters
        info.subtitleList = master.getGroupExtXMedia("SUBTITLES", "sub");
        plan.setExtralM3U8ResolutionInfo(info);

        String probe = startResolved(plan);
        assertTrue(probe, probe.contains("video") && probe.contains("audio") && probe.contains("subtitle"));
        List<File> subtitles = M3u8Downloader.buildMergeData(id, AbstractDownloader.getTaskDir(app, id)).subtitleFileList;
        // The set must keep two entries, so the two subtitle tracks may not resolve to a single
        // file.
        assertEquals(2, new HashSet<>(subtitles).size());
    }

    @Test
    public void dashManifestDownloadsAndMerges() throws Exception {
        long id = add("m.mpd", "video.mp4", false, TaskType.Automatic);
        Plan plan = await(id, "Resolution");
        // A DASH manifest is expected as type 5 and waits at Resolution for its representations to
        // be chosen.
        assertEquals(5, plan.type);
        // the Period has no duration: the cached manifest falls back to the MPD's own
        assertEquals(3, Mpd.readMpdFromFile(AbstractDownloader.getTaskDir(app, id), plan.url).period.getDurationSecond(), 0.5);
        MPDResolutionInfo info = new MPDResolutionInfo();
        // Representation 0 is taken for video and 1 for audio, the order in which the two inputs
        // were given to ffmpeg.
        info.videoRepresentationId = "0";
        info.audioRepresentationId = "1";
        plan.setExtralMPDResolutionInfo(info);

        String probe = startResolved(plan);
        assertTrue(probe, probe.contains("video") && probe.contains("audio"));
        // <S r="2"> is three segments: all 3 s are there
        assertTrue(probe, duration(probe) > 2.5);
    }

    @Test
    public void youtubePageWaitsForStreamsThenMergesThem() throws Exception {
        long id = add("watch.html", "clip.mp4", false, TaskType.Automatic);
        Plan plan = await(id, "Resolution");
        // The page is expected as type 9, waiting at Resolution for stream URLs.
        assertEquals(9, plan.type);
        YtResolutionInfo info = new YtResolutionInfo();
        info.videoUrl = base + "yv.mp4";
        info.audioUrl = base + "ya.m4a";
        plan.setExtralYtResolutionInfo(info);

        String probe = startResolved(plan);
        assertTrue(probe, probe.contains("video") && probe.contains("audio"));

        // a "video" that is no media: ffmpeg fails, and so does the task
        plan = await(add("watch.html", "bad.mp4", false, TaskType.Automatic), "Resolution");
        // Pointing the video at the HTML page gives the merge input that is not media.
        info.videoUrl = base + "watch.html";
        plan.setExtralYtResolutionInfo(info);
        Plan.updateExtral(plan.getId(), plan.extral);
        ListHelper.startTask(app, plan.getId());
        deliver();
        assertEquals("merge failed", await(plan.getId(), "Failed").remark);
    }

    @Test
    public void liveHlsRecordsUntilFinished() throws Exception {
        long id = add("live.m3u8", "live.mp4", false, TaskType.Automatic);
        // Polls for up to about 10 s until the growing window has reached s3.ts, so recording is
        // under way before it is finished.
        for (int i = 0; i < 100 && hits.getOrDefault("s3.ts", new AtomicInteger()).get() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(3, Plan.getPlan(id).type);
        // finishTask stops the live recording; the task then has to reach Finish on its own.
        ListHelper.finishTask(app, id);
        deliver();

        Plan plan = await(id, "Finish");
        assertTrue(probe(target(plan)).contains("video"));
        // every segment was fetched once although the playlist listed it several times
        assertEquals(1, hits.get("s1.ts").get());
    }

    @Test
    public void liveTsStreamRecordsUntilFinished() throws Exception {
        // TS_Live forces the live TS path, and the type is already set right after add.
        long id = add("live.ts", "live.mp4", false, TaskType.TS_Live);
        assertEquals(8, Plan.getPlan(id).type);
        // About 1.5 s of streaming, roughly 15 chunks, before the recording is finished.
        Thread.sleep(1500);
        ListHelper.finishTask(app, id);
        deliver();

        String probe = probe(target(await(id, "Finish")));
        assertTrue(probe, probe.contains("video"));
    }

    @Test
    public void pauseAndRestartKeepFinishedSegments() throws Exception {
        // With the gate closed, s0.ts to s2.ts complete while s3.ts and later requests hang.
        gate = new CountDownLatch(1);
        long id = add("v.m3u8", "video.mp4", false, TaskType.Automatic);
        // Waits for up to about 10 s until s5.ts has been requested, so the task is stuck on held
        // segments when it is paused.
        for (int i = 0; i < 100 && hits.getOrDefault("s5.ts", new AtomicInteger()).get() == 0; i++) {
            Thread.sleep(100);
        }
        // a second Start of the running task leaves the service (and its tasks) running
        ListHelper.startTask(app, id);
        deliver();
        assertFalse(shadowOf(service).isStoppedBySelf());
        ListHelper.pauseTask(app, id);
        deliver();
        // Pausing a running task leaves its plan in the Failed status.
        assertEquals("Failed", Plan.getPlan(id).status);
        // the requests the paused task still waits for fail
        reject = true;
        gate.countDown();
        // Gives the held requests 300 ms to receive their 500 before normal serving resumes.
        Thread.sleep(300);
        gate = null;
        reject = false;

        ListHelper.startTask(app, id);
        deliver();
        await(id, "Finish");
        for (String finished : new String[]{"s0.ts", "s1.ts", "s2.ts"}) {
            assertEquals(finished, 1, hits.get(finished).get());
        }
        // s3.ts was fetched twice, once held and rejected and once after the restart, while s0.ts
        // to s2.ts stayed at one fetch each.
        assertEquals(2, hits.get("s3.ts").get());
    }

    @Test
    public void failedDownloadShowsItsMessage() throws Exception {
        // A missing plain file must end as Failed with the HTTP 404 status in its remark.
        Plan missing = await(add("missing.bin", "m.bin", false, TaskType.Automatic), "Failed");
        assertTrue(missing.remark, missing.remark.contains("404"));

        // The second segment of this playlist does not exist, so the 404 comes from a segment
        // rather than from the playlist.
        FileUtils.writeStringToFile(new File(media, "gone.m3u8"), "#EXTM3U\n#EXT-X-TARGETDURATION:1\n"
                + "#EXTINF:1,\ns0.ts\n#EXTINF:1,\nnone.ts\n#EXT-X-ENDLIST\n", StandardCharsets.UTF_8);
        Plan gone = await(add("gone.m3u8", "g.mp4", false, TaskType.Automatic), "Failed");
        assertTrue(gone.remark, gone.remark.contains("404"));

        // An AES-128 key line makes the task fail with this remark, and the method is still
        // recorded on the plan.
        FileUtils.writeStringToFile(new File(media, "enc.m3u8"), "#EXTM3U\n#EXT-X-TARGETDURATION:1\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"k.key\"\n#EXTINF:1,\ns0.ts\n#EXT-X-ENDLIST\n", StandardCharsets.UTF_8);
        Plan encrypted = await(add("enc.m3u8", "e.mp4", false, TaskType.Automatic), "Failed");
        assertTrue(encrypted.remark, encrypted.remark.contains("only pro version"));
        assertEquals("AES-128", encrypted.m3u8EncryptMethod);
    }

    @Test
    public void deleteRemovesTaskWithOrWithoutItsFile() throws Exception {
        Plan kept = await(add("big.bin", "kept.bin", false, TaskType.Automatic), "Finish");
        Plan removed = await(add("big.bin", "removed.bin", false, TaskType.Automatic), "Finish");

        // The flag chooses whether the downloaded file is deleted as well; both calls remove the
        // plan, and the kept task loses its task directory too.
        ListHelper.deleteTask(app, kept.getId(), false);
        ListHelper.deleteTask(app, removed.getId(), true);
        deliver();

        assertNull(Plan.getPlan(kept.getId()));
        assertNull(Plan.getPlan(removed.getId()));
        assertTrue(target(kept).exists());
        assertFalse(target(removed).exists());
        assertFalse(new File(AbstractDownloader.getTaskDir(app, kept.getId())).exists());
    }

    @Test
    public void m3u8ParseRules() throws IOException {
        // Parsed without the server: relative URIs resolve against the playlist URL, and quoted
        // attribute values may contain commas.
        M3U8 master = M3U8.parse("http://h/a/master.m3u8", "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"g\",NAME=\"English, main\",URI=\"en/a.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1000,CODECS=\"avc1.4d401e,mp4a.40.2\",AUDIO=\"g\"\nlow/v.m3u8\n");
        assertTrue(master.isMaster());
        assertFalse(master.isLive());
        ExtXStreamInf inf = master.EXT_X_STREAM_INF_LIST.get(0);
        assertEquals("http://h/a/low/v.m3u8", inf.url);
        assertEquals("avc1.4d401e,mp4a.40.2", inf.CODECS);
        assertEquals("English, main", master.getGroupExtXMedia("AUDIO", inf.AUDIO).get(0).NAME);
        assertEquals("http://h/a/en/a.m3u8", master.getGroupExtXMedia("AUDIO", "g").get(0).URI);
        assertTrue(master.getGroupExtXMedia("SUBTITLES", null).isEmpty());
        // A base URL with no path resolves a.ts at the host root.
        assertEquals("http://h/a.ts", M3U8.parse("http://h", "#EXTM3U\n#EXTINF:1,\na.ts\n").EXT_INF_LIST.get(0).url);

        M3U8 media = M3U8.parse("http://h/a/v.m3u8", "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:7\n"
                + "#EXT-X-MAP:URI=\"init.mp4\",BYTERANGE=\"10@5\"\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"k.key\"\n"
                + "#EXTINF:2,\n#EXT-X-BYTERANGE:100@0\nall.m4s\n"
                + "#EXTINF:2,\n#EXT-X-BYTERANGE:50\nall.m4s\n"
                + "#EXT-X-KEY:METHOD=NONE\n#EXTINF:2,\nlast.m4s\n");
        assertFalse(media.isMaster());
        // There is no ENDLIST, so this media playlist counts as live.
        assertTrue(media.isLive());
        assertTrue(media.isEncrypted());
        assertEquals("AES-128", media.getEncryptMethod());
        // A BYTERANGE without an offset continues right after the previous 100@0 range, so its
        // offset is 100.
        assertEquals(100, media.EXT_INF_LIST.get(1).getByteRangeOffset());
        assertEquals(50, media.EXT_INF_LIST.get(1).getByteRangeLength());
        // Two byte ranges of the same file must still get different local file names.
        assertFalse(media.EXT_INF_LIST.get(0).getFileName().equals(media.EXT_INF_LIST.get(1).getFileName()));
        assertEquals("http://h/a/k.key", media.EXT_INF_LIST.get(0).extXKey.URI);
        // Without an IV attribute the IV is the segment's sequence number, 7 plus index 1 giving
        // 8, written as 32 hex digits.
        assertEquals(String.format("0x%032x", 8), media.EXT_INF_LIST.get(1).extXKey.IV);
        // METHOD=NONE ends encryption for the segments after it.
        assertNull(media.EXT_INF_LIST.get(2).extXKey);
        // The MAP applies to segments after it, and BYTERANGE 10@5 gives offset 5.
        assertEquals(5, media.EXT_INF_LIST.get(2).extXMap.getByteRangeOffset());
        assertEquals("http://h/a/init.mp4", media.EXT_INF_LIST.get(2).extXMap.URI);
    }
}
