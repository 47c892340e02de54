/*
 * Settings screen where each programme genre has a row with a checkbox that turns its colour on or
 * off and a spinner of colours. Both controls write straight to Genre storage when they change.
 * initRow sets up the rows in order and uses the field rowIndex as a running row index, so a genre
 * with no stored colour gets a different default colour for each row.
 */
package com.cylevel.tvprogram.activities;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.adapters.ColorSpinnerAdapter;
import com.cylevel.tvprogram.tvdatahandling.Genre;
import com.cylevel.tvprogram.util.Util;

public class GenreActivity extends BaseActivity {
    private Genre genres;
    /**
     * Row counter advanced at the end of each initRow call. The row at index N, counting from 0,
     * defaults to the colour at adapter position N.
     */
    private int rowIndex = 0;

    public static final String EXTRA_URL = "urltodisplay";
    private static final String TAG = "GenreActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_genre);

        App.GetInstance().StartTracking("Genres dialog");
        Util.SetTitle(this, getTitle().toString());
        genres = new Genre();

        // The third argument is the genre id used by Genre. The row order, not the id, decides the
        // default colour.
        initRow((CheckBox) this.findViewById(R.id.genre_checkMovie), (Spinner) this.findViewById(R.id.genre_spinnerMovie), 3);
        initRow((CheckBox) this.findViewById(R.id.genre_checkSeries), (Spinner) this.findViewById(R.id.genre_spinnerSeries), 4);
        initRow((CheckBox) this.findViewById(R.id.genre_checkEntertainment), (Spinner) this.findViewById(R.id.genre_spinnerEntertainment), 1);
        initRow((CheckBox) this.findViewById(R.id.genre_checkNews), (Spinner) this.findViewById(R.id.genre_spinnerNews), 9);
        initRow((CheckBox) this.findViewById(R.id.genre_checkSport), (Spinner) this.findViewById(R.id.genre_spinnerSport), 2);
        initRow((CheckBox) this.findViewById(R.id.genre_checkMusic), (Spinner) this.findViewById(R.id.genre_spinnerMusic), 7);
        initRow((CheckBox) this.findViewById(R.id.genre_checkDocument), (Spinner) this.findViewById(R.id.genre_spinnerDocument), 5);
        initRow((CheckBox) this.findViewById(R.id.genre_checkKids), (Spinner) this.findViewById(R.id.genre_spinnerKids), 8);
    }

    private void initRow(CheckBox check, Spinner spinner, final int genreId) {
        final ColorSpinnerAdapter adapter = new ColorSpinnerAdapter(this);
        spinner.setAdapter(adapter);

        // A stored colour is selected if the adapter has it; otherwise the spinner keeps its
        // default selection. With no stored colour, the row's default is selected and saved. For
        // example, the third row (Entertainment, id 1) gets and stores the colour at position 2.
        Integer color = genres.getGengreColor(genreId, this);
        if (color != null) {
            int position = adapter.getItemPosition(color);
            if (position > -1)
                spinner.setSelection(position);

        } else {
            spinner.setSelection(rowIndex);
            genres.saveGenreColor(genreId, adapter.getItemColor(rowIndex), this);
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0)
                    genres.saveGenreColor(genreId, adapter.getItemColor(position), GenreActivity.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The checkbox is set before its listener is attached, so the initial value is not written
        // back to storage.
        check.setChecked(genres.isEnabledColor(genreId, this));
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                genres.enableGenreColor(genreId, isChecked, GenreActivity.this);
            }
        });
        // Advanced for every row, including rows that already have a stored colour, so the
        // defaults follow the row order.
        rowIndex++;
    }
}
