/*
 * Static one-line helpers that either create a builder for an ad-services or WebView tracing
 * platform type, cast an untyped Object to a topics type, return the TopicsManager class, or
 * forward one call to a RecyclerView. They hold no state, need no call order, and each depends
 * only on its arguments. Calling a helper whose type is missing from the running platform fails
 * with a linkage error.
 */
package androidx.tracing;

import android.adservices.customaudience.LeaveCustomAudienceRequest;
import android.adservices.measurement.DeletionRequest;
import android.adservices.measurement.WebSourceParams;
import android.adservices.measurement.WebSourceRegistrationRequest;
import android.adservices.measurement.WebTriggerParams;
import android.adservices.measurement.WebTriggerRegistrationRequest;
import android.adservices.topics.GetTopicsRequest;
import android.adservices.topics.GetTopicsResponse;
import android.adservices.topics.Topic;
import android.adservices.topics.TopicsManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.TracingConfig;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static LeaveCustomAudienceRequest.Builder m() {
        return new LeaveCustomAudienceRequest.Builder();
    }

    /**
     * Passes all six arguments unchanged to the view, so a null recyclerView throws
     * NullPointerException here.
     */
    public static void m(RecyclerView recyclerView, Context context, int[] styleable, AttributeSet attributeSet, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        recyclerView.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }

    /**
     * Passes the list and uri straight to the builder constructor, which does any checking.
     */
    public static WebTriggerRegistrationRequest.Builder m_4(List list, Uri uri) {
        return new WebTriggerRegistrationRequest.Builder(list, uri);
    }

    public static void m$1_2() {
    }

    public static void m$2() {
    }

    public static WebTriggerParams.Builder m_3(Uri uri) {
        return new WebTriggerParams.Builder(uri);
    }

    public static void m$3() {
    }

    public static GetTopicsRequest.Builder m_5() {
        return new GetTopicsRequest.Builder();
    }

    public static void m_9() {
    }

    /**
     * This is a plain cast: null comes back as null, and a non-null object of another type throws
     * ClassCastException.
     */
    public static GetTopicsResponse m(Object obj) {
        return (GetTopicsResponse) obj;
    }

    public static TracingConfig.Builder m_8() {
        return new TracingConfig.Builder();
    }

    /**
     * Casts the same way as the GetTopicsResponse helper above.
     */
    public static Topic m_6(Object obj) {
        return (Topic) obj;
    }

    public static TopicsManager m_7(Object obj) {
        return (TopicsManager) obj;
    }

    /**
     * Gives the class object without needing an instance.
     */
    public static Class m$1() {
        return TopicsManager.class;
    }

    public static WebSourceRegistrationRequest.Builder m(List list, Uri uri) {
        return new WebSourceRegistrationRequest.Builder(list, uri);
    }

    public static WebSourceParams.Builder m(Uri uri) {
        return new WebSourceParams.Builder(uri);
    }

    public static DeletionRequest.Builder m_2() {
        return new DeletionRequest.Builder();
    }
}
