/*
 * Runnable that fails an image-save Result with error code save_failed. The message is the
 * exception's localized message, or a fixed fallback text when that is null; both kind branches do
 * the same thing.
 */
package app.image;

import io.flutter.plugin.common.MethodChannel;

public final class ErrorCallback implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;
    public final Exception error;

    public ErrorCallback(MethodChannel.Result result, Exception error, int kind) {
        this.kind = kind;
        this.result = result;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                String message = this.error.getLocalizedMessage();
                this.result.error("save_failed", message != null ? message : "图片保存失败", null);
                return;
            default:
                String message2 = this.error.getLocalizedMessage();
                this.result.error("save_failed", message2 != null ? message2 : "图片保存失败", null);
                return;
        }
    }
}
