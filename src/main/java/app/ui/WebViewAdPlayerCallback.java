package app.ui;

import com.unity3d.ads.adplayer.WebViewAdPlayer;
import com.unity3d.services.core.device.StorageEventInfo;

/**
 * One function object covers two callbacks. Kind 0 expects a Throwable, and any other kind expects
 * a StorageEventInfo; a mismatched argument fails the cast.
 */
public final class WebViewAdPlayerCallback implements SingleArgFunction {
    public final int kind;
    public final WebViewAdPlayer player;

    public WebViewAdPlayerCallback(WebViewAdPlayer player, int kind) {
        this.kind = kind;
        this.player = player;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return WebViewAdPlayer.b(this.player, (Throwable) obj);
            default:
                return WebViewAdPlayer.h(this.player, (StorageEventInfo) obj);
        }
    }
}
