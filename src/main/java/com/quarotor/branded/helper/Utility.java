package com.quarotor.branded.helper;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

public class Utility {

    /** True while the device runs in car mode (Android Auto). */
    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }
}
