// Stand-in for the plug-in framework's application base class, which no registry serves. The
// plug-in runs in the host's own process and class loader.
package com.volcengine.zeus;

import android.app.Application;

public class ZeusApplication extends Application {
}
