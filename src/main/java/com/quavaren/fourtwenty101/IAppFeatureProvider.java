package com.quavaren.fourtwenty101;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * Interface for passing global options to child fragments
 */
public interface IAppFeatureProvider {
    
    public ImageLoader getImageLoader();
    
    public RequestQueue getRequestQueue();    
    
    /**
     * Lets a fragment show or hide the host's progress indicator.
     */
    public void setProgressVisibility(boolean visible);
}
