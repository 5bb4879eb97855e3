/*
 * Declares six operations for an adapter: two take ad metadata and a factory (one also a layout
 * with width and height), one shows by placement from an activity, two take a c9 listener, and one
 * takes metadata and a listener.
 */
package com.unity3d.scar.adapter.common;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

public interface f_2 {

    void e(
            Context context,
            RelativeLayout layout,
            b9.d_2 scarAdMetadata,
            int width,
            int height,
            g_2 adFactory);

    void c(Context context, b9.d_2 scarAdMetadata, h_2 adFactory);

    void d(Activity activity, String mediationConfig, String placement);

    void a(Context context, String unityAdPlacement, b9.e_2 type,
                        c9.b_2 listener);

    void b(Context context, boolean confirmed, c9.b_2 adapterListener);

    void f(Context context, b9.d_2 scarAdMetadata, i_2 listener);
}
