/*
 * Carries autocomplete suggestions as SearchAutocompleteItem entries in Queries. Neither
 * constructor initialises Queries, so it stays null until filled.
 */
package com.cylevel.tvprogram.network;

import com.cylevel.tvprogram.SearchAutocompleteItem;

import java.util.ArrayList;

/**
 * Autocomplete search result
 */
public class SearchAutocompleteResult extends NetworkResult {
    public SearchAutocompleteResult()
    {
    }
    
    public SearchAutocompleteResult(Boolean success)
    {
        super(success);
    }

    public ArrayList<SearchAutocompleteItem> Queries;
}
