// Stand-in for the plug-in framework's content-provider base class, which no registry serves.
package com.volcengine.zeus.provider;

import android.content.ContentProvider;

public abstract class PluginContentProvider extends ContentProvider {
}
