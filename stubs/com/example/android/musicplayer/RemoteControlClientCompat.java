/*
 * Stand-in for Android's music-player sample helper: the lock-screen remote control, handed on
 * to android.media.RemoteControlClient.
 */
package com.example.android.musicplayer;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

@SuppressWarnings("deprecation")
public class RemoteControlClientCompat {

    private final RemoteControlClient client;

    public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
        // Builds RemoteControlClient directly, while the sample class reaches it by reflection so
        // that it does nothing where that class is missing.
        client = new RemoteControlClient(mediaButtonIntent);
    }

    public void setPlaybackState(int state) {
        client.setPlaybackState(state);
    }

    public void setTransportControlFlags(int transportControlFlags) {
        client.setTransportControlFlags(transportControlFlags);
    }

    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        return new MetadataEditorCompat(client.editMetadata(startEmpty));
    }

    public RemoteControlClient getActualRemoteControlClientObject() {
        return client;
    }

    public static class MetadataEditorCompat {

        private final RemoteControlClient.MetadataEditor editor;

        MetadataEditorCompat(RemoteControlClient.MetadataEditor editor) {
            this.editor = editor;
        }

        public MetadataEditorCompat putString(int key, String value) {
            editor.putString(key, value);
            return this;
        }

        public MetadataEditorCompat putLong(int key, long value) {
            editor.putLong(key, value);
            return this;
        }

        public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
            editor.putBitmap(key, bitmap);
            return this;
        }

        public void apply() {
            editor.apply();
        }
    }
}
