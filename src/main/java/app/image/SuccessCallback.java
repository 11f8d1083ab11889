package app.image;

import callbacks.MethodResultHandler;

import com.energylt.mico.MainActivity;

/**
 * Posted to the UI thread to complete the result with null; every kind value does the same.
 */
public final class SuccessCallback implements Runnable {
    public final int kind;
    public final MethodResultHandler result;

    public SuccessCallback(MethodResultHandler result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                byte[] buffer = MainActivity.buffer;
                this.result.a(null);
                return;
            default:
                byte[] buffer2 = MainActivity.buffer;
                this.result.a(null);
                return;
        }
    }
}
