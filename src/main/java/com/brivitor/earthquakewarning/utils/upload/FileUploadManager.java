package com.brivitor.earthquakewarning.utils.upload;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.brivitor.earthquakewarning.http.HttpClient;
import com.brivitor.earthquakewarning.http.subscriber.Response;
import com.brivitor.earthquakewarning.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.schedulers.Schedulers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * Uploads files one after another, each as a multipart POST (part "file") to the API's
 * "api/upload" route. The server answers with a Response whose data is the stored file's name;
 * onSuccess gets these names in order, or an empty list as soon as one file fails. If the
 * context's Activity is finishing before a file starts, the upload stops with onCancel.
 * Listener calls run on the main thread.
 */
public class FileUploadManager {

    public interface OnUploadFileListener {
        /**
         * File currentCount (from 1) of maxCount has progress of maxProgress bytes sent; isFinish
         * is true once the last byte of the last file is sent.
         */
        void onProgress(int currentCount, int maxCount, long progress, long maxProgress, boolean isFinish);

        void onSuccess(List<String> paths);

        void onCancel();
    }

    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final MediaType STREAM = MediaType.parse("application/octet-stream");
    private static final Type RESPONSE = new TypeToken<Response<String>>() {
    }.getType();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final List<FileData> files;
    private OnUploadFileListener listener;

    private FileUploadManager(Context context, List<FileData> files) {
        this.context = context;
        this.files = files;
    }

    public static FileUploadManager with(Context context, List<FileData> files) {
        return new FileUploadManager(context, files);
    }

    public void setOnUploadFileListener(OnUploadFileListener listener) {
        this.listener = listener;
    }

    /** Runs the upload on the io scheduler. */
    public void startUpload() {
        Schedulers.io().scheduleDirect(this::upload);
    }

    private void upload() {
        HttpUrl url = HttpUrl.get(HttpClient.BASE_URL).resolve("api/upload");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            if (context instanceof Activity && ((Activity) context).isFinishing()) {
                post(() -> listener.onCancel());
                return;
            }
            FileData data = files.get(i);
            RequestBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", data.getName(), new ProgressBody(new File(data.getPath()), i + 1))
                    .build();
            Request request = new Request.Builder().url(url).post(body).build();
            String name = null;
            try (okhttp3.Response response = CLIENT.newCall(request).execute()) {
                Response<String> result = new Gson().fromJson(response.body().string(), RESPONSE);
                if (response.isSuccessful() && result != null && result.isSuccess()) {
                    name = result.getData();
                }
            } catch (IOException | JsonParseException e) {
                Logger.INSTANCE.e("upload " + data.getPath() + ": " + e);
            }
            if (TextUtils.isEmpty(name)) {
                post(() -> listener.onSuccess(Collections.emptyList()));
                return;
            }
            names.add(name);
        }
        post(() -> listener.onSuccess(names));
    }

    private void post(Runnable call) {
        main.post(() -> {
            if (listener != null) {
                call.run();
            }
        });
    }

    /** Streams a file and reports each chunk sent through onProgress. */
    private class ProgressBody extends RequestBody {
        private final File file;
        private final int index;

        ProgressBody(File file, int index) {
            this.file = file;
            this.index = index;
        }

        @Override
        public MediaType contentType() {
            return STREAM;
        }

        @Override
        public long contentLength() {
            return file.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long length = file.length();
            long sent = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = new FileInputStream(file)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    sink.write(buffer, 0, n);
                    sent += n;
                    long progress = sent;
                    boolean finish = index == files.size() && sent == length;
                    post(() -> listener.onProgress(index, files.size(), progress, length, finish));
                }
            }
        }
    }
}
