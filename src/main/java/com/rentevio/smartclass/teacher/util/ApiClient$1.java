package com.rentevio.smartclass.teacher.util;

import android.util.Log;

import b.a.e.o;
import b.aa;
import b.ab;
import b.e;
import b.f;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;

/**
 * Callback that hands the HTTP result to the ResultListener on the main thread.
 */
class ApiClient$1 implements f {
    ApiClient.ResultListener listener;
    ApiClient apiClient;

    @Override
    public void a(e call, aa response) throws o, EOFException, InterruptedIOException, ProtocolException {
        final ab body = response.e();
        // The body is read on the calling thread; a missing body is reported as "".
        final String r = body != null ? body.d() : "";
        Log.i("response", r);
        apiClient.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is checked when the runnable runs, so clearing it before then drops
                // the result.
                if (ApiClient$1.this.listener != null) {
                    ApiClient$1.this.listener.onSuccess(call, r);
                }
            }
        });
    }

    @Override
    public void a(e call, IOException e) {
        e.printStackTrace();
        apiClient.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ApiClient$1.this.listener != null) {
                    // Failures always report a null status; the exception is only printed.
                    ApiClient$1.this.listener.onFailure(call, null);
                }
            }
        });
    }
}
