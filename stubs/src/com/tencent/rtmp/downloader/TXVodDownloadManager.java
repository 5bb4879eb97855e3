// Stand-in for com.tencent.rtmp.downloader.TXVodDownloadManager of the Tencent LiteAV player SDK
// (com.tencent.liteav:LiteAVSDK_Player, not served here). It really downloads: the playlist of an
// HLS url (the variant closest to the preferred resolution), its keys and segments, with OkHttp,
// into one folder per url under TXPlayerGlobalSetting's cache folder, and writes a local playlist
// (the play path) that points at the downloaded files. A url that is not a playlist is saved as
// one file. Callbacks arrive on the main thread.
package com.tencent.rtmp.downloader;

import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.TXPlayerGlobalSetting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class TXVodDownloadManager {
    public static final int DOWNLOAD_ERROR_NETWORK = -5005;
    public static final int DOWNLOAD_ERROR_FORMAT = -5004;
    public static final int DOWNLOAD_ERROR_DIR = -5007;

    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");
    private static final Pattern BANDWIDTH = Pattern.compile("[^-]BANDWIDTH=(\\d+)");
    private static final Pattern KEY_URI = Pattern.compile("URI=\"(.+?)\"");

    private static volatile TXVodDownloadManager instance;

    private final OkHttpClient client = new OkHttpClient();
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<TXVodDownloadMediaInfo> mediaInfos = new CopyOnWriteArrayList<>();
    private final Map<TXVodDownloadMediaInfo, Future<?>> running = new ConcurrentHashMap<>();
    private final Map<TXVodDownloadMediaInfo, Boolean> stopped = new ConcurrentHashMap<>();
    private volatile ITXVodDownloadListener listener;

    public static TXVodDownloadManager getInstance() {
        if (instance == null) {
            synchronized (TXVodDownloadManager.class) {
                if (instance == null) instance = new TXVodDownloadManager();
            }
        }
        return instance;
    }

    public void setListener(ITXVodDownloadListener listener) {
        this.listener = listener;
    }

    public List<TXVodDownloadMediaInfo> getDownloadMediaInfoList() {
        return new ArrayList<>(mediaInfos);
    }

    public TXVodDownloadMediaInfo startDownloadUrl(String url, long preferredResolution, String userName) {
        TXVodDownloadMediaInfo info = null;
        for (TXVodDownloadMediaInfo item : mediaInfos) {
            if (item.url.equals(url)) info = item;
        }
        if (info == null) {
            info = new TXVodDownloadMediaInfo(url, preferredResolution, userName);
            mediaInfos.add(info);
        }
        if (running.containsKey(info)) return info;
        final TXVodDownloadMediaInfo task = info;
        stopped.remove(task);
        running.put(task, executor.submit(() -> download(task)));
        return task;
    }

    public void stopDownload(TXVodDownloadMediaInfo info) {
        if (info == null) return;
        stopped.put(info, Boolean.TRUE);
        Future<?> future = running.remove(info);
        if (future != null) future.cancel(true);
        if (info.downloadState == TXVodDownloadMediaInfo.STATE_START) {
            info.downloadState = TXVodDownloadMediaInfo.STATE_STOP;
            post(() -> {
                ITXVodDownloadListener l = listener;
                if (l != null) l.onDownloadStop(info);
            });
        }
    }

    public boolean deleteDownloadMediaInfo(TXVodDownloadMediaInfo info) {
        if (info == null) return false;
        if (info.downloadState == TXVodDownloadMediaInfo.STATE_START) return false;
        mediaInfos.remove(info);
        deleteRecursively(taskDir(info.url));
        return true;
    }

    // ---------------------------------------------------------------- work

    private void download(TXVodDownloadMediaInfo info) {
        File dir = taskDir(info.url);
        if (!dir.exists() && !dir.mkdirs()) {
            fail(info, DOWNLOAD_ERROR_DIR, "download dir");
            return;
        }
        info.downloadState = TXVodDownloadMediaInfo.STATE_START;
        post(() -> {
            ITXVodDownloadListener l = listener;
            if (l != null) l.onDownloadStart(info);
        });
        try {
            String playlistUrl = info.url;
            String text;
            try (Response response = get(playlistUrl)) {
                ResponseBody body = response.body();
                String type = body == null || body.contentType() == null ? "" : body.contentType().toString();
                playlistUrl = response.request().url().toString();
                if (!type.toLowerCase().contains("mpegurl") && !playlistUrl.toLowerCase().contains(".m3u8")) {
                    File out = new File(dir, "video" + extensionOf(playlistUrl));
                    long total = body == null ? -1 : body.contentLength();
                    info.size = Math.max(total, 0);
                    saveSingleFile(info, body, out, total);
                    finish(info, out);
                    return;
                }
                text = body == null ? "" : body.string();
            }
            if (!text.startsWith("#EXTM3U")) {
                fail(info, DOWNLOAD_ERROR_FORMAT, "not a playlist");
                return;
            }
            if (text.contains("#EXT-X-STREAM-INF")) {
                playlistUrl = chooseVariant(playlistUrl, text, info.preferredResolution);
                try (Response response = get(playlistUrl)) {
                    ResponseBody body = response.body();
                    text = body == null ? "" : body.string();
                    playlistUrl = response.request().url().toString();
                }
            }
            downloadMediaPlaylist(info, dir, playlistUrl, text);
        } catch (InterruptedException | java.io.InterruptedIOException e) {
            // stopped
        } catch (IOException e) {
            if (!isStopped(info)) fail(info, DOWNLOAD_ERROR_NETWORK, e.getMessage());
        } finally {
            running.remove(info);
        }
    }

    private void downloadMediaPlaylist(TXVodDownloadMediaInfo info, File dir, String playlistUrl, String text)
            throws IOException, InterruptedException {
        String[] lines = text.split("\\r?\\n");
        List<String> segments = new ArrayList<>();
        for (String line : lines) {
            String l = line.trim();
            if (!l.isEmpty() && !l.startsWith("#")) segments.add(l);
        }
        if (segments.isEmpty()) {
            fail(info, DOWNLOAD_ERROR_FORMAT, "empty playlist");
            return;
        }
        StringBuilder local = new StringBuilder();
        info.downloadSize = 0;
        info.resumedSegments = 0;
        int index = 0;
        int keyIndex = 0;
        long lastTime = System.currentTimeMillis();
        long lastBytes = info.downloadSize;
        for (String line : lines) {
            String l = line.trim();
            if (l.isEmpty()) continue;
            if (l.startsWith("#EXT-X-KEY") || l.startsWith("#EXT-X-MAP")) {
                Matcher m = KEY_URI.matcher(l);
                if (m.find()) {
                    String prefix = l.startsWith("#EXT-X-KEY") ? "key_" + keyIndex++ : "init_" + keyIndex++;
                    File keyFile = new File(dir, prefix + ".bin");
                    if (!keyFile.exists() || keyFile.length() == 0) {
                        fetchToFile(resolve(playlistUrl, m.group(1)), keyFile, info);
                    }
                    if (l.startsWith("#EXT-X-KEY")) {
                        ITXVodDownloadListener listener = this.listener;
                        if (listener != null) {
                            byte[] data = java.nio.file.Files.readAllBytes(keyFile.toPath());
                            // The int that hlsKeyVerify returns is ignored in this stub, so the
                            // download goes on whatever the listener answers. The LiteAV SDK
                            // instead treats a nonzero answer as a failed key check and ends the
                            // download with an error.
                            listener.hlsKeyVerify(info, resolve(playlistUrl, m.group(1)), data);
                        }
                    }
                    l = l.substring(0, m.start(1)) + keyFile.getName() + l.substring(m.end(1));
                }
                local.append(l).append('\n');
                continue;
            }
            if (l.startsWith("#")) {
                local.append(l).append('\n');
                continue;
            }
            checkStopped(info);
            File segFile = new File(dir, "seg_" + index + ".ts");
            if (!segFile.exists() || segFile.length() == 0) {
                fetchToFile(resolve(playlistUrl, l), segFile, info);
            } else {
                info.downloadSize += segFile.length();
                info.resumedSegments = index + 1;
            }
            index++;
            info.progress = index * 1f / segments.size();
            long now = System.currentTimeMillis();
            if (now > lastTime) {
                info.speed = (int) ((info.downloadSize - lastBytes) * 1000 / (now - lastTime) / 1024);
                lastTime = now;
                lastBytes = info.downloadSize;
            }
            post(() -> {
                ITXVodDownloadListener lst = listener;
                if (lst != null) lst.onDownloadProgress(info);
            });
            local.append(segFile.getName()).append('\n');
        }
        File playlist = new File(dir, "index.m3u8");
        try (OutputStream os = new FileOutputStream(playlist)) {
            os.write(local.toString().getBytes(StandardCharsets.UTF_8));
        }
        info.size = info.downloadSize;
        finish(info, playlist);
    }

    private void saveSingleFile(TXVodDownloadMediaInfo info, ResponseBody body, File out, long total)
            throws IOException, InterruptedException {
        if (body == null) throw new IOException("empty body");
        long lastTime = System.currentTimeMillis();
        long lastBytes = 0;
        try (InputStream in = body.byteStream(); OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int n;
            info.downloadSize = 0;
            while ((n = in.read(buf)) != -1) {
                checkStopped(info);
                os.write(buf, 0, n);
                info.downloadSize += n;
                long now = System.currentTimeMillis();
                if (now - lastTime >= 500) {
                    info.speed = (int) ((info.downloadSize - lastBytes) * 1000 / (now - lastTime) / 1024);
                    lastTime = now;
                    lastBytes = info.downloadSize;
                    if (total > 0) info.progress = info.downloadSize * 1f / total;
                    post(() -> {
                        ITXVodDownloadListener lst = listener;
                        if (lst != null) lst.onDownloadProgress(info);
                    });
                }
            }
        }
        if (total > 0 && info.downloadSize != total) throw new IOException("size mismatch");
        info.progress = 1f;
    }

    private void fetchToFile(String url, File file, TXVodDownloadMediaInfo info) throws IOException, InterruptedException {
        File part = new File(file.getPath() + ".part");
        try (Response response = get(url)) {
            ResponseBody body = response.body();
            if (body == null) throw new IOException("empty body");
            try (InputStream in = body.byteStream(); OutputStream os = new FileOutputStream(part)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    checkStopped(info);
                    os.write(buf, 0, n);
                    info.downloadSize += n;
                }
            }
        }
        if (!part.renameTo(file)) throw new IOException("rename " + file);
    }

    private Response get(String url) throws IOException {
        Response response = client.newCall(new Request.Builder().url(url).build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("HTTP " + response.code() + " " + url);
        }
        return response;
    }

    private static String chooseVariant(String baseUrl, String text, long preferredResolution) {
        String[] lines = text.split("\\r?\\n");
        String best = null;
        long bestScore = Long.MAX_VALUE;
        long bestBandwidth = -1;
        for (int i = 0; i < lines.length; i++) {
            String l = lines[i].trim();
            if (!l.startsWith("#EXT-X-STREAM-INF")) continue;
            String uri = null;
            for (int j = i + 1; j < lines.length; j++) {
                String next = lines[j].trim();
                if (!next.isEmpty() && !next.startsWith("#")) {
                    uri = next;
                    break;
                }
            }
            if (uri == null) continue;
            Matcher r = RESOLUTION.matcher(l);
            Matcher b = BANDWIDTH.matcher(l);
            long bandwidth = b.find() ? Long.parseLong(b.group(1)) : 0;
            long score = r.find()
                    ? Math.abs(Long.parseLong(r.group(1)) * Long.parseLong(r.group(2)) - preferredResolution)
                    : Long.MAX_VALUE - 1;
            if (score < bestScore || (score == bestScore && bandwidth > bestBandwidth)) {
                best = uri;
                bestScore = score;
                bestBandwidth = bandwidth;
            }
        }
        return resolve(baseUrl, best);
    }

    private static String resolve(String base, String ref) {
        return URI.create(base).resolve(ref.trim()).toString();
    }

    private static String extensionOf(String url) {
        String path = URI.create(url).getPath();
        int dot = path == null ? -1 : path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) return ".mp4";
        return path.substring(dot);
    }

    private void checkStopped(TXVodDownloadMediaInfo info) throws InterruptedException {
        if (isStopped(info) || Thread.currentThread().isInterrupted()) throw new InterruptedException();
    }

    private boolean isStopped(TXVodDownloadMediaInfo info) {
        return stopped.containsKey(info);
    }

    private void finish(TXVodDownloadMediaInfo info, File playFile) {
        info.playPath = playFile.getAbsolutePath();
        info.progress = 1f;
        info.downloadState = TXVodDownloadMediaInfo.STATE_FINISH;
        post(() -> {
            ITXVodDownloadListener l = listener;
            if (l != null) l.onDownloadFinish(info);
        });
    }

    private void fail(TXVodDownloadMediaInfo info, int code, String reason) {
        info.downloadState = TXVodDownloadMediaInfo.STATE_ERROR;
        post(() -> {
            ITXVodDownloadListener l = listener;
            if (l != null) l.onDownloadError(info, code, reason == null ? "" : reason);
        });
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }

    private static File taskDir(String url) {
        String root = TXPlayerGlobalSetting.getCacheFolderPath();
        if (root == null) root = new File(System.getProperty("java.io.tmpdir"), "txvod").getPath();
        return new File(root, md5(url));
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            return Integer.toHexString(s.hashCode());
        }
    }

    private static void deleteRecursively(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteRecursively(c);
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }
}
