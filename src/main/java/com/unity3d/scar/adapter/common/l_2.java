/*
 * Partial f_2 implementation: a and b forward to the object in field a, which starts null and must
 * be set before those calls. d looks up the ad for a placement in the concurrent map b. A missing
 * ad is reported through the error handler with an error from b_2.f. Otherwise the ad is stored in
 * c, and its a(activity) is wrapped in a Runnable passed to m_2.a.
 */
package com.unity3d.scar.adapter.common;

import android.app.Activity;
import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class l_2 implements f_2 {
    public Map<String, b9.b_2> b = new ConcurrentHashMap<>();
    public c9.c_2 a;
    public b9.b_2 c;
    public d_2<n_2> d;

    public l_2(d_2<n_2> errorHandler) {
        this.d = errorHandler;
    }

    @Override
    public void a(Context context, String unityAdPlacement, b9.e_2 type,
                               c9.b_2 listener) {
        a.a(context, unityAdPlacement, type, listener);
    }

    @Override
    public void b(Context context, boolean confirmed, c9.b_2 adapterListener) {
        a.b(context, confirmed, adapterListener);
    }

    @Override
    public void d(Activity activity, String mediationConfig, String placement) {
        final b9.b_2 ad = b.get(placement);
        if (ad == null) {
            String error = "Could not find ad for placement '" + placement + "'.";
            d.handleError(b_2.f(placement, mediationConfig, error));
            return;
        }

        c = ad;
        m_2.a(new Runnable() {
            @Override
            public void run() {
                c.a(activity);
            }
        });
    }
}
