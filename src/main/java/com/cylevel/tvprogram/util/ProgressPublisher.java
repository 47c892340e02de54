/*
 * Callback whose implementation receives integer progress values through PublishProgress.
 */
package com.cylevel.tvprogram.util;

public abstract class ProgressPublisher {
    public abstract void PublishProgress(int progress);
}
