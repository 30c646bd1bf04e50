/*
 * Plain holder for one tip of the scanner screen: its id (the key kept in skippedTipsIDs and
 * lastShownTipID), title, message, an optional link with its button text (null text shows the link
 * itself), and whether the tip is shown only once.
 */
package com.lormebex.barcodescanners.Objects;

public class TipObject {
    private String tipId;
    private String tipTitle;
    private String tipMessage;
    private String tipUrlLink;
    private String tipUrlText;
    private boolean showOnlyOnce;

    public TipObject(String tipId, String tipTitle, String tipMessage, String tipUrlLink, String tipUrlText, boolean showOnlyOnce) {
        this.tipId = tipId;
        this.tipTitle = tipTitle;
        this.tipMessage = tipMessage;
        this.tipUrlLink = tipUrlLink;
        this.tipUrlText = tipUrlText;
        this.showOnlyOnce = showOnlyOnce;
    }

    public String getTipId() {
        return tipId;
    }

    public String getTipTitle() {
        return tipTitle;
    }

    public String getTipMessage() {
        return tipMessage;
    }

    public String getTipUrlLink() {
        return tipUrlLink;
    }

    public String getTipUrlText() {
        return tipUrlText;
    }

    public boolean isShowOnlyOnce() {
        return showOnlyOnce;
    }
}
