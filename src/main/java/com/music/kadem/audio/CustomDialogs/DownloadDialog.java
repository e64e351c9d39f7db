/*
 * Dialog for one track that offers four actions: download it, or set it as the ringtone,
 * notification sound or alarm. Every action first asks FileManager.isFileDownloaded(fileName).
 * Downloading is handed to the system DownloadManager, which saves into the public Downloads
 * directory under fileName. The set-as actions expect the file at FileManager.getDownloadFolder()
 * with that same name, register it in MediaStore and make it the default for the chosen type. Both
 * paths close the dialog with hide().
 */
package com.music.kadem.audio.CustomDialogs;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.music.kadem.audio.FileManager.FileManager;
import com.music.kadem.audio.R;

import java.io.File;

public class DownloadDialog extends Dialog {

    Context context;
    public String downloadURL;
    public String fileName;

    LinearLayout downloadWrapper, setRingtoneWrapper, setNotificationWrapper, setAlarmWrapper;

    /**
     * These hold RingtoneManager type codes. setSoundAs forwards them to
     * setActualDefaultRingtoneUri to choose which system default changes.
     */
    private final int RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private final int NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private final int ALARM = RingtoneManager.TYPE_ALARM;


    public DownloadDialog(@NonNull Context context, String downloadURL, String surahName) {
        super(context);
        this.context = context;
        this.downloadURL = downloadURL;
        this.fileName = surahName;

        // The layout must be set before the findViewById calls, otherwise they return null and
        // setting the click listeners fails.
        setContentView(R.layout.download_dialog_layout);
        downloadWrapper = findViewById(R.id.download_option);
        setRingtoneWrapper = findViewById(R.id.set_ringtone_option);
        setNotificationWrapper = findViewById(R.id.set_notification_option);
        setAlarmWrapper = findViewById(R.id.set_alarm_option);

        downloadWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A second download is blocked if a file with this name is already present, so
                // duplicates are not enqueued.
                if (FileManager.isFileDownloaded(fileName)) {
                    Toast.makeText(context, "Looks like this Surah is already downloaded", Toast.LENGTH_LONG).show();
                } else {
                    downloadFile();
                }
            }
        });

        setRingtoneWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FileManager.isFileDownloaded(fileName)) {

                    // Setting a tone requires the file to exist locally first, because MediaStore
                    // needs a real path and size for the entry.
                    setSoundAs(RINGTONE, new File(FileManager.getDownloadFolder(), fileName));
                } else {
                    Toast.makeText(context, "Before using, Please first download this file", Toast.LENGTH_LONG).show();
                }
            }
        });

        setNotificationWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FileManager.isFileDownloaded(fileName)) {
                    setSoundAs(NOTIFICATION, new File(FileManager.getDownloadFolder(), fileName));
                } else {
                    Toast.makeText(context, "Before using, Please first download this file", Toast.LENGTH_LONG).show();
                }
            }
        });

        setAlarmWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FileManager.isFileDownloaded(fileName)) {
                    setSoundAs(ALARM, new File(FileManager.getDownloadFolder(), fileName));
                } else {
                    Toast.makeText(context, "Before using, Please first download this file", Toast.LENGTH_LONG).show();
                }
            }
        });

    }


    private void downloadFile() {
        // enqueue returns immediately and the transfer continues in the system service. The toast
        // only confirms that the request was queued, not that the download finished.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadURL));
        // Media scanning makes the finished file visible to media apps. The notification stays
        // visible while the download runs and after it completes.
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(request);

        Toast.makeText(context, "Downloading File", Toast.LENGTH_LONG).show();
        hide();
    }

    /**
     * Builds a MediaStore audio row for the file and sets it as the default sound for
     * givenAlertType. All three IS_ flags are set true whichever type is chosen, so one row can
     * serve ringtone, notification and alarm.
     */
    private void setSoundAs(int givenAlertType, File tone) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, tone.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.MediaColumns.SIZE, tone.length());
        values.put(MediaStore.Audio.AudioColumns.ARTIST, context.getString(R.string.app_name));

        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // getContentUriForPath picks the internal or external audio table based on where the path
        // lives. The delete and the insert both run against that table.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(tone.getAbsolutePath());

        // Drop any existing media entry for this path before inserting a fresh one
        context.getContentResolver().delete(
                uri,
                MediaStore.MediaColumns.DATA + "=?",
                new String[]{tone.getAbsolutePath()}
        );

        Uri newUri = context.getContentResolver().insert(uri, values);
        try {
            // Any exception here, for example when the app is not allowed to change system
            // settings, is caught and reported with a toast. In that case the default sound stays
            // unchanged.
            RingtoneManager.setActualDefaultRingtoneUri(context, givenAlertType, newUri);
            Toast.makeText(context, "Changes Saved Successfully", Toast.LENGTH_SHORT).show();
        } catch (Exception exp) {
            Toast.makeText(context, "Unable to use tone try again", Toast.LENGTH_SHORT).show();

        }

        // The dialog is hidden on both success and failure.
        hide();
    }
}
