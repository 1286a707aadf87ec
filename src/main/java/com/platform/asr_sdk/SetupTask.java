/*
 * Copies the asr and vad model folders from the app's assets into the app's external files
 * directory on a background thread, then reports through the setup listener. doCopy walks each
 * asset folder recursively, skips files whose size already matches, and copies the rest with the
 * stream helpers. On success the Asr is marked as copied and the listener is called from the
 * background thread. An IOException instead reaches onPostExecute, which reports the failure on
 * the main thread.
 */
package com.platform.asr_sdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

class SetupTask extends AsyncTask<Void, Void, Exception> {
    /**
     * Held weakly so the pending task does not keep the context alive; each use calls get() again.
     */
    private final WeakReference<Context> ref;
    Asr asr;
    Asr.SetupListener setupListener;

    public SetupTask(Context context, Asr.SetupListener setupListener, Asr asr) {
        ref = new WeakReference<>(context);
        this.asr = asr;
        this.setupListener = setupListener;
    }

    @Override
    protected Exception doInBackground(Void... voids) {
        System.out.println("asr, start copy file");
        long startTime = System.currentTimeMillis();
        try {
            Context context = ref.get();
            doCopy("model/asr", context.getExternalFilesDir(null).getPath()+ File.separator+"model/asr");
            doCopy("model/vad", context.getExternalFilesDir(null).getPath()+ File.separator+"model/vad");
        } catch (IOException e) {
            e.printStackTrace();
            return e;
        }
        asr.setFileCopied(true);
        System.out.println("asr, file copy time:" + (System.currentTimeMillis() - startTime) + "ms");
        setupListener.onFinish("00000","success");
        return null;
    }

    @Override
    protected void onPostExecute(Exception result) {
        if (result != null) {
            setupListener.onFinish("11111","模型文件复制错误");
            Toast.makeText(ref.get(), "识别模型文件复制错误", Toast.LENGTH_SHORT).show();
        }
    }

    private void doCopy(String fromAssetPath, String output) throws IOException {
        File path = new File(output);
        path.mkdirs();

        AssetManager assets = ref.get().getAssets();
        String[] children = assets.list(fromAssetPath);
        for (String child : children) {
            String outfile = output + File.separator + child;
            // An empty asset path means the root, where child names need no prefix.
            String infile = (fromAssetPath.equals("")) ? child : fromAssetPath + File.separator + child;
            File outFile = new File(outfile);
            InputStream open = null;
            try {
                open = assets.open(infile);
                // Example: an existing 1024-byte output with an asset reporting 1024 available
                // bytes is skipped, and its stream is closed.
                if (outFile.isFile() && outFile.exists() && sameFile(outFile, open)) {
                    closeQuietly(open);
                    continue;
                }
                System.out.println("copy file:" + infile);
                copyAndClose(open, new FileOutputStream(outFile));
            } catch (IOException e) {
                // Only an asset that does not open is a folder; a failed copy is an error.
                if (open != null) throw e;
                outFile.mkdir();
                doCopy(infile, outfile);
            }
        }
    }

    /**
     * Treats the output file as up to date when its size matches the asset's.
     */
    private boolean sameFile(File pathFile, InputStream inputStream) throws IOException {
        return pathFile.length() == inputStream.available();
    }

// Copy functions.
    public static void closeQuietly(Closeable closeable) {
        // Close errors are swallowed so that cleanup in a finally block cannot hide the copy's own
        // exception.
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Both streams are closed, whether or not the copy completes.
     */
    public static void copyAndClose(InputStream input, OutputStream output) throws IOException {
        try {
            copy(input, output);
        } finally {
            closeQuietly(input);
            closeQuietly(output);
        }
    }

    public static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int n;
        // Reads up to 1 KB at a time until end of stream (-1), writing only the n bytes actually
        // read.
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
    }
}
