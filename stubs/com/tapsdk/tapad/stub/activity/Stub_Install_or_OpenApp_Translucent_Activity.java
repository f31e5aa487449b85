// Stand-in for the ad SDK's install-or-open activity, which cannot be had here: only the intent factory.
package com.tapsdk.tapad.stub.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

import install.InstallHelper;

public class Stub_Install_or_OpenApp_Translucent_Activity extends Activity {

    /** The callback is not carried: an Intent cannot hold it, and this stand-in installs nothing. */
    public static Intent getNewIntent(Context context, File file, AdInfo adInfo, InstallHelper.ResultCallback callback) {
        Intent intent = new Intent(context, Stub_Install_or_OpenApp_Translucent_Activity.class);
        intent.putExtra("filePath", file.getAbsolutePath());
        intent.putExtra("ad", adInfo);
        return intent;
    }
}
