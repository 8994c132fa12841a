package com.ixririx.qfmaster.utils.network.appLifecycle;

import android.app.Application;

import c.a.a.h.a_2;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.sharedActivity.MobileIDActivity;

public class ThisApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Runs once per process, before any activity starts. The built value ends up in
        // c.a.a.a_2.b.
        final a_2.a_3 builder = a_2.a_3.a();
        builder.a(0);
        builder.a(true);
        builder.b(2000);
        builder.a(Integer.valueOf(R.drawable.icn_alert));
        builder.b(MobileIDActivity.class);
        builder.a(MobileIDActivity.class);
        // The cast selects the overload taking c.a.a.a_2.c_2.
        builder.a((c.a.a.a_2.c_2) null);
        c.a.a.a_2.b = builder.a;
    }
}
