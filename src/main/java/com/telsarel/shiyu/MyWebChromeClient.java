/*
 * Lets a WebView page pick files by launching a system chooser from the hosting activity.
 * onShowFileChooser keeps the multi-file callback in uploadMessage under request code 100. The
 * openFileChooser overloads keep a single-file callback in mUploadMessage under code 11. The
 * activity's result handling must pass the chosen Uri back to the matching callback, and every
 * launch casts the context to AppCompatActivity.
 */
package com.telsarel.shiyu;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class MyWebChromeClient extends WebChromeClient {

    private ValueCallback<Uri> mUploadMessage;
    /**
     * Public so the activity can match its onActivityResult against this launch.
     */
    public static final int REQUEST_SELECT_FILE = 100;
    private final static int FILECHOOSER_RESULTCODE = 11;

    /**
     * Public so code outside this class can deliver the picked Uris and clear it.
     */
    public ValueCallback<Uri[]> uploadMessage;
    private Context context;

    public MyWebChromeClient(Context context) {
        this.context = context;
    }

    protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        ((AppCompatActivity) context).startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // WebView waits for each callback to be answered, so an earlier request that is still
        // pending is cancelled with null before the new one replaces it.
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }

        uploadMessage = filePathCallback;

        Intent intent = fileChooserParams.createIntent();
        try {
            ((AppCompatActivity) context).startActivityForResult(intent, REQUEST_SELECT_FILE);
        } catch (ActivityNotFoundException e) {
            // Returning false tells WebView that no chooser was shown, so the callback is dropped
            // first.
            uploadMessage = null;
            Toast.makeText(context, "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        ((AppCompatActivity) context).startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
    }

    protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // Unlike the other two overloads, this one accepts any file type, not only images.
        i.setType("*/*");
        ((AppCompatActivity) context).startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
    }
}
