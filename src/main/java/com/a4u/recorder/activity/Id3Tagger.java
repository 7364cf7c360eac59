/*
 * Edits five ID3 tag values kept in preferences. onCreate fills each field from its key: title and
 * comment default to empty, artist and album to preset defaults, and year to the current year.
 * onDestroy writes the fields back through saveTag before the base teardown runs. An emptied field
 * removes its key, so the default shows again next time.
 */
package com.a4u.recorder.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.a4u.recorder.R;

import prefs.Prefs;
import prefs.Prefs.PrefDefaults;

import util.AppUtils;

public class Id3Tagger extends BaseActivity {

    public EditText etTitle;
    public EditText etArtist;
    public EditText etAlbum;
    public EditText etComment;
    public EditText etYear;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id3_tagger);
        etTitle = findViewById(R.id.et_id3_title);
        etArtist = findViewById(R.id.et_id3_artist);
        etAlbum = findViewById(R.id.et_id3_album);
        etComment = findViewById(R.id.et_id3_comment);
        etYear = findViewById(R.id.et_id3_year);

        etTitle.setText(Prefs.getString("id3_title", null));
        etArtist.setText(Prefs.getString("id3_artist", PrefDefaults.ID3_ARTIST));
        etAlbum.setText(Prefs.getString("id3_album", PrefDefaults.ID3_ALBUM));
        etComment.setText(Prefs.getString("id3_comment", null));
        etYear.setText(Prefs.getString("id3_year", AppUtils.formatCurrentDate("yyyy")));
    }

    @Override
    public void onDestroy() {
        saveTag("id3_title", etTitle.getText().toString());
        saveTag("id3_artist", etArtist.getText().toString());
        saveTag("id3_album", etAlbum.getText().toString());
        saveTag("id3_comment", etComment.getText().toString());
        saveTag("id3_year", etYear.getText().toString());

        super.onDestroy();
    }

    /**
     * Empty text removes the key rather than storing an empty string, so the next read returns
     * that key's default.
     */
    public final void saveTag(String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            Prefs.putString(key, value);
        } else {
            Prefs.remove(key);
        }
    }
}
