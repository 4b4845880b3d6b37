package com.zaldarel.swifttask.widget

import android.content.Intent
import android.widget.RemoteViewsService

class CategoryRemoteViewsService : RemoteViewsService() {

    override fun onGetViewFactory(intent: Intent?): RemoteViewsService.RemoteViewsFactory {
        // Each bound list gets its own factory, built with the application context and the binding
        // intent that carries the widget's settings.
        return CategoryRemoteViewsFactory(applicationContext, intent)
    }
}
