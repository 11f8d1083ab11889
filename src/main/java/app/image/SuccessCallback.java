/*
 * Runnable posted to the UI thread after a successful image save. It answers the pending Result
 * with success(null), and every kind value does the same.
 */
package app.image;

import io.flutter.plugin.common.MethodChannel;

public final class SuccessCallback implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;

    public SuccessCallback(MethodChannel.Result result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                this.result.success(null);
                return;
            default:
                this.result.success(null);
                return;
        }
    }
}
