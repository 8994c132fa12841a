package app.alerts;

import android.widget.AbsListView;

/*** 

Scroll motion

**/  

public abstract class AbstractScrollListener implements AbsListView.OnScrollListener {

}
