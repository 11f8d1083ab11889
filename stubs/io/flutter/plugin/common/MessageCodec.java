// Stand-in for Flutter's MessageCodec. Messages travel as Java objects here, so a codec is taken
// and applied as is: it changes nothing.
package io.flutter.plugin.common;

public interface MessageCodec {
}
