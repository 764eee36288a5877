/*
 * Holds a WebView with its owner, a type and two texts, plus a list and a key map of items that
 * both start empty; the constructor only stores these values and creates the collections.
 */
package app.ui;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;

public final class WebViewBridge {
    public final String primaryText;
    public final String secondaryText;
    public final BridgeOwner owner;
    public final WebView webView;
    public final BridgeType type;
    public final ArrayList items;
    public final HashMap itemsByKey;

    public WebViewBridge(BridgeOwner owner, WebView webView, String primaryText, String secondaryText, BridgeType type) {
        this.items = new ArrayList();
        this.itemsByKey = new HashMap();
        this.owner = owner;
        this.webView = webView;
        this.type = type;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }
}
