package com.zaltetia.ragib.appbackup.iap.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

//placeholder service without any behaviour, binding returns null
public class DumbHeadlessSmsSendService extends Service {
    public DumbHeadlessSmsSendService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null rejects every bind request; there is no other behaviour.
        return null;
    }
}
