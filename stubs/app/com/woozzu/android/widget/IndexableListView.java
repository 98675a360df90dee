// A stand-in for the woozzu IndexableListView (outside code not served here), written for this
// project. It is a plain ListView: the letter index comes from the adapter's SectionIndexer
// through ListView's own fast scroller, which setFastScrollAlwaysShown keeps on screen.
package com.woozzu.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class IndexableListView extends ListView {

    public IndexableListView(Context context) {
        super(context);
    }

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFastScrollAlwaysShown(boolean alwaysShown) {
        setFastScrollAlwaysVisible(alwaysShown);
    }
}
