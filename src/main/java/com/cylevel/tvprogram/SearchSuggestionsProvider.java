/*
 * Supplies search suggestions as a query-only content provider. For a non-empty first selection
 * argument, query calls the autocomplete endpoint with the keyword, the selected regions joined by
 * commas and the language, deserializes the response, keeps the items matching CURRENTFILTER and
 * returns them in a cursor; null or empty arguments or an unsuccessful result give an empty
 * cursor. The insert, update, delete and type methods do nothing.
 */
package com.cylevel.tvprogram;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.cylevel.tvprogram.datahandling.XMLProgramRequest;
import com.cylevel.tvprogram.network.RegionInfo;
import com.cylevel.tvprogram.network.SearchAutocompleteResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SearchSuggestionsProvider extends ContentProvider {

    /**
     * Shared type filter read by every query: 0 keeps all items, 1 series, 2 films, 3 channels;
     * any other value keeps none.
     */
    public static int CURRENTFILTER=0;

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        
        // Columns the search framework reads: the row id, the shown text and the data placed in
        // the suggestion's intent.
        String[] columns = new String[] {
                "_id",
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA,              
        };

        MatrixCursor kurzor = new MatrixCursor(columns);
        if(selectionArgs != null && selectionArgs.length > 0 && selectionArgs[0].length() > 0)
        {
            String filter = selectionArgs[0];

            final Database db =Database.getInstance();
            ArrayList<RegionInfo> selectedRegions = Database.getInstance().getAllRegions(true);
            List<String> regions = db.convertRegions(selectedRegions);

            final String address = XMLProgramRequest.BASE_SECURE_URL + "data/searchautocomplete";

            List<NameValuePair> params = new ArrayList<NameValuePair>(2);
            GlobalPreferences preferences = new GlobalPreferences(App.getAppContext());
            params.add(new BasicNameValuePair("keyword", filter));
            params.add(new BasicNameValuePair("regionid", TextUtils.join(",", regions)));
            params.add(new BasicNameValuePair("language", App.GetLanguageCode()));

            // The request runs synchronously inside query, so the caller waits for the network
            // response.
            final String response = App.GetXmlResponse(address, params, true);

            SearchAutocompleteResult result = App.DeserializeSearchAutocompleteResponse(response);
            if (result.Success)
            {
               // _id is the item's index in the full result, so filtering leaves gaps: with
               // [series, film] and filter 2 the single row has _id 1. Text and intent data both
               // carry the query string.
               for (int i = 0; i < result.Queries.size(); i++)
               {
                  SearchAutocompleteItem item = result.Queries.get(i);

                  boolean pridat = false;
                  if (CURRENTFILTER == 0)
                     pridat = true;
                  if (CURRENTFILTER == 3 && item.Type.equalsIgnoreCase(SearchAutocompleteItem.TYPE_CHANNEL))
                     pridat = true;
                  if (CURRENTFILTER == 1 && item.Type.equalsIgnoreCase(SearchAutocompleteItem.TYPE_SERIES))
                     pridat = true;
                  if (CURRENTFILTER == 2 && item.Type.equalsIgnoreCase(SearchAutocompleteItem.TYPE_FILM))
                     pridat = true;

                  if (pridat)
                     kurzor.addRow (new String[] {
                              Integer.toString(i),
                              item.Query,
                              item.Query
                     });
               }
            }
        }
        
        return kurzor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Not used
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Not used
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Not used
        return null;
    }

    @Override
    public boolean onCreate() {
        // Nothing is prepared here; the database and the network are reached only inside query.
        return true;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // Not used
        return 0;
    }
}
