/*
 * Static helpers that each wrap a single Android platform constructor or field assignment. They
 * build keystore key specs, array sets, touch-delegate info and notification channels, or set an
 * editor's content MIME types.
 */
package androidx.tracing;

import android.app.NotificationChannel;
import android.security.keystore.KeyGenParameterSpec;
import android.util.ArraySet;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.Map;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Per the keystore builder's constructor, str is the key alias and i the bitmask of key
     * purposes.
     */
    public static KeyGenParameterSpec.Builder m(String str, int i) {
        return new KeyGenParameterSpec.Builder(str, i);
    }

    public static ArraySet m() {
        return new ArraySet();
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static void m_2() {
    }

    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    /**
     * Assigns the caller's array reference directly, replacing any earlier MIME types.
     */
    public static void m(EditorInfo editorInfo, String[] strArr) {
        editorInfo.contentMimeTypes = strArr;
    }
}
