/*
 * Backs a list of tracks with three parallel string arrays, one entry per row, and binds each
 * row's views from them. Each row also shows whether a matching mp3 exists in FileManager's
 * download folder, which is looked up once when the adapter is built. The getters expose the same
 * arrays, so other code can map a clicked position to its names and count.
 */
package com.music.kadem.audio.Adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.music.kadem.audio.FileManager.FileManager;
import com.music.kadem.audio.R;

import java.io.File;

public class SurahListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Parallel arrays: the entry at index i in surahNamesEng, surahNamesArb and surahTotalVersus
     * describes row i. All three hold 46 entries, and they must stay the same length, because
     * getCount uses only surahNamesArb.
     */
    private String[] surahNamesEng;
    private String[] surahNamesArb;
    private String[] surahTotalVersus;
    private Typeface arabicFont;
    private File downloadDirectory;


    /**
     * Fills the arrays and loads the font asset once, so every row reuses one Typeface instead of
     * reading the asset per row.
     */
    public SurahListAdapter(Context context) {
        this.context = context;

        surahNamesEng = new String[]{"Kadem Saher - Min Kitab Al Hob", "Kadem Saher - Risalat Hob Saghira",
                "Kadem Saher -  Koni Imraatan", "Kadem Saher - Eid Al Ashak",
                "Kadem Saher - Law Lam Takouni Fi Hayati", "Kadem Saher - Zour Maratan",
                "Kadem Saher - Shounoun Saghira", "Kadem Saher - Kusat Khilafatina",
                "Kadem Saher - Tanakothat", "Kadem Saher - Lijismuki Otrun Khateer Al Nawaya",
                "Kadem Saher - Fakihat Al Hob", "Kadem Saher - 7abebati",
                "Kadem Saher - Al Ma7kama Ma7kama", "Kadem Saher - Aljareeda",
                "Kadem Saher - Alrasm Bel Kalemat", "Kadem Saher - Asary El Zaaal",
                "Kadem Saher - Bosa", "Kadem Saher - Dalaa El Nessa",
                "Kadem Saher - El Hob", "Kadem Saher - El Sour",
                "Kadem Saher - Galesa Le Wahdek", "Kadem Saher -  Hayara Ya Zaman",
                "Kadem Saher -  Khalas El Youm", "Kadem Saher - La Tezedeh Lawaa",
                "Kadem Saher - Ma Hebak Baad", "Kadem Saher - Marat Ala Baly",
                "Kadem Saher -  Maza Baad", "Kadem Saher -  Nemt Wo 7lemt",
                "Kadem Saher - Oskot", "Kadem Saher - Tabe3i",
                "Kadem Saher - Wen Al Bab", "Kadem Saher - Ya Abo El Eiyoun El Soud",
                "Kadem Saher - Ya Sayedi El Mohtaram",
                "Kadem Saher - Asary El Zaaal", "Kadem Saher - Dalaa El Nessa",
                "Kadem Saher - El Hob", "Kadem Saher - El Sour",
                "Kadem Saher - Galesa Le Wahdek", "Kadem Saher - Hayara Ya Zaman",
                "Kadem Saher - Khalas El Youm", "Kadem Saher - La Tezedeh Lawaa",
                "Kadem Saher - Ma Hebak Baad", "Kadem Saher -  Marat Ala Baly",
                "Kadem Saher -  Maza Baad", "Kadem Saher - Ya Abo El Eiyoun El Soud",
                "Kadem Saher - Ya Sayedi El Mohtaram",
        };

        surahNamesArb = new String[]{"", "", "",
                "", "", "",
                "", "", "",
                "", "", "",
                "", "", "",
                "", "", "",
                "", "", "",
                "", "", "",
                "", "", "",
                "", "", "",
                "", "", "",
                "", "", "",
                "", "", "",
                "", "", "",
                "", "", "",
                ""
        };

        surahTotalVersus = new String[]{"351", "856", "250",
                "351", "856", "205",
                "351", "856", "351",
                "856", "250", "351",
                "856", "205", "351",
                "856", "351", "856",
                "250", "351", "856",
                "205", "351", "856",
                "351", "856", "250",
                "351", "856", "205",
                "351", "856", "351",
                "856", "250", "351",
                "856", "205", "351",
                "856", "351", "856",
                "250", "351", "856",
                "205"
        };


        arabicFont = Typeface.createFromAsset(context.getAssets(), "aayat_quraan_1.ttf");
        // The folder is captured at construction, so later row bindings check for files in this
        // same directory.
        downloadDirectory = FileManager.getDownloadFolder();
    }

    @Override
    public int getCount() {
        // The row count comes from surahNamesArb alone. If either other array becomes shorter,
        // getView throws ArrayIndexOutOfBoundsException for the last rows.
        return surahNamesArb.length;
    }

    @Override
    public Object getItem(int position) {
        // The item is just the position, autoboxed to an Integer. Callers look up the data through
        // the getters using that index.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row view when the list supplies one and inflates a new one only when
        // convertView is null.
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.surah_list_item, parent, false);
        }

        TextView surahNameEng = view.findViewById(R.id.surah_name_eng);
        TextView surahNameArb = view.findViewById(R.id.surah_name_arb);
        TextView surahVerses = view.findViewById(R.id.surah_versus);
        TextView downloadStatus = view.findViewById(R.id.surah_download_status);

        // Every field is set on every bind, including both download-status branches, because a
        // recycled view still shows the previous row's text. For example, row 0 gets "Verses:
        // 351".
        surahNameArb.setTypeface(arabicFont);
        surahNameEng.setText(surahNamesEng[position]);
        surahNameArb.setText(surahNamesArb[position]);
        surahVerses.setText("Verses: " + surahTotalVersus[position]);

        // The expected file name is the English entry, then the Arabic entry in parentheses, then
        // ".mp3". A downloaded file counts only if it was saved under exactly this name.
        File surah = new File(downloadDirectory, surahNamesEng[position] + "(" + surahNamesArb[position] + ").mp3");
        if (surah.exists()) {
            downloadStatus.setText("Downloaded");
        } else {
            downloadStatus.setText("Online");
        }

        return view;
    }

    /**
     * Returns the adapter's own array, not a copy. Writes through it change what later bindings
     * display.
     */
    public String[] getSurahNamesEng() {
        return surahNamesEng;
    }

    public String[] getSurahNamesArb() {
        return surahNamesArb;
    }

    public String[] getSurahTotalVersus() {
        return surahTotalVersus;
    }
}
