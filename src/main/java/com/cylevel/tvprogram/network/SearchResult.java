/*
 * Holds search hits in three lists (channels, shows, series) and turns each into a
 * SearchResultItem list sorted for display. Each conversion wraps every element in a new item with
 * only the matching field set. It then sorts the items with the inner comparator that reads that
 * field. The source lists must be non-null before conversion, because the for-each loops
 * dereference them.
 */
package com.cylevel.tvprogram.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SearchResult extends NetworkResult {
    
    public SearchResult()
    {
    }
    
    public SearchResult(Boolean success)
    {
        super(success);
    }

    public ArrayList<ChannelInfo> Channels;
    public ArrayList<ShowInfo> Shows;
    public ArrayList<SerialInfo> Series;
    
    /**
     * Returns a new list each call and leaves Channels itself in its received order.
     */
    public ArrayList<SearchResultItem> ChannelsToResultItems()
    {
        ArrayList<SearchResultItem> result = new ArrayList<SearchResultItem>();
        // A null Channels throws NullPointerException here, and an empty list yields an empty
        // result.
        for (ChannelInfo c : Channels)
        {
            SearchResultItem item = new SearchResultItem();
            item.Channel = c;
            result.add(item);
        }
        
        // Collections.sort is stable, so channels with equal titles keep their received order.
        Collections.sort(result, new ChannelComparator());
        return result;
    }
    
    /**
     * Compares titles ignoring case, so "abc" sorts before "BBC". A null Title throws.
     */
    class ChannelComparator implements Comparator<SearchResultItem> {

        @Override
        public int compare(SearchResultItem lhs, SearchResultItem rhs) {
            return lhs.Channel.Title.compareToIgnoreCase(rhs.Channel.Title);
        }
        
    }
    
    /**
     * Orders shows by Start ascending, so Start 1000 comes before 2000. A null Start throws.
     */
    class ShowComparator implements Comparator<SearchResultItem> {

        @Override
        public int compare(SearchResultItem lhs, SearchResultItem rhs) {
            return lhs.Show.Start.compareTo(rhs.Show.Start);
        }
        
    }
    
    /**
     * Compares series names ignoring case. A null Name throws.
     */
    class SerialComparator implements Comparator<SearchResultItem> {

        @Override
        public int compare(SearchResultItem lhs, SearchResultItem rhs) {
            return lhs.Serial.Name.compareToIgnoreCase(rhs.Serial.Name);
        }
        
    }
    
    public ArrayList<SearchResultItem> ShowsToResultItems()
    {
        ArrayList<SearchResultItem> result = new ArrayList<SearchResultItem>();
        for (ShowInfo s : Shows)
        {
            SearchResultItem item = new SearchResultItem();
            item.Show = s;
            result.add(item);
        }
        
        // Shows with equal Start keep their input order, because the sort is stable.
        Collections.sort(result, new ShowComparator());
        return result;
    }
    
    public ArrayList<SearchResultItem> SeriesToResultItems()
    {
        ArrayList<SearchResultItem> result = new ArrayList<SearchResultItem>();
        for (SerialInfo s : Series)
        {
            SearchResultItem item = new SearchResultItem();
            item.Serial = s;
            result.add(item);
        }
        
        Collections.sort(result, new SerialComparator());
        return result;
    }

}
